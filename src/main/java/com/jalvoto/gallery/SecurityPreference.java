/*
 * Shows the security settings: unlock type, password and security question changes, hiding the
 * launcher icon, a dial code for opening the app, and protection on or off. Change and click
 * listeners turn choices into calls on PasswordManager, DbHelper and HideIconAppTools, and
 * onActivityResult applies or undoes the unlock type when the password or pattern screens return.
 * The IS_START_PASSWORD flag works as in AppSettings: set in onPause, cleared by returning
 * results, read in onResume. Unlike AppSettings, onPreferenceChange returns true, so the framework
 * saves each new value itself.
 */
package com.jalvoto.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.jalvoto.gallery.db.DbHelper;
import com.jalvoto.gallery.model.ModelPassword;
import com.jalvoto.gallery.preference.StringPref;
import com.jalvoto.gallery.util.Config;
import com.jalvoto.gallery.util.HideIconAppTools;
import com.jalvoto.gallery.util.Md5;
import com.jalvoto.gallery.util.PasswordManager;
import com.jalvoto.gallery.util.Util;
import com.jalvoto.gallery.view.MCheckPreference;
import com.jalvoto.gallery.view.MEditTextPreference;
import com.jalvoto.gallery.view.MListPreference;
import com.jalvoto.gallery.view.MPreference;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import ir.jalvoto.gallery.R;

/**
 * Setting security.
 * 
 */
