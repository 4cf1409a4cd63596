/*
 * Screen where a researcher sets a subject id, a research type and a default tempo, and where the
 * study's notification alarms are scheduled. onCreate loads these values from the default shared
 * preferences and labels the toolbar button from the shared Cue connection state. Picking a type
 * cancels the notifications already shown. If the notification and exact alarm permissions are
 * present, it then sets twelve alarms two weeks apart, which MyBroadcastReceiver turns into
 * notifications. Changes from the slider and from the plus and minus buttons all reach updateBpm,
 * and saveSettings writes the values back when the toolbar button is pressed.
 */
package be.kuleuven.cue;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.snackbar.Snackbar;

import java.util.Calendar;
import java.util.Date;

/**
 * Keeps its state in public fields, and the listener classes it creates receive the activity
 * itself.
 */
public class ResearcherAct extends AppCompatActivity implements Marker {

        public String logTag = "ResearcherAct";

        public String activeLanguageKey = "activelanguage";

        /**
         * Limits of the tempo value. The slider range is set from them, and updateBpm disables the
         * button at either end.
         */
        public int maxBpm = 120;
        public int minBpm = 30;
        public int bpm = 60;
        public String subjectId = "";
        /**
         * 0 is external, 1 internal and 2 both. The same codes choose the checked toggle and the
         * notification text.
         */
        public int researchType = 0;

        public EditText subjectIdField;
        public MaterialButtonToggleGroup typeToggleGroup;
        public Button plusButton;
        public Button minusButton;
        public TextView bpmText;
        public SeekBar bpmSeekBar;
        public TextView outputText;
        public Button connectButton;


        /**
         * Set from cue.isConnected() in onCreate and cleared on disconnect. It decides whether the
         * toolbar button connects or disconnects.
         */
        public boolean connected;
        public Cue cue;
        public AlertDialog dialog;

        // Keys for application preferences
        public String subjectIdKey = "subjectid";
        public String researchTypeKey = "researchtype";
        public String bpmKey = "defaultbpm";

