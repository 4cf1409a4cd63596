/*
 * Plays a tone's raw audio files as a repeating cue through an AudioTrack, driven by a Timer.
 * startPlayback builds a new 44.1 kHz stereo 16-bit track, rewinds the file index, asks for audio
 * focus and, if granted, schedules playNextNote at a fixed rate. Each tick streams one whole file
 * and then moves the index on. stopPlayback cancels the timer, stops the track and rewinds the
 * index. In example mode a pass over the files ends the timer; in counted mode the files loop and
 * each tick updates the session stats.
 */
package be.kuleuven.cue;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * CuePlayer
 */
public final class CuePlayer {

    public Context context;

    public Cue cue;
    public ToneItem currentTone;

    public String[] audioFiles;
    /**
     * Position in audioFiles of the file the next tick streams; startPlayback and stopPlayback
     * both set it back to 0.
     */
    public int fileIndex;
    public AudioTrack audioTrack;

    //schedules the playback of the files
    public Timer timer;

    //the total delay time in between 2 files
    public int delayMs = 0;

    /**
     * Created when the class is first used, and the constructor reads Cue.instance at that moment,
     * so it must already be set or getBaseContext is called on null.
     */
    public static final CuePlayer instance = new CuePlayer();

    //stats object
    public CueSession stats;


    public CuePlayer() {

        if (this.cue == null) {
            this.cue = Cue.instance;
        }

        this.context = this.cue.getBaseContext();

    }



    /**
     *
     * @param countNote
     */
    public static void playNextNote(CuePlayer localPlayer, Boolean countNote) {

        //count the current one and log
        if(countNote == true) {
            // Counted ticks read and write stats, so it must be set before non-example playback.
            localPlayer.stats.cueCount++;
            //Calculate time diff
            Date date = new Date();
            // getTime is in milliseconds, so dividing by 1000.00 gives seconds with a fraction;
            // ticks 500 ms apart log a diff of about 0.5.
            double now = date.getTime() / 1000.00;
            double diff = now - localPlayer.stats.lastCueTime;

            System.out.println("CUE " + localPlayer.stats.cueCount + " - " + diff);
            localPlayer.stats.lastCueTime = now;
        }



        // With the index past the end, including an empty file list, the tick does nothing and the
        // index stays put, so the timer keeps firing without sound.
        if (localPlayer.fileIndex < localPlayer.audioFiles.length) {
            String audioFile = localPlayer.audioFiles[localPlayer.fileIndex];


            try {

                // The file name is resolved as a raw resource of this package, so it must equal a
                // raw resource name such as those built by ToneItem.getSoundFiles.
                int identifier = localPlayer.context.getResources().getIdentifier(audioFile, "raw", localPlayer.context.getPackageName());
                Uri soundUri = ResourceUriHelper.getResourceUri(localPlayer.context, identifier);
                Log.i("CuePlayer","Play audio filename: " + audioFile + " URI: " + soundUri);

                //load the audiofile
                InputStream inputStream =  new BufferedInputStream(localPlayer.context.getContentResolver().openInputStream(soundUri));

                //Skip first 744 bytes
                audioFile.contains("m1");

                Log.i("CuePlayer","Skipping 744");
                long skipped = inputStream.skip(744);
                int toSkip =  744;
                // A short skip throws, and the catch below only prints it, so that file is not
                // heard but the index still advances after the try.
                if (skipped != toSkip) {
                    // Dit zou nooit mogen gebeuren
                    throw new IOException("Kan de header niet volledig overslaan");
                }


                // The read chunk uses the same sample rate, channel mask and encoding as the track
                // built in startPlayback.
                int bufferSize = AudioTrack.getMinBufferSize(
                        44100,
                        AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT);


                byte[] buffer = new byte[bufferSize];
                int bytesRead;


                // The track is started on the first tick and left playing between files, so later
                // ticks only append data to it.
                if (localPlayer.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                    localPlayer.audioTrack.play();
                }

                // Each chunk is written as soon as it is read; write blocks until the data is
                // queued, so a whole file is pushed within one tick and a file longer than the
                // period delays the next run.
                while ((bytesRead = inputStream.read(buffer, 0, bufferSize)) != -1) {

                    localPlayer.audioTrack.write(buffer, 0, bytesRead);
                }


                inputStream.close();
                Log.i("CuePlayer","Note played: " + audioFile );


            } catch (IOException e) {
                e.printStackTrace();
            }

                //stop at end
                if("Step".equals(localPlayer.cue.activeTone.type)) {
                    // The branch is chosen from cue.activeTone's type, not currentTone. Step tones
                    // have two files, so index 0 moves to 1, and after file 1 counted playback
                    // wraps to 0 while an example cancels the timer.
                    if(localPlayer.fileIndex < 1) {
                        localPlayer.fileIndex++;
                    }else{
                        if(countNote == true) {
                            //deloop
                            localPlayer.fileIndex = 0;
                        }else{
                            //example mode
                            localPlayer.timer.cancel();
                        }
                    }
                }else if ("Melody".equals(localPlayer.cue.activeTone.type)) {
                    // Melody tones have four files: indexes 0 to 2 advance, and after file 3
                    // counted playback wraps to 0 while an example cancels the timer, so an
                    // example plays each file once.
                    if(localPlayer.fileIndex < 3) {
                        localPlayer.fileIndex++;
                    } else {
                        if(countNote == true) {
                            //deloop
                            localPlayer.fileIndex = 0;
                        }else{
                            //example mode
                            localPlayer.timer.cancel();
                        }
                    }
                }else{
                    // Any other type has one file, so index 0 replays on every counted tick, while
                    // an example plays it once and cancels the timer.
                    if(countNote == true) {
                        //for metronome and rhytm
                        localPlayer.fileIndex = 0;
                    }else{
                        //example mode
                        localPlayer.timer.cancel();
                    }
                }
                return;


        }

    }

