package be.kuleuven.cue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() {
        Screens.app();
    }

    @Test
    public void launcherOpensSplashThenCue() {
        SplashAct splash = Screens.launch();
        assertTrue(splash.isFinishing());
        CueAct cue = Screens.next(splash);
        TextView title = cue.getSupportActionBar().getCustomView().findViewById(R.id.toolbar_title);
        assertEquals("CUE", title.getText().toString());
        assertEquals("Click", cue.toneBtn.getText().toString());
    }
}
