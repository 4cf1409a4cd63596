/*
 * Robolectric tests that drive the app's screens through Screens and check what reaches audio
 * output, the preferences and the kept session record. setUp hooks a listener onto every
 * AudioTrack write, collecting all bytes in played and, once a test sets tickBytes, timing each
 * write that begins a new tick. Tests then compare the captured bytes with the sample data of the
 * raw sounds, as read by samples. tearDown stops the single shared CuePlayer, so playback started
 * by one test cannot run into the next.
 */
package be.kuleuven.cue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CueTest {

    private Cue app;
    private SharedPreferences prefs;
    /** Everything written to any AudioTrack, and the time each tick's first write began. */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Nano time at which each tick began; stays empty while tickBytes is not positive.
     */
    private final List<Long> tickStarts = new ArrayList<>();
    /**
     * Byte length of one tick's sound; -1 leaves tick timing off, because the listener checks
     * tickBytes > 0 before taking the remainder.
     */
    private int tickBytes = -1;

    @Before
    public void setUp() {
        app = Screens.app();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The listener runs on the threads that write audio, so it locks played, and every reader
        // of played or tickStarts takes the same lock.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) {
                // A write opens a tick when played holds a whole number of ticks: with tickBytes
                // 1000, writes arriving at sizes 0, 1000 and 2000 each add a time, a write
                // arriving at 500 adds none.
                if (tickBytes > 0 && played.size() % tickBytes == 0) {
                    tickStarts.add(System.nanoTime());
                }
                played.write(data, 0, data.length);
            }
        });
    }

    @After
    public void tearDown() {
        CuePlayer.instance.stopPlayback();
    }

    /** The sample data of a raw sound: what follows its 744-byte header. */
    private byte[] samples(int raw) throws IOException {
        try (InputStream in = app.getResources().openRawResource(raw)) {
            in.skip(744);
            return in.readAllBytes();
        }
    }

    /**
     * Copies under the lock so the listener cannot grow the buffer during the copy.
     */
    private byte[] played() {
        synchronized (played) {
            return played.toByteArray();
        }
    }

    @Test
    public void choosingToneMakesItActiveAndPlaysItsExampleOnce() throws Exception {
        CueAct cue = Screens.next(Screens.launch());
        cue.toneBtn.performClick();
        ToneAct tones = Screens.next(cue);
        // Metronome header, Click, Beep, Step header, Footsteps, Melody header, Chimes
        tones.listView.performItemClick(null, 2, 2);

        assertEquals("Beep", app.activeTone.name);
        assertEquals("1", prefs.getString("activetoneid", ""));
        byte[] beep = samples(R.raw.beep);
        // Waits for at least one example's worth of bytes, then sleeps 1.2 s so a second playing
        // would have time to arrive; the exact equality below then shows the example played once.
        Screens.waitFor("the example", () -> played().length >= beep.length);
        Thread.sleep(1200);
        assertArrayEquals(beep, played());
    }

    @Test
    public void startingCuePlaysToneAtBpmIntervalAndCountsCues() throws Exception {
        // Id "2" is Footsteps, a Step tone, so ticks alternate footstep_0 and footstep_1.
        prefs.edit().putInt("defaultbpm", 150).putString("activetoneid", "2").apply();
        CueAct cue = Screens.next(Screens.launch());
        byte[] first = samples(R.raw.footstep_0);
        byte[] second = samples(R.raw.footstep_1);
        // Setting tickBytes turns on tick timing; each tick is counted as first.length bytes, so
        // the expected array below takes that many bytes of each sound.
        tickBytes = first.length;

        // Taken before the click so the third tick's delay includes the time playback takes to
        // start.
        long start = System.nanoTime();
        cue.playBtn.performClick();
        assertEquals("Stop", cue.playBtn.getText().toString());
        Screens.waitFor("three cues", () -> played().length >= 3 * tickBytes);
        cue.playBtn.performClick();
        assertEquals("Start", cue.playBtn.getText().toString());

        // A Step tone alternates its two sounds; at 150 bpm the third cue is due 800 ms after the
        // first (late ticks catch up, none comes early).
        byte[] expected = new byte[3 * tickBytes];
        System.arraycopy(first, 0, expected, 0, tickBytes);
        System.arraycopy(second, 0, expected, tickBytes, tickBytes);
        System.arraycopy(first, 0, expected, 2 * tickBytes, tickBytes);
        // Only the first three ticks are compared, since more may be written before the stop takes
        // effect.
        assertArrayEquals(expected, Arrays.copyOf(played(), 3 * tickBytes));
        synchronized (played) {
            // At 150 bpm a beat is 60000 / 150 = 400 ms, so the third tick is two beats, 800 ms,
            // after the first; 3000 ms leaves room for a slow start.
            long third = (tickStarts.get(2) - start) / 1_000_000;
            assertTrue(third + " ms", third >= 800 && third < 3000);
            // Every counted cue must have started exactly one tick of bytes; the lock keeps the
            // listener from adding a time during the comparison.
            assertEquals(tickStarts.size(), cue.session.cueCount);
        }
    }

    @Test
    public void stoppingCueKeepsSessionThatResearcherScreenShows() {
        prefs.edit().putString("subjectid", "S01").apply();
        CueAct cue = Screens.next(Screens.launch());
        cue.playBtn.performClick();
        // Waits for a counted cue so the record's cue count is not the starting zero.
        Screens.waitFor("a cue", () -> cue.session.cueCount > 0);
        cue.playBtn.performClick();

        String session = prefs.getString("lastsession", "");
        assertTrue(session, session.contains("Subject id: S01"));
        // No defaultbpm is stored in this test, so the session runs at 60.
        assertTrue(session, session.contains("Bpm: 60"));
        assertTrue(session, session.contains("Cues: " + cue.session.cueCount));
        ResearcherAct researcher = Screens.researcher(cue);
        assertEquals(session, researcher.outputText.getText().toString());
    }

    @Test
    public void bpmStaysWithinItsLimits() {
        // Starting at 149, the second plus press must stop at 150 and leave plus unclickable;
        // slider progress 0 must give the floor of 30.
        prefs.edit().putInt("defaultbpm", 149).apply();
        CueAct cue = Screens.next(Screens.launch());
        cue.plusBtn.performClick();
        cue.plusBtn.performClick();
        assertEquals("150", cue.bpmTv.getText().toString());
        assertFalse(cue.plusBtn.isClickable());
        cue.bpmSlider.setProgress(0);
        assertEquals(30, cue.bpm);

        ResearcherAct researcher = Screens.researcher(cue);
        researcher.bpmSeekBar.setProgress(0);
        assertEquals(30, researcher.bpm);
        // Already at 30, minus must not go lower on the researcher screen either.
        researcher.minusButton.performClick();
        assertEquals(30, researcher.bpm);
    }

    @Test
    public void returningWhilePlayingKeepsControlsLockedAndClosedScreenHearsNoActions() {
        // Built through ActivityController, not Screens.next, so the test can drive pause, resume,
        // stop and destroy itself.
        ActivityController<CueAct> screen = Robolectric.buildActivity(CueAct.class, Screens.nextScreen(Screens.launch())).setup();
        CueAct cue = screen.get();
        cue.playBtn.performClick();
        // A pause and resume while playing must keep the controls disabled and the playing label
        // fully opaque.
        screen.pause().resume();
        assertFalse(cue.minBtn.isEnabled());
        assertFalse(cue.bpmSlider.isEnabled());
        assertEquals(1f, cue.cuePlayingTv.getAlpha(), 0f);

        cue.playBtn.performClick();
        screen.pause().stop().destroy();
        // Sent after the screen is destroyed; idling delivers it, and the destroyed screen must
        // not switch to playing.
        app.sendBroadcast(new Intent("be.kuleuven.cue.PLAYCUE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cue.playing);
    }
}
