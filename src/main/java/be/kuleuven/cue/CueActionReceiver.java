/*
 * Routes broadcast intents by their action string to the cue activity. Both PLAYCUE and STOPCUE
 * call toggleSession, so either action flips the current session state instead of forcing play or
 * stop. The exact-alarm action and unknown actions are only logged.
 */
package be.kuleuven.cue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class CueActionReceiver extends BroadcastReceiver {
    public final CueAct activity;

    public CueActionReceiver(CueAct activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String s_play_cue = "be.kuleuven.cue.PLAYCUE";
        String s_stop_cue = "be.kuleuven.cue.STOPCUE";
        String s_schedule_exact_alarm = "custom.schedule_exact_alarm";
        // The constant is on the left of equals, so an intent with a null action matches no branch
        // and falls through to the final log line.
        if (s_play_cue.equals(intent.getAction())) {
            Log.i(this.activity.tag, "PLAY ACTION RECEIVED");
            this.activity.toggleSession();
        } else if (s_stop_cue.equals(intent.getAction())) {
            Log.i(this.activity.tag, "STOP ACTION RECEIVED");
            this.activity.toggleSession();
        } else if (s_schedule_exact_alarm.equals(intent.getAction())) {
            Log.i(this.activity.tag, "SCHEDULE EXACT ALARM ACTION RECEIVED");
        } else {
            Log.i(this.activity.tag, "RECEIVED intentaction= " + intent.getAction());
        }

    }

}
