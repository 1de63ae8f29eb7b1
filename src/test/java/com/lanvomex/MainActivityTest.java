/*
 * Robolectric tests for MainActivity. They cover start-up wiring, the URL check that decides
 * between loading a page and showing the failure view, and how the loaded URL is built for each
 * user mode. They also cover link routing in the web view client, title and back-key behaviour,
 * the JavaScript bridge and broadcasts. A MockWebServer on loopback answers the checks, with
 * responses queued by serve.
 */
package com.lanvomex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.job.netsearch.R;
import com.kongzue.dialogx.DialogX;
import com.kongzue.dialogx.style.IOSStyle;
import com.lanvomex.activity.*;
import com.lanvomex.datastore.SaveCurConfigure;
import com.lanvomex.view.HoverPreview;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Locale;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit creates a new test instance per test, so each test gets a fresh server. tearDown shuts
	 * it down.
	 */
	private final MockWebServer server = new MockWebServer();

	@Before
	public void setUp() {
		// Marks the validity check as passed, which most tests assume.
		// hostCheckRefusesAnswering200Host turns it back off to exercise the check itself.
		SaveCurConfigure.setIsVaildPass(app, true);
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private MainActivity start() {
		// setup() runs the whole start lifecycle, so the first URL check has already begun when
		// this returns.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void serve(int port, int... codes) throws Exception {
		// Queues one response per code, in order, each with the body "no", so serve(85, 500, 200)
		// answers the first request with 500 and the second with 200. Port 0 lets the system
		// choose a free port, which server.getPort() then reports.
		for (int c : codes) server.enqueue(new MockResponse().setResponseCode(c).setBody("no"));
		server.start(InetAddress.getByName("127.0.0.1"), port);
	}

	/** Waits for the URL check: the page loads or the failure view shows; answers the loaded URL. */
	private String load(MainActivity a) throws Exception {
		WebView w = a.findViewById(R.id.webView);
		// A fresh activity has loaded nothing, so before is null and stays null if the check
		// fails.
		String before = shadowOf(w).getLastLoadedUrl();
		// Polls for up to 15 s at 50 ms steps, idling the main looper each round so results posted
		// by the check can run. It stops once the progress bar is no longer visible or the last
		// loaded URL has changed.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (a.findViewById(R.id.pb_loading).getVisibility() != View.VISIBLE
					|| !Objects.equals(before, shadowOf(w).getLastLoadedUrl())) break;
		}
		return shadowOf(w).getLastLoadedUrl();
	}

	private void assertFailed(MainActivity a) {
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_center).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.webView).getVisibility());
	}

	private String title(MainActivity a) {
		return ((TextView) a.findViewById(R.id.text_top_title)).getText().toString();
	}

	@Test
	public void appStartCreatesChannelsAndRegistersPushAfterFiveSeconds() throws Exception {
		// Values set by application start-up: GSY show type 4, the iOS dialog style and a
		// simplified-Chinese locale.
		assertEquals(4, GSYVideoType.getShowType());
		assertTrue(DialogX.globalStyle instanceof IOSStyle);
		assertEquals(Locale.SIMPLIFIED_CHINESE, app.getResources().getConfiguration().locale);
		assertEquals("zh", Locale.getDefault().getLanguage());
		// The alias is stored before polling. The loop then waits up to 12 s for the "none"
		// channel to exist and for the push service's private account field, read through
		// reflection, to equal that alias.
		SaveCurConfigure.setPushAlias(app, "alias7");
		SaveCurConfigure.setIsAlias(app, true);
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		Field account = CloudPushService.class.getDeclaredField("account");
		account.setAccessible(true);
		CloudPushService p = null;
		Object bound = null;
		for (long end = System.currentTimeMillis() + 12000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			p = PushServiceFactory.getCloudPushService();
			bound = p == null ? null : account.get(p);
			if (nm.getNotificationChannel("none") != null && "alias7".equals(bound)) break;
		}
		// Channel "2" plays the raw notify_sound resource, while channel "none" has no sound.
		assertEquals(Uri.parse("android.resource://com.job.netsearch/" + R.raw.notify_sound),
				nm.getNotificationChannel("2").getSound());
		assertNull(nm.getNotificationChannel("none").getSound());
		assertNotNull(p.getDeviceId());
		assertEquals("alias7", bound);
	}

	@Test
	public void firstStartShowsFailureViewWithDemoAndSettings() {
		MainActivity a = start();
		// With nothing configured, start-up shows the failure view with the demo button, and the
		// title falls back to app_name2.
		assertFailed(a);
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_demo).getVisibility());
		assertEquals(app.getString(R.string.app_name2), title(a));
		// Settings is opened for a result under REQUEST_CODE. That result is how a reload is
		// triggered after settings change.
		a.findViewById(R.id.btn_set).performClick();
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Setting.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(MainActivity.REQUEST_CODE, r.requestCode);
	}

	@Test
	public void demoButtonStoresDemoHostAndLoadsItOnlyWhenItAnswers200() throws Exception {
		// Port 85 is fixed because the demo host's URL carries it. The first click gets 500 and
		// must leave the failure view in place; the second gets 200 and loads the demo host.
		serve(85, 500, 200);
		MainActivity a = start();
		a.findViewById(R.id.btn_demo).performClick();
		assertNull(load(a));
		assertFailed(a);
		a.findViewById(R.id.btn_demo).performClick();
		assertEquals("http://demo.vendor.example:85", load(a));
		// A successful demo check stores the real URL, the display URL without its scheme, and the
		// shared demo name, which also becomes the title.
		assertEquals("http://demo.vendor.example:85", SaveCurConfigure.getRealUrl(app));
		assertEquals("demo.vendor.example:85", SaveCurConfigure.getDisplayUrl(app));
		assertEquals(SaveCurConfigure.urlName, SaveCurConfigure.getUrlName(app));
		assertEquals(SaveCurConfigure.urlName, title(a));
	}

	@Test
	public void hostModeLoadsPadPageOnStart() throws Exception {
		serve(0, 200);
		// User mode 1 with the pad flag appends /pad/ to the stored host, and the stored URL name
		// becomes the title.
		SaveCurConfigure.setUserMode(app, 1);
		SaveCurConfigure.setIsPad(app, true);
		SaveCurConfigure.setUrlName(app, "Home");
		SaveCurConfigure.setUrl(app, "http://default-host.example:" + server.getPort());
		MainActivity a = start();
		assertEquals("http://default-host.example:" + server.getPort() + "/pad/", load(a));
		assertEquals("Home", title(a));
	}

	@Test
	public void accountModeLoadsPortalOverHttps() throws Exception {
		// Serves HTTPS with a certificate for the portal name. The default HttpsURLConnection
		// factory is swapped for one that trusts it, and finally restores the old factory so later
		// tests are unaffected.
		HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("portal.example").build();
		server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
		SSLSocketFactory old = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(
				new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
		try {
			// Port 443 is fixed because the portal URL has no explicit port.
			serve(443, 200);
			SaveCurConfigure.setUserMode(app, 2);
			SaveCurConfigure.setAccountTitle(app, "Cloud");
			SaveCurConfigure.setAccount(app, "u@x");
			SaveCurConfigure.setPassword(app, "p w");
			MainActivity a = start();
			// User mode 2 builds the portal URL from the account and password in form encoding:
			// "@" becomes %40 and the space becomes +.
			assertEquals("https://portal.example/cgi-bin/index.cgi?user=u%40x&passwd=p+w&tag=1&toPage=mobile", load(a));
			assertEquals("Cloud", title(a));
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(old);
		}
	}

	@Test
	public void hostCheckRefusesAnswering200Host() throws Exception {
		serve(0, 200, 200);
		// With validity not yet passed, start-up first requests the mobile path and then the
		// eibcommand check. Both answer 200, yet no page loads and the failure view stays.
		SaveCurConfigure.setIsVaildPass(app, false);
		SaveCurConfigure.setUserMode(app, 1);
		SaveCurConfigure.setUrl(app, "http://default-host.example:" + server.getPort());
		SaveCurConfigure.setDisplayUrl(app, "default-host.example:" + server.getPort());
		MainActivity a = start();
		assertNull(load(a));
		assertFailed(a);
		// takeRequest hands back requests in arrival order, which pins both paths and their
		// sequence.
		assertEquals("/mobile/", server.takeRequest().getPath());
		assertEquals("/cgi-bin/eibcommand.cgi?tag=0", server.takeRequest().getPath());
	}

	@Test
	public void reloadsOnSettingResultAndToReloadBroadcast() throws Exception {
		serve(0, 200, 200);
		MainActivity a = start();
		// The settings intent is kept so receiveResult can answer it with result code 1. Settings
		// change in between, so the reload must read them afresh.
		a.findViewById(R.id.text_top_setting).performClick();
		Intent setting = shadowOf(a).getNextStartedActivity();
		String host = "http://default-host.example:" + server.getPort();
		SaveCurConfigure.setUserMode(app, 1);
		SaveCurConfigure.setUrlName(app, "H1");
		SaveCurConfigure.setUrl(app, host);
		shadowOf(a).receiveResult(setting, 1, null);
		assertEquals(host + "/mobile/", load(a));
		assertEquals("H1", title(a));
		SaveCurConfigure.setUrlName(app, "H2");
		SaveCurConfigure.setUrl(app, host + "/b");
		// The toReload broadcast reloads with the newest stored host and name, so /b gains
		// /mobile/ and the title becomes H2.
		app.sendBroadcast(new Intent("toReload"));
		assertEquals(host + "/b/mobile/", load(a));
		assertEquals("H2", title(a));
	}

	@Test
	public void linksOpenTheirScreens() {
		MainActivity a = start();
		WebView w = a.findViewById(R.id.webView);
		WebViewClient c = shadowOf(w).getWebViewClient();
		ShadowActivity s = shadowOf(a);
		// The client is called directly, so nothing really navigates. getNextStartedActivity also
		// removes the intent it returns, which keeps each later check independent.
		c.shouldOverrideUrlLoading(w, "setting:");
		assertEquals(Setting.class.getName(), s.getNextStartedActivity().getComponent().getClassName());
		// rtsp links and .MP4 or .m3u8 links, with .MP4 given in upper case here, open the video
		// stream screen with the link as the path extra.
		for (String u : new String[] {"rtsp://cam/1", "http://h/v.MP4", "http://h/l.m3u8"}) {
			c.shouldOverrideUrlLoading(w, u);
			Intent i = s.getNextStartedActivity();
			assertEquals(MediaPlayerVideoStream.class.getName(), i.getComponent().getClassName());
			assertEquals(u, i.getStringExtra("path"));
		}
		// aiui links open the voice screen with the scheme swapped for https, and the bcc query
		// value is passed as its own extra.
		c.shouldOverrideUrlLoading(w, "aiui://voice.example/nlp?bcc=b1");
		Intent v = s.getNextStartedActivity();
		assertEquals(VoiceActivity.class.getName(), v.getComponent().getClassName());
		assertEquals("https://voice.example/nlp?bcc=b1", v.getStringExtra("json_url"));
		assertEquals("b1", v.getStringExtra("bcc"));
		// A tel link neither starts a screen nor loads a page. A plain http link is loaded in the
		// web view itself.
		c.shouldOverrideUrlLoading(w, "tel:123");
		assertNull(s.getNextStartedActivity());
		assertNull(shadowOf(w).getLastLoadedUrl());
		c.shouldOverrideUrlLoading(w, "http://h/p");
		assertEquals("http://h/p", shadowOf(w).getLastLoadedUrl());
		// An rtsp link carrying a widht query starts no screen. Instead it adds a HoverPreview as
		// the last child of rl_main, placed below the head bar.
		c.shouldOverrideUrlLoading(w, "rtsp://cam/1?widht=3");
		assertNull(s.getNextStartedActivity());
		RelativeLayout rl = a.findViewById(R.id.rl_main);
		View p = rl.getChildAt(rl.getChildCount() - 1);
		assertTrue(p instanceof HoverPreview);
		assertEquals(R.id.head, ((RelativeLayout.LayoutParams) p.getLayoutParams()).getRule(RelativeLayout.BELOW));
	}

	@Test
	public void titleFollowsPageIdAndUserMode() {
		MainActivity a = start();
		WebView w = a.findViewById(R.id.webView);
		WebChromeClient cc = shadowOf(w).getWebChromeClient();
		View setting = a.findViewById(R.id.text_top_setting), back = a.findViewById(R.id.text_top_back);
		// Index pages take their title from stored settings: page id 0 in mode 1 gives the URL
		// name, and a page without an id in mode 2 gives the account title.
		SaveCurConfigure.setUserMode(app, 1);
		SaveCurConfigure.setUrlName(app, "Home");
		w.loadUrl("http://h/index?pageid=0");
		cc.onReceivedTitle(w, "T");
		assertEquals("Home", title(a));
		SaveCurConfigure.setUserMode(app, 2);
		SaveCurConfigure.setAccountTitle(app, "Acc");
		w.loadUrl("http://h/index");
		cc.onReceivedTitle(w, "T");
		assertEquals("Acc", title(a));
		assertEquals(View.VISIBLE, setting.getVisibility());
		// Page id 9999999 takes the page title, hides settings and shows back. Page id 10000000
		// shows settings and hides back, so the test pins the switch between these two ids.
		w.loadUrl("http://h/viewm_demo.html?pageid=9999999");
		cc.onReceivedTitle(w, "Room");
		assertEquals("Room", title(a));
		assertEquals(View.GONE, setting.getVisibility());
		assertEquals(View.VISIBLE, back.getVisibility());
		w.loadUrl("http://h/x?pageid=10000000");
		cc.onReceivedTitle(w, "X");
		assertEquals(View.VISIBLE, setting.getVisibility());
		assertEquals(View.GONE, back.getVisibility());
	}

	@Test
	public void backClosesPreviewThenGoesBackThenAsksToExit() {
		MainActivity a = start();
		WebView w = a.findViewById(R.id.webView);
		WebViewClient c = shadowOf(w).getWebViewClient();
		RelativeLayout rl = a.findViewById(R.id.rl_main);
		int n = rl.getChildCount();
		// The first back removes the preview opened here, so the child count returns to its
		// earlier value.
		c.shouldOverrideUrlLoading(w, "rtsp://cam/1?height=2");
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(n, rl.getChildCount());
		shadowOf(w).pushEntryToHistory("http://h/m?pageid=0");
		shadowOf(w).pushEntryToHistory("http://h/p?pageid=4");
		c.onPageFinished(w, "http://h/p?pageid=4");
		// Idles one second of looper time so work delayed by onPageFinished has run before back is
		// pressed.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		// On page id 4, back steps through history to page id 0 without a toast. On page 0, back
		// no longer goes back but shows the exit message.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(1, shadowOf(w).getGoBackInvocations());
		assertEquals("http://h/m?pageid=0", w.getUrl());
		assertNull(ShadowToast.getLatestToast());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(1, shadowOf(w).getGoBackInvocations());
		assertEquals(app.getString(R.string.exit_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scriptCallsStoreLoginColourAndTitleBar() throws Exception {
		serve(0, 200);
		SaveCurConfigure.setUserMode(app, 1);
		SaveCurConfigure.setUrl(app, "http://default-host.example:" + server.getPort());
		MainActivity a = start();
		load(a);
		WebView w = a.findViewById(R.id.webView);
		// The activity itself is registered as the "login" bridge. While the configured host is
		// loaded, calls store the login account, store and apply a title colour, and hide or show
		// the head bar.
		MainActivity js = (MainActivity) shadowOf(w).getJavascriptInterface("login");
		View head = a.findViewById(R.id.head);
		js.loginCompleted("bob");
		js.setWebviewCookie("#123456");
		js.setShowTitle("0");
		assertEquals("bob", SaveCurConfigure.getLoginAccount(app));
		// 0xff123456 is #123456 with full alpha, as Color.parseColor returns it.
		assertEquals(0xff123456, ((ColorDrawable) head.getBackground()).getColor());
		assertEquals(View.GONE, head.getVisibility());
		js.setShowTitle("1");
		assertEquals(View.VISIBLE, head.getVisibility());
		assertEquals("13", js.getAPPVersionName());
		// a value that is not a colour is neither stored nor applied
		js.setWebviewCookie("blue-ish");
		assertEquals("#123456", SaveCurConfigure.getTitleColor(app));
		assertEquals(0xff123456, ((ColorDrawable) head.getBackground()).getColor());
		// a page of another host, reached through a link, changes nothing
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://other.example/p");
		js.loginCompleted("eve");
		js.setWebviewCookie("#654321");
		js.setShowTitle("0");
		assertEquals("bob", SaveCurConfigure.getLoginAccount(app));
		assertEquals("#123456", SaveCurConfigure.getTitleColor(app));
		assertEquals(View.VISIBLE, head.getVisibility());
	}

	@Test
	public void clearCacheBroadcastClearsLocalStorageAndCache() {
		MainActivity a = start();
		// The broadcast's work runs on the main looper. Local storage is cleared by loading a
		// javascript URL, and the cache is cleared including disk files.
		app.sendBroadcast(new Intent("clearWebviewCache"));
		shadowOf(Looper.getMainLooper()).idle();
		WebView w = a.findViewById(R.id.webView);
		assertEquals("javascript:localStorage.clear()", shadowOf(w).getLastLoadedUrl());
		assertTrue(shadowOf(w).didClearCacheIncludeDiskFiles());
	}

	@Test
	public void sipServiceStartedAndLinphoneActivityRegisteredWhenReady() throws Exception {
		start();
		// Start-up starts LinphoneService. The test builds the service from that same intent.
		Intent si = shadowOf(app).getNextStartedService();
		assertEquals(LinphoneService.class.getName(), si.getComponent().getClassName());
		ServiceController<LinphoneService> sc = Robolectric.buildService(LinphoneService.class, si).create();
		try {
			// Polls for up to 5 s, idling the looper, until the service reports LinphoneActivity
			// as the screen for incoming calls.
			for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
					&& sc.get().getActivityToLaunchOnIncomingReceived() == null; Thread.sleep(50))
				shadowOf(Looper.getMainLooper()).idle();
			assertEquals(LinphoneActivity.class, sc.get().getActivityToLaunchOnIncomingReceived());
		} finally {
			// Waits briefly and idles before destroying, so work still posted by the service runs
			// first.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			sc.destroy();
		}
	}
}
