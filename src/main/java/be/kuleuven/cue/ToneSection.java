/*
 * Holds a list header's title and icon, drawn by ToneListAdapter as view type 0.
 */
package be.kuleuven.cue;

import android.graphics.drawable.Drawable;

public final class ToneSection {
    public String title;
    public Drawable icon;
}