    /**
     * Start the playback of an audioqueue containing the sound for a specific cue
     * @param filenames
     * @param withDelay
     * @param example
     */
    public final void startPlayback(List<String> filenames, double withDelay, boolean example) {



        // withDelay is the timer period in milliseconds, cast to long; for example, 500.0 plays
        // one file every 500 ms. The old timer is replaced here without being cancelled
        // or stopped, so callers call stopPlayback first.
        System.out.println("PlaySounds:" + filenames + " WithDelay:" + withDelay + " Example? " + example);

        //overwrite
        this.audioFiles = filenames.toArray(new String[0]);

        //initialize audio player
        int sampleRateInHz = 44100;

        int channelConfig =AudioFormat.CHANNEL_OUT_STEREO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;


        // playNextNote computes the same minimum size for its read chunks, so both sides use
        // matching buffer sizes.
        int bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);

        // The old track is released before the new one replaces it.
        if (this.audioTrack != null) {
            this.audioTrack.release();
        }
        // AudioTrack configuration
        this.audioTrack = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build())
                .setAudioFormat(new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRateInHz)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build())
                .setBufferSizeInBytes(bufferSize)
                .build();



        this.audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack track) {
                Log.i("CuePlayer","MarkerReached");
                audioTrack.play();
            }

            @Override
            public void onPeriodicNotification(AudioTrack track) {
                Log.i("CuePlayer","PeriodicNotification");
            }
        });




        // Each start plays from the first file on a new Timer, whose background thread runs
        // playNextNote.
        this.fileIndex = 0;
        this.timer = new Timer();



        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        AudioManager.OnAudioFocusChangeListener listener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                Log.i("CuePlayer","AUdioFocusChange");
            }
        };


        // Request audio focus for playback
        int result = audioManager.requestAudioFocus(
                listener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        // If focus is refused, nothing is scheduled and nothing plays, though the new track and
        // timer remain until stopPlayback. When granted, the first tick runs at once (delay 0) and
        // then one per period; because the rate is fixed, ticks that start late after a long file
        // are run back to back to catch up.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            this.timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // example is captured from this call, so every tick of one playback is either
                // uncounted or counted.
                if(example){
                //play sound without adding to logging
                  playNextNote(CuePlayer.this,false);
                }else{
                //play sound and flag for logging
                  playNextNote(CuePlayer.this,true);
                }

            }
            }, 0, (long) withDelay);
        }



    }

    /**
     * Stop the playback and reset the values
     */
    public final void stopPlayback() {
        // Both null checks allow a call before any startPlayback; a cancelled Timer cannot be
        // scheduled again, so startPlayback always makes a new one.
        if (this.timer != null) {
            this.timer.cancel();
        }

        if (this.audioTrack != null) {
            this.audioTrack.stop();
        }

        this.fileIndex = 0;
        Log.i("CuePlayer", "Playback stopped");
    }



}
