package be.kuleuven.cue;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

public final class ResourceUriHelper {

    public static Uri getResourceUri(Context context, int resId) {
        Resources resources = context.getResources();
        return Uri.parse("android.resource://" + resources.getResourcePackageName(resId) + '/' + resources.getResourceTypeName(resId) + '/' + resources.getResourceEntryName(resId));
    }
}
