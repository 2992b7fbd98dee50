/*
 * Drives the lock flows through Robolectric. Each test mounts storage with sample media, then
 * walks the pattern, classic-password and security-question screens: it reads the request an
 * activity started for a result, builds that screen from the request's intent, acts on it, and
 * hands the result back between a pause and a resume, as the platform would. The helpers keep that
 * loop short. The field drawerAsk carries the main screen's request for a drawer screen, so a
 * finished settings screen can be closed against the right request. Stored state is checked
 * through DbHelper, and dialling goes through an ordered outgoing-call broadcast.
 */
package com.jalvoto.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvoto.gallery.db.DbHelper;
import com.jalvoto.gallery.preference.BooleanPref;
import com.jalvoto.gallery.service.PhoneReceiver;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

import ir.jalvoto.gallery.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The lock screens, the security settings and opening the app by dialling. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
	private Application app;
	private DbHelper db;
	/**
	 * Set by drawer on each open. Tests pass it to hand after finishing the opened screen, so main
	 * receives the result of the request that opened it.
	 */
	private IntentForResult drawerAsk;

	@Before
	public void setUp() throws Exception {
		// Must run first: it resets the app's singletons, mounts storage, installs the media
		// provider and makes background tasks run on the calling thread, and every later step
		// relies on that.
		Host.mountWithMedia();
		app = RuntimeEnvironment.getApplication();
		db = DbHelper.getInstance(app);
	}

	/** The screen last started for a result, checked for code and class; older requests are dropped. */
	private static IntentForResult asked(Activity a, int code, Class<?> cls) {
		// Reads the oldest queued request for a result.
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertNotNull("nothing was started", r);
		assertEquals(code, r.requestCode);
		assertEquals(cls.getName(), r.intent.getComponent().getClassName());
		while (shadowOf(a).getNextStartedActivityForResult() != null);
		return r;
	}

	/** The person leaves the screen and comes back to it. */
	private static void away(Activity a) {
		// Only onPause runs here and only onResume in back; stop and restart are skipped, and
		// these tests expect any lock prompt on that resume.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(a);
	}

	private static void back(Activity a) {
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(a);
	}

	private static void assertNoPrompt(Activity a) {
		away(a);
		back(a);
		// Passes only when a pause and resume start no screen for a result, that is, no lock is
		// asked.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
	}

	/** Hands the finished screen's result back to the one that asked, as the platform does. */
	private static void hand(Activity to, IntentForResult r, Activity done) {
		away(to);
		// receiveResult matches r.intent to the recorded request to recover its request code, so
		// the Intent from asked must be passed. Delivery falls between pause and resume, matching
		// the platform's order.
		shadowOf(to).receiveResult(r.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		back(to);
	}

	private static <T extends Activity> T open(Class<T> cls, IntentForResult r) {
		// setup runs create, start and resume, so the built screen is ready for clicks.
		return Robolectric.buildActivity(cls, r.intent).setup().get();
	}

	private static void draw(ActivityLockPattern lock, Integer... cells) {
		// Cells are 0-based indexes; the stored password holds each as its 1-based digit, so
		// drawing 0,1,2,5 is kept as "1236".
		lock.onPatternDetected(Arrays.asList(cells));
	}

	/** Types into the screen's two fields (password and confirm, or question and answer; null leaves one as it is), presses OK. */
	private static void enter(Activity a, String first, String second) {
		// The security-question screen uses other field ids than the two password screens, so the
		// activity type picks which pair to fill.
		boolean q = a instanceof ActivitySecurityQuestion;
		if (first != null)
			((EditText) a.findViewById(q ? R.id.editQuestion : R.id.editPassword)).setText(first);
		if (second != null)
			((EditText) a.findViewById(q ? R.id.editAnswer : R.id.editConfirm)).setText(second);
		// OK is pressed even when both arguments are null, which is how the tests reach the
		// empty-input checks.
		a.findViewById(R.id.btnOk).performClick();
	}

	/** A returning user: the first resume asks for a pattern; 1-2-3-6 is drawn twice and stored. */
	private FragmentActivityMain startWithPattern() {
		// With key_wellcome false the welcome screen is skipped. No password is stored yet, so the
		// first resume asks to create one with request 6.
		BooleanPref.setPreference(app, "key_wellcome", false);
		FragmentActivityMain main = Host.start();
		IntentForResult r = asked(main, 6, ActivityLockPattern.class);
		assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, r.intent.getAction());
		ActivityLockPattern create = open(ActivityLockPattern.class, r);
		// Drawn twice: once to create the pattern, once to confirm it.
		draw(create, 0, 1, 2, 5);
		draw(create, 0, 1, 2, 5);
		hand(main, r, create);
		// Once the result arrives no further lock is asked, so the new pattern lets the user in.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		return main;
	}

	private <T extends Activity> T drawer(FragmentActivityMain main, int name, Class<T> cls) {
		// The row position is looked up in the string array that labels the drawer, so it follows
		// the resource order.
		int position = Arrays.asList(main.getResources().getStringArray(R.array.listDrawer)).indexOf(main.getString(name));
		((ListView) main.findViewById(R.id.listViewDrawer)).performItemClick(null, position, position);
		// Each drawer screen opened here is started for a result with request 9. The request is
		// kept in drawerAsk for the later hand back to main.
		T screen = open(cls, drawerAsk = asked(main, 9, cls));
		// Runs posted work so the screen has loaded its preferences before the test taps them.
		Host.idle();
		return screen;
	}

	/** Taps a row of the preference list. */
	@SuppressWarnings("deprecation")
	private static Preference tap(PreferenceActivity a, String key) {
		Preference p = a.findPreference(key);
		ListView list = a.getListView();
		// Rows are matched by identity with the preference object, and each match is clicked. The
		// looper then runs so a dialog or posted work appears.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == p)
				list.performItemClick(null, i, i);
		Host.idle();
		return p;
	}

	/** Picks an unlock type in the list preference's dialog: 0 pattern, 1 classic. */
	private static void choose(SecurityPreference sec, int item) {
		tap(sec, "unlockType");
		// Clicks the chosen entry in the list preference's dialog, the most recent dialog shown.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Host.idle();
	}

	@Test
	public void patternIsCreatedOnFirstResumeThenAskedOnEveryReturn() {
		FragmentActivityMain main = startWithPattern();
		// Type 1 marks a pattern; the next test shows type 2 for a classic password.
		assertEquals("1236", db.getPassword().getmPassword());
		assertEquals(1, db.getPassword().getType());

		away(main);
		back(main);
		// Request 8 with the compare action checks an existing pattern, while request 6 created
		// it.
		IntentForResult r = asked(main, 8, ActivityLockPattern.class);
		assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, r.intent.getAction());
		ActivityLockPattern lock = open(ActivityLockPattern.class, r);
		// 0,1,2,4 is one cell off the stored 0,1,2,5, so the screen stays open.
		draw(lock, 0, 1, 2, 4);
		assertFalse("a wrong pattern is refused", lock.isFinishing());
		lock.onBackPressed();
		assertFalse("back does not uncover the app", lock.isFinishing());
		draw(lock, 0, 1, 2, 5);
		assertTrue(lock.isFinishing());
		hand(main, r, lock);
		assertNull("the right pattern lets through", shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void unlockTypeSwitchesToClassicAndBackAndPasswordChanges() {
		FragmentActivityMain main = startWithPattern();
		SecurityPreference sec = drawer(main, R.string.security_settings, SecurityPreference.class);
		// Item 1 is classic. With a pattern stored, the switch first creates a classic password
		// through request 5.
		choose(sec, 1);
		IntentForResult r = asked(sec, 5, ActivityClassicPassword.class);
		ActivityClassicPassword create = open(ActivityClassicPassword.class, r);
		// The checks go in this order: both fields empty gives the empty-password toast, then
		// mismatched fields give the mismatch toast. Finally only the confirm field is replaced,
		// so "abc" now matches the password field left from the previous try.
		enter(create, null, null);
		assertEquals(app.getString(R.string.lock_empty_password), ShadowToast.getTextOfLatestToast());
		enter(create, "abc", "abd");
		assertEquals(app.getString(R.string.lock_password_not_match), ShadowToast.getTextOfLatestToast());
		enter(create, null, "abc");
		assertTrue(create.isFinishing());
		hand(sec, r, create);
		assertEquals(app.getString(R.string.lock_classic), sec.findPreference("unlockType").getSummary());
		assertEquals(2, db.getPassword().getType());

		// With classic now stored, change password opens the classic screen with request 18.
		tap(sec, "changePassword");
		r = asked(sec, 18, ActivityClassicPassword.class);
		create = open(ActivityClassicPassword.class, r);
		enter(create, "xyz", "xyz");
		hand(sec, r, create);
		assertNull(shadowOf(sec).getNextStartedActivityForResult());
		// Finishing settings and handing its result to main closes the request-9 drawer opening.
		sec.finish();
		hand(main, drawerAsk, sec);

		// A return to the main screen asks the classic password.
		away(main);
		back(main);
		// Request 7 is the classic unlock, asked because type 2 is stored.
		r = asked(main, 7, ActivityClassicPassword.class);
		ActivityClassicPassword unlock = open(ActivityClassicPassword.class, r);
		// Only the password field is filled. The old "abc" is refused once the password has
		// changed to "xyz".
		enter(unlock, "abc", null);
		assertFalse("the old password is refused", unlock.isFinishing());
		assertEquals(app.getString(R.string.lock_wrong_password), ShadowToast.getTextOfLatestToast());
		enter(unlock, "xyz", null);
		hand(main, r, unlock);
		assertNull(shadowOf(main).getNextStartedActivityForResult());

		// And back to a pattern.
		sec = drawer(main, R.string.security_settings, SecurityPreference.class);
		choose(sec, 0);
		r = asked(sec, 6, ActivityLockPattern.class);
		ActivityLockPattern pattern = open(ActivityLockPattern.class, r);
		// 6,7,8,5 becomes the 1-based digits 7,8,9,6, stored as "7896".
		draw(pattern, 6, 7, 8, 5);
		draw(pattern, 6, 7, 8, 5);
		hand(sec, r, pattern);
		assertEquals("7896", db.getPassword().getmPassword());
		assertEquals(1, db.getPassword().getType());
	}

	@Test
	public void invisiblePatternAndProtectionOffOnEveryScreen() {
		FragmentActivityMain main = startWithPattern();
		SecurityPreference sec = drawer(main, R.string.security_settings, SecurityPreference.class);
		// Turning invisible mode on makes the settings screen's own next resume ask for the
		// pattern, with the invisible extra set.
		tap(sec, "invisibleMode");
		away(sec);
		back(sec);
		IntentForResult r = asked(sec, 8, ActivityLockPattern.class);
		assertTrue(r.intent.getBooleanExtra(ActivityLockPattern.EXTRA_PATTERN_INVISIBLE, false));
		ActivityLockPattern lock = open(ActivityLockPattern.class, r);
		draw(lock, 0, 1, 2, 5);
		hand(sec, r, lock);

		// Protection off: no resume asks a lock, whether of settings, main, or the app settings
		// and backup screens opened from the drawer.
		tap(sec, "enableProtect");
		assertNoPrompt(sec);
		sec.finish();
		hand(main, drawerAsk, sec);
		assertNoPrompt(main);
		assertNoPrompt(drawer(main, R.string.app_settings, AppSettings.class));
		assertNoPrompt(drawer(main, R.string.backup_restore, ActivityBackup.class));

		sec = drawer(main, R.string.security_settings, SecurityPreference.class);
		// Turning it on again brings back the request-8 prompt on the settings screen's resume.
		tap(sec, "enableProtect");
		away(sec);
		back(sec);
		asked(sec, 8, ActivityLockPattern.class);
	}

	@Test
	public void securityQuestionResetsTheForgottenPattern() {
		FragmentActivityMain main = startWithPattern();
		SecurityPreference sec = drawer(main, R.string.security_settings, SecurityPreference.class);
		tap(sec, "changeSecurityQuestion");
		IntentForResult r = asked(sec, 9, ActivitySecurityQuestion.class);
		// The extra is true when the question screen is opened to set a question rather than ask
		// it.
		assertTrue(r.intent.getBooleanExtra("extras_change_security_question", false));
		ActivitySecurityQuestion set = open(ActivitySecurityQuestion.class, r);
		// With both fields empty, the screen stays open.
		enter(set, null, null);
		assertFalse(set.isFinishing());
		enter(set, "Pet?", "Rex");
		hand(sec, r, set);
		assertNull(shadowOf(sec).getNextStartedActivityForResult());
		sec.finish();
		hand(main, drawerAsk, sec);

		away(main);
		back(main);
		IntentForResult unlock = asked(main, 8, ActivityLockPattern.class);
		ActivityLockPattern lock = open(ActivityLockPattern.class, unlock);
		ViewGroup root = (ViewGroup) ((ViewGroup) lock.findViewById(android.R.id.content)).getChildAt(0);
		// The forgot link is reached as the last child of the content root view.
		root.getChildAt(root.getChildCount() - 1).performClick(); // Forgot password?
		// The lock screen asks the question with request 1.
		IntentForResult q = asked(lock, 1, ActivitySecurityQuestion.class);
		ActivitySecurityQuestion ask = open(ActivitySecurityQuestion.class, q);
		// Only the answer is filled. "cat" is refused, and "rex" then passes against the stored
		// "Rex", so the answer check ignores case.
		enter(ask, null, "cat");
		assertEquals(app.getString(R.string.lock_wrong_answer), ShadowToast.getTextOfLatestToast());
		enter(ask, null, "rex");
		// A right answer leads straight to creating a new pattern with request 6.
		IntentForResult c = asked(ask, 6, ActivityLockPattern.class);
		ActivityLockPattern create = open(ActivityLockPattern.class, c);
		draw(create, 0, 3, 6, 7);
		draw(create, 0, 3, 6, 7);
		// Results go back innermost first: create to question, question to lock, lock to main.
		hand(ask, c, create);
		hand(lock, q, ask);
		hand(main, unlock, lock);
		assertNull(shadowOf(main).getNextStartedActivityForResult());

		away(main);
		back(main);
		// The compare prompt carries the stored pattern as a char array: 0,3,6,7 becomes "1478".
		assertEquals("1478", new String(asked(main, 8, ActivityLockPattern.class).intent
				.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN)));
	}

	@Test
	public void dialCodeIsStoredAsMd5AndIconHidesAndShows() throws Exception {
		SecurityPreference sec = drawer(startWithPattern(), R.string.security_settings, SecurityPreference.class);
		EditTextPreference code = (EditTextPreference) tap(sec, "callToOpen");
		code.getEditText().setText("*#*#777#");
		((AlertDialog) code.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		// The code is kept as an MD5 hex digest. %032x pads the positive BigInteger to 32
		// lowercase hex digits, so a digest with a leading zero byte still compares equal.
		byte[] md5 = MessageDigest.getInstance("MD5").digest("*#*#777#".getBytes("UTF-8"));
		assertEquals(String.format("%032x", new BigInteger(1, md5)), db.getValue("key_call_to_open"));

		PackageManager pm = app.getPackageManager();
		ComponentName launcher = new ComponentName(app, ActivityMain.class);
		// The first tap disables the launcher component and shows a dialog naming the dial code;
		// the second tap enables the component again.
		tap(sec, "hideIconApp");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(launcher));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("*#*#777#"));
		tap(sec, "hideIconApp");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(launcher));
	}

	/** A first-run user goes welcome -> drawer -> security settings before any password exists. */
	@Test
	public void securitySettingsBeforeAnyPassword() {
		// key_wellcome is not set, so the first run asks for the welcome screen with request 9.
		FragmentActivityMain main = Host.start();
		IntentForResult w = asked(main, 9, ActivityWellcome.class);
		ActivityWellcome wellcome = open(ActivityWellcome.class, w);
		wellcome.findViewById(R.id.buttonStart).performClick();
		hand(main, w, wellcome);
		SecurityPreference sec = drawer(main, R.string.security_settings, SecurityPreference.class);
		// With no password stored yet, neither change password nor choosing classic starts any
		// screen.
		tap(sec, "changePassword");
		choose(sec, 1);
		assertNull(shadowOf(sec).getNextStartedActivityForResult());
		sec.finish();
		hand(main, drawerAsk, sec);
		away(main);
		back(main);
		// The next return to main then asks to create a pattern.
		asked(main, 6, ActivityLockPattern.class);
	}

	@Test
	public void dialCodeCancelsTheCallAndOpensTheApp() {
		startWithPattern();
		Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
		// The receiver has to be declared for the outgoing-call action, and Robolectric has to
		// register it from the manifest.
		assertTrue("PhoneReceiver in the manifest", app.getPackageManager().queryBroadcastReceivers(call, 0).stream()
				.anyMatch(i -> PhoneReceiver.class.getName().equals(i.activityInfo.name)));
		assertTrue(shadowOf(app).getReceiversForIntent(call).stream().anyMatch(r -> r instanceof PhoneReceiver));

		// Clears earlier starts so the checks below only see starts caused by dialling.
		shadowOf(app).clearNextStartedActivities();
		assertEquals("another number passes", "5551234", dial("5551234"));
		// Numbers other than the opening code keep their result data, so the call goes ahead.
		assertEquals("no built-in second code", "*#*#131290*#*#", dial("*#*#131290*#*#"));
		assertNull(shadowOf(app).getNextStartedActivity());

		// Null result data means PhoneReceiver cancelled the call; it also starts main with
		// FLAG_ACTIVITY_NEW_TASK, which a start from a non-activity context needs.
		assertNull("the call is cancelled", dial("*#*#123*#*#"));
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(FragmentActivityMain.class.getName(), opened.getComponent().getClassName());
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	/** An outgoing call as the system places it: an ordered broadcast whose result data is the number. */
	private String dial(String number) {
		// The "unset" value tells a final receiver that never ran apart from one that read null
		// result data.
		final String[] data = { "unset" };
		Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		// The anonymous receiver is the ordered broadcast's final receiver, run after
		// PhoneReceiver, so getResultData shows what PhoneReceiver left. The initial data is the
		// number itself.
		app.sendOrderedBroadcast(call, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				data[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, number, null);
		// Runs the queued broadcast delivery before the result is read.
		Host.idle();
		return data[0];
	}
}
