/*
 * Logs the play and pause commands of a media session; MyBroadcastReceiver attaches one to each
 * session it creates.
 */
package be.kuleuven.cue;

import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

public final class MediaButtonCallback extends MediaSessionCompat.Callback
{
    @Override
    public final void onPlay() {
        Log.i("MBR", "Play");
    }
    @Override
    public final void onPause() {
        Log.i("MBR", "Pause");
    }
}
