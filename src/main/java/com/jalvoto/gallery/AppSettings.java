/*
 * Shows the general settings screen and keeps each list preference's summary in step with its
 * chosen value. onCreate loads the preferences, reads the stored storage and language codes to
 * pick the first summaries, and registers the activity as listener. onPreferenceChange then writes
 * values and summaries by hand and returns false. Changing storage may create the target folder
 * and offers to move hidden media. Changing language asks for a restart and finishes with result
 * 101. IS_START_PASSWORD is set in onPause and cleared by some activity results, and onResume uses
 * it to ask for the password again.
 */
package com.jalvoto.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.jalvoto.gallery.db.DbHelper;
import com.jalvoto.gallery.preference.StringPref;
import com.jalvoto.gallery.util.Config;
import com.jalvoto.gallery.util.PasswordManager;
import com.jalvoto.gallery.util.Util;
import com.jalvoto.gallery.view.MListPreference;
import com.jalvoto.gallery.view.MPreference;

import ir.jalvoto.gallery.R;

import java.io.File;

/**
 * Setting application.
 * 
 */
@SuppressWarnings("deprecation")
public class AppSettings extends SherlockPreferenceActivity implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * Preference objects found by key in onCreate; the change listener uses these fields to set
     * value and summary, since it does not let the framework store them.
     */
    private MListPreference listPrefStorage;
    private MListPreference listPrefEffectScroll;
    private MListPreference listPrefLanguage;
    private MPreference prefTranslate;
    private ActionBar mActionBar;

    
    // Ask for the password again when coming back from background.
    private boolean IS_START_PASSWORD = false;
    /**
     * Shared DbHelper instance; onResume reads its protect value to decide whether to prompt for
     * the password.
     */
    private DbHelper mDbHelper;
    // Class handle password.
    private PasswordManager mPasswordManager;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the preference views are created with it.
        setTheme(Util.getTheme(getApplicationContext()));
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        // Created here because onResume calls it whenever the background flag is set.
        mPasswordManager = new PasswordManager(this);
        IS_START_PASSWORD = false;
        mDbHelper = DbHelper.getInstance(getApplicationContext());

        mActionBar = getSupportActionBar();
        mActionBar.setTitle(getString(R.string.app_settings));
        // Enable "Icon activity > Titile app".
        mActionBar.setDisplayHomeAsUpEnabled(true);

        // Preference storage or sdcard.
        listPrefStorage = (MListPreference) findPreference("storage");
        // Listener listview preference for change value.
        listPrefStorage.setOnPreferenceChangeListener(this);
        // 1: internal card
        // 2: external card
        // Default: internal card.
        int store = Integer.parseInt(StringPref.getPreference(
                getApplicationContext(), "storage", "1"));
        // Any stored code other than 1 shows the sdcard label; Integer.parseInt throws if the
        // stored text is not a number.
        if (store == 1) {
            listPrefStorage.setSummary(getString(R.string.internal));
        } else {
            listPrefStorage.setSummary(getString(R.string.sdcard));
        }

        // Effect view media custom.
        listPrefEffectScroll = (MListPreference) findPreference("effectScroll");
        listPrefEffectScroll.setOnPreferenceChangeListener(this);
        // The summary shows the raw stored value, not the entry label.
        listPrefEffectScroll.setSummary(listPrefEffectScroll.getValue());

        listPrefLanguage = (MListPreference) findPreference("language");
        listPrefLanguage.setOnPreferenceChangeListener(this);
        int language = Integer.parseInt(StringPref.getPreference(
                getApplicationContext(), "language", "1"));
        // Code 1 shows English; any other code shows Vietnamese.
        if (language == 1) {
            listPrefLanguage.setSummary(getString(R.string.english));
        } else {
            listPrefLanguage.setSummary(getString(R.string.vietnamese));
        }
        
        // Translate (Thanks all translator).
        prefTranslate = (MPreference) getPreferenceScreen().findPreference(
                "translate");
        prefTranslate.setOnPreferenceClickListener(this);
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
        // Paired with activityStop in onStop, so the tracker counts this screen only while it is
        // started.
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
        // When returning from a started activity, onActivityResult runs before this, so a result
        // that cleared the flag skips the prompt. The prompt is also skipped when the stored
        // protect value equals the constant SecurityPreference writes when enableProtect is
        // unchecked.
        if (IS_START_PASSWORD && !mDbHelper.getValueProtect().equals("9ccc544282c0bcb5e4cd1a341e36983b")) {
            mPasswordManager.checkSetupOrUnlockPass();
        }
    }

    // OnPreferenceChangeListener
    @SuppressWarnings("deprecation")
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if ("storage".equals(preference.getKey())) {
            boolean existsStorage = true;
            // newValue is the entry value text, for example "2"; parseInt throws if it is not
            // numeric.
            final int value = Integer.parseInt(newValue.toString());
            // Choosing 2 when the external path is missing reverts to 1. existsStorage stays false,
            // so no folder is created and no move is offered.
            if (value == 2) {
                File file = new File(Config.PATH_EXTERNAL);
                existsStorage = file.exists();
                if (!existsStorage) {
                    Config.showToastLong(getApplicationContext(),
                            getString(R.string.not_found_sdcard));
                    // The method returns false, so the framework stores nothing; this setValue is
                    // what writes 1 back.
                    listPrefStorage.setValue(String.valueOf(1));
                    listPrefStorage.setSummary(getString(R.string.internal));
                } else {
                    listPrefStorage.setSummary(getString(R.string.sdcard));
                }
            } else {
                listPrefStorage.setSummary(getString(R.string.internal));
            }
            if (existsStorage) {
                // getPathFinal may return null; then no folder is made, but the value is still
                // saved and the move dialog still shown.
                String path = Config.getPathFinal(value);
                if (path != null) {
                    File dir = new File(path);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                }
                // Saved before the dialog is built so listPrefStorage.getEntry() there reads the
                // new label.
                listPrefStorage.setValue(newValue.toString());
                showDialogChangeStorage(value);
            }
        } else if (preference.getKey().equals("effectScroll")) {
            // Stored by hand because returning false keeps the framework from saving it.
            listPrefEffectScroll.setValue(newValue.toString());
            listPrefEffectScroll.setSummary(newValue.toString());
        } else if (preference.getKey().equals("language")) {
            listPrefLanguage.setValue(newValue.toString());
            if (newValue.toString().equals("1")) {
                listPrefLanguage.setSummary(getString(R.string.english));
            } else {
                listPrefLanguage.setSummary(getString(R.string.vietnamese));
            }
            // The dialog cannot be cancelled, so only OK closes it, and that button ends the
            // screen with result 101 for the caller.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(getString(R.string.you_should_restart_app));
            builder.setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(101);
                            finish();
                        }
                    });
            builder.show();
        }
        // Returning false tells the framework not to persist newValue; each handled key calls
        // setValue itself, and an unknown key changes nothing.
        return false;
    }

    /**
     * value is the new storage code and the source is the other place: 1 names sdcard as source,
     * any other code names internal. The message then appends the current entry label as the
     * destination, e.g. from sdcard to the internal label when value is 1.
     */
    private void showDialogChangeStorage(final int value) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String from;
        if (value == 1) {
            from = getString(R.string.sdcard);
        } else {
            from = getString(R.string.internal);
        }
        builder.setTitle(getString(R.string.do_you_want));
        builder.setMessage(String.format(
                getString(R.string.move_hidden_media_from), from)
                + " " + listPrefStorage.getEntry().toString());
        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // MoveMedia gets the new code; nothing is moved if the user presses
                        // cancel.
                        new Util.MoveMedia(AppSettings.this, value).execute();
                    }
                });

        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs before onResume, so clearing the flag here stops onResume from asking again after
        // the returning activity. Codes 7 and 8 clear it only on RESULT_OK, so a cancelled result
        // leaves it set and the prompt reappears; 9 always clears it.
        switch (requestCode) {
        case 7:
            if (Activity.RESULT_OK == resultCode) {
                IS_START_PASSWORD = false;
            }
            break;
        case 8:
            // ignore cancellation
            if (Activity.RESULT_OK == resultCode) {
                IS_START_PASSWORD = false;
            }
            break;
        case 9:
            IS_START_PASSWORD = false;
            break;
        default:
            break;
        }
    }

    // OnPreferenceClickListener
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if ("translate".equals(preference.getKey())) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.url_translate)));
            // Started with request code 9 so that coming back from the browser clears the flag in
            // onActivityResult and does not trigger the password prompt.
            startActivityForResult(intent, 9);
        }
        return false;
    }

}
