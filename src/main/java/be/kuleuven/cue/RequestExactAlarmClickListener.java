/*
 * Opens the system screen where the user can allow exact alarms for this app, using the settings
 * action with this package's URI.
 */
package be.kuleuven.cue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

public final class RequestExactAlarmClickListener implements View.OnClickListener {
    public final ResearcherAct activity;

    public RequestExactAlarmClickListener(ResearcherAct activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        this.activity.startActivity(new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", Uri.parse("package:be.kuleuven.cue")));
    }
}
