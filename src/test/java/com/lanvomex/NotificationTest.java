/*
 * Robolectric tests for the notification flow. They cover push delivery through
 * MyMessageIntentService into NotificationService and the open list, paging of ten rows with
 * load-more on scroll and pull-to-refresh, swipe delete and clear-all, binding the push alias,
 * sending the device token to a host, and what tapping a row opens. setUp clears the push factory
 * and the store singleton so both are rebuilt on the current application. Rows are added straight
 * to the store, and the list is always reached from Setting.
 */
package com.lanvomex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.job.netsearch.R;
import com.lanvomex.activity.MediaPlayerVideoStream;
import com.lanvomex.activity.NotificationActivity;
import com.lanvomex.activity.Setting;
import com.lanvomex.datastore.NotificationService;
import com.lanvomex.datastore.SaveCurConfigure;
import com.lanvomex.datastore.XGNotification;
import com.lanvomex.server.MyMessageIntentService;

import java.lang.reflect.Field;
import java.util.Collections;

import in.srain.cube.views.ptr.PtrFrameLayout;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	Application app;
	CloudPushService push;
	NotificationService store;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		SaveCurConfigure.setIsVaildPass(app, true);
		// process-wide singletons would keep a previous test's context
		synchronized (PushServiceFactory.class) {
			reset(PushServiceFactory.class, "service");
			PushServiceFactory.init(app);
		}
		push = PushServiceFactory.getCloudPushService();
		// The intent service is set before any delivery, since delivery starts that service.
		push.setPushIntentService(MyMessageIntentService.class);
		push.register(app, null);
		// Clearing the instance makes getInstance build a new DBhelp on this test's application.
		reset(NotificationService.class, "instance");
		store = NotificationService.getInstance(app);
	}

	/**
	 * Sets a static field to null through reflection. A wrong name throws NoSuchFieldException.
	 */
	static void reset(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * Saves straight to the store without any broadcast, so rows added after open() appear only
	 * after a reload.
	 */
	void add(String title, String content) {
		XGNotification n = new XGNotification();
		n.setTitle(title);
		n.setContent(content);
		store.save(n);
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	NotificationActivity open() {
		// Reaches the list the way a user does: clicking rl_notification on Setting and building
		// NotificationActivity from the intent it started. Idling afterwards lets the first page
		// load.
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		setting.findViewById(R.id.rl_notification).performClick();
		Intent next = shadowOf(setting).getNextStartedActivity();
		NotificationActivity a = Robolectric.buildActivity(NotificationActivity.class, next).setup().get();
		idle();
		return a;
	}

	static ListView list(NotificationActivity a) {
		return a.findViewById(R.id.push_list);
	}

	/** data rows shown (without the footer) and the first row's title */
	static String rows(NotificationActivity a) {
		ListView l = list(a);
		ListAdapter ad = l.getAdapter();
		// For example, "10:n25" means ten data rows with n25 on top, and "0" means the list is
		// empty.
		int n = ad.getCount() - l.getFooterViewsCount();
		return n + (n > 0 ? ":" + ((XGNotification) ad.getItem(0)).getTitle() : "");
	}

	static boolean footerShown(NotificationActivity a) {
		ListAdapter ad = list(a).getAdapter();
		// The footer is the adapter's last item, and its visibility tells whether more pages
		// remain.
		return ad.getView(ad.getCount() - 1, null, list(a)).getVisibility() == View.VISIBLE;
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void pushArrivesIsStoredAndOpenListReloads() {
		NotificationActivity a = open();
		assertEquals("0", rows(a));
		// The push stub only starts MyMessageIntentService. The test therefore creates the service
		// from that intent and runs one start command itself.
		push.deliverNotification("Alarm", "door open", Collections.singletonMap("msg_id", "m7"));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MyMessageIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(MyMessageIntentService.class, started).create().startCommand(0, 1);
		idle();
		// The service's broadcast makes the open list reload to one row. With one row there is no
		// further page, so the footer hides.
		assertEquals("1:Alarm", rows(a));
		XGNotification n = store.getScrollData(1, 10, "").get(0);
		assertEquals("door open", n.getContent());
		assertEquals("m7", n.getMsg_id());
		assertFalse(footerShown(a));
	}

	void scrollToEnd(NotificationActivity a) {
		ListView l = list(a);
		l.setSelection(l.getAdapter().getCount() - 1); // the list's layout reports onScroll
		idle();
		// Confirms the last item is really visible before the idle state is sent, since loading
		// the next page depends on the list having reached its end.
		assertEquals(l.getAdapter().getCount(), l.getLastVisiblePosition() + 1);
		shadowOf(l).getOnScrollListener().onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idle();
	}

	@Test
	public void pagesOfTenNewestFirstMoreOnScrollAndPullToRefresh() {
		// 25 rows give pages of 10, 10 and 5. The first page runs n25 down to n16, the second puts
		// n15 at index 10, and the third ends with n1 and hides the footer.
		for (int i = 1; i <= 25; i++) add("n" + i, "c" + i);
		NotificationActivity a = open();
		assertEquals("10:n25", rows(a));
		assertTrue(footerShown(a));
		scrollToEnd(a);
		assertEquals("20:n25", rows(a));
		assertEquals("n15", ((XGNotification) list(a).getAdapter().getItem(10)).getTitle());
		assertTrue(footerShown(a));
		scrollToEnd(a);
		assertEquals("25:n25", rows(a));
		assertEquals("n1", ((XGNotification) list(a).getAdapter().getItem(24)).getTitle());
		assertFalse(footerShown(a));
		// n26 is saved without telling the list, so only the pull-to-refresh reload can show it.
		add("n26", "c26");
		PtrFrameLayout ptr = a.findViewById(R.id.ptrframe);
		ptr.setDurationToClose(0); // the header's scroller would not end under a paused clock
		ptr.setDurationToCloseHeader(0);
		ptr.setLoadingMinTime(0); // the library times the header's 500 ms on the wall clock, not the looper's
		ptr.autoRefresh();
		idle();
		assertTrue(ptr.isRefreshing());
		// While refreshing, the old 25 rows remain. The reload then replaces them with the first
		// page only, so the count drops to 10 with n26 on top.
		assertEquals("25:n25", rows(a));
		ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS); // reload at 1500 ms
		assertEquals("10:n26", rows(a));
		assertFalse(ptr.isRefreshing());
		assertTrue(footerShown(a));
	}

	@Test
	public void deleteThroughSwipeMenuAndClearAllAfterConfirm() {
		// 13 rows make a first page of n13 to n4. Child 1 is n12, and after it is deleted, child 2
		// is n10, so 11 rows remain. The reloaded first page still holds ten rows, and scrolling
		// lists all 11.
		for (int i = 1; i <= 13; i++) add("n" + i, "c" + i);
		NotificationActivity a = open();
		ListView l = list(a);
		l.getChildAt(1).findViewWithTag("swipe_menu_item_0").performClick();
		idle();
		l.getChildAt(2).findViewWithTag("swipe_menu_item_0").performClick(); // n10, once n12 is gone
		idle();
		assertEquals(11, store.getCount());
		assertEquals("10:n13", rows(a));
		assertEquals("n11", ((XGNotification) l.getAdapter().getItem(1)).getTitle());
		scrollToEnd(a);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < l.getAdapter().getCount() - l.getFooterViewsCount(); i++)
			shown.append(((XGNotification) l.getAdapter().getItem(i)).getTitle()).append(' ');
		assertEquals("n13 n11 n9 n8 n7 n6 n5 n4 n3 n2 n1 ", shown.toString());
		assertFalse(footerShown(a));
		a.findViewById(R.id.text_top_clean).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.clean_all_notification), shadowOf(d).getMessage());
		// The negative button leaves the rows untouched. Only the positive one empties the table
		// and the list.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(11, store.getCount());
		a.findViewById(R.id.text_top_clean).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, store.getCount());
		assertEquals("0", rows(a));
	}

	AlertDialog clickBind(NotificationActivity a) {
		// Clearing the dialog record first makes a click that opens no dialog return null.
		ShadowAlertDialog.reset();
		a.findViewById(R.id.btnBanding).performClick();
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	String status(NotificationActivity a) {
		// Joins, with slashes, the status label, the button text, the stored alias flag, the
		// stored alias, and the account the push stub keeps in its stub_cloud_push preferences.
		return ((TextView) a.findViewById(R.id.tvStatus)).getText() + "/" + ((TextView) a.findViewById(R.id.btnBanding)).getText()
				+ "/" + SaveCurConfigure.getIsAlias(app) + "/" + SaveCurConfigure.getPushAlias(app)
				+ "/" + app.getSharedPreferences("stub_cloud_push", 0).getString("account", null);
	}

	@Test
	public void bindAndUnbindPushAlias() {
		NotificationActivity a = open();
		assertEquals("未绑定/账号绑定/false//null", status(a));
		// With no login account, binding shows a toast and no dialog.
		assertNull(clickBind(a));
		assertEquals(a.getString(R.string.notification_no_pushuser), toast());
		// With both a login account and a stored alias, binding uses the alias. Once unbinding
		// clears the alias, the next bind falls back to the login account.
		SaveCurConfigure.setLoginAccount(app, "acc");
		SaveCurConfigure.setPushAlias(app, "alias1");
		AlertDialog d = clickBind(a);
		assertEquals(a.getString(R.string.notification_confirm_bind), shadowOf(d).getMessage());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("已绑定/解除绑定/true/alias1/alias1", status(a));
		assertEquals(a.getString(R.string.notification_bind_success_msg), toast());
		d = clickBind(a);
		assertEquals(a.getString(R.string.notification_confirm_unbind), shadowOf(d).getMessage());
		// Cancelling the unbind dialog closes it and changes nothing.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(d.getWindow().getDecorView().isAttachedToWindow());
		assertEquals("已绑定/解除绑定/true/alias1/alias1", status(a));
		clickBind(a).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("未绑定/账号绑定/false//null", status(a));
		clickBind(a).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("已绑定/解除绑定/true/acc/acc", status(a));
	}

	String shown;

	AlertDialog send(NotificationActivity a, String host) throws Exception {
		// Clearing toasts first means the wait below sees only the toast from this send.
		ShadowAlertDialog.reset();
		ShadowToast.reset();
		a.findViewById(R.id.img).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Records the host the dialog was pre-filled with, then replaces it with the given host
		// and confirms.
		shown = ((EditText) shadowOf(d).getView()).getText().toString();
		((EditText) shadowOf(d).getView()).setText(host);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Polls for up to 10 s for a toast, idling the looper each round, because the request's
		// outcome arrives later on the main looper.
		for (long end = System.currentTimeMillis() + 10000; toast() == null && System.currentTimeMillis() < end; Thread.sleep(20))
			idle();
		return d;
	}

	static boolean open(AlertDialog d) {
		// True while the dialog's window is still attached, meaning the dialog was left open.
		return d.getWindow().getDecorView().isAttachedToWindow();
	}

	@Test
	public void sendDeviceTokenToHost() throws Exception {
		NotificationActivity a = open();
		MockWebServer server = new MockWebServer();
		server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
		String host = "127.0.0.1:" + server.getPort();
		try {
			// A 200 with a body succeeds. The request carries tag=100 and the push device id as
			// token, and the dialog closes.
			server.enqueue(new MockResponse().setBody("ok"));
			AlertDialog d = send(a, host);
			assertEquals("Successful operation.", toast());
			RecordedRequest r = server.takeRequest();
			assertEquals("GET /cgi-bin/eibcommand.cgi?tag=100&token=" + push.getDeviceId() + " HTTP/1.1", r.getRequestLine());
			assertFalse(open(d));
			// An empty 200 and a 500 both count as failures. Each time the dialog stays open, and
			// the next one opens pre-filled with the last host entered.
			server.enqueue(new MockResponse());
			server.enqueue(new MockResponse().setResponseCode(500).setBody("err"));
			for (int i = 0; i < 2; i++) {
				d = send(a, host);
				assertTrue(toast().startsWith("Operation failed"));
				assertTrue(open(d));
				assertEquals(host, shown);
			}
			assertEquals(3, server.getRequestCount());
			// An empty host is rejected before any request, so the request count stays at 3 and
			// the dialog closes.
			d = send(a, "");
			assertEquals("Url is invalid.", toast());
			assertFalse(open(d));
			assertEquals(3, server.getRequestCount());
		} finally {
			server.shutdown();
		}
	}

	@Test
	public void tapNotificationOpensStreamOrHostPage() {
		// Rows are newest first, so child 0 is cam and child 1 is page. Child 2 is the footer, and
		// tapping it starts nothing and keeps the screen open.
		add("page", "go http://demo.vendor.example/index.html");
		add("cam", " rtsp://192.0.2.1/live ");
		NotificationActivity a = open();
		ListView l = list(a);
		l.performItemClick(l.getChildAt(2), 2, 2);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
		l.performItemClick(l.getChildAt(0), 0, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaPlayerVideoStream.class.getName(), i.getComponent().getClassName());
		// The surrounding spaces are trimmed, leaving only the rtsp link for the video screen.
		assertEquals("rtsp://192.0.2.1/live", i.getStringExtra("path"));
		l.performItemClick(l.getChildAt(1), 1, 1);
		// The page row stores its whole content as the real URL, its title as the name and only
		// the host as the display URL. It then broadcasts toReload and finishes.
		assertEquals("go http://demo.vendor.example/index.html", SaveCurConfigure.getRealUrl(app));
		assertEquals("page", SaveCurConfigure.getUrlName(app));
		assertEquals("demo.vendor.example", SaveCurConfigure.getDisplayUrl(app));
		assertEquals("toReload", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(a.isFinishing());
	}
}
