/*
 * Checks three routes out of MainActivity's WebView link handling. aiui links open VoiceActivity,
 * which posts recognised speech over HTTPS and lists the answers. rtsp links carrying a payload
 * open MediaPlayerVideoStream, whose buttons send commands over a WebSocket. The rtsp link in
 * j31_hoverPreview starts no activity and instead plays in a HoverPreview inside MainActivity.
 * Network calls are answered by MockWebServer instances on 127.0.0.1. TLS servers install a
 * temporary trust store through JVM system properties, which setUp records and tearDown restores,
 * along with shutting down servers and releasing players.
 */
package com.lanvomex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iflytek.aiui.AIUIAgent;
import com.job.netsearch.R;
import com.lanvomex.activity.MainActivity;
import com.lanvomex.activity.MediaPlayerVideoStream;
import com.lanvomex.activity.VoiceActivity;
import com.lanvomex.datastore.SaveCurConfigure;
import com.lanvomex.view.HoverPreview;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.TlsVersion;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VoiceStreamTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * JVM properties the TLS helper overwrites. Their earlier values are saved per test, so one
	 * test's trust store does not carry into the next.
	 */
	private static final String[] PROPS = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType", "javax.net.ssl.trustStorePassword"};
	private final String[] oldProps = new String[PROPS.length];
	private final List<MockWebServer> servers = new ArrayList<>();
	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity main;

	@Before public void setUp() {
		for (int i = 0; i < PROPS.length; i++) oldProps[i] = System.getProperty(PROPS[i]);
		SaveCurConfigure.setIsVaildPass(app, true);
	}

	@After public void tearDown() throws Exception {
		GSYVideoManager.releaseAllVideos();
		for (MockWebServer s : servers) s.shutdown();
		for (int i = 0; i < PROPS.length; i++) {
			// A property that was absent is cleared, because System.setProperty rejects a null
			// value.
			if (oldProps[i] == null) System.clearProperty(PROPS[i]); else System.setProperty(PROPS[i], oldProps[i]);
		}
	}

	/**
	 * Builds MainActivity, asserts its WebView client claims the link, and returns the intent that
	 * caused, or null when the link is handled without starting an activity.
	 */
	private Intent open(String link) {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView wv = main.findViewById(R.id.webView);
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, link));
		return shadowOf(main).getNextStartedActivity();
	}

	private MockWebServer server(int port, boolean tls) throws Exception {
		MockWebServer s = new MockWebServer();
		servers.add(s);
		if (tls) {
			HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("voice.example").build();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			// load(null, null) creates an empty store, which must be done before any entry can be
			// added.
			ks.load(null, null);
			ks.setCertificateEntry("voice", cert.certificate());
			File f = tmp.newFile();
			try (OutputStream o = new FileOutputStream(f)) { ks.store(o, "secret".toCharArray()); }
			System.setProperty(PROPS[0], f.getPath());
			System.setProperty(PROPS[1], "PKCS12");
			System.setProperty(PROPS[2], "secret");
			s.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
		}
		s.start(java.net.InetAddress.getByName("127.0.0.1"), port);
		return s;
	}

	/**
	 * Runs the main looper, then checks done, every 50 ms, failing with "timed out" after 30 s.
	 * Idling first lets work posted from background threads be seen.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/**
	 * Presses bt_voice, passes text and answer to AIUIAgent.speak, then releases the button,
	 * idling after each touch so both handlers run.
	 */
	private static void say(VoiceActivity va, String text, String answer) {
		View bt = va.findViewById(R.id.bt_voice);
		bt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
		AIUIAgent.speak(text, answer);
		bt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String row(ListView list, int i, int id) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
	}

	private VoiceActivity voice(int port) {
		Intent it = open("aiui://voice.example:" + port + "/path?bcc=ab12");
		assertEquals(VoiceActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("https://voice.example:" + port + "/path?bcc=ab12", it.getStringExtra("json_url"));
		assertEquals("ab12", it.getStringExtra("bcc"));
		return Robolectric.buildActivity(VoiceActivity.class, it).setup().get();
	}

	@Test public void j28_speechPostedAndAnswerListed() throws Exception {
		// Port 0 lets the server choose; voice builds the link from whatever port it got.
		MockWebServer s = server(0, true);
		s.enqueue(new MockResponse().setBody("{\"ret_code\":0}"));
		VoiceActivity va = voice(s.getPort());
		say(va, "开灯", "好的");
		RecordedRequest r = s.takeRequest(30, TimeUnit.SECONDS);
		assertNotNull(r);
		assertEquals("/path?bcc=ab12", r.getPath());
		// The call must use TLS 1.2 with an AES-128-GCM-SHA256 suite.
		assertEquals(TlsVersion.TLS_1_2, r.getTlsVersion());
		assertTrue(r.getHandshake().cipherSuite().javaName().endsWith("_WITH_AES_128_GCM_SHA256"));
		JSONObject body = new JSONObject(r.getBody().readUtf8());
		JSONObject h = body.getJSONObject("header");
		assertEquals("KingOS.APP.aiui", h.getString("namespace"));
		assertEquals("APPaiui", h.getString("name"));
		assertEquals("ab12", h.getString("bcc"));
		assertEquals("3.8", h.getString("payloadVersion"));
		// The token is the lowercase hex MD5 of name, bcc, a fixed salt and the header timestamp,
		// in that order, UTF-8 encoded. %032x restores the leading zeros BigInteger drops.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
				.digest(("APPaiuiab12TOKEN_SALT_PLACEHOLDER" + h.getLong("timestamp")).getBytes("UTF-8"))));
		assertEquals(md5, h.getString("token"));
		assertEquals("开灯", body.getJSONObject("payload").getJSONObject("intent").getString("text"));
		SharedPreferences sp = app.getSharedPreferences(VoiceActivity.SHARED_NAME, Context.MODE_PRIVATE);
		// The answer is saved as a JSON array under KEY_VOICE_TEXT. waitFor lets the background
		// response reach the main thread first.
		waitFor(() -> sp.contains(VoiceActivity.KEY_VOICE_TEXT));
		assertEquals("好的", new JSONArray(sp.getString(VoiceActivity.KEY_VOICE_TEXT, "")).getJSONObject(0).getString("answer"));
		ListView list = va.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("开灯", row(list, 0, R.id.tv_text));
		assertEquals("好的", row(list, 0, R.id.tv_answer));
		// an answer that comes while the list is laid out changes the rows only with the refresh
		s.enqueue(new MockResponse().setBody("{\"ret_code\":0}"));
		say(va, "关灯", "已关");
		assertNotNull(s.takeRequest(30, TimeUnit.SECONDS));
		// Waits for the second answer to be queued on the main looper without running it, so the
		// layout below happens before the refresh.
		for (long end = System.currentTimeMillis() + 30000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; )
			Thread.sleep(10);
		list.layout(0, 0, list.getWidth(), list.getHeight() + 1);
		waitFor(() -> list.getCount() == 2);
		assertEquals("已关", row(list, 1, R.id.tv_answer));
	}

	@Test public void j28_errorCodeAndFailedCallToast() throws Exception {
		MockWebServer s = server(0, true);
		// ret_code 3 makes the activity toast err_msg; the text is read from the toast view's
		// message TextView.
		s.enqueue(new MockResponse().setBody("{\"ret_code\":3,\"err_msg\":\"busy\"}"));
		VoiceActivity va = voice(s.getPort());
		say(va, "开灯", null);
		assertNotNull(s.takeRequest(30, TimeUnit.SECONDS));
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("busy", ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString());
		// With the server shut down the call fails and gives the setting_err toast. Neither
		// attempt adds a row.
		s.shutdown();
		ShadowToast.reset();
		say(va, "关灯", null);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.setting_err), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) va.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test public void j29_historyShownOnOpen() throws Exception {
		app.getSharedPreferences(VoiceActivity.SHARED_NAME, Context.MODE_PRIVATE).edit().putString(VoiceActivity.KEY_VOICE_TEXT,
				"[{\"text\":\"开灯\",\"answer\":\"好的\"},{\"text\":\"关灯\",\"answer\":\"已关\"}]").commit();
		// Nothing listens on port 443 here; only history stored before opening is checked, and it
		// is listed in stored order.
		ListView list = voice(443).findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("关灯", row(list, 1, R.id.tv_text));
		assertEquals("已关", row(list, 1, R.id.tv_answer));
	}

	/**
	 * Starts a server on a fixed port whose one queued response upgrades to a WebSocket. Every
	 * text frame received is queued, so tests poll frames in arrival order.
	 */
	private BlockingQueue<String> wsServer(int port, boolean tls) throws Exception {
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		server(port, tls).enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
			@Override public void onMessage(WebSocket ws, String text) { got.add(text); }
		}));
		return got;
	}

	/**
	 * Registers played with ShadowMediaPlayer (1000 ms long, no preparation delay) so playback can
	 * prepare. host is stored as the url before the activity is built, so it sees that url from
	 * creation.
	 */
	private MediaPlayerVideoStream stream(String host, String link, String played) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Intent it = open(link);
		// The path extra is the whole link, while the registered played URL lacks payload and bcc,
		// so only that stripped URL can prepare.
		assertEquals(link, it.getStringExtra("path"));
		SaveCurConfigure.setUrl(app, host);
		MediaPlayerVideoStream mp = Robolectric.buildActivity(MediaPlayerVideoStream.class, it).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return mp;
	}

	/**
	 * Finds a bottom-bar button by label. Every child is cast to Button, so any other child type
	 * throws ClassCastException.
	 */
	private static Button button(MediaPlayerVideoStream mp, String label) {
		LinearLayout bottom = mp.findViewById(R.id.bottomLayout);
		for (int i = 0; i < bottom.getChildCount(); i++) {
			Button b = (Button) bottom.getChildAt(i);
			if (label.equals(b.getText().toString())) return b;
		}
		throw new AssertionError("no button " + label);
	}

	@Test public void j30_namedHostWss() throws Exception {
		// With the stored host voice.example, the server uses TLS on port 631; the IP-host test
		// below uses plain port 630.
		BlockingQueue<String> got = wsServer(631, true);
		// payload holds comma-separated name|name:value entries; the played URL keeps only ch=1.
		// The encoded bcc arrives decoded and upper-cased as the frame prefix.
		MediaPlayerVideoStream mp = stream("http://voice.example", "rtsp://127.0.0.1:8554/live?ch=1&payload=light|light:on,fan|fan:off&bcc=%E5%AE%A2ab12",
				"rtsp://127.0.0.1:8554/live?ch=1");
		assertEquals(2, ((LinearLayout) mp.findViewById(R.id.bottomLayout)).getChildCount());
		// On connecting, the activity sends bcc|APPOpen|x. Clicking light sends bcc|APPWrite|
		// followed by the upper-cased command LIGHT=ON.
		assertEquals("客AB12|APPOpen|x", got.poll(30, TimeUnit.SECONDS));
		button(mp, "light").performClick();
		assertEquals("客AB12|APPWrite|LIGHT=ON", got.poll(30, TimeUnit.SECONDS));
		mp.findViewById(R.id.btnVideoBack).performClick();
		assertTrue(mp.isFinishing());
	}

	@Test public void j30_ipHostWs() throws Exception {
		BlockingQueue<String> got = wsServer(630, false);
		MediaPlayerVideoStream mp = stream("http://127.0.0.1", "rtsp://127.0.0.1:8554/live?payload=fan|fan:off,lamp&ch=2",
				"rtsp://127.0.0.1:8554/live?ch=2");
		// The entry lamp has no | part and makes no button, so only fan is shown.
		assertEquals(1, ((LinearLayout) mp.findViewById(R.id.bottomLayout)).getChildCount());
		button(mp, "fan").performClick();
		// Without a bcc, the frame is just the upper-cased command.
		assertEquals("FAN=OFF", got.poll(30, TimeUnit.SECONDS));
	}

	@Test public void j31_hoverPreview() throws Exception {
		String link = "rtsp://127.0.0.1:8554/cam?widht=320";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// This link starts no activity. Instead a HoverPreview is added to rl_main below head,
		// with half the display height.
		assertNull(open(link));
		RelativeLayout rl = main.findViewById(R.id.rl_main);
		HoverPreview hp = null;
		for (int i = 0; i < rl.getChildCount(); i++) if (rl.getChildAt(i) instanceof HoverPreview) hp = (HoverPreview) rl.getChildAt(i);
		assertNotNull(hp);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) hp.getLayoutParams();
		assertEquals(R.id.head, lp.getRules()[RelativeLayout.BELOW]);
		assertEquals(main.getWindowManager().getDefaultDisplay().getHeight() / 2, lp.height);
		shadowOf(Looper.getMainLooper()).idle();
		StandardGSYVideoPlayer player = (StandardGSYVideoPlayer) hp.getChildAt(0);
		assertTrue(player.isPlaying());
		WebView wv = main.findViewById(R.id.webView);
		// The same link again removes the preview and stops its player; a third time adds a new
		// preview as the last child.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, link);
		assertNull(hp.getParent());
		assertFalse(player.isPlaying());
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, link);
		shadowOf(Looper.getMainLooper()).idle();
		hp = (HoverPreview) rl.getChildAt(rl.getChildCount() - 1);
		player = (StandardGSYVideoPlayer) hp.getChildAt(0);
		assertTrue(player.isPlaying());
		// Back also removes the preview and stops playback.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertNull(hp.getParent());
		assertFalse(player.isPlaying());
	}
}
