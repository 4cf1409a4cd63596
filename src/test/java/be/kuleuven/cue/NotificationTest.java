/*
 * Robolectric tests of the research reminders, the now-playing notification and its media session,
 * media button handling and the notification permission request. allow grants POST_NOTIFICATIONS
 * and sets whether exact alarms may be scheduled; alarms returns the scheduled alarms sorted by
 * trigger time, so index n - 1 is reminder n. A reminder is checked by sending an alarm's
 * PendingIntent and idling the main looper, which delivers it, then reading the posted
 * notification from the shadow NotificationManager. tearDown stops the shared CuePlayer so a cue
 * started here does not outlive the test.
 */
package be.kuleuven.cue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private Cue app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = Screens.app();
        notifications = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        CuePlayer.instance.stopPlayback();
    }

    private void allow(boolean exactAlarms) {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(exactAlarms);
    }

    /**
     * Copies the shadow's list before sorting, since its order is not by trigger time.
     */
    private List<ScheduledAlarm> alarms() {
        List<ScheduledAlarm> alarms = new ArrayList<>(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms());
        alarms.sort(Comparator.comparingLong(ScheduledAlarm::getTriggerAtMs));
        return alarms;
    }

    @Test
    public void researchTypeSchedulesTwelveAlarmsTwoWeeksApartAtTenAndChangedTypeReplacesThem() throws Exception {
        allow(true);
        // The stored language picks which set of reminder strings the alarms post, here the HE
        // ones.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("activelanguage", "HE").apply();
        ResearcherAct researcher = Screens.researcher(Screens.next(Screens.launch()));
        // Choosing external and then internal must replace the first set of alarms, so twelve
        // remain rather than twenty-four.
        researcher.findViewById(R.id.seg_external).performClick();
        researcher.findViewById(R.id.seg_internal).performClick();

        List<ScheduledAlarm> alarms = alarms();
        assertEquals(12, alarms.size());
        // Reminder n is expected 14 * n days after today at 10:00, so n = 3 falls 42 days ahead.
        Calendar day = Calendar.getInstance();
        for (int n = 1; n <= 12; n++) {
            day.add(Calendar.DAY_OF_YEAR, 14);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarms.get(n - 1).getTriggerAtMs());
            assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(n - 1).getType());
            assertEquals(day.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
            assertEquals(10, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(0, at.get(Calendar.MINUTE));
            // The researcher screen lists each alarm as "Notification n: " followed by its trigger
            // time.
            assertTrue(researcher.outputText.getText().toString().contains("Notification " + n + ": " + at.getTime()));
            // Each alarm's intent carries research_type 1 after the internal choice.
            assertEquals(1, shadowOf(alarms.get(n - 1).operation).getSavedIntent().getIntExtra("research_type", -1));
        }

        // The seventh alarm, index 6, must post text notif_HE_int_7 under notification id 1.
        alarms.get(6).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.notif_HE_int_7), shadowOf(notifications).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void alarmPostsReminderOfLanguageTypeAndNumberOnRegisteredChannel() throws Exception {
        allow(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("activelanguage", "NL").apply();
        ResearcherAct researcher = Screens.researcher(Screens.next(Screens.launch()));
        researcher.findViewById(R.id.seg_both).performClick();
        // Clears earlier notifications so notification 1 below can only come from the alarm.
        notifications.cancelAll();

        // The third alarm must post notif_NL_both_3 for language NL and type both.
        alarms().get(2).operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification reminder = shadowOf(notifications).getNotification(1);
        assertEquals(app.getString(R.string.notif_NL_both_3), reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The reminder's channel must be registered with the NotificationManager.
        assertNotNull(notifications.getNotificationChannel(reminder.getChannelId()));
    }

    @Test
    public void withoutExactAlarmPermissionNothingIsScheduledAndSettingsAreOffered() {
        // Without exact alarm permission no alarm is set; a view reading "Settings" is offered
        // instead.
        allow(false);
        ResearcherAct researcher = Screens.researcher(Screens.next(Screens.launch()));
        researcher.findViewById(R.id.seg_external).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms().isEmpty());

        View action = find(researcher.getWindow().getDecorView(), "Settings");
        assertNotNull("no Settings action", action);
        action.performClick();
        // Its click must open the system screen that asks for exact alarm permission.
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", shadowOf(researcher).getNextStartedActivity().getAction());
    }

    /**
     * Searches the view tree depth first and returns the first TextView whose text equals the
     * given text, or null when none does.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void nowPlayingStopActionStopsCue() throws Exception {
        allow(true);
        CueAct cue = Screens.next(Screens.launch());
        cue.playBtn.performClick();
        assertTrue(cue.playing);
        // Kept before stopping so the test can check that this same session gets released.
        MediaSessionCompat nowPlaying = cue.nowPlayingSession;

        // While playing, the now-playing notification, id 0, has Stop as its first action.
        Notification.Action stop = shadowOf(notifications).getNotification(0).actions[0];
        assertEquals("Stop", stop.title.toString());
        stop.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(cue.playing);
        assertEquals("Start", cue.playBtn.getText().toString());
        // After the stop the same action slot reads Play.
        assertEquals("Play", shadowOf(notifications).getNotification(0).actions[0].title.toString());
        assertTrue(released(nowPlaying));
    }

    @Test
    public void eachMediaButtonPressReleasesTheSessionOfThePressBefore() {
        // Limited to this app's package so the broadcast reaches the app's media button receiver.
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName());
        app.sendBroadcast(press);
        shadowOf(Looper.getMainLooper()).idle();
        // The first press leaves an active session in the paused state as
        // MyBroadcastReceiver.lastSession.
        MediaSessionCompat first = MyBroadcastReceiver.lastSession;
        assertTrue(first.isActive());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, first.getController().getPlaybackState().getState());

        app.sendBroadcast(press);
        shadowOf(Looper.getMainLooper()).idle();
        // A second press must release the first press's session while the new one stays live.
        assertTrue(released(first));
        assertFalse(released(MyBroadcastReceiver.lastSession));
    }

    /** A released session no longer tells its controllers of a new state. */
    private static boolean released(MediaSessionCompat session) {
        int[] heard = {0};
        session.getController().registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                heard[0]++;
            }
        });
        session.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, 0, 1f).build());
        shadowOf(Looper.getMainLooper()).idle();
        return heard[0] == 0;
    }

    @Test
    public void notificationPermissionIsAskedThenChannelsOrToast() {
        CueAct cue = Screens.next(Screens.launch());
        // CueAct asks for POST_NOTIFICATIONS alone when it starts, and no channel exists before
        // the answer.
        String[] asked = shadowOf(cue).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked);
        assertTrue(notifications.getNotificationChannels().isEmpty());

        // A denial with request code 1 shows the settings toast and still creates no channel.
        cue.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Please allow Cue notifications in your settings app", ShadowToast.getTextOfLatestToast());
        assertTrue(notifications.getNotificationChannels().isEmpty());

        // The permission is granted in the shadow as well, so the app's own check agrees with the
        // granted result.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        cue.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(notifications.getNotificationChannel("CueSilentChannel"));
        assertNotNull(notifications.getNotificationChannel("CueNotificationChannel"));
    }
}
