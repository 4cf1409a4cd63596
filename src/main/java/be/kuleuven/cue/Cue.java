package be.kuleuven.cue;

import android.app.Application;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The application: holds the tone catalogue, the active tone and the research server account.
 */
public class Cue extends Application {

    /**
     * Set in onCreate, before any screen; CuePlayer's shared instance reads it.
     */
    public static Cue instance;

    public ArrayList<ToneItem> metronomeTones = new ArrayList<>();
    public ArrayList<ToneItem> stepTones = new ArrayList<>();
    public ArrayList<ToneItem> melodyTones = new ArrayList<>();
    public ArrayList<ToneItem> toneList = new ArrayList<>();

    /**
     * The tone CuePlayer follows on every tick; selectedTone is the one CueAct plays.
     */
    public ToneItem activeTone;
    public ToneItem selectedTone;

    // Keys for application preferences
    public String activeToneKey = "activetoneid";
    public String userKey = "researchuser";
    public String passwordKey = "researchpassword";

    public static Cue getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Raw resources: fileBase alone for Metronome, fileBase_0.. for Step and Melody.
        metronomeTones.add(tone("0", "Click", "Metronome", "click"));
        metronomeTones.add(tone("1", "Beep", "Metronome", "beep"));
        stepTones.add(tone("2", "Footsteps", "Step", "footstep"));
        melodyTones.add(tone("3", "Chimes", "Melody", "chime"));
    }

    private static ToneItem tone(String id, String name, String type, String fileBase) {
        ToneItem tone = new ToneItem();
        tone.id = id;
        tone.name = name;
        tone.type = type;
        tone.fileBase = fileBase;
        return tone;
    }

    /**
     * The tone whose id is stored under "activetoneid", else the first tone.
     */
    public ToneItem loadActiveTone() {
        String id = PreferenceManager.getDefaultSharedPreferences(this).getString(activeToneKey, null);
        for (ArrayList<ToneItem> tones : Arrays.asList(metronomeTones, stepTones, melodyTones)) {
            for (ToneItem tone : tones) {
                if (tone.id.equals(id)) {
                    return tone;
                }
            }
        }
        return metronomeTones.get(0);
    }

    /**
     * Loads the stored tone and makes it the active one.
     */
    public ToneItem getFavoriteTone() {
        activeTone = loadActiveTone();
        return activeTone;
    }

    /**
     * Keeps the research server account; empty strings forget it.
     */
    public void setCredentials(String user, String password) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(userKey, user).putString(passwordKey, password).apply();
    }

    public boolean isConnected() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(userKey, "").length() > 0;
    }

    /**
     * Base URL of the research server, or of the test server.
     */
    public String serverUrl(boolean testServer) {
        return getString(testServer ? R.string.test_server_url : R.string.research_server_url);
    }

    /**
     * Sends a request with the account to url, posting body unless it is null. Returns the HTTP
     * status, or -1 when the server cannot be reached. Blocks: call it off the main thread.
     */
    public static int send(String url, String user, String password, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            String account = user + ":" + password;
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.encodeToString(account.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            connection.disconnect();
            return status;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Checks an account with the research server (or the test server) and keeps it when accepted.
     */
    public class ConnectTask extends AsyncTask<Void, Void, Integer> {
        public final String user;
        public final String password;
        public final ResearcherAct activity;
        public final boolean testServer;

        public ConnectTask(String user, String password, ResearcherAct activity, boolean testServer) {
            this.user = user;
            this.password = password;
            this.activity = activity;
            this.testServer = testServer;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return send(serverUrl(testServer) + "check", user, password, null);
        }

        @Override
        protected void onPostExecute(Integer status) {
            if (status == HttpURLConnection.HTTP_OK) {
                setCredentials(user, password);
                activity.connected = true;
                activity.connectButton.setText("Disconnect");
            } else {
                Toast.makeText(activity, status == -1 ? "Cannot reach the research server"
                        : "Incorrect username or password", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
