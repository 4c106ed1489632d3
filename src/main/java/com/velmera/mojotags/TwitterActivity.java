package com.velmera.mojotags;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Shares a payoff link as a tweet: the link from the com.velmera.extra.payoff extra is handed to
 * the web tweet page with ACTION_VIEW, and this screen closes.
 */
public class TwitterActivity extends Activity
	{
	public static final String STR_TWEET_URL = "https://twitter.com/intent/tweet?url=";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String strPayoff = getIntent().getStringExtra(MainActivity.EXTRA_STR_PAYOFF);
		if (strPayoff != null && strPayoff.length() > 0) {
			Intent objIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(STR_TWEET_URL + Uri.encode(strPayoff)));
			// A failure to start the browser is ignored, as HistoryList does for its viewer.
			try {
				startActivity(objIntent);
				} catch (Throwable t) {}
			}
		finish();
		}
	}
