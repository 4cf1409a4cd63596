package be.kuleuven.cue;

import android.content.DialogInterface;

/**
 * User presses cancel in connection dialog
 */
public final class DismissDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int i) {
        // Only closes the dialog; nothing typed in it is checked or kept.
        dialog.dismiss();
    }
}
