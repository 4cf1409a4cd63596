/*
 * Stores the language chosen in SettingsAct under its languagePrefKey in default shared
 * preferences, then closes that screen; apply writes in the background.
 */
package be.kuleuven.cue;

import android.preference.PreferenceManager;
import android.view.View;

public final class SaveLanguageClickListener implements View.OnClickListener {
    public final SettingsAct activity;

    @Override
    public final void onClick(View it) {
        PreferenceManager.getDefaultSharedPreferences(this.activity.getApplicationContext()).edit().putString(this.activity.languagePrefKey, this.activity.language).apply();
        this.activity.finish();
    }

    public SaveLanguageClickListener(SettingsAct activity) {
        this.activity = activity;
    }
}
