/*
 * Stand-in for com.dropbox.client2.android.AuthActivity of the Dropbox client2 SDK (its sign-in screen), which
 * no registry here serves and whose service is gone: it shows nothing and ends at once with RESULT_OK, so the
 * caller gets its result and resumes. AndroidAuthSession.startAuthentication has already signed in.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

public class AuthActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK);
		finish();
	}
}
