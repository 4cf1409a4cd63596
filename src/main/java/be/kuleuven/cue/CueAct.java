/*
 * Drives the main screen of a cue player: the user picks a tempo between 30 and 150 bpm with
 * buttons or a slider, then starts or stops playback of the selected tone. Starting builds a
 * CueSession and hands it and the tone to the shared CuePlayer with a beat interval in
 * milliseconds. It also locks the tempo controls and posts a media notification with a Stop
 * action. Stopping ends the session, stops the player, posts a Play notification and unlocks the
 * controls. Settings come from default SharedPreferences: default bpm, tone, subject id and a
 * research type that hides every playback control. Volume broadcasts and volume keys keep a volume
 * icon and number in step, and receivers registered in onCreate are unregistered in onDestroy.
 */
package be.kuleuven.cue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import volume.VolumeUtils;

public class CueAct extends AppCompatActivity {
    /**
     * Shared app state from Cue.getInstance(), assigned in onCreate only while still null; it
     * holds the selected tone that playback uses.
     */
    public Cue cue;

    public Button toneBtn;
    public Button minBtn;
    public Button plusBtn;
    public Button playBtn;
    public TextView cuePlayingTv;
    public TextView bpmTv;
    public TextView bpmSubTv;
    public TextView subjIdTv;
    public TextView internalCueTv;
    public SeekBar bpmSlider;

    // Volume
    public ImageView volumeImv;
    public TextView volumeTv;
    public AudioManager audioManager;

    public CueSession session;

    /**
     * Tempo bounds shared by the slider range, the plus and minus guards, setBpm's dimming and the
     * check on the stored default bpm.
     */
    public int maxBpm = 150;
    public int minBpm = 30;
    /**
     * Current tempo; setBpm writes it, and each slider change passes through setBpm, so it follows
     * the slider.
     */
    public int bpm = 60;
    /**
     * Stored default, replaced by 60 when outside minBpm..maxBpm; toggleSession reads it again at
     * each start, so a changed setting reaches the next session.
     */
    public int defaultBpm = 60;
    public int toneIndex = 0;

    public String subjectId="";
    /**
     * True between a start and the matching stop in toggleSession; applyStartupSettings and
     * updateVolumeDisplay read it to decide locking and icon tint.
     */
    public Boolean playing=false;

    /**
     * Process-wide player instance; onCreate points its context at the newest CueAct.
     */
    public CuePlayer metronome = CuePlayer.instance;

    public SharedPreferences prefs;

    public CueAct.VolumeReceiver volumeReceiver;
    public IntentFilter volumeFilter;
    /**
     * One receiver for the PLAYCUE, STOPCUE and exact-alarm broadcasts, registered under three
     * filters in onCreate.
     */
    public CueActionReceiver actionReceiver;
    // The session of the now-playing notification shown last
    public MediaSessionCompat nowPlayingSession;

    public String tag="CueActivity";

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int NOTIFICATION_CHANNEL_PERMISSION = 1;

