package be.kuleuven.cue;

import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

/**
 * Only logs play and pause requests; it starts no playback itself.
 */
public final class MediaButtonCallback extends MediaSessionCompat.a_2
{
    @Override
    public final void i( ) {
        Log.i("MBR", "Play");
    }
    @Override
    public final void h() {
        Log.i("MBR", "Pause");
    }
}
