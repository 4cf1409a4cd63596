/*
 * Robolectric tests that drive the app from its launcher screen. Each test starts at the splash
 * screen, moves to the main cue screen through the Screens helper, and opens or checks further
 * screens from there. The tests cover the stored language choice and how the shown volume tracks
 * the music stream. The application object from setUp gives the context that the preference and
 * audio checks read from.
 */
package be.kuleuven.cue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Cue app;

    @Before
    public void setUp() {
        app = Screens.app();
    }

    @Test
    public void launcherOpensSplashThenCueWhichOpensEveryScreen() {
        SplashAct splash = Screens.launch();
        // Splash must already be finishing once the cue screen is reachable, so the back stack
        // holds only the cue screen.
        assertTrue(splash.isFinishing());
        CueAct cue = Screens.next(splash);
        assertEquals("CUE", Screens.<TextView>bar(cue, R.id.toolbar_title).getText().toString());
        assertEquals("Click", cue.toneBtn.getText().toString());

        Screens.<View>bar(cue, R.id.toolbar_btn_right).performClick();
        assertTrue(Screens.next(cue) instanceof SettingsAct);
        cue.toneBtn.performClick();
        assertTrue(Screens.next(cue) instanceof ToneAct);
        ResearcherAct researcher = Screens.researcher(cue);
        assertEquals("Researcher", Screens.<TextView>bar(researcher, R.id.toolbar_title).getText().toString());
    }

    @Test
    public void wrongPasswordOpensNothing() {
        CueAct cue = Screens.next(Screens.launch());
        Screens.submitPassword(cue, "walk");
        assertEquals("Incorrect Password", ShadowToast.getTextOfLatestToast());
        // A null here means the rejected password started no further screen, only the toast above.
        assertNull(Screens.nextScreen(cue));
    }

    @Test
    public void languageIsKeptOnBackAndShownAgain() {
        CueAct cue = Screens.next(Screens.launch());
        Screens.<View>bar(cue, R.id.toolbar_btn_right).performClick();
        SettingsAct settings = Screens.next(cue);
        assertEquals(R.id.seg_en, settings.langToggle.getCheckedButtonId());
        assertEquals("V: 1.0 - build: 1", settings.versionText.getText().toString());

        settings.findViewById(R.id.seg_he).performClick();
        Screens.<View>bar(settings, R.id.toolbar_back).performClick();
        assertTrue(settings.isFinishing());
        // The empty default makes the test fail if the key was never written, rather than matching
        // by accident.
        assertEquals("HE", PreferenceManager.getDefaultSharedPreferences(app).getString("activelanguage", ""));

        Screens.<View>bar(cue, R.id.toolbar_btn_right).performClick();
        SettingsAct again = Screens.next(cue);
        assertEquals(R.id.seg_he, again.langToggle.getCheckedButtonId());
    }

    @Test
    public void volumeDisplayFollowsMusicVolume() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Flags of 0 set the volume without any volume UI, and at the maximum the display must
        // read exactly 100.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        CueAct cue = Screens.next(Screens.launch());
        assertEquals("100", cue.volumeTv.getText().toString());

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);
        // The stream was changed directly, so this key press is what makes the screen read the
        // volume again.
        cue.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Integer division matches the screen's percentage; with a maximum of 15, 15/2 is 7 and
        // 700/15 gives 46.
        assertEquals(String.valueOf(100 * (max / 2) / max), cue.volumeTv.getText().toString());

        // Only every third volume broadcast is handled.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        for (int i = 1; i <= 3; i++) {
            app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
            // Idling runs the queued receiver on the main looper before the text is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // The text stays at the earlier half volume for the first two broadcasts and turns to
            // 0 only on the third.
            assertEquals(i < 3, !"0".equals(cue.volumeTv.getText().toString()));
        }
    }
}
