/*
 * Draws the tone picker list, where ToneSection objects become colored headers (view type 0) and
 * ToneItem objects become tone rows (view type 1). Each tone row shows a check icon when its
 * position equals selectedPosition or when its id equals the shared active tone's id; the second
 * case also moves selectedPosition to that row. Backgrounds are chosen from the section title or
 * tone type.
 */
package be.kuleuven.cue;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public final class ToneListAdapter extends BaseAdapter {
    public Cue cue;
    /**
     * Mixed list of ToneSection and ToneItem objects; positions index straight into it, and
     * getItemId returns the position itself.
     */
    public ArrayList items = new ArrayList();
    public LayoutInflater inflater;
    public Context context;
    public String logTag = "TonesAd";
    /**
     * Position of the row drawn as checked; set by the click listener or by getView when it meets
     * the active tone.
     */
    public int selectedPosition;

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }

    @Override
    public final int getViewTypeCount() {
        // Must equal the number of values getItemViewType returns, 0 for headers and 1 for tones,
        // so ListView only hands back a recycled view of the same type.
        return 2;
    }

    @Override
    public final int getItemViewType(int position) {
        return this.items.get(position) instanceof ToneSection?0:
                this.items.get(position) instanceof ToneItem?1
                        :super.getItemViewType(position);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup viewgroup) {
        View view = convertView;


        Object item = this.items.get(position);
        int viewItemType = this.getItemViewType(position);
        // Inflation happens only when no view is offered for reuse; a reused view already has the
        // right layout because recycling is per view type.
        if (view == null) {
            if (viewItemType == 0) {
                view = this.inflater.inflate(R.layout.sectionheader_tone, viewgroup, false);
                view.setTag("sectionheader");


            } else if (viewItemType == 1) {
                view = this.inflater.inflate(R.layout.listitem_tone, viewgroup, false);
                view.setTag("listitem");
            }
        }
        if (viewItemType == 0) {
            TextView sectionTV = (TextView) view.findViewById(R.id.sectionLbl);
            ImageView imageView = (ImageView) view.findViewById(R.id.typeImv);
            if (sectionTV != null) {
                sectionTV.setText(((ToneSection) item).title);
            }
            if (imageView != null) {
                imageView.setImageDrawable(((ToneSection) item).icon);
            }

            ToneSection section = (ToneSection) item;
            // Colors depend on the exact header titles set in ToneAct.
            if (section.title.equals("Metronome")) {
                view.setBackgroundColor(this.context.getColor(R.color.blue1));
            }
            if (section.title.equals("Step")) {
                view.setBackgroundColor(this.context.getColor(R.color.blue2));
            }
            if (section.title.equals("Melody")) {
                view.setBackgroundColor(this.context.getColor(R.color.blue3));
            }

        } else if (viewItemType == 1) {
            // bind checked on the  selected one
            ToneItem toneItem = (ToneItem) item;
            if (cue == null) {
                cue = Cue.instance;
            }
            // The active tone is loaded on demand the first time a tone row is drawn;
            // loadActiveTone may still leave it null, which the check below allows.
            if (cue.activeTone == null) {
                Log.i(logTag, "Reload activeTone");
                cue.activeTone = cue.loadActiveTone();
            }


            TextView toneTextView = (TextView) view.findViewById(R.id.toneLbl);
            ImageView checkImageView = (ImageView) view.findViewById(R.id.checkImv);

            if (toneTextView != null) {
                toneTextView.setText(toneItem.name);
            }

            if (checkImageView != null) {

                Drawable image;
                // A row at selectedPosition is checked first; otherwise a row matching the active
                // tone is checked and takes over selectedPosition. Example: with ToneAct's list,
                // the active tone at position 5 and selectedPosition 0, row 5 is drawn checked and
                // selectedPosition becomes 5.
                if (this.selectedPosition == position) {
                    Drawable selectedIcon = this.context.getDrawable(R.drawable.selection_on);
                    checkImageView.setImageDrawable(selectedIcon);

                }else{

                    // toneItem.id must be non-null here, since equals is called on it.
                    if(cue.activeTone != null && toneItem.id.equals(cue.activeTone.id)) {
                        checkImageView.setImageDrawable(this.context.getDrawable(R.drawable.selection_on));
                        selectedPosition = position;
                    }else{
                        image = this.context.getDrawable(R.drawable.selection_off);
                        checkImageView.setImageDrawable(image);
                    }

                }

            }


            // toneItem.type must be non-null, since equals is called on it.
            if (toneItem.type.equals("Metronome")) {
                view.setBackgroundColor(this.context.getColor(R.color.blue1));
            }
            if (toneItem.type.equals("Step")) {
                view.setBackgroundColor(this.context.getColor(R.color.blue2));
            }
            if (toneItem.type.equals("Melody")) {
                view.setBackgroundColor(this.context.getColor(R.color.blue3));
            }


        }

        return view;
    }

    public ToneListAdapter(ArrayList<Object> items, Context context) {
        if (this.cue == null) {
            this.cue = Cue.instance;
        }
        // Position 0 is the Metronome header in ToneAct's list, so at first no tone row is checked
        // by position alone.
        this.selectedPosition = 0;
        this.items = items;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
}
