/*
 * Hosts the app's main WebView screen. onCreate registers a reload receiver and a cache-clearing
 * receiver, then starts the Linphone service or waits for it; init configures the WebView and
 * picks a start URL from the stored user mode. Each load goes through checkWebViewUrl, which
 * probes the URL on a background task and then either loads it, remembering its host in appHost,
 * or shows the failure view. Link clicks are routed by scheme to settings, the stream player, the
 * voice activity or the WebView itself, and page titles drive the header. Pages from appHost can
 * call the script methods, which persist header settings and refresh the header.
 */
package com.lanvomex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iflytek.aiui.AIUIAgent;
import com.iflytek.aiui.AIUIEvent;
import com.iflytek.aiui.AIUIListener;
import com.iflytek.aiui.AIUIMessage;
import com.jaeger.library.StatusBarUtil;
import com.job.netsearch.R;
import com.lanvomex.datastore.SaveCurConfigure;
import com.lanvomex.view.HoverPreview;
import com.lanvomex.view.PopupWindowFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;

public class MainActivity extends BaseActivity {

	/**
	 * Request code for the Setting screen; onActivityResult reloads only when both this code and
	 * Setting.RESULT_CODE come back.
	 */
	public final static int REQUEST_CODE = 10086;
	private static String TAG = MainActivity.class.getSimpleName();

	RelativeLayout rlMain;
	private WebView webView;
	private TextView tvPlayer;
	/**
	 * Both receivers are kept in fields so that onDestroy can unregister the same instances that
	 * onCreate registered.
	 */
	public IntentToLoad toLoad;
	public ClearCacheReceiver clearCacheRec;
	/**
	 * The floating video view; it is non-null only while shown, and the back key removes it before
	 * doing anything else.
	 */
	HoverPreview preview;
	Timer timer = null;
	final int TIMEOUT = 10 * 1000;