        public AlarmManager alarmManager;
        /**
         * Emptied at the start of each scheduling run and filled with one line per alarm, which is
         * then logged.
         */
        public StringBuilder notificationLog = new StringBuilder();

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_researcher);

            // Falls back to the shared Cue instance only when no Cue is assigned yet.
            if(cue == null){
                cue = Cue.instance;
            }

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowCustomEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setCustomView(R.layout.custom_toolbar);
            ((Toolbar) getSupportActionBar().getCustomView().getParent()).setContentInsetsAbsolute(0, 0);
            TextView toolbarTitle = getSupportActionBar().getCustomView().findViewById(R.id.toolbar_title);
            toolbarTitle.setText("Researcher");

            ImageButton backButton = getSupportActionBar().getCustomView().findViewById(R.id.toolbar_back);
            backButton.setOnClickListener(new ResearcherDoneClickListener(this));

            // The right toolbar button acts as both connect and disconnect, and its first label
            // follows Cue's state when the screen opens.
            connectButton = getSupportActionBar().getCustomView().findViewById(R.id.custom_toolbar_btn_right);
            connectButton.setVisibility(View.VISIBLE);
            if(cue.isConnected()){
                connected = true;
                connectButton.setText("Disconnect");
            } else {
                connected = false;
                connectButton.setText("Connect");
            }

            subjectIdField = (EditText) findViewById(R.id.subjIDTF);
            typeToggleGroup = findViewById(R.id.type_toggleBtn);

            minusButton = findViewById(R.id.minBtn);
            plusButton  = findViewById(R.id.plusBtn);
            bpmText     = findViewById(R.id.bpmTv);
            bpmSeekBar  = findViewById(R.id.bpmSlider);
            // Keeps the slider between minBpm and maxBpm. SeekBar.setMin needs API level 26.
            bpmSeekBar.setMax(maxBpm);
            bpmSeekBar.setMin(minBpm);
            // onProgressChanged also fires for setProgress calls, so every slider change, whether
            // by touch or by code, passes through updateBpm.
            bpmSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int value, boolean b) {
                    Log.i(logTag, "VALUE: "+value );
                    updateBpm(value);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            outputText = findViewById(R.id.lastOutputTv);
            // Lets the log text scroll once the schedule list is longer than the view.
            outputText.setMovementMethod(new ScrollingMovementMethod());

            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Defaults when nothing is saved: an empty subject id, type 0 and a tempo of 60.
            subjectId = defaultPreferences.getString(subjectIdKey, "");
            researchType = defaultPreferences.getInt(researchTypeKey, 0);
            bpm = defaultPreferences.getInt(bpmKey, 60);

            if(subjectId.length() > 0){
                subjectIdField.setText(subjectId);
            }
            // Checks the toggle for the saved type. An unknown code leaves the checked state as
            // the layout sets it.
            switch (researchType){
                case 1:
                    typeToggleGroup.check(R.id.seg_internal);
                    break;
                case 0:
                    typeToggleGroup.check(R.id.seg_external);
                    break;
                case 2:
                    typeToggleGroup.check(R.id.seg_both);
                    break;
            }

            // Shows the saved session text only when a subject id is saved too. Otherwise it shows
            // the placeholder text, which the scheduling loop later detects and clears.
            String lastSession = defaultPreferences.getString("lastsession", "");
            if(subjectId.length() > 0 && lastSession.length() > 0){
                outputText.setText(lastSession);
            } else {
                String output = "No subject id entered";
                outputText.setText(output);
            }

            // updateBpm sets the label and buttons, then setBpmSlider moves the slider, which
            // calls updateBpm again with the same value through the listener.
            updateBpm(bpm);
            setBpmSlider(bpm);
            // Checked at once so that a missing exact alarm permission shows its snackbar as soon
            // as the screen opens. The returned value is not used here.
            checkExactAlarmPermission();
        }

        /**
         * Receives the tapped toggle button as view, stores its type code and then reschedules the
         * whole notification series for that type.
         */
        public void typeToggleClicked(View view){
            Log.i(logTag,"TypeToggleClicked: "+ typeToggleGroup.getCheckedButtonId());
            int toggleId = view.getId();
            if(toggleId == R.id.seg_external){
                Log.i(logTag, "External active");
                researchType = 0;
            } else if(toggleId == R.id.seg_internal){
                Log.i(logTag, "Internal");
                researchType = 1;
            } else if(toggleId == R.id.seg_both){
                Log.i(logTag, "Both");
                researchType = 2;
            }

            // Check permissions.
        boolean permitted = true;
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older versions
            // permitted stays true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "Please allow Cue notifications in your settings app", Toast.LENGTH_SHORT).show();
                    permitted = false;
                }
            }

            // Both checks must pass. When the exact alarm check fails it shows its own snackbar,
            // so no toast is shown for it here.
            if(permitted && checkExactAlarmPermission()) {
                // Generate notifications...
                NotificationManagerCompat.from(this).cancelAll();
                int startFrom = 1;
                Log.i(logTag, "Scheduling notif for type: "+researchType+"starting from no: "+startFrom);


                if (alarmManager == null) {
                    alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                }

                // Clears the previous run so the log holds only this series.
                notificationLog.setLength(0);
                // Twelve alarms numbered 1 to 12. The number chooses the message resource and the
                // pending intent request code.
                for (int counter = startFrom; counter <= 12; counter++) {
                    // compute notification time, every two weeks at 10:00
                    long futureTime = System.currentTimeMillis() + (2L * counter * 7 * 24 * 60 * 60 * 1000);
                    // Moves ahead by counter times two weeks in milliseconds, then sets the time
                    // to 10:00:00.000 local time on that day, so counter 3 fires 42 days ahead at
                    // 10:00. The 2L makes the product a long: for counter 12 it is
                    // 2,032,128,000,000 ms, which an int cannot hold.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(futureTime);
                    calendar.set(Calendar.HOUR_OF_DAY, 10);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    Date date = calendar.getTime();
                    futureTime =  date.getTime();

                    // Every alarm posts under notification id 1, so a newer notification replaces
                    // an older one that is still shown.
                    int notificationId = 1;

                    // schedule a notification
                    Intent notificationIntent = new Intent(this, MyBroadcastReceiver.class);
                    // MyBroadcastReceiver reads these extras. The intent has no action, which is
                    // how the receiver tells an alarm from its other broadcasts.
                    notificationIntent.putExtra("notification_id", notificationId);
                    notificationIntent.putExtra("notification_no", counter);
                    notificationIntent.putExtra("research_type", researchType);

                    // Builds the same resource name that MyBroadcastReceiver builds from these
                    // extras: language EN, type 2 and counter 5 give notif_EN_both_5.
                    int notType = researchType;
                    SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String activeLanguage = defaultPreferences.getString(activeLanguageKey, "EN");
                    String typeString = "";
                    switch (notType){
                        case 0:
                            typeString = "ext";
                            break;
                        case 1:
                            typeString = "int";
                            break;
                        case 2:
                            typeString = "both";
                            break;
                    }
                    String messageString = "notif_"+activeLanguage+"_"+typeString+"_"+counter;
                    int messageIdentifier = getResources().getIdentifier(messageString,"string", getPackageName());
                    // Get string from application resources
                    String res = getResources().getString(messageIdentifier);
                    Log.i(logTag, "Returning: "+res);
                    notificationIntent.putExtra("notification_message", (CharSequence) res);
                    // The request code counter gives each of the twelve alarms its own pending
                    // intent. A later run reuses the same codes, so setExact replaces each earlier
                    // alarm instead of adding a second one.
                    PendingIntent alarmIntent = PendingIntent.getBroadcast(this, counter, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    if (alarmManager != null) {
                        // RTC_WAKEUP fires at the wall-clock time and wakes the device if it is
                        // asleep.
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, futureTime, alarmIntent);
                        Log.i(logTag, "Bi-weekly notification scheduled for notificationNo " + counter + " at: " + date);
                    }
                    // Generate storage string for scheduled notifications.
                    defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String notificationKey = "notification_" + counter;
                    String existingLog = String.valueOf(outputText.getText());
                    // Stores each date as text under notification_1 to notification_12,
                    // overwriting the dates from the previous run.
                    defaultPreferences.edit().putString(notificationKey, String.valueOf(date)).apply();

                    // Starts the log again when it shows the placeholder or a finished series,
                    // which is recognised by its twelfth line. Otherwise the new line is added to
                    // the text already shown.
                    if (existingLog.contains("No subject id entered") || existingLog.contains("Notification 12:")) {
                        existingLog = "";
                    }
                    StringBuilder logBuilder = new StringBuilder(existingLog);
                    String schedule = "\nNotification " + counter + ": " + date;
                    logBuilder.append(schedule);
                    notificationLog.append(schedule);
                    existingLog = logBuilder.toString();
                    outputText.setText(existingLog);
                }
                Log.i(logTag, "Planned notifications: " + notificationLog.toString());
            }
        }

        /**
         * Returns true below API 31, where exact alarms need no grant. From 31 it asks
         * AlarmManager; if the answer is no, it shows a snackbar whose Settings action goes to
         * RequestExactAlarmClickListener. alarmManager must already be set, which onCreate does
         * before calling this.
         */
        public final boolean checkExactAlarmPermission() {
            boolean permitted = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if(alarmManager.canScheduleExactAlarms()) {
                    Log.i(logTag, "Can schedule alarms");
                    permitted = true;
                } else {

                    Log.i(logTag, "Can't schedule alarms!");
                    View rootView = findViewById(android.R.id.content);
                    Snackbar snackbar = Snackbar.make(rootView, "Alarm & Reminders permission needed.", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Settings", new RequestExactAlarmClickListener(this));
                    snackbar.show();
                }
            } else {
                permitted = true;
            }
            return permitted;
        }

        /**
         * Lowers the tempo by one but not below minBpm. The pre-decrement changes bpm before
         * updateBpm stores it again, and the slider is then moved to match.
         */
        public void decreaseBpm(View view) {

            Log.i(logTag,"decrease");
            if (bpm > minBpm) {
                updateBpm(--bpm);
                setBpmSlider(bpm);
            }
        }

        /**
         * Raises the tempo by one but not above maxBpm, in the same way as decreaseBpm.
         */
        public void increaseBpm(View view) {
            Log.i(logTag,"increase");
            if (bpm < maxBpm) {
                updateBpm(++bpm);
                setBpmSlider(bpm);
            }
        }

        /**
         * Saves the settings first and then toggles. Disconnecting clears the Cue credentials and
         * relabels the button. Connecting opens a dialog whose Check button gives both input
         * fields to ConnectDialogClickListener.
         */
        public void rightNavBarAction(View view) {
            // save values,
            saveSettings();

            if(connected){
                // disconnect
                cue.setCredentials("", "");
                connected = false;
                connectButton.setText("Connect");
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ResearcherAct.this);
                // Get the layout inflater
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_layout, null);

                TextView titleText = dialogView.findViewById(R.id.dialog_title);
                TextView descriptionText = dialogView.findViewById(R.id.dialog_description);
                EditText username = dialogView.findViewById(R.id.username_input);
                EditText password = dialogView.findViewById(R.id.password_input);
                titleText.setText("Connection Setup");
                descriptionText.setText("Enter username and password.");

                builder.setView(dialogView)
                    .setNegativeButton("Cancel",new DismissDialogClickListener())
                    .setPositiveButton("Check", new ConnectDialogClickListener(this, username, password));
                dialog = builder.create();
                dialog.show();
            }
        }

        /**
         * Reads the subject id from its field and stores it, the type and the tempo under their
         * keys. apply writes to disk in the background.
         */
        public final void saveSettings(){
            SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            subjectId = subjectIdField.getText().toString();
            defaultPreferences.edit().putString(subjectIdKey, subjectId).apply();
            defaultPreferences.edit().putInt(researchTypeKey, researchType).apply();
            defaultPreferences.edit().putInt(bpmKey, bpm).apply();
        }

        /**
         * SeekBar clamps a value outside its range to the nearest limit, and the change reaches
         * updateBpm through the listener.
         */
        public final void setBpmSlider(int value){
            bpmSeekBar.setProgress(value);
        }

        /**
         * Stores and shows the value. A button at the limit it reached becomes unclickable and
         * half transparent: at 120 the plus button is disabled, while at 31 both buttons stay
         * enabled.
         */
        public final void updateBpm(int value){
            bpm = value;

            bpmText.setText(String.valueOf(value));
            if (bpm == maxBpm) {
                plusButton.setClickable(false);
                plusButton.setAlpha(0.5f);
            } else {
                plusButton.setClickable(true);
                plusButton.setAlpha(1.0f);
            }
            if (bpm == minBpm) {
                minusButton.setClickable(false);
                minusButton.setAlpha(0.5f);
            } else {
                minusButton.setClickable(true);
                minusButton.setAlpha(1.0f);
            }
        }

    }