    /**
     * Flips playing and runs one branch: start sets up session, player, notification and locked
     * controls, and stop reverses each of them. Both branches end with a volume refresh so the
     * icon tint matches the new state.
     */
    public final void toggleSession(){
        Log.i(tag, "startStopPressed");


        // Toggle play state
        playing =! playing;

        // Start metronome & logging
        if(playing){
            System.out.println("Start playing at "+bpm+" bpm");
            session = new CueSession();
            // A missing preference yields 0 here, which fails the range check and becomes 60, the
            // same result onCreate reaches through its default of 60.
            defaultBpm = PreferenceManager.getDefaultSharedPreferences(cue.getBaseContext()).getInt("defaultbpm", 0);
            if(defaultBpm < minBpm || defaultBpm > maxBpm){ // same rule as onCreate
                defaultBpm = 60;
            }
            session.initSession(subjectId,defaultBpm,bpm,toneIndex);

            // Schedule tones of provided CUE per interval (Milliseconds)
            double interval = 60.0/bpm;
            System.out.println("BPM:"+bpm+" = "+interval+" S interval");
            // Session and tone are assigned to the player before startPlayback, so it holds this
            // run's values when playback begins.
            metronome.stats = session;
            metronome.currentTone = cue.selectedTone;
            metronome.startPlayback(metronome.currentTone.getSoundFiles(), interval * 1000, false);

            setupNowPLaying();

            // Adjust UI
            playBtn.setText("Stop");
            playBtn.setBackground(AppCompatResources.getDrawable(this, R.drawable.stop_btn));
            playBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stop, 0, 0, 0);
            cuePlayingTv.setAlpha(1);

            // Tempo and tone stay locked while playing, because the session was initialised with
            // this bpm and tone index and the interval is fixed for the run.
            minBtn.setEnabled(false);
            plusBtn.setEnabled(false);
            bpmSlider.setEnabled(false);
            toneBtn.setEnabled(false);
            minBtn.setAlpha((float)0.15);
            plusBtn.setAlpha((float)0.15);

            toneBtn.setAlpha(0.5f);
        }
        // Stop metronome & send file to server
        else{
            // Session is only assigned on a start, so ending it is skipped when this instance
            // never started one.
            if(session != null){
                session.endSession();
            }

            metronome.stopPlayback();
            setupPauseNowPLaying();

            // Adjust UI
            playBtn.setText("Start");
            playBtn.setBackground(AppCompatResources.getDrawable(this, R.drawable.start_btn));
            playBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.play, 0, 0, 0);
            cuePlayingTv.setAlpha(0);

            minBtn.setEnabled(true);
            plusBtn.setEnabled(true);
            bpmSlider.setEnabled(true);
            toneBtn.setEnabled(true);
            minBtn.setAlpha((float)1.00);
            plusBtn.setAlpha((float)1.00);
            toneBtn.setAlpha(1f);

