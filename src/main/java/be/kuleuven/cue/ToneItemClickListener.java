package be.kuleuven.cue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Objects;

public final class ToneItemClickListener implements AdapterView.OnItemClickListener {
    public final ToneAct activity;
    public final ArrayList items;

    public ToneItemClickListener(ToneAct activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final void onItemClick(AdapterView<?> obj, View view, int idx, long id) {
        //deselect old before selecting new
        if (this.activity.selectedView != null) {
            this.activity.deselectRow(this.activity.selectedView);
        }
        // A null entry throws here, before the class check.
        Objects.requireNonNull(this.items.get(idx));
        // Headers share the list, so only items of exactly class ToneItem react; taps on headers
        // do nothing.
        if(this.items.get(idx).getClass() == ToneItem.class){
            Log.i(this.activity.logTag, "Pressed position " + idx);
            //get the selected tone item
            ToneItem toneItem = (ToneItem)this.items.get(idx);

            Cue app = this.activity.app;
            //Set the new active tone
            Objects.requireNonNull(app);
            //Set the activetone in the singleton.
            Log.i("AppDelegate", "SetActiveTone: " + toneItem.name + "id: " + toneItem.id);
            // The choice is set in memory and also stored under the preference key "activetoneid".
            app.activeTone = toneItem;

            //Set it in the preferences.
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
            //Save the active tone id in the defaultsharedpreferences
            defaultSharedPreferences.edit().putString("activetoneid", toneItem.id).apply();

            Log.i(this.activity.logTag, "Play example for: " + toneItem.name);

            //stop and start audio
            CuePlayer p =  CuePlayer.instance;
            p.currentTone = toneItem;
            // Examples always play one file every 500 ms. The old playback is stopped first
            // because startPlayback replaces the timer without cancelling it.
            p.delayMs = 500;
            p.stopPlayback();
            p.startPlayback(p.currentTone.getSoundFiles(),p.delayMs,true);

            // The refresh redraws the check marks from selectedPosition and from the active tone's
            // id.
            this.activity.adapter.selectedPosition = idx;
            this.activity.adapter.notifyDataSetChanged();
            this.activity.selectedView = view;
        }



    }
}
