/*
 * Opens the settings screen from the cue activity when the button is clicked, starting SettingsAct
 * with an explicit intent.
 */
package be.kuleuven.cue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Click listener for open settings button
 */
public final class OpenSettingsClickListener implements View.OnClickListener {
    public final CueAct activity;

    public OpenSettingsClickListener(CueAct activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View it)  {
        Context it2 = this.activity;
        Intent it_3 = new Intent(it2, SettingsAct.class);
        it2.startActivity(it_3);
    }
}
