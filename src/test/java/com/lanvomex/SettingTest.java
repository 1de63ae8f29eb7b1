/*
 * Drives the Setting activity under Robolectric. Each test reaches it by clicking the settings
 * view in a freshly set up MainActivity, then builds Setting from the intent that click started.
 * Tests seed or read the host and account history tables through DBhelp, and the stored
 * configuration through SaveCurConfigure. Helpers build list rows straight from the adapters, tap
 * DialogX bottom-menu items, press alert positive buttons and fill the add dialogs. After any step
 * that posts work, the main looper is idled before toasts or dialogs are checked. Host discovery
 * is exercised with real UDP packets sent to local port 6291 and polled with time limits.
 */
package com.lanvomex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.webkit.CookieManager;
import android.widget.*;

import com.job.netsearch.R;
import com.lanvomex.activity.*;
import com.lanvomex.datastore.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.*;
import java.util.*;

/** Setting (J11-J21), started from MainActivity's settings icon. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by toSetting, so a test can later pause, resume or destroy the MainActivity that
	 * launched Setting.
	 */
	ActivityController<MainActivity> mc;
	MainActivity main;

	@Before
	public void setUp() {
		SaveCurConfigure.setIsVaildPass(app, true);
	}

	/**
	 * Builds MainActivity, clicks its settings view and returns the intent that click started, or
	 * null if none. getNextStartedActivity consumes that intent, so the result must be kept rather
	 * than fetched again.
	 */
	Intent toSetting() {
		mc = Robolectric.buildActivity(MainActivity.class).setup();
		main = mc.get();
		main.findViewById(R.id.text_top_setting).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	/**
	 * For tests that need no stored state between building MainActivity and building Setting;
	 * tests that do need it call toSetting themselves and set the state in between.
	 */
	Setting open() {
		return Robolectric.buildActivity(Setting.class, toSetting()).setup().get();
	}

	void save(boolean acc, String... v) {
		Map<String, Object> m = new HashMap<>();
		String[] k = acc ? new String[]{"titleName", "account", "password"} : new String[]{"urlName", "url"};
		// v must hold at least as many values as there are keys (three for accounts, two for
		// hosts), or this throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < k.length; i++) m.put(k[i], v[i]);
		DBhelp db = new DBhelp(app);
		if (acc) db.insert_table2(TableName.tbl_account_history, "account = ?", new String[]{v[1]}, m);
		else db.insert_table(TableName.tbl_url_history, "url = ?", new String[]{v[1]}, m);
	}

	String rows(boolean acc) {
		StringBuilder b = new StringBuilder();
		DBhelp db = new DBhelp(app);
		for (Map<String, Object> m : acc ? db.query_table2(TableName.tbl_account_history, null, null) : db.query_table(TableName.tbl_url_history, null, null))
			b.append(acc ? m.get("titleName") + "@" + m.get("account") + "@" + m.get("password") : m.get("urlName") + "@" + m.get("url")).append(';');
		return b.toString();
	}

	/**
	 * Asks the adapter for a fresh row view at pos instead of a laid-out child. A row can
	 * therefore be checked or clicked even if the ListView never drew it, and each call builds
	 * another view.
	 */
	static View row(Setting s, int list, int pos) {
		ListView l = s.findViewById(list);
		return l.getAdapter().getView(pos, null, l);
	}

	static int count(Setting s, int list) {
		return ((ListView) s.findViewById(list)).getCount();
	}

	static int color(View row) {
		return ((TextView) row.findViewById(R.id.text_url)).getCurrentTextColor();
	}

	/**
	 * Depth-first search for the first view whose runtime class name equals cls exactly. v itself
	 * is checked before its children, a subclass does not match, and null means nothing was found.
	 */
	static View find(View v, String cls) {
		if (v.getClass().getName().equals(cls)) return v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View r = find(((ViewGroup) v).getChildAt(i), cls);
			if (r != null) return r;
		}
		return null;
	}

	/** Taps item idx of the DialogX BottomMenu shown over s. */
	static void menu(Setting s, int idx) {
		// The looper is run first so that work posted by the opening click has finished before the
		// menu's list is searched for.
		idle();
		ListView l = (ListView) find(s.getWindow().getDecorView(), "com.kongzue.dialogx.util.views.BottomDialogListView");
		long t = SystemClock.uptimeMillis();
		// An ACTION_DOWN at (5,5) reaches the list before the item click, as it would with a real
		// tap.
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// getChildAt needs the item to be a laid-out child, so idx counts from the first visible
		// item.
		l.performItemClick(l.getChildAt(idx), idx, 0);
		idle();
	}

	/**
	 * Class name of the next activity s started. If s started nothing, this throws
	 * NullPointerException instead of failing an assertion.
	 */
	static String next(Setting s) {
		return shadowOf(s).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Clicks the positive button of the newest AlertDialog and then runs the posted work; this
	 * throws if no alert dialog was ever shown.
	 */
	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs pending main-thread work, then compares the most recent toast with the string resource
	 * id. An older toast still matches if no newer one was shown.
	 */
	void toast(int id) {
		idle();
		assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Types v[i] into the EditText with ids[i], then clicks confirm. The same dialog is returned
	 * so a rejected input can be corrected and confirmed again.
	 */
	static Dialog confirm(Dialog d, int[] ids, String... v) {
		for (int i = 0; i < ids.length; i++) ((EditText) d.findViewById(ids[i])).setText(v[i]);
		d.findViewById(R.id.tv_confirm).performClick();
		return d;
	}

	/**
	 * Field ids in the order confirm fills them: host name and address, then account title,
	 * account and password.
	 */
	static final int[] HOST = {R.id.et_urlName, R.id.et_url}, ACC = {R.id.et_title, R.id.et_account, R.id.et_password};

	/**
	 * Presses add and picks bottom-menu item idx: 0 opens the account dialog and 1 opens the host
	 * dialog in these tests. Returns the dialog that choice opened.
	 */
	Dialog add(Setting s, int idx) {
		s.findViewById(R.id.bt_add).performClick();
		menu(s, idx);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void listsSavedEntriesWithTheActiveOneHighlighted() {
		save(false, "Lab", "10.0.0.5");
		save(false, "Office", "10.0.0.6");
		save(true, "Home", "u1", "p1");
		save(true, "Work", "u2", "p2");
		// Mode and url are stored after MainActivity is built but before Setting is, so Setting
		// sees them from creation.
		Intent i = toSetting();
		SaveCurConfigure.setUserMode(app, 1);
		SaveCurConfigure.setUrl(app, "http://10.0.0.6");
		ActivityController<Setting> sc = Robolectric.buildActivity(Setting.class, i).setup();
		Setting s = sc.get();
		assertEquals(2, count(s, R.id.list));
		assertEquals("Office", ((TextView) row(s, R.id.list, 1).findViewById(R.id.text_urlName)).getText().toString());
		assertEquals(Color.parseColor("#49A91C"), color(row(s, R.id.list, 1)));
		assertNotEquals(Color.parseColor("#49A91C"), color(row(s, R.id.list, 0)));
		// In the account list, text_url holds the account name.
		assertEquals("u2", ((TextView) row(s, R.id.list2, 1).findViewById(R.id.text_url)).getText().toString());
		SaveCurConfigure.setUserMode(app, 2);
		SaveCurConfigure.setAccount(app, "u2");
		// Pausing and resuming makes Setting pick up mode 2 and account u2. The highlight moves to
		// account row 1, in the account colour, and host row 1 loses its colour.
		sc.pause().resume();
		assertEquals(Color.parseColor("#239EE7"), color(row(s, R.id.list2, 1)));
		assertNotEquals(Color.parseColor("#239EE7"), color(row(s, R.id.list2, 0)));
		assertNotEquals(Color.parseColor("#49A91C"), color(row(s, R.id.list, 1)));
	}

	@Test
	public void addsAHostByHand() {
		Setting s = open();
		// Item 1 opens the host dialog; an address with a port is kept exactly as typed.
		Dialog d = confirm(add(s, 1), HOST, "Lab", "10.0.0.7:8080");
		toast(R.string.add_success_msg);
		assertFalse(d.isShowing());
		assertEquals("Lab@10.0.0.7:8080;", rows(false));
		assertEquals(1, count(s, R.id.list));
	}

	@Test
	public void refusesAnEmptyDuplicateOrFullWidthColonHost() {
		save(false, "Lab", "10.0.0.5");
		Setting s = open();
		// The empty-field toast comes first; the dialog stays open and is reused for the following
		// tries.
		Dialog d = confirm(add(s, 1), HOST, "", "");
		toast(R.string.setting_add_null_err);
		confirm(d, HOST, "Lab2", "");
		// A name without an address gives the generic error toast, and the dialog keeps showing.
		toast(R.string.main_error_message);
		assertTrue(d.isShowing());
		confirm(d, HOST, "Lab2", "10.0.0.5");
		toast(R.string.setting_host_exist);
		// A fresh dialog refuses a full-width colon before the port with the url error. After all
		// four tries, only the seeded row exists.
		confirm(add(s, 1), HOST, "Lab2", "10.0.0.9：80");
		toast(R.string.setting_url_err);
		assertEquals("Lab@10.0.0.5;", rows(false));
		assertEquals(1, count(s, R.id.list));
	}

	@Test
	public void addsACloudAccountAndRefusesEmptyOrDuplicateOnes() {
		Setting s = open();
		// Checks run in order (all empty, then account missing, then password missing), each with
		// its own toast. The fourth try succeeds and closes the dialog.
		Dialog d = confirm(add(s, 0), ACC, "", "", "");
		toast(R.string.setting_add_null_err);
		confirm(d, ACC, "Home", "", "");
		toast(R.string.account_error);
		confirm(d, ACC, "Home", "u1", "");
		toast(R.string.password_error);
		confirm(d, ACC, "Home", "u1", "p1");
		toast(R.string.add_success_msg);
		assertFalse(d.isShowing());
		// A reused title is refused, and so is the reused account u1 under a new title.
		confirm(add(s, 0), ACC, "Home", "u2", "p2");
		toast(R.string.setting_title_exist);
		confirm(add(s, 0), ACC, "Work", "u1", "p2");
		toast(R.string.setting_account_exist);
		assertEquals("Home@u1@p1;", rows(true));
		assertEquals(1, count(s, R.id.list2));
	}

	@Test
	public void findsHostsThatAnswerAndAddsOne() throws Exception {
		Setting s = open();
		// bt_find opens the discovery dialog, whose listview collects hosts that reply to UDP port
		// 6291.
		s.findViewById(R.id.bt_find).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lv = d.findViewById(R.id.listview);
		try (DatagramSocket u = new DatagramSocket()) {
			// All three replies are resent every 100 ms for up to 4 s until a row appears, idling
			// the looper each round. Only the payload carrying both type and ip makes a row, so
			// exactly one is expected.
			for (long end = System.currentTimeMillis() + 4000; lv.getCount() == 0 && System.currentTimeMillis() < end; idle()) {
				for (String a : new String[]{"{\"payload\":{\"type\":\"KB1\"}}", "{\"payload\":{\"ip\":\"10.0.0.9\"}}", "{\"payload\":{\"type\":\"KB2\",\"ip\":\"10.0.0.8\"}}"})
					u.send(new DatagramPacket(a.getBytes(), a.length(), InetAddress.getByName("127.0.0.1"), 6291));
				Thread.sleep(100);
			}
			assertEquals(1, lv.getCount());
			// a reply that comes while the list is laid out changes the rows only with the refresh
			String kb3 = "{\"payload\":{\"type\":\"KB3\",\"ip\":\"10.0.0.7\"}}";
			u.send(new DatagramPacket(kb3.getBytes(), kb3.length(), InetAddress.getByName("127.0.0.1"), 6291));
			// Waits up to 4 s for the KB3 reply to queue work on the main looper, without running
			// that work.
			for (long end = System.currentTimeMillis() + 4000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; )
				Thread.sleep(10);
			lv.layout(0, 0, lv.getWidth(), lv.getHeight() + 1);
			for (long end = System.currentTimeMillis() + 4000; lv.getCount() < 2 && System.currentTimeMillis() < end; idle())
				Thread.sleep(10);
		}
		assertEquals(2, lv.getCount());
		lv.performItemClick(null, 0, 0);
		d.findViewById(R.id.tv_confirm).performClick();
		assertFalse(d.isShowing());
		Dialog a = ShadowDialog.getLatestDialog();
		assertTrue(a instanceof AddHostDialog);
		EditText url = a.findViewById(R.id.et_url);
		assertEquals("10.0.0.8", url.getText().toString());
		assertFalse(url.isFocusable());
		assertEquals("KB2", ((EditText) a.findViewById(R.id.et_urlName)).getText().toString());
		a.findViewById(R.id.tv_confirm).performClick();
		assertEquals("KB2@10.0.0.8;", rows(false));
		// Binding 6291 throws BindException, failing the test, if the port is still held after
		// discovery closed.
		new DatagramSocket(6291).close();
	}

	@Test
	public void findHostClosesWithAToastWhenNoneAnswers() throws Exception {
		Setting s = open();
		// the second time the port is taken, so the dialog has no socket to send through
		for (boolean taken : new boolean[]{false, true}) {
			// try-with-resources accepts the null of the first round and closes the socket held in
			// the second.
			try (DatagramSocket held = taken ? new DatagramSocket(6291) : null) {
				ShadowToast.reset();
				s.findViewById(R.id.bt_find).performClick();
				Dialog d = ShadowDialog.getLatestDialog();
				// Waits up to 8 s for the dialog to close by itself, idling every 100 ms.
				for (long end = System.currentTimeMillis() + 8000; d.isShowing() && System.currentTimeMillis() < end; idle())
					Thread.sleep(100);
				assertFalse(d.isShowing());
				toast(R.string.setting_not_find_host);
			}
		}
	}

	/**
	 * Shared checks after an entry is chosen: a clearWebviewCache broadcast was sent, MainActivity
	 * was started, the result code is RESULT_CODE, and Setting is finishing.
	 */
	void opensMainWithResult(Setting s) {
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "clearWebviewCache".equals(i.getAction())));
		assertEquals(MainActivity.class.getName(), next(s));
		assertEquals(Setting.RESULT_CODE, shadowOf(s).getResultCode());
		assertTrue(s.isFinishing());
	}

	@Test
	public void choosingAHostStoresItAndReturnsToMain() {
		save(false, "Lab", "10.0.0.5");
		Setting s = open();
		row(s, R.id.list, 0).findViewById(R.id.content).performClick();
		assertEquals(Setting.MODE_URL, SaveCurConfigure.getUserMode(app));
		assertEquals("http://10.0.0.5", SaveCurConfigure.getRealUrl(app));
		assertEquals("Lab", SaveCurConfigure.getUrlName(app));
		assertEquals("10.0.0.5", SaveCurConfigure.getDisplayUrl(app));
		opensMainWithResult(s);
	}

	@Test
	public void choosingAnAccountStoresItAndReturnsToMain() {
		save(true, "Home", "u1", "p1");
		Setting s = open();
		row(s, R.id.list2, 0).findViewById(R.id.content).performClick();
		assertEquals(Setting.MODE_ACCOUNT, SaveCurConfigure.getUserMode(app));
		assertEquals("Home/u1/p1", SaveCurConfigure.getAccountTitle(app) + "/" + SaveCurConfigure.getAccount(app) + "/" + SaveCurConfigure.getPassword(app));
		opensMainWithResult(s);
	}

	@Test
	public void deletesEntriesButNotTheActiveOne() {
		save(false, "Lab", "10.0.0.5");
		save(false, "Office", "10.0.0.6");
		save(true, "Home", "u1", "p1");
		Intent i = toSetting();
		SaveCurConfigure.setUserMode(app, 1);
		SaveCurConfigure.setUrl(app, "http://10.0.0.5");
		Setting s = Robolectric.buildActivity(Setting.class, i).setup().get();
		// btnEdit on row 0, the active host matching the stored url, shows only the delete error
		// toast and no confirm dialog.
		row(s, R.id.list, 0).findViewById(R.id.btnEdit).performClick();
		toast(R.string.setting_del_error);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Deleting the inactive host and the only account each need the confirm dialog's positive
		// button.
		row(s, R.id.list, 1).findViewById(R.id.btnEdit).performClick();
		ok();
		row(s, R.id.list2, 0).findViewById(R.id.btnEdit).performClick();
		ok();
		assertEquals("Lab@10.0.0.5;", rows(false));
		assertEquals("http://10.0.0.5", SaveCurConfigure.getRealUrl(app));
		assertEquals("", rows(true));
		assertEquals(1, count(s, R.id.list));
		assertEquals(0, count(s, R.id.list2));
	}

	@Test
	public void clearsCacheCookiesLoginAndVoiceHistory() throws Exception {
		Setting s = open();
		SaveCurConfigure.setLoginAccount(app, "u1");
		app.getSharedPreferences(VoiceActivity.SHARED_NAME, 0).edit().putString("k", "v").commit();
		CookieManager.getInstance().setCookie("http://10.0.0.5", "a=b");
		File[] dirs = {new File(s.getCacheDir(), "webviewCache"), new File(s.getFilesDir(), "webcache"), s.getDir("cache", 0)};
		// The non-short-circuit | makes both mkdirs and createNewFile run; the check passes if
		// either created something.
		for (File f : dirs) assertTrue(new File(f, "x").getParentFile().mkdirs() | new File(f, "x").createNewFile());
		s.findViewById(R.id.rl_clean).performClick();
		ok();
		toast(R.string.setting_clean_message);
		// Each folder must be gone entirely, not just emptied.
		for (File f : dirs) assertFalse(f.exists());
		assertNull(CookieManager.getInstance().getCookie("http://10.0.0.5"));
		assertEquals("", SaveCurConfigure.getLoginAccount(app));
		assertTrue(app.getSharedPreferences(VoiceActivity.SHARED_NAME, 0).getAll().isEmpty());
	}

	@Test
	public void orientationIsStoredAndOtherScreensClose() {
		Setting s = open();
		s.findViewById(R.id.rl_orientation).performClick();
		// Item 0 stores isPad true and updates the label. The MainActivity behind Setting starts
		// finishing while Setting stays open.
		menu(s, 0);
		assertTrue(SaveCurConfigure.isPad(app));
		assertEquals("横屏", ((TextView) s.findViewById(R.id.tv_orientation)).getText().toString());
		assertTrue(main.isFinishing());
		assertFalse(s.isFinishing());
		s.findViewById(R.id.rl_orientation).performClick();
		menu(s, 1);
		assertFalse(SaveCurConfigure.isPad(app));
		assertEquals("竖屏", ((TextView) s.findViewById(R.id.tv_orientation)).getText().toString());
	}

	@Test
	public void themeColourShowsInMainActivity() {
		Setting s = open();
		s.findViewById(R.id.rl_theme).performClick();
		// The theme screen is built from the intent rl_theme started. Its third item stores
		// #43a047 as the title colour and finishes the screen.
		ThemeActivity t = Robolectric.buildActivity(ThemeActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
		ListView l = t.findViewById(R.id.list);
		l.performItemClick(l.getChildAt(2), 2, 0);
		assertEquals("#43a047", SaveCurConfigure.getTitleColor(app));
		assertTrue(t.isFinishing());
		// After a pause and resume, MainActivity shows the stored colour on its head background.
		mc.pause().resume();
		assertEquals(Color.parseColor("#43a047"), ((ColorDrawable) main.findViewById(R.id.head).getBackground()).getColor());
	}

	@Test
	public void notificationAndSipScreensOpen() {
		Setting s = open();
		s.findViewById(R.id.rl_notification).performClick();
		assertEquals(NotificationActivity.class.getName(), next(s));
		s.findViewById(R.id.rl_sip).performClick();
		// Discards whatever the click started, so the later checks see only starts caused by
		// permission results.
		shadowOf(s).getNextStartedActivity();
		assertTrue(shadowOf(s).getLastRequestedPermission().requestedPermissions[3].equals(Manifest.permission.CAMERA));
		// A denied result (-1) for request 100 starts nothing. Once CAMERA and RECORD_AUDIO are
		// granted, a granted result (0) starts LinphoneActivity, and a later click opens it
		// directly.
		s.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
		assertNull(shadowOf(s).getNextStartedActivity());
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		s.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{0});
		assertEquals(LinphoneActivity.class.getName(), next(s));
		s.findViewById(R.id.rl_sip).performClick();
		assertEquals(LinphoneActivity.class.getName(), next(s));
	}

	@Test
	public void backGivesResult5AndOpensMainOnlyWhenItIsGone() {
		Intent i = toSetting();
		SaveCurConfigure.setUserMode(app, 1);
		Setting s = Robolectric.buildActivity(Setting.class, i).setup().get();
		// While MainActivity is alive, back only sets BACK_RESULT_CODE and finishes Setting.
		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Setting.BACK_RESULT_CODE, shadowOf(s).getResultCode());
		assertTrue(s.isFinishing());
		assertNull(shadowOf(s).getNextStartedActivity());
		// Takes MainActivity through its full teardown, so the second Setting also starts a new
		// MainActivity on back.
		mc.pause().stop().destroy();
		s = Robolectric.buildActivity(Setting.class, i).setup().get();
		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Setting.BACK_RESULT_CODE, shadowOf(s).getResultCode());
		assertEquals(MainActivity.class.getName(), next(s));
	}
}
