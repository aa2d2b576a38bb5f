package com.calvavik.client.business.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher's entry: Home builds its tabs only for an intent without an action, so this starts
 * Home that way and closes.
 */
public class LauncherActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, Home.class));
		finish();
	}
}
