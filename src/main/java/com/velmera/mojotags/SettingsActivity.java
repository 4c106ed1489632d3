/*
 * Shows the settings list backed by a SettingsAdapter kept in a static field, so unsaved edits
 * survive the activity being recreated; each new instance points the adapter's context and
 * listener at itself. Cancel, Back and a completed save all finish the activity and drop the
 * adapter, so the next launch builds a fresh one from the stored settings.
 */
package com.velmera.mojotags;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

/**
 * Main settings list activity for Mojo Tags
 */
public class SettingsActivity extends Activity implements SettingsAdapter.SettingsAdapterListener 
{
	//
	// Objects, Variables
	//
	private static SettingsAdapter objAdapter = null; 
	//
	// Overrides
	//
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_list);
		
		if (objAdapter == null) objAdapter = new SettingsAdapter(this, this);
		else { objAdapter._objCtx = this; objAdapter._objEvtSink = this; }
    	ListView lvSettings = (ListView)findViewById(R.id.lvSettings);
    	lvSettings.setAdapter(objAdapter);
    	
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				finish();
				objAdapter = null;
			}
		});
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		objAdapter = null;
	}
	//
	// Methods
	//
    @Override
    public void SubmitPressed()
    {
    	finish();
    	objAdapter  = null;
    }
}
