/*
 * Shows the splash layout, starts the main cue activity right away and finishes itself, so back
 * from CueAct does not return here.
 */
package be.kuleuven.cue;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashAct extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_splash);

            // Go to main
            Intent myIntent = new Intent(SplashAct.this, CueAct.class);
            SplashAct.this.startActivity(myIntent);
            finish();

    }
}
