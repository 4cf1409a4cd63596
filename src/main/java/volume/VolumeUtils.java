package volume;

import android.content.Context;
import android.media.AudioManager;

public final class VolumeUtils {

    /**
     * The music stream's volume as a percentage of its maximum, from 0 to 100.
     */
    public static double getVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return 100.0 * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
}
