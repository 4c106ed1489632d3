package com.velmera.mojotags;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Help screen: how to use the app; Close (or Back) returns to the main screen.
 */
public class HelpActivity extends Activity
	{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		Button btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					}
				}
			);
		}
	}
