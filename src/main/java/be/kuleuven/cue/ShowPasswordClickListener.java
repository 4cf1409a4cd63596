package be.kuleuven.cue;

import android.view.View;

/**
 * Click listener that starts the popup to enter the password
 */
public final class ShowPasswordClickListener implements View.OnClickListener {
    public final CueAct activity;

    public ShowPasswordClickListener(CueAct activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        // Passes the clicked view on to CueAct.showPasswordDialog; this listener keeps no state.
        this.activity.showPasswordDialog(it);
    }
}
