package com.jalvoto.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.jalvoto.gallery.db.DbHelper;
import com.jalvoto.gallery.util.Config;
import com.jalvoto.gallery.util.PasswordManager;
import com.jalvoto.gallery.util.Util;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import ir.jalvoto.gallery.R;

/**
 * Security question. With "extras_change_security_question" it sets or changes the question and
 * its answer. Without it, it asks the stored question; the right answer starts a new password of
 * the stored type (PasswordManager.resetPassword) and the screen ends with RESULT_OK once that
 * password is set.
 */
public class ActivitySecurityQuestion extends SherlockActivity implements View.OnClickListener {
	private DbHelper mDbHelper;
	private EditText editQuestion, editAnswer;
	private boolean isChange = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Util.getTheme(getApplicationContext()));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_security_question);

		mDbHelper = DbHelper.getInstance(getApplicationContext());
		isChange = getIntent().getBooleanExtra("extras_change_security_question", false);

		editQuestion = (EditText) findViewById(R.id.editQuestion);
		editAnswer = (EditText) findViewById(R.id.editAnswer);
		((Button) findViewById(R.id.btnOk)).setOnClickListener(this);
		TextView textQuestion = (TextView) findViewById(R.id.textQuestion);
		if (isChange) {
			textQuestion.setText(getString(R.string.change_security_question));
			editQuestion.setVisibility(View.VISIBLE);
			if (mDbHelper.checkExistsValues("key_security_question"))
				editQuestion.setText(mDbHelper.getValue("key_security_question"));
		} else {
			textQuestion.setText(mDbHelper.getValue("key_security_question"));
		}
	}

	@Override
	public void onClick(View v) {
		String answer = editAnswer.getText().toString().trim();
		if (isChange) {
			String question = editQuestion.getText().toString().trim();
			if (question.length() == 0 || answer.length() == 0) {
				Config.showToastShort(getApplicationContext(), getString(R.string.lock_empty_question));
				return;
			}
			saveValue("key_security_question", question);
			saveValue("key_security_answer", answer);
			Config.showToastShort(getApplicationContext(), getString(R.string.change_success));
			setResult(RESULT_OK);
			finish();
		} else if (answer.equalsIgnoreCase(mDbHelper.getValue("key_security_answer"))) {
			// Starts the setup of a new password; its result comes back as 5 (classic) or 6 (pattern).
			new PasswordManager(this).resetPassword();
		} else {
			Config.showToastShort(getApplicationContext(), getString(R.string.lock_wrong_answer));
			editAnswer.setText("");
		}
	}

	private void saveValue(String key, String value) {
		if (mDbHelper.checkExistsValues(key))
			mDbHelper.updateValue(key, value);
		else
			mDbHelper.insertValue(key, value);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 5:
			// The classic screen has stored the password itself.
			if (resultCode == RESULT_OK)
				setResult(RESULT_OK);
			finish();
			break;
		case 6:
			if (resultCode == RESULT_OK) {
				char[] pattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
				mDbHelper.updateValuePassword("key_pass", new String(pattern), 1);// type = 1 lock pattern.
				setResult(RESULT_OK);
			}
			finish();
			break;
		}
	}
}
