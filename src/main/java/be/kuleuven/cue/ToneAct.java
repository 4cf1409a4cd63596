/*
 * Shows the tone picker: three headers, Metronome, Step and Melody, each followed by that group's
 * tones from the shared Cue. The same items list goes to ToneListAdapter for drawing and to
 * ToneItemClickListener for clicks, so a clicked position maps straight to the drawn row. The
 * toolbar back button and the home menu item both close the screen.
 */
package be.kuleuven.cue;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

public class ToneAct extends AppCompatActivity {

    public String logTag = "ToneAct";
    public Cue app;
    public ToneListAdapter adapter;
    /**
     * Row view clicked last; ToneItemClickListener reads it to deselect the old row and then
     * stores the new one.
     */
    public View selectedView;

    public ListView listView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tone);

        // app starts null on each new instance, so the list is rebuilt every time the activity is
        // created.
        if (app == null) {
            app = Cue.instance;
            new ArrayList<ToneItem>();
            // Replaces the shared toneList with an empty list; the picker itself is built from
            // metronomeTones, stepTones and melodyTones.
            this.app.toneList = new ArrayList<>();


            ToneSection metronomeSection = new ToneSection();
            // Header titles must match the exact strings ToneListAdapter compares to choose
            // background colors.
            metronomeSection.title = "Metronome";
            metronomeSection.icon = getResources().getDrawable(R.drawable.metronome);
            ToneSection stepSection = new ToneSection();
            ToneSection melodySection = new ToneSection();

            stepSection.title = "Step";
            stepSection.icon = getResources().getDrawable(R.drawable.step);

            melodySection.title = "Melody";
            melodySection.icon = getResources().getDrawable(R.drawable.melody);



            //Create list
            ArrayList<Object> items = new ArrayList<Object>();
            // The add order fixes positions: with three metronome tones and two step tones, the
            // Metronome header is 0, its tones 1 to 3, the Step header 4, step tones 5 and 6, and
            // the Melody header 7.
            items.add(metronomeSection);


            // add the metronome tones
            items.addAll(this.app.metronomeTones);

            items.add(stepSection);
            items.addAll(this.app.stepTones);

            items.add(melodySection);
            //add melody tunes at bottom
            items.addAll(this.app.melodyTones);



            Log.i(logTag, "Testcontent: " + app.toneList);
            this.listView = this.findViewById(R.id.toneslistview);
            this.adapter = new ToneListAdapter(items,this);
            this.listView.setAdapter(adapter);
            // The listener gets the same list object as the adapter, so an index means the same
            // item in both.
            this.listView.setOnItemClickListener(new ToneItemClickListener(this,items));
        }

        // When getSupportActionBar() returns null, the whole toolbar setup below is skipped.
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setCustomView(R.layout.custom_toolbar);
            ((Toolbar) getSupportActionBar().getCustomView().getParent()).setContentInsetsAbsolute(0, 0);

            TextView titleTV = getSupportActionBar().getCustomView().findViewById(R.id.toolbar_title);
            titleTV.setText("Select tone");

            ImageButton btn = getSupportActionBar().getCustomView().findViewById(R.id.toolbar_back);
            btn.setOnClickListener(new BackClickListener(this));

            Button rightBtn = getSupportActionBar().getCustomView().findViewById(R.id.custom_toolbar_btn_right);
            rightBtn.setVisibility(View.VISIBLE);
        }



    }


    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes the screen and still falls through to the superclass, whose
        // result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Reset selected row
     */
    public void deselectRow(View view){
         // see ToneItemClickListener
    }



    /**
     * Right nav bar btn pressed
     * @param view
     */
    public void rightNavBarAction(View view){
    }

}
