/*
 * Tests of the research server account and session upload against a local server. connect opens
 * the researcher screen, presses Connect, fills the account dialog and submits it; ConnectTask
 * checks the account in the background and acts on the main looper, so tests poll with
 * Screens.waitFor. A session ended while an account is stored is posted on a new thread, and the
 * test waits until a file in the server's session folder holds that session's subject line.
 */
package be.kuleuven.cue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Runs against the stand-in of stubs/, which Maven starts with the account researcher/walk2cue
 * and keeps sessions in target/research-sessions.
 */
@RunWith(RobolectricTestRunner.class)
public class ResearchServerTest {

    private Cue app;

    @Before
    public void setUp() {
        app = Screens.app();
    }

    /**
     * Returns without waiting for the check; callers wait for its outcome.
     */
    private ResearcherAct connect(String user, String password) {
        ResearcherAct researcher = Screens.researcher(Screens.next(Screens.launch()));
        assertEquals("Connect", researcher.connectButton.getText().toString());
        researcher.connectButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.username_input)).setText(user);
        ((EditText) dialog.findViewById(R.id.password_input)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return researcher;
    }

    @Test
    public void goodAccountConnectsAndWrongPasswordDoesNot() {
        ResearcherAct refused = connect("researcher", "wrong");
        // A refused account gives a status other than -1, so the toast blames the password, and
        // nothing is stored.
        Screens.waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Incorrect username or password", ShadowToast.getTextOfLatestToast());
        assertEquals("Connect", refused.connectButton.getText().toString());
        assertFalse(app.isConnected());

        ResearcherAct researcher = connect("researcher", "walk2cue");
        Screens.waitFor("the connection", () -> researcher.connected);
        assertEquals("Disconnect", researcher.connectButton.getText().toString());
        assertTrue(app.isConnected());
        // Pressing Disconnect must forget the account, turning isConnected false again.
        researcher.connectButton.performClick();
        assertEquals("Connect", researcher.connectButton.getText().toString());
        assertFalse(app.isConnected());
    }

    @Test
    public void sessionEndedWhileConnectedReachesServer() {
        // A subject unique to this run, so a file left by an earlier run cannot satisfy the wait.
        String subject = "S" + System.nanoTime();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("subjectid", subject).apply();
        // Stored directly, skipping the dialog; endSession uploads only when an account is stored.
        app.setCredentials("researcher", "walk2cue");
        CueAct cue = Screens.next(Screens.launch());
        // Starting then stopping ends a session, whose record is posted on a new thread.
        cue.playBtn.performClick();
        cue.playBtn.performClick();
        CuePlayer.instance.stopPlayback();

        File folder = new File("target/research-sessions/research");
        Screens.waitFor("the stored session", () -> stored(folder, subject));
    }

    /**
     * Scans every file for the subject line; a missing folder gives null from listFiles and so
     * false, and waitFor keeps polling.
     */
    private static boolean stored(File folder, String subject) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                try {
                    if (new String(Files.readAllBytes(file.toPath())).contains("Subject id: " + subject)) {
                        return true;
                    }
                } catch (IOException e) {
                    // written just now: read again on the next round
                }
            }
        }
        return false;
    }
}
