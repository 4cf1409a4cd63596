/*
 * Lets the user pick the app language from a toggle group and shows the app version. onCreate
 * restores the saved language from default shared preferences, with "EN" when none is saved,
 * checks the matching button and fills the version line. langToggleClicked only changes the
 * language field; the toolbar back button's SaveLanguageClickListener writes that field under
 * languagePrefKey and closes the screen.
 */
package be.kuleuven.cue;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButtonToggleGroup;

public class SettingsAct extends AppCompatActivity {

    public Cue cue;
    public String logTag = "SettingsAct";
    /**
     * Must be one of the four codes handled in both switches; a stored value outside them gets no
     * button checked in onCreate but stays in this field and is saved back unchanged.
     */
    public String language = "EN"; //NL,EN,IT,HE
    public MaterialButtonToggleGroup langToggle;
    /**
     * Key shared by the read in onCreate and the write in SaveLanguageClickListener; both must use
     * the same string or the saved choice is not found.
     */
    public String languagePrefKey = "activelanguage";
    public TextView versionText;
    public String researchTypeKey = "researchtype";

    /**
     * Button language is clicked
     * @param view
     */
    public void langToggleClicked(View view){
        Log.i(logTag, "langToggleClicked: " + langToggle.getCheckedButtonId());
        // A view other than the four language buttons leaves language as it was.
        switch (view.getId()){
            case R.id.seg_en: {
                Log.i(logTag, "EN");
                this.language = "EN";
                break;
            }
            case R.id.seg_nl: {
                Log.i(logTag, "NL");
                this.language = "NL";
                break;
            }
            case R.id.seg_it: {
                this.language = "IT";
                Log.i(logTag, "IT");
                break;
            }
            case R.id.seg_he: {
                this.language = "HE";
                Log.i(logTag, "HE");
                break;
            }
            default: break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // cue starts null on each new activity, so this always takes the shared Cue.instance,
        // which is used below for the package lookup.
        if (cue == null) {
            cue = Cue.instance;
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setCustomView(R.layout.custom_toolbar);
        ((Toolbar) getSupportActionBar().getCustomView().getParent()).setContentInsetsAbsolute(0, 0);

        TextView titleTV = getSupportActionBar().getCustomView().findViewById(R.id.toolbar_title);
        titleTV.setText("Settings");

        ImageButton btn = getSupportActionBar().getCustomView().findViewById(R.id.toolbar_back);
        // Unlike ToneAct, whose toolbar back only finishes, this back button saves the language
        // before finishing.
        btn.setOnClickListener(new SaveLanguageClickListener(this));

        Button rightBtn = getSupportActionBar().getCustomView().findViewById(R.id.custom_toolbar_btn_right);
        rightBtn.setVisibility(View.VISIBLE);


        // handle button activities
        langToggle = (MaterialButtonToggleGroup) findViewById(R.id.lang_toggleBtn);
        versionText = (TextView) findViewById(R.id.versionSubTV);

        /**
         * Restore preferences for language
         */
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // A saved code replaces the field's initial value; with nothing saved the result is "EN"
        // as well.
        language = prefs.getString(languagePrefKey, "EN");
        int researchType = prefs.getInt(this.researchTypeKey,0);



        // Brings the toggle in line with the restored code, e.g. a saved "NL" checks seg_nl.
        switch (language){
            case "EN": { langToggle.check(R.id.seg_en);
                break;
            }
            case "NL": {langToggle.check(R.id.seg_nl);
                break;
            }
            case "IT": {langToggle.check(R.id.seg_it);
                break;
            }
            case "HE": {langToggle.check(R.id.seg_he);
                break;
            }
            default:{
                break;
            }
        };

        //show app version number
        try {
            // Reads this app's own package info to build a line of the form "V: <versionName> -
            // build: <versionCode>"; if the lookup throws, the trace is printed and versionText
            // keeps its layout text.
            PackageManager manager = this.cue.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    this.cue.getPackageName(), 0);
            String version = info.versionName;
            int versionCode  =info.versionCode;

            String result = "V: " + version + " - build: " + versionCode;

            this.versionText.setText(result);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }




    /**
     * Right nav bar btn pressed
     * @param view
     */
    public void rightNavBarAction(View view){
        Log.i(logTag, "Not active");
    }

}
