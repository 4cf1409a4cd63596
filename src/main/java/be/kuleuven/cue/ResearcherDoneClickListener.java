/*
 * Saves the researcher settings and then closes the screen; saveSettings runs first so values are
 * stored before finish.
 */
package be.kuleuven.cue;

import android.view.View;

/**
 * Saves the researcher settings and closes the screen
 */
public final class ResearcherDoneClickListener implements View.OnClickListener {
    public final ResearcherAct activity;

    public ResearcherDoneClickListener(ResearcherAct activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        this.activity.saveSettings();
        this.activity.finish();
    }
}
