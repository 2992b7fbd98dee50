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
import com.jalvoto.gallery.util.Util;

import ir.jalvoto.gallery.R;

/**
 * Classic (text) password. With "create_password" it asks for a new password twice and stores it
 * itself as key_pass with type 2; with "extra_password" it checks the entry against key_pass.
 */
public class ActivityClassicPassword extends SherlockActivity implements View.OnClickListener {
	private DbHelper mDbHelper;
	private EditText editPassword, editConfirm;
	private boolean isCreate = false;
	private boolean isAcceptBack = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Util.getTheme(getApplicationContext()));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_classic_password);

		mDbHelper = DbHelper.getInstance(getApplicationContext());
		isCreate = getIntent().getBooleanExtra("create_password", false);
		isAcceptBack = getIntent().getBooleanExtra("extra_accept_back", false);

		editPassword = (EditText) findViewById(R.id.editPassword);
		editConfirm = (EditText) findViewById(R.id.editConfirm);
		((Button) findViewById(R.id.btnOk)).setOnClickListener(this);
		TextView textPrompt = (TextView) findViewById(R.id.textPrompt);
		if (isCreate) {
			textPrompt.setText(getString(R.string.lock_new_password));
			editConfirm.setVisibility(View.VISIBLE);
		} else {
			textPrompt.setText(getString(R.string.lock_enter_password));
			if (mDbHelper.checkExistsValues("key_security_question")) {
				TextView textForgot = (TextView) findViewById(R.id.textForgot);
				textForgot.setVisibility(View.VISIBLE);
				textForgot.setOnClickListener(this);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnOk:
			String password = editPassword.getText().toString();
			if (isCreate) {
				if (password.length() == 0) {
					Config.showToastShort(getApplicationContext(), getString(R.string.lock_empty_password));
				} else if (!password.equals(editConfirm.getText().toString())) {
					Config.showToastShort(getApplicationContext(), getString(R.string.lock_password_not_match));
					editConfirm.setText("");
				} else {
					// type = 2 classic.
					if (mDbHelper.getPassword() == null)
						mDbHelper.insertValuePassword("key_pass", password, 2);
					else
						mDbHelper.updateValuePassword("key_pass", password, 2);
					setResult(RESULT_OK);
					finish();
				}
			} else {
				if (password.equals(mDbHelper.getValue("key_pass"))) {
					setResult(RESULT_OK);
					finish();
				} else {
					Config.showToastShort(getApplicationContext(), getString(R.string.lock_wrong_password));
					editPassword.setText("");
				}
			}
			break;
		case R.id.textForgot:
			startActivityForResult(new Intent(this, ActivitySecurityQuestion.class), 1);
			break;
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