	PopupWindowFactory mVoicePop;
	RelativeLayout rl_top;
	private ServiceWaitThread mThread;
	/**
	 * Created on the main thread in onCreate, so ServiceWaitThread can post onServiceReady back to
	 * that thread.
	 */
	private Handler linphoneServiceHandler;
	/**
	 * Host of the last URL that passed checkWebViewUrl; isAppPage compares the current page's host
	 * against it.
	 */
	private String appHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_phone);
		// init runs before the receivers are registered, so webView and the title views already
		// exist when a broadcast arrives.
		init();

		//注册重新加载与清除缓存的广播
		toLoad = new IntentToLoad();
		IntentFilter intentFilter = new IntentFilter("toReload");
		registerReceiver(toLoad, intentFilter);
		clearCacheRec = new ClearCacheReceiver();
		IntentFilter cacheIntentFilter = new IntentFilter("clearWebviewCache");
		registerReceiver(clearCacheRec, cacheIntentFilter);
		linphoneServiceHandler = new Handler();
		// A ready service is configured at once; otherwise the service is started as a foreground
		// service on Android O and later, and a polling thread calls onServiceReady once the
		// service reports ready.
		if (LinphoneService.isReady()) {
			onServiceReady();
		} else {
			Intent serviceIntent = new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(serviceIntent);
			} else {
				startService(serviceIntent);
			}
			mThread = new ServiceWaitThread();
			mThread.start();
		}
	}

	/**
	 * checks the url in the background and loads it, or shows the failure view otherwise
	 */
	private void checkWebViewUrl(final WebView webview, final String url) {

		// A null or empty URL returns at once, so the loading view the caller showed stays in
		// place.
		if (url == null || url.equals(""))
			return;
		// the query may carry credentials, so only the part before it is logged
		Log.d("Url", url.split("[?]")[0]);
		// thread for starting a new async task
		AsyncTask<Object, Void, Object> asyncHttp = new AsyncTask<Object, Void, Object>() {
			@Override
			protected Object doInBackground(Object[] params) {
				URL requestUrl;
				// -1 survives only if an exception is thrown. The values 4 (no network) and 5
				// (probe refused) are local markers, not HTTP statuses; like -1, they end in
				// failedLoad.
				int statusCode = -1;
				try {
					requestUrl = new URL(params[0].toString());

					HttpURLConnection connection = (HttpURLConnection) requestUrl
							.openConnection();
					// set timeout of connect and read
					connection.setConnectTimeout(CONNECT_TIMEOUT);
					connection.setReadTimeout(READ_TIMEOUT);
					// openConnection does not contact the server; the request is only sent by
					// getResponseCode, so the network check still comes before any traffic.
					if (!isNetLinkAvailable(MainActivity.this)) {
						statusCode = 4;
						return statusCode;
					}
					statusCode = connection.getResponseCode();
					connection.disconnect();
					// Until the stored flag is true, the IsVaildUrl probe also has to pass; a 200
					// from the page alone becomes 5 when it fails. IsVaildUrl does network I/O, so
					// it must stay in this background method.
					if (!SaveCurConfigure.getIsVaildPass(MainActivity.this)){
						if(!IsVaildUrl()){
							statusCode = 5;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return statusCode;
			}

			@Override
			protected void onPostExecute(Object obj) {
				Log.d("netsearch.AsyncTask", obj.toString());
				// Runs on the UI thread. Only an exact 200 loads the page, so a 302 redirect or
				// 404 shows the failure view just as 4 or 5 do.
				if ((Integer) obj != 200) {
					failedLoad(webview);
				} else {
					// appHost is set before loading, so script calls from the page being loaded
					// pass isAppPage.
					appHost = Uri.parse(url).getHost();
					webview.loadUrl(url);
				}
			}
		};
		asyncHttp.execute(url);
	}

	/**
	 * Called from onCreate and again from onNewIntent. Each call re-creates the clients and starts
	 * a fresh load for the stored mode.
	 */
	private void init() {
		simpleInit();
		text_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}
		});
		initFriendly();

		rlMain = findViewById(R.id.rl_main);
		text_back.setVisibility(View.GONE);
		ll_center.setVisibility(View.GONE);
		webView = findViewById(R.id.webView);
		text_setting = findViewById(R.id.text_top_setting);
		text_setting.setOnClickListener(this);
		text_setting.setVisibility(View.VISIBLE);

		text_top_nlp = findViewById(R.id.text_top_nlp);
		text_top_nlp.setOnClickListener(this);
		text_top_nlp.setVisibility(View.GONE);

		text_title.setTextColor(Color.WHITE);
		text_title.setText(R.string.app_name2);


		CookieManager.getInstance().setAcceptCookie(true);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
			CookieManager.setAcceptFileSchemeCookies(true);
		}
		// The sync manager started here is flushed in onPause and restarted in onResume.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		if (Setting.isPad(this)) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			text_title.setLayoutParams(layoutParams);
		}

		webView.setFadingEdgeLength(0);

		WebSettings webSettings = webView.getSettings();
		// 支持自定义js函数
		webSettings.setJavaScriptEnabled(true);
		// 对dom的支持
		webSettings.setDomStorageEnabled(true);
		// 使WebView支持文件访问
		webSettings.setAllowFileAccess(true);

		webSettings.setEnableSmoothTransition(true);

		webSettings.setLightTouchEnabled(true);
		//若用到HTML5的webstorage属性，则需要
		webSettings.setDatabaseEnabled(true);
		//重要：这个方法是启用缓存
		webSettings.setAppCachePath(getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getAbsolutePath());
		webSettings.setAppCacheEnabled(true);
		webView.setHapticFeedbackEnabled(false);
		// 支持多窗口
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// The activity itself is exposed under two names, so a page can call the same
		// @JavascriptInterface methods as login.x() or messageHandlers.x().
		webView.addJavascriptInterface(this, "login");
		webView.addJavascriptInterface(this, "messageHandlers");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.indexOf("setting:") >= 0) {
					Intent openSetting = new Intent(MainActivity.this, Setting.class);
					startActivityForResult(openSetting, REQUEST_CODE);
				} else if (url.indexOf("rtsp:") >= 0) {
					playStreamVideo(url);
				} else if (url.indexOf("tel:") < 0) {
					// tel: links are ignored
					String str = url.toLowerCase();
					int index = str.lastIndexOf(".mp4");
					if (index >= 0) {
						playStreamVideo(url);
					} else {
						index = str.lastIndexOf(".m3u8");
						if (index >= 0) {
							playStreamVideo(url);
						} else {
							if (url.indexOf("aiui:") >= 0) {
								Uri parsedUri = Uri.parse(url);
								String bccStr = parsedUri.getQueryParameter("bcc");
								Intent nlpActivity = new Intent(MainActivity.this, VoiceActivity.class);
								url = url.replace("aiui://", "https://");
								nlpActivity.putExtra("json_url", url);
								nlpActivity.putExtra("bcc", bccStr);
								startActivity(nlpActivity);
							} else {
								view.loadUrl(url);
							}
						}
					}
				}
				return true;
			}

			// 当页面加载开始的时候调用
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			// 当页面加载完成的时候调用
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				successLoad(webView);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				// Handle the error
				failedLoad(webView);
			}

		});
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onReceivedTitle(WebView view, String title) {
				// pageid is read from the current URL through URLRequest, which lowercases the
				// query. An empty pageid or "0" uses the stored title for the current mode; any
				// other pageid uses the page's own title.
				String url = webView.getUrl();
				String pageid = URLRequest(url).get("pageid");
				Log.d("pageid", "onReceivedTitle:" + pageid);
				if ("0".equals(pageid) || TextUtils.isEmpty(pageid)) {
					if (SaveCurConfigure.getUserMode(getApplicationContext()) == Setting.MODE_ACCOUNT) {
						text_title.setText(SaveCurConfigure.getAccountTitle(MainActivity.this));
					} else if (SaveCurConfigure.getUserMode(getApplicationContext()) == Setting.MODE_URL){
						text_title.setText(SaveCurConfigure.getUrlName(MainActivity.this));
					}
				} else {
					text_title.setText(title);
				}
				if (TextUtils.isEmpty(pageid)) {
					text_setting.setVisibility(View.VISIBLE);
				} else {
					long id = 0;
					try {
						id = Long.parseLong(pageid);
						// The settings button hides for pageid 1 to 9999999 and shows otherwise,
						// e.g. for "0" or "12345678"; a non-numeric pageid leaves it as it was.
						if (id > 0 && id < 10000000) {
							text_setting.setVisibility(View.GONE);
						} else {
							text_setting.setVisibility(View.VISIBLE);
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				// The back button shows only on a non-main page whose URL contains "viewm_demo".
				if (!TextUtils.isEmpty(pageid) && !"0".equals(pageid) && url.contains("viewm_demo")){
					text_back.setVisibility(View.VISIBLE);
				} else {
					text_back.setVisibility(View.GONE);
				}
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			//重要：缓存大小
			@Override
			@Deprecated
			public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// The new quota is twice the space requested, e.g. 5 MB needed gives 10 MB.
				quotaUpdater.updateQuota(spaceNeeded * 2);
				super.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota, quotaUpdater);
			}
		});
		// Account mode signs in through a URL built from the URL-encoded account, password and end
		// page; if encoding throws, url stays null and the failure view is shown. URL mode loads
		// the stored URL; any other mode fails at once.
		if (SaveCurConfigure.getUserMode(getApplicationContext()) == Setting.MODE_ACCOUNT) {
			text_title.setText(SaveCurConfigure.getAccountTitle(this));
			inLoading(webView);
			String url = null;
			try {
				// Slashes are stripped from the end page before encoding, e.g. "a/b" becomes "ab".
				url = String.format("https://portal.example/cgi-bin/index.cgi?user=%s&passwd=%s&tag=1&toPage=%s",
					URLEncoder.encode(SaveCurConfigure.getAccount(getApplicationContext()), "UTF-8")
					, URLEncoder.encode(SaveCurConfigure.getPassword(getApplicationContext()), "UTF-8")
					, URLEncoder.encode(SaveCurConfigure.getEndUrl().replace("/", ""), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (!TextUtils.isEmpty(url)){
				checkWebViewUrl(webView, url);
			}else {
				failedLoad(webView);
			}
		} else if (SaveCurConfigure.getUserMode(getApplicationContext()) == Setting.MODE_URL) {
			if (!SaveCurConfigure.getUrl(this).equals("")) {
				text_title.setText(SaveCurConfigure.getUrlName(this));
				inLoading(webView);
				checkWebViewUrl(webView, SaveCurConfigure.getUrl(this));
			} else {
				failedLoad(webView);
			}
		} else {
			failedLoad(webView);
		}
	}

	/**
	 * False when there is no connectivity manager, no active network, or that network is
	 * unavailable.
	 */
	public static boolean isNetLinkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return false;
		NetworkInfo networkinfo = cm.getActiveNetworkInfo();
		return networkinfo != null && networkinfo.isAvailable();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Repeats init's choice of start URL so that changes made in Setting take effect right
		// away.
		if (requestCode == REQUEST_CODE && resultCode == Setting.RESULT_CODE) {
			if (SaveCurConfigure.getUserMode(getApplicationContext()) == Setting.MODE_ACCOUNT) {
				text_title.setText(SaveCurConfigure.getAccountTitle(this));
				inLoading(webView);
				String url = null;
				try {
					url = String.format("https://portal.example/cgi-bin/index.cgi?user=%s&passwd=%s&tag=1&toPage=%s",
						URLEncoder.encode(SaveCurConfigure.getAccount(getApplicationContext()), "UTF-8")
						, URLEncoder.encode(SaveCurConfigure.getPassword(getApplicationContext()), "UTF-8")
						, URLEncoder.encode(SaveCurConfigure.getEndUrl().replace("/", ""), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				checkWebViewUrl(webView, url);
			} else if (SaveCurConfigure.getUserMode(getApplicationContext()) == Setting.MODE_URL) {
				if (!SaveCurConfigure.getUrl(this).equals("")) {
					text_title.setText(SaveCurConfigure.getUrlName(this));
					inLoading(webView);
					checkWebViewUrl(webView, SaveCurConfigure.getUrl(this));
				} else {
					failedLoad(webView);
				}
			} else {
				failedLoad(webView);
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			// Both setting buttons open Setting for a result, so returning from either one reloads
			// through onActivityResult.
			case R.id.btn_set:
				Intent openSetting = new Intent(MainActivity.this,
					Setting.class);
				startActivityForResult(openSetting, REQUEST_CODE);
				break;
			case R.id.text_top_setting:
				Intent openSet = new Intent(MainActivity.this,
					Setting.class);
				startActivityForResult(openSet, REQUEST_CODE);
				break;
			case R.id.text_top_nlp:
				Intent openNlp = new Intent(MainActivity.this,
					VoiceActivity.class);
				startActivity(openNlp);
				break;
			case R.id.btn_demo:
				inLoading(webView);
				// The bare urlNet is stored as the display URL, which IsVaildUrl probes later; the
				// loaded URL prefixes it with Setting.headUrl.
				SaveCurConfigure.setDisplayUrl(this, SaveCurConfigure.urlNet);
				String url = Setting.headUrl + SaveCurConfigure.urlNet;
				SaveCurConfigure.setUrl(this, url);
				SaveCurConfigure.setUrlName(this, SaveCurConfigure.urlName);
				text_title.setText(SaveCurConfigure.urlName);
				checkWebViewUrl(webView, url);
				break;
			default:
				break;
		}
	}


	//nlp

	//识别结果回调监听器
	private AIUIListener mAIUIListener = new AIUIListener() {

		// Case 1 reads data[0].params.sub and data[0].content[0].cnt_id; event.data holds the
		// content bytes under that cnt_id. When sub is "nlp", the intent is read, recording stops
		// and the popup closes, and any parse failure does the same.
		@Override
		public void onEvent(AIUIEvent event) {
			switch (event.eventType) {
				case 4:
					Log.d(TAG, "进入识别状态");
					break;

				case 1: {
					//解析结果
					try {
						JSONObject bizParamJson = new JSONObject(event.info);
						JSONObject data = bizParamJson.getJSONArray("data").getJSONObject(0);
						JSONObject params = data.getJSONObject("params");
						JSONObject content = data.getJSONArray("content").getJSONObject(0);

						if (content.has("cnt_id")) {
							String cnt_id = content.getString("cnt_id");
							String cntStr = new String(event.data.getByteArray(cnt_id), "utf-8");
							String tag = event.data.getString("tag");
							Log.d(TAG, "tag=" + tag);
							// Empty content returns without stopping recording or closing the
							// popup.
							if (TextUtils.isEmpty(cntStr)) {
								return;
							}
							JSONObject cntJson = new JSONObject(cntStr);
							String resultStr = "";
							// 获取识别结果
							if ("nlp".equals(params.optString("sub"))) {
								resultStr = cntJson.optString("intent");
								Log.d(TAG, "resultStr \uFF1A" + resultStr);
								stopNlp();
								mVoicePop.dismiss();
							}
						}

					} catch (Throwable e) {
						stopNlp();
						mVoicePop.dismiss();
						e.printStackTrace();
					}
				}

				break;

				case 2: {
					// Stops recording but leaves the popup open.
					stopNlp();
				}

				break;

				case 11: {
					Log.d(TAG, "已开始录音");
					break;
				}

				case 12: {
					Log.d(TAG, "已停止录音");
					break;
				}

				case 13: {
					Log.d(TAG, "已连接服务器");
				}

				break;

				case 14: {
					Log.d(TAG, "与服务器断连");
				}

				break;

				// arg1 13 with sync_dtype 3 logs an upload result, taking arg2 as the error code
				// (0 means success); arg1 24 with sync_dtype 4 logs the result string.
				case 8: {
					Bundle bundle = event.data;

					if (13 == event.arg1) {
						int dtype = bundle.getInt("sync_dtype", -1);
						int errorCode = event.arg2;

						if (dtype == 3) {
							// 用户数据上传
							if (errorCode == 0) {
								String sid = bundle.getString("sid");
								String tag = bundle.getString("tag");
								Log.d(TAG, "上传成功，sid=" + sid + "，tag=" + tag + "，你可以试着说“打电话给刘德华”");
							} else {
								Log.d(TAG, "上传失败，错误码：" + errorCode);
							}
						}
					} else if (24 == event.arg1) {
						int dtype = bundle.getInt("sync_dtype", -1);
						if (4 == dtype) {
							String result = bundle.getString("result");
							Log.d(TAG, result);
						}
					}
				}

				break;

				default:
					break;
			}
		}

	};

	/**
	 * mVoicePop is assigned here, and the listener's dismiss calls rely on that, so this must run
	 * before any result event. The agent is created before the two messages are sent.
	 */
	private void nlpStart(View view) {
		//show
		View microphoneView = View.inflate(this, R.layout.layout_microphone, null);
		mVoicePop = new PopupWindowFactory(this, microphoneView);
		mVoicePop.showAtLocation(view, Gravity.CENTER, 0, 0);

		createAgent();

		//唤醒
		AIUIMessage wakeupMsg = new AIUIMessage(7, 0, 0, "", null);
		mAIUIAgent.sendMessage(wakeupMsg);

		//启动录音
		AIUIMessage writeMsg = new AIUIMessage(22, 0, 0, "sample_rate=16000,data_type=audio,pers_param={\"uid\":\"\"},tag=audio-tag", null);
		mAIUIAgent.sendMessage(writeMsg);
	}

	private AIUIAgent mAIUIAgent = null;

	/**
	 * The whole asset is read into a buffer sized by available(), and a JSON round-trip checks and
	 * re-serialises it. On an I/O or JSON error the result is an empty string.
	 */
	private String getAIUIParams() {
		String params = "";

		AssetManager assetManager = getResources().getAssets();
		try {
			InputStream ins = assetManager.open("cfg/aiui_phone.cfg");
			byte[] buffer = new byte[ins.available()];

			ins.read(buffer);
			ins.close();

			params = new String(buffer);
			params = new JSONObject(params).toString();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return params;
	}

	/**
	 * 创建AIUIAgent
	 */
	private void createAgent() {
		// The agent is created once and reused; destroyAgent sets it back to null so that a later
		// call builds a new one.
		if (null == mAIUIAgent) {
			Log.d(TAG, "create aiui agent");

			mAIUIAgent = AIUIAgent.createAgent(this, getAIUIParams(), mAIUIListener);
		}

		if (null == mAIUIAgent) {
			Log.d(TAG, "创建AIUIAgent失败！");
		} else {
			Log.d(TAG, "AIUIAgent已创建");
		}
	}

	private void stopNlp() {
		// With no agent there is nothing recording, so the call is a no-op.
		if (null == mAIUIAgent) {
			return;
		}

		Log.d(TAG, "stop voice nlp");
		AIUIMessage stopWriteMsg = new AIUIMessage(23, 0, 0, "sample_rate=16000,data_type=audio", null);
		mAIUIAgent.sendMessage(stopWriteMsg);
	}

	/**
	 * 销毁AIUIAgent
	 */
	private void destroyAgent() {
		if (null != mAIUIAgent) {
			Log.d(TAG, "destroy aiui agent");

			mAIUIAgent.destroy();
			mAIUIAgent = null;
			Log.d(TAG, "AIUIAgent已销毁");
		}
	}

	private class ServiceWaitThread extends Thread {
		@Override
		public void run() {
			// Polls every 30 ms. An interrupt ends the thread with a RuntimeException, so
			// onServiceReady is never posted.
			while (!LinphoneService.isReady()) {
				try {
					sleep(30);
				} catch (InterruptedException e) {
					throw new RuntimeException("waiting thread sleep() has been interrupted");
				}
			}
			linphoneServiceHandler.post(new Runnable() {
				@Override
				public void run() {
					onServiceReady();
				}
			});
			mThread = null;
		}
	}

	/**
	 * Sets LinphoneActivity as the screen the service opens for an incoming call.
	 */
	protected void onServiceReady() {
		LinphoneService.instance()
			.setActivityToLaunchOnIncomingReceived(LinphoneActivity.class);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(toLoad);
		unregisterReceiver(clearCacheRec);
		// Destroying the agent clears mAIUIAgent, so no later event can reach this destroyed
		// activity's agent.
		destroyAgent();
	}

	@Override
	protected void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().sync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
		setTitleColor();
		setTitleVisibility();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// Runs the full init again, so a new intent reloads the start page for the current mode.
		init();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Back first closes the video preview, then goes back in web history unless this is the
		// main page, and otherwise exits. The method returns false for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (preview != null) {
				rlMain.removeView(preview);
				preview = null;
			} else {
				if (webView.getVisibility() == View.VISIBLE && webView.canGoBack() && !isWebMainScreen()) {
					webView.goBack();
				} else {
					exit();
				}
			}
		}
		return false;
	}

	private void playStreamVideo(String url) {
		Map<String, String> maps = URLRequest(url);
		// Any of the query keys "widht", "width" or "height" selects the embedded preview;
		// otherwise the full-screen player opens with media 5.
		if (maps.containsKey("widht") || maps.containsKey("width") || maps.containsKey("height")) {
			playStreamVideoWithDialog(url);
		} else {
			Intent it = new Intent(MainActivity.this, MediaPlayerVideoStream.class);
			it.putExtra("media", 5);// 流媒体
			it.putExtra("path", url);
			startActivity(it);
		}
	}

	private void playStreamVideoWithDialog(String url) {
		// Each call toggles the preview. A new one fills the screen width and half its height
		// below the header, e.g. 1080x1920 gives 1080x960.
		if (preview == null) {
			preview = new HoverPreview(this, getWindow(), url);
			int h = getWindowManager().getDefaultDisplay().getHeight();
			int w = getWindowManager().getDefaultDisplay().getWidth();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h / 2);
			params.topMargin = 0;
			params.addRule(RelativeLayout.BELOW, R.id.head);
			rlMain.addView(preview, params);
		} else {
			rlMain.removeView(preview);
			preview = null;
		}
	}

	private boolean IsVaildUrl(){
		String strUrl = SaveCurConfigure.getDisplayUrl(this);
		if ("".equals(strUrl)){
			return false;
		}
		boolean flag = false;
		strUrl = "http://" + strUrl;
		strUrl += "/cgi-bin/eibcommand.cgi?tag=0";
		HttpGet httpGet = new HttpGet(strUrl);
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse httpResponse = client.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				strUrl = EntityUtils.toString(httpResponse.getEntity());
				if ("VIEW_PASSWORD_PLACEHOLDER".equals(strUrl)){
					flag = true;
					SaveCurConfigure.setIsVaildPass(this, true);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return flag;
	}

	/**
	 * Only the first key found, in the order pageid, store, topage, decides the result:
	 * "?pageid=5&store=0" is not the main page. Because URLRequest lowercases, "toPage=Mobile"
	 * matches "mobile".
	 */
	private boolean isWebMainScreen() {
		Map<String, String> maps = URLRequest(webView.getUrl());
		if (maps.containsKey("pageid")) {
			if (maps.get("pageid").equals("0")) {
				return true;
			}
		} else if (maps.containsKey("store")) {
			if (maps.get("store").equals("0")) {
				return true;
			}
		} else if (maps.containsKey("topage")) {
			if (maps.get("topage").equals("mobile") || maps.get("topage").equals("pad")) {
				return true;
			}
		} else if (webView.getUrl().toLowerCase().indexOf("remotelogin.cgi") >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the lowercased text between the first and second "?", or null when there is no
	 * query, e.g. "A?B=1" gives "b=1".
	 */
	private static String TruncateUrlPage(String strURL) {
		String strAllParam = null;
		String strUrl = strURL.trim().toLowerCase();

		String[] arrSplit = strUrl.split("[?]");
		if (strUrl.length() > 1) {
			if (arrSplit.length > 1) {
				if (arrSplit[1] != null) {
					strAllParam = arrSplit[1];
				}
			}
		}
		return strAllParam;
	}

	/**
	 * Splits the query on "&" and then "=". A key without "=" maps to "", empty segments are
	 * skipped, text after a second "=" is dropped ("a=b=c" gives a to b), and a later duplicate
	 * key overwrites an earlier one.
	 */
	public static Map<String, String> URLRequest(String URL) {
		Map<String, String> mapRequest = new HashMap();
		String strParam = TruncateUrlPage(URL);
		if (strParam == null) {
			return mapRequest;
		}
		String[] arrSplit = strParam.split("[&]");
		for (String strSplit : arrSplit) {
			String[] arrSplitParam;
			arrSplitParam = strSplit.split("[=]");
			if (arrSplitParam.length > 1) {
				mapRequest.put(arrSplitParam[0], arrSplitParam[1]);
			} else {
				if (!"".equals(arrSplitParam[0])) {
					mapRequest.put(arrSplitParam[0], "");
				}
			}
		}
		return mapRequest;
	}

	class IntentToLoad extends BroadcastReceiver {

		public IntentToLoad() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads the stored URL in every mode; only the title source depends on the mode.
			if (intent.getAction().equals("toReload")) {
				if (SaveCurConfigure.getUserMode(getApplicationContext()) == Setting.MODE_ACCOUNT){
					text_title.setText(SaveCurConfigure.getAccountTitle(MainActivity.this));
				}else if (SaveCurConfigure.getUserMode(getApplicationContext()) == Setting.MODE_URL){
					text_title.setText(SaveCurConfigure.getUrlName(MainActivity.this));
				}
				inLoading(webView);
				checkWebViewUrl(webView, SaveCurConfigure.getUrl(MainActivity.this));
			}
		}

	}

	class ClearCacheReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals("clearWebviewCache")) {
				// localStorage is cleared through the current page before the cache is cleared,
				// and clearCache(true) also removes disk files.
				webView.loadUrl("javascript:localStorage.clear()");
				webView.clearCache(true);
			}
		}

	}

	/**
	 * Only pages from the host that the app itself loaded may use the script calls below; a
	 * page reached through a link to another host may not.
	 */
	private boolean isAppPage() {
		// String.valueOf turns a null URL into "null", which has no host, so the check is false
		// before anything has loaded.
		return appHost != null && appHost.equals(Uri.parse(String.valueOf(webView.getUrl())).getHost());
	}

	@JavascriptInterface
	public void loginCompleted(final String user) {
		// Script calls arrive on a WebView background thread; the work is posted to the UI thread
		// because getUrl and the view updates belong there.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (!isAppPage())
					return;
				Log.d("loginCompleted:user ", user);
				SaveCurConfigure.setLoginAccount(MainActivity.this, user);
			}
		});
	}

	@JavascriptInterface
	public void setWebviewCookie(final String color) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (!isAppPage())
					return;
				try {
					// Parsing here rejects the value before it is stored, because setTitleColor
					// parses the stored value without a catch.
					Color.parseColor(color);
				} catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
					// a value that is not a colour is neither stored nor applied
					return;
				}
				Log.d("setTitleColor ", color);
				SaveCurConfigure.setTitleColor(MainActivity.this, color);
				setTitleColor();
			}
		});
	}

	@JavascriptInterface
	public void setShowTitle(final String isShowTitle) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!isAppPage())
					return;
				// Only "1" shows the header; any other value, null included, hides it.
				boolean show = "1".equals(isShowTitle);
				Log.d("setShowTitle ", show + "");
				SaveCurConfigure.setShowTitle(MainActivity.this, show);
				setTitleVisibility();
			}
		});
	}

	@JavascriptInterface
	public String getAPPVersionName() {
		// Returns a fixed version string and, unlike the other script methods, does no host check.
		return String.valueOf(13);
	}

	protected void setTitleColor() {
		View wrapperView = findViewById(R.id.head);
		if (wrapperView != null) {
			// Colours both the header and the status bar with the stored colour.
			int color = Color.parseColor(SaveCurConfigure.getTitleColor(this));
			wrapperView.setBackgroundColor(color);
			StatusBarUtil.setColor(this, color, 0);
		}
	}

	protected void setTitleVisibility() {
		View wrapperView = findViewById(R.id.head);
		if (wrapperView != null)
			wrapperView.setVisibility(SaveCurConfigure.getShowTitle(this) ? View.VISIBLE : View.GONE);
	}


}
