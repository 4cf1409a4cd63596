/*
 * Handles three kinds of broadcast. An intent with no action is a scheduled alarm: its extras
 * choose a localized string resource, which is posted as a notification that opens CueAct when
 * tapped. The actions "play" and "stop" are passed on as the PLAYCUE and STOPCUE broadcasts. A
 * media button press replaces the static session with a new paused one, whose callback logs play
 * and pause.
 */
package be.kuleuven.cue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class MyBroadcastReceiver extends BroadcastReceiver {

    public String languageKey = "activelanguage";

    /** The session of the last media button press, released when the next press makes its own. */
    static MediaSessionCompat lastSession;

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.i("MBR", "onReceive action: " + intent.getAction());

        String action = intent.getAction();
        // Alarms set by ResearcherAct carry extras but no action, so a null action means a
        // scheduled notification.
        if (action == null) {
            // Mandatory args
            int notificationId = intent.getIntExtra("notification_id", 0);
            int notNo = intent.getIntExtra("notification_no", 0);
            int researchType = intent.getIntExtra("research_type", 0);

            SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String activeLanguage = defaultPreferences.getString(languageKey, "EN");
            String typeString = "";
            // Maps the type code to part of the resource name: 0 is ext, 1 is int and 2 is both.
            // Any other code leaves the part empty.
            switch (researchType){
                case 0:
                    typeString = "ext";
                    break;
                case 1:
                    typeString = "int";
                    break;
                case 2:
                    typeString = "both";
                    break;
            }

            // Language EN, type 1 and number 3 give notif_EN_int_3.
            String messageString = "notif_"+activeLanguage+"_"+typeString+"_"+notNo;
            // getIdentifier returns 0 when no string has this name, and getString then throws
            // Resources.NotFoundException. Every scheduled combination of language, type and
            // number needs a matching string.
            int xmlIdentifier = context.getResources().getIdentifier(messageString,"string", context.getPackageName());
            String res = context.getResources().getString(xmlIdentifier);

            Log.i("MBR", "Returning: "+res);
            Log.i("MBR", "Text: " + res);

            NotificationCompat.Builder b = new NotificationCompat.Builder(context, "CueNotificationChannel");
            Intent i = new Intent(context, CueAct.class);

            // The notification closes when tapped and shows its full text through BigTextStyle.
            // The pending intent uses the notification id as its request code, and
            // FLAG_UPDATE_CURRENT updates an existing pending intent with the same code.
            b.setSmallIcon(R.drawable.cue_app_icon_t)
                    .setContentTitle("Cue")
                    .setContentText(res)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(res))
                    .setContentIntent(PendingIntent.getActivity(context, notificationId, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            NotificationManagerCompat nm = NotificationManagerCompat.from(context);
            // Posting again with an id that is already shown replaces that notification instead of
            // adding a second one.
            nm.notify(notificationId, b.build());

        } else if (action != null && action.equals("play")) {
            // Turns the short action sent to this receiver into the app's own broadcast for any
            // component listening for PLAYCUE.
            Intent playIntent = new Intent("be.kuleuven.cue.PLAYCUE");
            context.sendBroadcast(playIntent);
        } else if (action != null && action.equals("stop")) {
            Intent stopIntent = new Intent("be.kuleuven.cue.STOPCUE");
            context.sendBroadcast(stopIntent);
        }


        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                int keyCode = event.getKeyCode();
            }
        }
        // Each press builds a new session, so the previous one is released first and only one
        // stays alive in the static field.
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            Log.i("MBR", "onRecive " + intent.getAction());
            if (lastSession != null) {
                lastSession.release();
            }
            MediaSessionCompat mediaSession = new MediaSessionCompat(context, "cue_session");
            lastSession = mediaSession;
            mediaSession.setActive(true);
            // The session reports paused playback at position 0 with speed 1.
            PlaybackStateCompat state = new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PAUSED, 0, 1f).build();
            mediaSession.setPlaybackState(state);

            mediaSession.setCallback(new MediaButtonCallback(), null);
            mediaSession.setMediaButtonReceiver(null);
        }
    }
}
