package com.jalvoto.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher entry. SecurityPreference disables this component to hide the icon, so it only forwards
 * to the main screen.
 */
public class ActivityMain extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, FragmentActivityMain.class));
		finish();
	}
}
