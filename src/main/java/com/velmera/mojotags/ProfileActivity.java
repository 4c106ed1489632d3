/*
 * Shows the profile list and reacts to events from its adapter. One static adapter is kept across
 * activity instances, so it outlives recreation of the activity. onCreate either builds it or
 * repoints it at the new activity, and cancel, back and submit each drop it so the next visit
 * starts fresh.
 */
package com.velmera.mojotags;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

/**
 * The ProfileActivity class is the main activity class for collecting user
 * profile information and operates mainly by reacting to events posted to it
 * by the ProfileAdapter object used by its ListView.
 */
public class ProfileActivity extends Activity implements ProfileAdapter.ProfileAdapterListener {
    private static ProfileAdapter objAdapter = null;
    public boolean fFromMain;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_list);
        fFromMain = getIntent().getBooleanExtra("FromMainActivity", false);
        // The cancel button is shown only when the launching intent set FromMainActivity to true.
        if (fFromMain) {
            Button btnCancel = (Button) findViewById(R.id.btnCancel);
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    ProfileActivity.this.finish();
                    objAdapter = null;
                }
            });
        }
        if (objAdapter == null)
            objAdapter = new ProfileAdapter(this, this);
        else {
            // A reused adapter still refers to the previous activity, so its context and event
            // sink are moved to this one.
            objAdapter._objCtx = this;
            objAdapter._objEvtSink = this;
        }
        ListView lvProfile = (ListView) findViewById(R.id.lvProfile);
        lvProfile.setAdapter(objAdapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        objAdapter = null;
    }

    @Override
    public void SubmitPressed() {
        Intent objIntent;

        // When not opened from the main activity, the main activity is started with CLEAR_TOP and
        // SINGLE_TOP, so an existing instance is brought forward rather than stacked anew.
        if (!fFromMain) {
            objIntent = new Intent(getBaseContext(), MainActivity.class);
            objIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(objIntent);
        }
        finish();
        objAdapter = null;
    }
}
