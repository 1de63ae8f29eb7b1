/*
 * Records push-to-talk voice queries through an AIUI agent and sends each understood query to a
 * URL given by the caller. It also keeps a saved history of queries and answers and shows it in a
 * list. Pressing the voice button shows the recording view, creates the agent once and sends it
 * two messages; releasing or cancelling the touch sends a stop message. When the listener gets a
 * result with non-empty text, it builds a history item and posts the result payload under a signed
 * header. A success reply adds the answer to the item, and the adapter appends it and saves the
 * whole array to shared preferences, which init reads back on the next start.
 */
package com.lanvomex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.iflytek.aiui.AIUIAgent;
import com.iflytek.aiui.AIUIEvent;
import com.iflytek.aiui.AIUIListener;
import com.iflytek.aiui.AIUIMessage;
import com.iflytek.aiui.AIUISetting;
import com.job.netsearch.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;
import okhttp3.internal.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceActivity extends BaseActivity {

    /**
     * Null until the first press; createAgent fills it once and destroyAgent clears it, so stopNlp
     * must check it before use.
     */
    private AIUIAgent mAIUIAgent = null;

    private static String TAG = VoiceActivity.class.getSimpleName();
    /**
     * The endpoint and the value signed into the token in post; post turns bcc into a string with
     * toString, so it must be set before a result arrives.
     */
    private String mJsonUrl;
    private String mBcc;

    /**
     * The preference file and key under which the adapter stores the history as one JSON array
     * string; init reads the same pair.
     */
    public static String SHARED_NAME = "voice_data";
    public static String KEY_VOICE_TEXT = "voice_text";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated activity keeps them, since onCreate then reads this bundle
        // instead of the intent.
        outState.putString("json_url", mJsonUrl);
        outState.putString("bcc", mBcc);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start reads the intent extras; a restore reads what onSaveInstanceState stored.
        if (savedInstanceState == null) {
            mJsonUrl = getIntent().getStringExtra("json_url");
            mBcc = getIntent().getStringExtra("bcc");
        } else {
            mJsonUrl = savedInstanceState.getString("json_url");
            mBcc = savedInstanceState.getString("bcc");
        }
        // The layout must be set before init, which looks up its views.
        setContentView(R.layout.activity_voice);
        init();
    }

    private void init() {
        simpleInit();
        text_setting = findViewById(R.id.text_top_setting);
        text_setting.setVisibility(View.GONE);
        text_title.setText(R.string.voice_messages);
        list = findViewById(R.id.list);
        adapter = new ListAdapter(this);
        list.setAdapter(adapter);

        // The empty default means no history. A stored string that is not a JSON array is logged
        // and the list stays empty.
        String string = getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE).getString(KEY_VOICE_TEXT, "");
        if (!TextUtils.isEmpty(string)) {
            try {
                adapter.setItem(new JSONArray(string));
                // Scrolls to the newest entry, because addItem appends at the end.
                list.smoothScrollToPosition(adapter.getCount() - 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mVoiceView = findViewById(R.id.voice);
        // Returning true keeps the later UP or CANCEL of the same gesture coming here, so a
        // cancelled touch stops the session the same way a release does.
        findViewById(R.id.bt_voice).setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    nlpStart();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    stopNlp();
                }
                return true;
            }
        });
    }

    /**
     * Recording indicator, shown by nlpStart and hidden by stopNlp and by the listener's type 12
     * case.
     */
    View mVoiceView;

    /**
     * Every press calls createAgent, which builds the agent only once, then sends two messages in
     * order: first one with an empty parameter string, then one with the audio settings.
     */
    private void nlpStart() {
        mVoiceView.setVisibility(View.VISIBLE);
        createAgent();

        AIUIMessage wakeupMessage = new AIUIMessage(7, 0, 0, "", null);
        mAIUIAgent.sendMessage(wakeupMessage);

        // Parameters are a comma-separated key=value string; sample_rate and data_type match those
        // in the stop message in stopNlp.
        AIUIMessage message = new AIUIMessage(22, 0, 0, "sample_rate=16000,"
                + "data_type=audio,"
                + "pers_param={\"uid\":\"\"},"
                + "tag=audio-tag", null);
        mAIUIAgent.sendMessage(message);
    }

    /**
     * 读取AIUI相关参数配置文件
     */
    private String getAIUIParams() {
        // Returns an empty string if the asset can't be read or isn't valid JSON, and createAgent
        // passes that string on unchanged.
        String params = "";
        AssetManager assetManager = getResources().getAssets();
        try {
            InputStream ins = assetManager.open("cfg/aiui_phone.cfg");
            byte[] buffer = new byte[ins.available()];
            ins.read(buffer);
            ins.close();
            params = new String(buffer);
            // Parsing into a JSONObject and back both checks that the file is JSON and yields its
            // compact form.
            params = new JSONObject(params).toString();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Picks its work by event type: only types 1 and 2 can end the session through stopNlp, and
     * only types 8 and 12 do more than log.
     */
    private AIUIListener mAIUIListener = new AIUIListener() {

        @Override
        public void onEvent(AIUIEvent event) {
            switch (event.eventType) {
                case 1:
                    try {
                        // The first entry of data holds params and content. The cnt_id of the
                        // first content entry names the byte array in event.data that carries the
                        // result JSON.
                        JSONObject bizParamJson = new JSONObject(event.info);
                        JSONObject data = bizParamJson.getJSONArray("data").getJSONObject(0);
                        JSONObject params = data.getJSONObject("params");
                        JSONObject content = data.getJSONArray("content").getJSONObject(0);
                        if (content.has("cnt_id")) {
                            String cnt_id = content.getString("cnt_id");
                            String cntStr = new String(event.data.getByteArray(cnt_id), "utf-8");
                            String tag = event.data.getString("tag");
                            Log.d(TAG, "tag=" + tag);

                            if (TextUtils.isEmpty(cntStr))
                                return;

                            JSONObject cntJson = new JSONObject(cntStr);
                            // Only results whose params.sub is nlp are acted on; any other result
                            // is parsed and dropped without stopping the session.
                            String sub = params.optString("sub");
                            if ("nlp".equals(sub)) {
                                String resultStr = cntJson.optString("intent");
                                Log.d(TAG, "resultStr ：" + resultStr);
                                // A missing intent object makes the next line throw, and the outer
                                // catch then calls stopNlp.
                                JSONObject intentJson = cntJson.optJSONObject("intent");
                                String text = intentJson.optString("text");
                                if (!TextUtils.isEmpty(text)) {
                                    JSONObject object = new JSONObject();
                                    object.put("text", text);
                                    // The time records when the question was understood;
                                    // answer_time is added only after the server replies.
                                    object.put("text_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis())));
                                    String answer = null;
                                    // A missing answer object leaves answer null, and getView then
                                    // shows the question text in the answer slot.
                                    try {answer = intentJson.optJSONObject("answer").optString("text");} catch (Exception e) {e.printStackTrace();}
                                    post(cntJson, object, answer);
                                }
                                // The session ends after every nlp result, whether or not any text
                                // was recognized.
                                stopNlp();
                            }
                        }
                    } catch (Throwable e) {
                        // Any parse or post failure also ends the session, so the indicator does
                        // not stay visible.
                        stopNlp();
                        e.printStackTrace();
                    }
                    break;
                case 2: {
                    stopNlp();
                }
                break;
                case 4: {
                    Log.d(TAG, "\u8fdb\u5165\u8bc6\u522b\u72b6\u6001");
                }
                break;
                case 8: {
                    // Only arg1 values 13 and 24 with the matching sync_dtype are logged; the -1
                    // default for a missing sync_dtype matches neither branch.
                    if (13 == event.arg1) {
                        int dtype = event.data.getInt("sync_dtype", -1);
                        int retCode =  event.arg2;
                        if( 3 == dtype) {
                            if( 0 == retCode ){
                                String sid = event.data.getString("sid");
                                String tag = event.data.getString("tag");
                                Log.d(TAG, "上传成功，sid="+sid+"，tag="+tag+"，你可以试着说“打电话给刘德华”");
                            } else {
                                Log.d(TAG, "上传失败，错误码：" + retCode);
                            }
                        }
                    } else if (24 == event.arg1) {
                        int dtype = event.data.getInt("sync_dtype", -1);
                        if( 4 == dtype ) {
                            String result = event.data.getString("result");
                            Log.d(TAG, result);
                        }
                    }
                }
                break;
                case 11: {
                    Log.d(TAG, "已开始录音");
                }
                break;
                case 12: {
                    Log.d(TAG, "已停止录音");
                    // The indicator is hidden here as well as in stopNlp.
                    mVoiceView.setVisibility(View.GONE);
                }
                break;
                case 13: {
                    // 已连接服务器
                    Log.d(TAG, "\u5df2\u8fde\u63a5\u670d\u52a1\u5668");
                }
                break;
                case 14: {
                    Log.d(TAG, "\u4e0e\u670d\u52a1\u5668\u65ad\u8fde");
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * 创建AIUIAgent
     */
    private void createAgent() {
        // Builds the agent once per activity; later calls only reapply the log settings below.
        if (null == mAIUIAgent) {
            Log.d(TAG, "create aiui agent");
            mAIUIAgent = AIUIAgent.createAgent(this, getAIUIParams(), mAIUIListener);
        }

        AIUISetting.setDataLogDir(this.getCacheDir().getAbsolutePath());
        AIUISetting.setSaveDataLog(true);

        // A null agent is only logged here, and the check above retries creation on the next call.
        if (null == mAIUIAgent) {
            Log.d(TAG, "创建AIUIAgent失败！");
        } else {
            Log.d(TAG, "AIUIAgent已创建");
        }
    }

    private void stopNlp() {
        // Hides the indicator first, so it goes away even when no agent exists yet.
        mVoiceView.setVisibility(View.GONE);
        if (null == mAIUIAgent) {
            return;
        }

        Log.i(TAG, "stop voice nlp");

        // 停止录音
        String params = "sample_rate=16000,data_type=audio";
        AIUIMessage stopWriteMessage = new AIUIMessage(23, 0, 0, params, null);
        mAIUIAgent.sendMessage(stopWriteMessage);
    }

    private void destroyAgent() {
        if (null != mAIUIAgent) {
            Log.d(TAG, "destroy aiui agent");
            // Clearing the field lets createAgent build a fresh agent if one is needed again.
            mAIUIAgent.destroy();
            mAIUIAgent = null;
            Log.d(TAG, "AIUIAgent已销毁");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyAgent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls see the new intent, but mJsonUrl and mBcc are not read from it
        // again.
        setIntent(intent);
    }

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");


    /**
     * Wraps the result payload and a header into one JSON body and sends it without blocking.
     * itemMap and answer are kept until the reply, so the history grows only when the server
     * reports success.
     */
    void post(JSONObject payload, final JSONObject itemMap, final String answer) throws IOException {
        HashMap<String, Object> json = new HashMap<>();
        HashMap<String, Object> header = new HashMap<>();
        header.put("namespace", "KingOS.APP.aiui");
        header.put("name", "APPaiui");
        header.put("timestamp", System.currentTimeMillis());
        header.put("bcc", mBcc);
        header.put("payloadVersion", "3.8");
        // The token is the lowercase hex MD5 of name, bcc, a fixed string and the timestamp joined
        // in that order; the timestamp is the same value put in the header above.
        header.put("token", EncryptUtils.encryptMD5ToString((header.get("name").toString() + header.get("bcc").toString() + "TOKEN_SALT_PLACEHOLDER" + header.get("timestamp").toString()).getBytes()).toLowerCase());
        json.put("header", header);
        json.put("payload", payload);
        // JSONObject wraps the map's values, so the nested header map and the payload both become
        // JSON objects in the body.
        RequestBody body = RequestBody.create(JSON, new JSONObject(json).toString());
        Request request = new Request.Builder()
                .url(mJsonUrl)
                .post(body)
                .build();

        // A new client is built for each post, with a 5 second connect limit and 60 second read
        // and write limits.
        new OkHttpClient.Builder()
                .connectionSpecs(Util.immutableList(
                        new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                                .tlsVersions(TlsVersion.TLS_1_1)
                                .tlsVersions(TlsVersion.TLS_1_2)
                                .cipherSuites(
                                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256)
                                .build()))
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build().newCall(request).enqueue(new Callback() {
            // A network failure only shows a toast; the item is dropped and never added to the
            // history.
            @Override public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // OkHttp runs this callback on a background thread, so the toast is posted to the
                // UI thread.
                VoiceActivity.this.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        Toast.makeText(VoiceActivity.this, R.string.setting_err, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    // optInt returns 0 for a missing ret_code, so a reply without it counts as
                    // success.
                    if (json.optInt("ret_code") == 0) {
                        itemMap.put("answer", answer);
                        itemMap.put("answer_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis())));
                        // The list is changed and scrolled on the UI thread, not on this callback's.
                        VoiceActivity.this.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                adapter.addItem(itemMap);
                                list.smoothScrollToPosition(adapter.getCount() - 1);
                            }
                        });
                    } else {
                        // A nonzero ret_code shows the server's err_msg, and the item is not kept.
                        ToastUtils.showShort(json.optString("err_msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // An unreadable or non-JSON body ends up here.
                    ToastUtils.showShort(R.string.setting_err);
                }
            }
        });
    }

    ListView list;
    private ListAdapter adapter;

    /**
     * Keeps every history item in one JSONArray, which is also the string saved to preferences, so
     * the list order is the save order.
     */
    static class ListAdapter extends BaseAdapter {

        Context context;
        JSONArray listData = new JSONArray();

        public ListAdapter(Context cxt) {
            context = cxt;
        }

        @Override public int getCount() {
            return listData.length();
        }

        /**
         * An index outside the array returns null, and getView then leaves the reused row
         * unchanged.
         */
        @Override public JSONObject getItem(int which) {
            try {
                return listData.getJSONObject(which);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override public long getItemId(int which) {
            return 0;
        }

        @Override public View getView(int which, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Each row is inflated once and then reused through convertView.
                convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.item_voice, null);
            }
            JSONObject item = getItem(which);
            if (item != null) {
                ((TextView)convertView.findViewById(R.id.tv_text_time)).setText(item.optString("text_time"));
                ((TextView)convertView.findViewById(R.id.tv_text)).setText(item.optString("text"));
                // With no answer, the answer slot repeats the question and its time, so no row
                // shows an empty reply.
                if (TextUtils.isEmpty(item.optString("answer"))) {
                    ((TextView)convertView.findViewById(R.id.tv_answer_time)).setText(item.optString("text_time"));
                    ((TextView)convertView.findViewById(R.id.tv_answer)).setText(item.optString("text"));
                } else {
                    ((TextView)convertView.findViewById(R.id.tv_answer_time)).setText(item.optString("answer_time"));
                    ((TextView)convertView.findViewById(R.id.tv_answer)).setText(item.optString("answer"));
                }
            }
            return convertView;
        }

        public void setItem(JSONArray items) {
            // A null array is replaced by an empty one, so getCount never works on null.
            listData = items == null ? new JSONArray() : items;
            notifyDataSetChanged();
        }

        public void addItem(final JSONObject items) {
            // Appends in place, then refreshes and saves on the activity's UI thread; if the
            // context is not an Activity, nothing is refreshed or saved.
            listData.put(items);
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override public void run() {
                        notifyDataSetChanged();
                        try {
                            // The full array, new item included, replaces the stored string each
                            // time, and apply writes it in the background.
                            context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE).edit().putString(KEY_VOICE_TEXT, listData.toString()).apply();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }
}
