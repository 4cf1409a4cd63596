package be.kuleuven.cue;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/**
 * Starts screens the way Android does, from intents that the app sends or the manifest names.
 */
final class Screens {

    /** Before each test: the shared player follows this test's application, as in one process. */
    static Cue app() {
        Cue cue = (Cue) RuntimeEnvironment.getApplication();
        CuePlayer.instance.cue = cue;
        CuePlayer.instance.context = cue;
        return cue;
    }

    static <T extends Activity> T start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen that the given one started last. */
    static <T extends Activity> T next(Activity from) {
        Intent intent = nextScreen(from);
        assertNotNull("no screen started", intent);
        return start(intent);
    }

    /** The next screen of this app that the given one started, passing over the system's. */
    static Intent nextScreen(Activity from) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    static <T extends Activity> T launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("be.kuleuven.cue");
        assertNotNull("no launcher activity", launcher);
        return start(launcher);
    }

    /** A view of the screen's custom action bar. */
    static <V extends View> V bar(AppCompatActivity activity, int id) {
        return activity.getSupportActionBar().getCustomView().findViewById(id);
    }

    /** Opens the password dialog from CueAct's bar and submits the password. */
    static void submitPassword(CueAct cue, String password) {
        Screens.<View>bar(cue, R.id.toolbar_btn_left).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ResearcherAct researcher(CueAct cue) {
        submitPassword(cue, "steponcue");
        return next(cue);
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
