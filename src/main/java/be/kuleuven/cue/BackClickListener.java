/*
 * Closes the tone screen when the toolbar back button is clicked.
 */
package be.kuleuven.cue;

import android.view.View;

/**
 * User navigates back from tone act
 */
public final class BackClickListener implements View.OnClickListener {
    public final ToneAct activity;

    public BackClickListener(ToneAct activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        this.activity.finish();
    }
}