@SuppressWarnings("deprecation")
public class SecurityPreference extends SherlockPreferenceActivity implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * Preferences found by key in onCreate; the listeners and onActivityResult update them later.
     */
    private MCheckPreference checkPrefHideIconApp;
    private MCheckPreference checkPrefInvisible;
    private MCheckPreference checkPrefEnableProtect;
    private MEditTextPreference editPrefCallToOpen;
    private MPreference prefChangePass;
    private MPreference prefChangeSecurityQuestion;
    private ActionBar mActionBar;
    private MListPreference listPrefUnlockType;

    // Ask for the password again when coming back from background.
    private boolean IS_START_PASSWORD = false;
    // Class handle password.
    private PasswordManager mPasswordManager;
    /**
     * Shared DbHelper holding the password record, the dial code and the protect value.
     */
    private DbHelper mDbHelper;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the views are created with it.
        setTheme(Util.getTheme(getApplicationContext()));
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.sercurity);
        mDbHelper = DbHelper.getInstance(getApplicationContext());
        mPasswordManager = new PasswordManager(this);
        IS_START_PASSWORD = false;

        mActionBar = getSupportActionBar();
        mActionBar.setTitle(getString(R.string.security_settings));
        // Enable "Icon activity > Titile app".
        mActionBar.setDisplayHomeAsUpEnabled(true);

        listPrefUnlockType = (MListPreference) getPreferenceScreen()
                .findPreference("unlockType");
        listPrefUnlockType.setOnPreferenceChangeListener(this);
        // The stored value is the label text itself, so it is shown as is; with nothing stored the
        // pattern label is shown.
        listPrefUnlockType.setSummary(StringPref
                .getPreference(getApplicationContext(), "unlockType",
                        getString(R.string.lock_pattern)));

        prefChangePass = (MPreference) getPreferenceScreen().findPreference(
                "changePassword");
        prefChangePass.setOnPreferenceClickListener(this);

        checkPrefHideIconApp = (MCheckPreference) getPreferenceScreen()
                .findPreference("hideIconApp");
        checkPrefHideIconApp.setOnPreferenceChangeListener(this);

        checkPrefInvisible = (MCheckPreference) getPreferenceScreen()
                .findPreference("invisibleMode");
        checkPrefInvisible.setOnPreferenceChangeListener(this);

        checkPrefEnableProtect = (MCheckPreference) getPreferenceScreen()
                .findPreference("enableProtect");
        checkPrefEnableProtect.setOnPreferenceChangeListener(this);

        // Open applcation by calling.
        editPrefCallToOpen = (MEditTextPreference) getPreferenceScreen()
                .findPreference("callToOpen");
        // This default is shown until the user sets a code, and showDialogCallToOpen uses the same
        // default.
        String calltoOpen = StringPref.getPreference(getApplicationContext(),
                "callToOpen", "*#*#123*#*#");
        editPrefCallToOpen.setText(calltoOpen);
        editPrefCallToOpen.setSummary(calltoOpen);
        editPrefCallToOpen.setOnPreferenceChangeListener(this);

        // Without dial support the icon cannot be hidden nor the app opened by calling, so both
        // items are disabled; their stored values are kept.
        if (!Util.isDialSupport(getApplicationContext())) {
            checkPrefHideIconApp.setEnabled(false);
            editPrefCallToOpen.setEnabled(false);
        }

        // Change security question.
        prefChangeSecurityQuestion = (MPreference) getPreferenceScreen()
                .findPreference("changeSecurityQuestion");
        prefChangeSecurityQuestion.setOnPreferenceClickListener(this);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Change language without restart.
        Config.setLanguage(getApplicationContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // App in background.
        IS_START_PASSWORD = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the prompt when protection is off, that is when the stored protect value equals
        // the constant written below for an unchecked enableProtect.
        if (IS_START_PASSWORD && !mDbHelper.getValueProtect().equals("9ccc544282c0bcb5e4cd1a341e36983b")) {
            mPasswordManager.checkSetupOrUnlockPass();
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // A dialog starts only when the choice differs from the stored password type. Choosing the
        // pattern label while type 2 is stored calls setUpPassWordAcceptBack(1); any other label
        // while type 1 is stored calls setUpPassWordAcceptBack(2). With no stored password nothing
        // starts, though the framework still saves the label.
        if ("unlockType".equals(preference.getKey())) {
            String value = newValue.toString();
            ModelPassword password = mDbHelper.getPassword();
            if (getString(R.string.lock_pattern).equals(value)) {
                if (password != null && password.getmPassword() != null
                        && password.getType() == 2) {
                    mPasswordManager.setUpPassWordAcceptBack(1);
                }
            } else {
                if (password != null && password.getmPassword() != null
                        && password.getType() == 1) {
                    mPasswordManager.setUpPassWordAcceptBack(2);
                }
            }
        } else if ("hideIconApp".equals(preference.getKey())) {
            // The checkbox passes a Boolean; the cast fails if another type is given.
            boolean isChecked = (Boolean) newValue;
            if (isChecked) {
                // Disabling the ActivityMain component, then the dialog tells the user which
                // number opens the app.
                HideIconAppTools.disableComponent(this, ActivityMain.class);
                showDialogCallToOpen();
            } else {
                HideIconAppTools.enableComponent(this, ActivityMain.class);
            }
        } else if ("callToOpen".equals(preference.getKey())) {
            String value = newValue.toString();
            // The summary shows the plain code, while the database keeps only the Md5.md5 result
            // under key_call_to_open.
            editPrefCallToOpen.setSummary(value);
            String valueMd5 = Md5.md5(value);
            mDbHelper.updateValue("key_call_to_open", valueMd5);
        } else if ("enableProtect".equals(preference.getKey())) {
            boolean isEnable = (Boolean) newValue;
            // onResume in both settings screens compares the stored protect value with the second
            // constant to skip the prompt.
            if(isEnable){
                mDbHelper.updateValue("key_enable_protect", "f632fa6f8c3d5f551c5df867588381ab");
            } else {
                mDbHelper.updateValue("key_enable_protect", "9ccc544282c0bcb5e4cd1a341e36983b");
            }
        }
        // Returning true lets the framework save newValue for every key, including unlockType
        // before any password dialog returns.
        return true;
    }

    /**
     * Reads the code from preferences, with the same default as onCreate, and formats it into the
     * message.
     */
    private void showDialogCallToOpen() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.call_to_open));
        builder.setMessage(String.format(
                getString(R.string.call_number_open), StringPref
                        .getPreference(getApplicationContext(),
                                "callToOpen",
                                "*#*#123*#*#")));
        // A null listener means OK just closes the dialog.
        builder.setPositiveButton(getString(R.string.ok), null);
        builder.show();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if ("changePassword".equals(preference.getKey())) {
            ModelPassword password = mDbHelper.getPassword();
            // Type 1 opens the change flow with 1 and type 2 with 2; with no password record, or
            // another type, the click does nothing.
            if (password != null && password.getmPassword() != null && password.getType() == 1) {
                mPasswordManager.setUpChangePassWordAcceptBack(1);
            } else if (password != null && password.getmPassword() != null && password.getType() == 2) {
                mPasswordManager.setUpChangePassWordAcceptBack(2);
            }
        } else if ("changeSecurityQuestion".equals(preference.getKey())) {
            // The extra marks the security question screen as a change, and code 9 makes the
            // return clear the flag.
            Intent intent = new Intent(this, ActivitySecurityQuestion.class);
            intent.putExtra("extras_change_security_question", true);
            startActivityForResult(intent, 9);
        }
        // Returning false leaves the click unconsumed.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every case runs before onResume, so clearing the flag keeps onResume from asking for the
        // password after these screens.
        switch (requestCode) {
        case 5:
            IS_START_PASSWORD = false;
            // On OK the list shows the classic label and a toast; otherwise it goes back to the
            // pattern label, replacing the value saved in onPreferenceChange.
            if (Activity.RESULT_OK == resultCode) {
                listPrefUnlockType.setValue(getString(R.string.lock_classic));
                listPrefUnlockType
                        .setSummary(StringPref.getPreference(
                                getApplicationContext(),
                                "unlockType",
                                getString(R.string.lock_classic)));
                Config.showToastShort(getApplicationContext(),
                        getString(R.string.change_success));
            } else {
                listPrefUnlockType.setValue(getString(R.string.lock_pattern));
            }
            break;
        case 6:
            IS_START_PASSWORD = false;
            // ignore cancellation
            if (Activity.RESULT_OK == resultCode) {
                // The pattern arrives as a char array and is saved as text with type 1 under
                // key_pass.
                char[] pattern = data
                        .getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
                String valuePattern = new String(pattern);
                if (valuePattern != null) {
                    mDbHelper.updateValuePassword("key_pass", valuePattern,
                            1);// type = 1 lock pattern.
                    IS_START_PASSWORD = false;
                    listPrefUnlockType
                            .setValue(getString(R.string.lock_pattern));
                    listPrefUnlockType.setSummary(StringPref
                            .getPreference(getApplicationContext(),
                                    "unlockType",
                                    getString(R.string.lock_pattern)));
                    Config.showToastShort(getApplicationContext(),
                            getString(R.string.change_success));
                }
            } else {
                // A cancelled pattern setup puts the list back to the classic label.
                listPrefUnlockType.setValue(getString(R.string.lock_classic));
            }
            break;
        case 7:
            // Codes 7 and 8 clear the flag only on RESULT_OK, so after a cancel onResume asks
            // again.
            if (Activity.RESULT_OK == resultCode) {
                IS_START_PASSWORD = false;
            }
            break;
        case 8:
            if (Activity.RESULT_OK == resultCode) {
                IS_START_PASSWORD = false;
            }
            break;
        case 9:
            IS_START_PASSWORD = false;
            break;
        // Saves the pattern like case 6, but a cancel leaves the list value as it is.
        case 17:
            IS_START_PASSWORD = false;
            if (Activity.RESULT_OK == resultCode) {
                char[] pattern = data
                        .getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
                String valuePattern = new String(pattern);
                if (valuePattern != null) {
                    mDbHelper.updateValuePassword("key_pass", valuePattern,
                            1);// type = 1 lock pattern.
                    IS_START_PASSWORD = false;
                    listPrefUnlockType
                            .setValue(getString(R.string.lock_pattern));
                    listPrefUnlockType.setSummary(StringPref
                            .getPreference(getApplicationContext(),
                                    "unlockType",
                                    getString(R.string.lock_pattern)));
                    Config.showToastShort(getApplicationContext(),
                            getString(R.string.change_success));
                }
            }
            break;
        // Applies the classic label like case 5, but a cancel leaves the list value as it is.
        case 18:
            IS_START_PASSWORD = false;
            if (Activity.RESULT_OK == resultCode) {
                listPrefUnlockType.setValue(getString(R.string.lock_classic));
                listPrefUnlockType
                        .setSummary(StringPref.getPreference(
                                getApplicationContext(),
                                "unlockType",
                                getString(R.string.lock_classic)));
                Config.showToastShort(getApplicationContext(),
                        getString(R.string.change_success));
            }
            break;
        default:
            break;
        }
    }

}
