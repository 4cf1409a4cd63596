package be.kuleuven.cue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

/**
 * One run of the cue: CuePlayer counts its cues, endSession keeps a record of it under
 * "lastsession" and sends that record to the research server when an account is connected.
 */
public final class CueSession {
    public String subjectId;
    public int defaultBpm;
    public int bpm;
    public int toneIndex;
    public long startTime;
    public int cueCount;
    /**
     * Time of the last cue in seconds.
     */
    public double lastCueTime;

    public final void initSession(String subjectId, int defaultBpm, int bpm, int toneIndex) {
        this.subjectId = subjectId;
        this.defaultBpm = defaultBpm;
        this.bpm = bpm;
        this.toneIndex = toneIndex;
        this.startTime = System.currentTimeMillis();
        this.cueCount = 0;
        this.lastCueTime = startTime / 1000.0;
    }

    public final void endSession() {
        long endTime = System.currentTimeMillis();
        String record = "Subject id: " + subjectId
                + "\nStart: " + new Date(startTime)
                + "\nEnd: " + new Date(endTime)
                + "\nDuration: " + (endTime - startTime) / 1000 + " s"
                + "\nBpm: " + bpm + " (default " + defaultBpm + ")"
                + "\nTone: " + toneIndex
                + "\nCues: " + cueCount;

        Cue cue = Cue.instance;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cue);
        prefs.edit().putString("lastsession", record).apply();

        if (cue.isConnected()) {
            // Same rule as ConnectDialogClickListener: test subjects go to the test server.
            String url = cue.serverUrl(subjectId.contains("testserver")) + "sessions";
            String user = prefs.getString(cue.userKey, "");
            String password = prefs.getString(cue.passwordKey, "");
            new Thread(() -> Cue.send(url, user, password, record)).start();
        }
    }
}
