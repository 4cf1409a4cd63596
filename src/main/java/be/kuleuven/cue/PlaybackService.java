package be.kuleuven.cue;

import android.os.Bundle;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.CommandButton;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;

import com.google.common.collect.ImmutableList;

/**
 * Hosts a player and a media session that exposes one custom command and a custom layout button.
 */
public class PlaybackService extends MediaSessionService {


    public ExoPlayer player = null;
    public MediaSession mediaSession = null;
    public SessionCallback callback = new SessionCallback();

    /**
     * This function is called when the playback service is instantiated.
     */
    @Override
    public final void onCreate() {
        super.onCreate();

        // Create a player
        player = new ExoPlayer.Builder(this).build();

        // Create a media session for the player
        mediaSession = new MediaSession.Builder(this, player).setCallback(callback).build();
    }

    /**
     * Frees the player and the session when the service ends.
     */
    @Override
    public final void onDestroy() {
        player.release();
        mediaSession.release();
        super.onDestroy();
    }

    public PlaybackService() {}

    /**
     * Every controller gets the one session of this service.
     */
    @Override
    public final MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return mediaSession;
    }

    /** A session callback adding a custom command and a custom layout button. */
    public final class SessionCallback implements MediaSession.Callback {

        @Override
        public final MediaSession.ConnectionResult onConnect(MediaSession session, MediaSession.ControllerInfo controller) {
            // This name must equal the one used by the layout button in onPostConnect, or the
            // button's command is not in the allowed set.
            SessionCommands sessionCommands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                    .add(new SessionCommand("CustomCommandName", new Bundle()))
                    .build();
            return MediaSession.ConnectionResult.accept(sessionCommands, MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS);
        }

        @Override
        public final void onPostConnect(MediaSession mediaSession, MediaSession.ControllerInfo controller) {
            SessionCommand customCommand = new SessionCommand("CustomCommandName", new Bundle());
            CommandButton button = new CommandButton.Builder()
                    .setSessionCommand(customCommand)
                    .setIconResId(R.drawable.cue_app_icon)
                    .setDisplayName("Save to favorites")
                    .build();
            mediaSession.setCustomLayout(controller, ImmutableList.of(button));
        }
    }
}
