package com.jalvoto.gallery;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.jalvoto.gallery.preference.BooleanPref;
import com.jalvoto.gallery.util.Util;

import ir.jalvoto.gallery.R;

/**
 * First-run screen, started by FragmentActivityMain while key_wellcome is true.
 */
public class ActivityWellcome extends SherlockActivity implements
		View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Util.getTheme(getApplicationContext()));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wellcome);
		findViewById(R.id.buttonStart).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	// Both the button and back end here, so the screen shows only once.
	@Override
	public void finish() {
		BooleanPref.setPreference(getApplicationContext(), "key_wellcome",
				false);
		super.finish();
	}
}
