/*
 * Reads the name and password typed in the connect dialog and starts a ConnectTask on the shared
 * cue object, passing the researcher activity along. The boolean given to the task is true only
 * when the activity's subjectId contains "testserver".
 */
package be.kuleuven.cue;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

/**
 * User presses connect to test if password is valid
 */
public final class ConnectDialogClickListener implements DialogInterface.OnClickListener {
    public final EditText passwordField;

    public final EditText nameField;
    public final ResearcherAct activity;

    public ConnectDialogClickListener(ResearcherAct activity, EditText nameField, EditText passwordField) {
        this.activity = activity;
        this.nameField = nameField;
        this.passwordField = passwordField;
    }

    /**
     * On click Connect button in dialog
     * @param dialog
     * @param i
     */
    @Override
    public final void onClick(DialogInterface dialog, int i) {
        String it = this.nameField.getText().toString();
        String it2 = this.passwordField.getText().toString();

        Log.i(this.activity.logTag, "Check " + it);

        // subjectId must be non-null, since contains is called on it; for example "abc-testserver"
        // selects the true branch, while any id without that text passes false.
        if(this.activity.subjectId.contains("testserver")){
            Log.i(this.activity.logTag, "Connect using testserver");
            this.activity.cue.new ConnectTask(it, it2, this.activity, true).execute(new Void[0]);
        }else{
            this.activity.cue.new ConnectTask(it, it2, this.activity, false).execute(new Void[0]);
        }


    }
}