            // setBpm reapplies the half alpha at the 30 or 150 limit, overriding the full alpha
            // just set on the buttons; setSliderProgress puts the slider back on bpm.
            setBpm(bpm);
            setSliderProgress(bpm);
        }
        updateVolumeDisplay((int)VolumeUtils.getVolume(this));
    }
    /**
     * Posts the stopped-state media notification with a single Play action. It uses notification
     * id 0, the same as setupNowPLaying, so each post replaces the other rather than stacking.
     */
    private void setupPauseNowPLaying(){
        Log.i(tag, "SetupPauseNowPLaying");
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Tapping the notification body reopens CueAct; FLAG_IMMUTABLE is combined with
        // FLAG_UPDATE_CURRENT because recent Android versions require an explicit mutability flag.
        PendingIntent intent=PendingIntent.getActivity(this,0,new Intent(this,CueAct.class),PendingIntent.FLAG_UPDATE_CURRENT |
                PendingIntent.FLAG_IMMUTABLE);
        // Same request code 0 as the stop intent in setupNowPLaying, but the differing action,
        // play versus stop, keeps the two PendingIntents distinct.
        PendingIntent playIntent=PendingIntent.getBroadcast(this,0,new Intent(this,MyBroadcastReceiver.class).setAction("play"),PendingIntent.FLAG_UPDATE_CURRENT |
                PendingIntent.FLAG_IMMUTABLE);

        releaseNowPlayingSession(); // the notification posted below replaces the one that used it
        MediaSessionCompat mediaSession=new MediaSessionCompat(this,"Cue");
        nowPlayingSession = mediaSession;

        String notificationMessage = "Stopped playing";
        long[] mVibratePattern = new long[]{0};

        // Channel created in createNotificationChannel2; on Android 8 and later a notification
        // posted to a channel that does not exist is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CueSilentChannel");
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setSmallIcon(R.drawable.cue_app_icon_t);
        builder.addAction(R.drawable.play, "Play", playIntent);
        MediaStyle mediaStyle = new MediaStyle();
        // Index 0 is the only action added, so the compact view shows the Play button.
        mediaStyle.setShowActionsInCompactView(0);
        mediaStyle.setMediaSession(mediaSession.getSessionToken());
        builder.setStyle(mediaStyle);
        builder.setContentTitle("Cue");
        builder.setContentText(notificationMessage);
        builder.setContentIntent(intent);
        builder.setVibrate(mVibratePattern);


        mNotificationManager.notify(0,builder.build());
        mediaSession.setActive(true);
    }

    /**
     * Playing-state counterpart of setupPauseNowPLaying: one Stop action and content text with the
     * tempo, e.g. "Playing at 90 bpm" for bpm 90.
     */
    private void setupNowPLaying(){
        Log.i(tag, "SetupNowPLaying");
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        PendingIntent intent=PendingIntent.getActivity(this,0,new Intent(this,CueAct.class),PendingIntent.FLAG_UPDATE_CURRENT |
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stopIntent=PendingIntent.getBroadcast(this,0,new Intent(this,MyBroadcastReceiver.class).setAction("stop"),PendingIntent.FLAG_UPDATE_CURRENT |
                PendingIntent.FLAG_IMMUTABLE);

        releaseNowPlayingSession(); // the notification posted below replaces the one that used it
        MediaSessionCompat mediaSession=new MediaSessionCompat(this,"Cue");
        nowPlayingSession = mediaSession;

        String notificationMessage = "Playing at "+ bpm + " bpm";


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CueSilentChannel");
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setSmallIcon(R.drawable.cue_app_icon_t);
        builder.addAction(R.drawable.stop, "Stop", stopIntent);
        MediaStyle mediaStyle = new MediaStyle();
        mediaStyle.setShowActionsInCompactView(0);
        mediaStyle.setMediaSession(mediaSession.getSessionToken());
        builder.setStyle(mediaStyle);
        builder.setContentTitle("Cue");
        builder.setContentText(notificationMessage);
        builder.setContentIntent(intent);

        mNotificationManager.notify(0,builder.build());
        mediaSession.setActive(true);
    }

    /**
     * Maps a 0..100 volume to an icon and tint: 0 or 1 gives the mute icon, 2..33 the first level
     * (1 is caught by the mute branch first), 34..67 the second and 68..100 the third. Tint is red
     * for a muted playing cue, blue for an audible playing one and gray whenever stopped. A value
     * outside 0..100 changes only the number and tint, leaving the previous icon.
     */
    public final void updateVolumeDisplay(int volume){
        Log.i(tag, "update volume: "+volume);

        Drawable mute = AppCompatResources.getDrawable(this, R.drawable.vol_0);
        Drawable vol1 = AppCompatResources.getDrawable(this, R.drawable.vol_1);
        Drawable vol2 = AppCompatResources.getDrawable(this, R.drawable.vol_2);
        Drawable vol3 = AppCompatResources.getDrawable(this, R.drawable.vol_3);
        Drawable vol_mute = AppCompatResources.getDrawable(this, R.drawable.vol_mute);

        int colorPrimary = ContextCompat.getColor(this, R.color.gray);
        int colorAccent = ContextCompat.getColor(this, R.color.blue);
        int colorAlert = ContextCompat.getColor(this, R.color.red);



        volumeTv.setText(String.valueOf(volume));
        // The non-short-circuit & evaluates both comparisons, but on booleans it gives the same
        // result as &&.
        if (volume >= 0 & volume <= 1) {
            volumeImv.setImageDrawable(vol_mute);

            if (playing) {
                volumeImv.setColorFilter(colorAlert);
            } else {
                volumeImv.setColorFilter(colorPrimary);
            }
        } else {
            if (playing) {
                volumeImv.setColorFilter(colorAccent);
            } else {
                volumeImv.setColorFilter(colorPrimary);
            }
            if (volume >= 1 & volume <= 33) {
                volumeImv.setImageDrawable(vol1);
            } else if (volume > 33 & volume <= 67) {
                volumeImv.setImageDrawable(vol2);
            } else if (volume > 67 & volume <= 100) {
                volumeImv.setImageDrawable(vol3);
            }
        }
        System.out.println("Updated volume "+volume);
    }

    /**
     * Counts each broadcast it receives and refreshes the display on counts 3, 6, 9 and so on; the
     * count starts at 0 for each receiver, and onCreate makes a new one each time.
     */
    public final class VolumeReceiver extends BroadcastReceiver {

        public int volumeChangeCount = 0;

        @Override
        public final void onReceive(Context context, Intent intent) {
            volumeChangeCount++;

            // The counter has already advanced before this action check, so any other action would
            // still move the every-third cycle.
            if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                if(volumeChangeCount%3==0){     // only every third volume broadcast is handled
                    updateVolumeDisplay((int)VolumeUtils.getVolume(context));
                }
            }
        }

    }

    /**
     * Order matters: views are looked up before anything touches them, prefs is set before
     * loadSubjectId and applyStartupSettings read it, and receivers are registered last, after the
     * views their handlers update exist.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cue);

        if(cue==null){
            cue= Cue.getInstance();
        }

        // The shared player keeps this context; each new CueAct instance replaces it.
        metronome.context = this;

        // Volume
        volumeImv = findViewById(R.id.volumeImv);
        volumeTv = findViewById(R.id.volumeTv);
        // UI
        cuePlayingTv = findViewById(R.id.cuePlayingTv);
        minBtn = findViewById(R.id.minBtn);
        plusBtn = findViewById(R.id.plusBtn);
        internalCueTv=findViewById(R.id.internalCueTV);
        bpmTv = findViewById(R.id.bpmTv);
        bpmSubTv = findViewById(R.id.bpmSubTv);
        bpmSlider = findViewById(R.id.bpmSlider);
        // Slider range equals the tempo bounds, so its progress is the bpm itself with no offset.
        bpmSlider.setMax(maxBpm);
        bpmSlider.setMin(minBpm);
        bpmSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    Log.i(tag, "VALUE: " + progress);
                    // Fires whenever the value changes, for programmatic setProgress calls as well
                    // as drags, so setSliderProgress also updates bpm, the label and button
                    // dimming.
                    setBpm(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

        toneBtn = findViewById(R.id.toneBtn);
        playBtn = findViewById(R.id.playBtn);
        subjIdTv = findViewById(R.id.subjIDTV);

        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            //toolbar
            getSupportActionBar().setCustomView(R.layout.dashboard_toolbar);
            ((Toolbar) getSupportActionBar().getCustomView().getParent()).setContentInsetsAbsolute(0, 0);

            TextView toolbarTitle = getSupportActionBar().getCustomView().findViewById(R.id.toolbar_title);
            toolbarTitle.setText("CUE");

            ImageButton toolbarBtnLeft = getSupportActionBar().getCustomView().findViewById(R.id.toolbar_btn_left),
                    toolbarBtnRight = getSupportActionBar().getCustomView().findViewById(R.id.toolbar_btn_right);

            toolbarBtnLeft.setOnClickListener(new ShowPasswordClickListener(this));
            toolbarBtnRight.setOnClickListener(new OpenSettingsClickListener(this));
        }

        // Load settings
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Default 60 when unset; a stored value outside 30..150 is also replaced by 60 below.
        defaultBpm = prefs.getInt("defaultbpm", 60);
        if(defaultBpm >= minBpm && defaultBpm <=maxBpm){ // valid input
            System.out.println("bpmInt between min and max "+defaultBpm);
        }
        else{
            defaultBpm=60;
        }

        loadSubjectId();
        setBpm(defaultBpm);
        bpm=defaultBpm;

        // Runs after bpm holds the default, so setSliderProgress moves the slider to it rather
        // than leaving the layout's value.
        applyStartupSettings();

        //Volume
        volumeReceiver = new VolumeReceiver();
        volumeFilter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Unregistered in onDestroy.
        this.registerReceiver(volumeReceiver, volumeFilter);

        // Creates the notification channels right away when posting is already allowed, otherwise
        // asks for permission first.
        requestNotificationPermission();

        actionReceiver = new CueActionReceiver(this);
        // From API 26 the receiver is registered not exported, so broadcasts from other apps do
        // not reach it; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Build.VERSION_CODES.O = 26
            // One receiver object under three filters; a single unregisterReceiver call in
            // onDestroy removes all three registrations.
            registerReceiver(actionReceiver, new IntentFilter("be.kuleuven.cue.PLAYCUE"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(actionReceiver, new IntentFilter("be.kuleuven.cue.STOPCUE"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(actionReceiver, new IntentFilter("custom.schedule_exact_alarm"), Context.RECEIVER_NOT_EXPORTED);
        }
        else{
            registerReceiver(actionReceiver, new IntentFilter("be.kuleuven.cue.PLAYCUE"));
            registerReceiver(actionReceiver, new IntentFilter("be.kuleuven.cue.STOPCUE"));
            registerReceiver(actionReceiver, new IntentFilter("custom.schedule_exact_alarm"));
        }
    }


    /**
     * Runs after onCreate and on each return, e.g. from ToneAct, so the tone button, subject id
     * and research mode pick up changes made elsewhere.
     */
    @Override
    public final void onResume() {
        Log.i(tag, "onresume");

        // Stored tone index; when a favourite tone is found, its own id replaces this value.
        toneIndex = prefs.getInt("tone",0);

        loadSubjectId();


        // Load tone
        cue.selectedTone = cue.getFavoriteTone(); // Favorite tone (default = first tone)
        if(cue.selectedTone != null){
            toneBtn.setText(cue.selectedTone.name);
            // Tone ids must be numeric strings; parseInt throws NumberFormatException otherwise.
            toneIndex = Integer.parseInt(cue.selectedTone.id);

            // A type other than these three leaves the previously set icon unchanged.
            switch(cue.selectedTone.type){
                //Link type tone to type indicator
                case "Melody":
                    toneBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.melody, 0, 0, 0);
                    break;
                case "Step":
                    toneBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.step, 0, 0, 0);
                    break;
                case "Metronome":
                    toneBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.metronome, 0, 0, 0);
                    break;
            }
        }

        applyStartupSettings();

        super.onResume();
    }


    /**
     * researchtype 1 hides the playback controls; any other value shows them and resyncs slider
     * and label, but only while stopped, so a running cue keeps its lock.
     */
    public final void applyStartupSettings(){

        int userType = prefs.getInt("researchtype",0);
        if(userType == 1){ // Research mode
            setResearchMode(true);

        }else if(!playing){ // while the cue plays, its controls stay locked and its label shown
            setResearchMode(false);

            setSliderProgress(bpm);
            setBpm(bpm);

            // setResearchMode(false) just made this label fully visible, so it is hidden again for
            // the stopped state.
            cuePlayingTv.setAlpha(0);
        }
        updateVolumeDisplay((int)VolumeUtils.getVolume(this));
    }

    // Volume
    @Override
    public final void onStart() {
        // Requests lasting audio focus on the music stream without a listener, so focus changes
        // are not reported here, and makes the volume keys adjust the music stream while this
        // screen is in front.
        Log.i(tag, "onstart");

        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        audioManager.requestAudioFocus(null,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        super.onStart();
    }

    /**
     * On Android 13 or later without POST_NOTIFICATIONS it asks only when no rationale is due;
     * when one is due it neither asks nor creates channels. When permission is already granted, or
     * on older versions, the channels are created at once.
     */
    public final void requestNotificationPermission() {
        // Check and request permission for notifications on Android 13 or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU // Android 13 (Tiramisu)
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.POST_NOTIFICATIONS)){
                ActivityCompat.requestPermissions(CueAct.this,new String[]{Manifest.permission.POST_NOTIFICATIONS},NOTIFICATION_CHANNEL_PERMISSION);
            }

        } else {

            createNotificationChannel2();

        }
    }

    /**
     * Creates the low-importance silent channel used by the now-playing notifications and a
     * default-importance channel with sound, only on API 26 and later where channels exist.
     * Creating a channel whose id already exists does not add a second one, so repeated calls from
     * onCreate do not pile up channels.
     */
    public final void createNotificationChannel2(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //This is background (silent sound and Vibration) notification channel for displaing notification in the notification bar
            CharSequence name = getString(R.string.app_name);
            String description = "For controlling Cue in notifications.";
            String CHANNEL_ID = "CueSilentChannel";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(description);

            //This is channel with sound for the bi-weekly notifications
            CharSequence name2 = getString(R.string.app_name);
            String description2 = "For Bi-weekly Cue notifications.";
            String CHANNEL_ID2 = "CueNotificationChannel";
            int importance2 = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel2 = new NotificationChannel(CHANNEL_ID2, name2, importance2);
            mChannel2.setDescription(description2);


            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
            notificationManager.createNotificationChannel(mChannel2);
        }
    }

    /**
     * Handles only NOTIFICATION_CHANNEL_PERMISSION; an empty grantResults, as for a cancelled
     * request, counts as a denial and ends in the toast.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case NOTIFICATION_CHANNEL_PERMISSION:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestNotificationPermission(); // Permission granted: this now creates the notification channel
                } else {

                    if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        Log.i(tag, "SCHEDULE EXACT PERMISSION_GRANTED!");
                    } else {

                        Toast.makeText(getApplicationContext(), "Please allow Cue notifications in your settings app", Toast.LENGTH_SHORT).show();
                    }
                }
                return;

        }
    }

    /**
     * Reads subjectid, turning a missing value into an empty string, and shows it; onResume calls
     * it again so a value changed while away appears.
     */
    public final void loadSubjectId(){
        Log.i(tag, "Load subject id");

        String subjectIdString;
        //Set ID if any is stored from previous run
        subjectIdString = prefs.getString("subjectid",null);

        if(subjectIdString == null){
            subjectIdString = "";
        }

        subjectId = subjectIdString;
        subjIdTv.setText(subjectId);
        System.out.println("Loaded setting subjID = "+subjectId);
    }

    /**
     * At minBpm the call does nothing, so bpm never drops below 30; otherwise bpm falls by one,
     * e.g. 31 to 30, which also dims the minus button.
     */
    public void decreaseBpm(View view){

        Log.i(tag, "decrease");

        if(bpm>minBpm){
            bpm-- ;
            setBpm(bpm);
            setSliderProgress(bpm);
        }
    }

    /**
     * At maxBpm the call does nothing; e.g. 149 becomes 150 and setBpm dims the plus button to
     * half alpha.
     */
    public void increaseBpm(View view) {
        Log.i(tag, "increase");

        if (bpm < maxBpm) {
            bpm++;
            setBpm(bpm);
            setSliderProgress(bpm);
        }
    }

    /**
     * onResume reloads the selected tone when this screen returns.
     */
    public void selectTone(View view) {
        startActivity(new Intent(this, ToneAct.class));

    }

    public void startStopPressed(View view) {
        toggleSession();

    }

    /**
     * true disables the five controls and hides them with alpha 0 (they keep their layout space),
     * along with the bpm labels, volume display and playing label, and shows the info text. false
     * enables and restores full alpha on all of them, the playing label included.
     */
    public final void setResearchMode(boolean b) {
        Log.i(tag, "hideExternalFunctions: " + b);

        minBtn.setEnabled(!b);
        plusBtn.setEnabled(!b);
        bpmSlider.setEnabled(!b);
        toneBtn.setEnabled(!b);
        playBtn.setEnabled(!b);


        if (b) { // hide external stuff
            minBtn.setAlpha((float) 0);
            plusBtn.setAlpha((float) 0);
            toneBtn.setAlpha((float)0);
            playBtn.setAlpha((float)0);
            bpmSlider.setAlpha((float)0);
            bpmTv.setAlpha((float) 0.0);
            bpmSubTv.setAlpha((float) 0.0);
            volumeImv.setAlpha((float) 0);
            volumeTv.setAlpha((float)0);
            cuePlayingTv.setAlpha(0);
            internalCueTv.setVisibility(View.VISIBLE);
            internalCueTv.setText("Your Cue app is set up for research. Please keep the Cue app installed to receive bi-weekly notifications.");

        } else {                          // show external stuff
            minBtn.setAlpha((float) 1);
            plusBtn.setAlpha((float) 1);
            toneBtn.setAlpha((float)1);
            playBtn.setAlpha((float)1);
            bpmSlider.setAlpha((float)1);
            bpmTv.setAlpha((float) 1.0);
            bpmSubTv.setAlpha((float) 1.0);
            volumeImv.setAlpha((float) 1);
            volumeTv.setAlpha((float)1);
            cuePlayingTv.setAlpha(1);
            internalCueTv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds a password-type input dialog; Submit opens ResearcherAct only when the entered text
     * equals the expected value, anything else shows a toast, and Cancel dismisses.
     */
    public void showPasswordDialog(View view){
        final EditText edittext = new EditText(this);
        edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Researcher password");

        builder.setView(edittext);

        builder.setPositiveButton("Submit", (dialog, id) ->{
            //POSITIVVE BUTTON

                if(edittext.getText().toString().equals("steponcue")){

                    CueAct me = this;
                    me.startActivity(new Intent(CueAct.this,ResearcherAct.class));
                }else{
                    Toast.makeText(CueAct.this,"Incorrect Password",Toast.LENGTH_SHORT).show();
                }

        });
        builder.setNegativeButton("Cancel",new DismissClickListener());

        AlertDialog alertDialog = builder.create();

        // The keyboard is requested once the dialog shows and again directly after show() below;
        // requestFocus comes first so the input is its target.
        alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edittext, InputMethodManager.SHOW_IMPLICIT); // show keyboard
            }
        });

        edittext.requestFocus();
        alertDialog.show();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edittext,InputMethodManager.SHOW_IMPLICIT);
    }
    /**
     * Moves the slider; its listener then calls setBpm when the value changes.
     */
    public final void setSliderProgress(int i){
        bpmSlider.setProgress(i);
    }
    /**
     * Stores and shows the tempo, then dims and makes unclickable the button at a reached limit:
     * 150 dims plus, 30 dims minus, any value between restores both. There is no range check; each
     * caller passes a value already within 30..150.
     */
    public final void setBpm(int i){
        bpm=i;
        bpmTv.setText(String.valueOf(i));
        if (bpm == maxBpm) {
            plusBtn.setClickable(false);
            plusBtn.setAlpha(0.5f);
        }else{
            plusBtn.setClickable(true);
            plusBtn.setAlpha(1f);
        }

        if (bpm == minBpm) {
            minBtn.setClickable(false);
            minBtn.setAlpha(0.5f);
        }else{
            minBtn.setClickable(true);
            minBtn.setAlpha(1f);
        }
    }

    /**
     * Unregisters the two receivers registered in onCreate and releases the last media session.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(volumeReceiver);
        this.unregisterReceiver(actionReceiver);
        releaseNowPlayingSession();
    }

    /**
     * Releases the current session but keeps the reference; the next setup call overwrites it.
     */
    private void releaseNowPlayingSession(){
        if(nowPlayingSession != null){
            nowPlayingSession.release();
        }
    }

    // Refresh the volume display on volume key presses
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Refreshed on both press and release of a volume key.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Get the current volume and update the volume display
            updateVolumeDisplay((int)VolumeUtils.getVolume(this));
        }
        // Returning super's result keeps the default key handling, so the stream volume itself
        // still changes.
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Get the current volume and update the volume display
            updateVolumeDisplay((int)VolumeUtils.getVolume(this));
        }
        return super.onKeyUp(keyCode, event);
    }

}
