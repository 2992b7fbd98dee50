package com.jalvoto.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jalvoto.gallery.db.DbHelper;
import com.jalvoto.gallery.util.Util;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import ir.jalvoto.gallery.R;

/**
 * Pattern lock screen. Adds invisible (stealth) mode, the "extra_accept_back" flag and, when
 * comparing, the way to the security question when one is stored.
 */
public class ActivityLockPattern extends LockPatternActivity {
	public static final String EXTRA_PATTERN_INVISIBLE = "extra_pattern_invisible";

	private boolean isAcceptBack = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Util.getTheme(getApplicationContext()));
		super.onCreate(savedInstanceState);
		isAcceptBack = getIntent().getBooleanExtra("extra_accept_back", false);
		mLockPatternView.setInStealthMode(getIntent().getBooleanExtra(
				EXTRA_PATTERN_INVISIBLE, false));

		if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())
				&& DbHelper.getInstance(getApplicationContext()).checkExistsValues(
						"key_security_question")) {
			Button btnForgot = new Button(this);
			btnForgot.setText(getString(R.string.lock_forgot_password));
			btnForgot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(ActivityLockPattern.this,
							ActivitySecurityQuestion.class), 1);
				}
			});
			mLayoutRoot.addView(btnForgot);
		}
	}

	@Override
	public void onBackPressed() {
		if (isAcceptBack) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			// The protected screen stays covered: the whole task goes to the background.
			moveTaskToBack(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The security question was answered and a new password set.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
