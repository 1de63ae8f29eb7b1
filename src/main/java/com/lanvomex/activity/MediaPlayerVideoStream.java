/*
 * Plays a video stream from the "path" extra and adds buttons that send control commands over a
 * WebSocket. getPlayFuncs reads "payload" and "bcc" from the URL: each payload entry becomes a
 * button whose tag is its command, and both parameters are stripped from the play path. The
 * WebSocket address comes from the host of the configured server URL and is built only when there
 * are buttons. The connection opens once the player is prepared and closes in onDestroy. Clicks
 * send the tag, prefixed with bcc when the host is not an IP address.
 */
package com.lanvomex.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.job.netsearch.R;
import com.lanvomex.datastore.SaveCurConfigure;
import com.lanvomex.utils.Density;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class MediaPlayerVideoStream extends Activity implements View.OnClickListener {
    private final static String TAG = "MediaPlayer";
    /**
     * The value of the "media" extra for which an empty path is rejected in playVideo.
     */
    private static final int STREAM_VIDEO = 5;

    private static final String MEDIA = "media";

    private StandardGSYVideoPlayer gsyVideoPlayer;
    private LinearLayout bottomLayout;

    private Bundle extras;
    private String path;
    private String host;
    /**
     * Set in getPlayFuncs in upper case; when present it is sent on open and prefixes commands for
     * a named host.
     */
    private String bcc;

    OrientationUtils orientationUtils;

    /**
     * Each timeout is 3000 seconds, which is 50 minutes.
     */
    final OkHttpClient okclient = new OkHttpClient.Builder()
            .readTimeout(3000, TimeUnit.SECONDS)
            .writeTimeout(3000, TimeUnit.SECONDS)
            .connectTimeout(3000, TimeUnit.SECONDS)
            .build();

    private WebSocket webSocket;
    /**
     * Stays empty when no WebSocket applies; initWebsocket then does nothing.
     */
    private String wshost = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mediaplayer_streamvideo);

        //init view
        gsyVideoPlayer = findViewById(R.id.gsy_video_player);
        bottomLayout = findViewById(R.id.bottomLayout);
        //返回btn
        findViewById(R.id.btnVideoBack).setOnClickListener(view -> finish());

        // The extras must hold "path"; "media" is read with getInt, which gives 0 when it is
        // absent.
        extras = getIntent().getExtras();
        // get the videoURL
        path = getIntent().getExtras().getString("path");

        host = SaveCurConfigure.getUrl(this);

        // keep only the host part (IP or host name) of the configured URL
        try {
            host = new URI(host).getHost();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        //STEP1 : Get Play functions
        Dictionary<String, String> dicPlayFuncs = getPlayFuncs(path);

        if (dicPlayFuncs != null && dicPlayFuncs.size() > 0) {
            //STEP2: Bundle play functions to  Button events
            Enumeration<String> keys = dicPlayFuncs.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                String value = dicPlayFuncs.get(key);
                Button button = new Button(this);

                button.setText(key);
                // The tag carries the command that onClick sends.
                button.setTag(value);
                button.setTextColor(this.getResources().getColorStateList(android.R.color.white));

                // Each button is 100 dp wide with a 20 px right margin.
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(Density.dp2px(this, 100), LinearLayout.LayoutParams.WRAP_CONTENT);
                button.setBackgroundResource(R.drawable.banding_button);
                buttonParams.setMargins(0, 0, 20, 0);
                button.setLayoutParams(buttonParams);
                button.setOnClickListener(this);
                //add to linerlayout
                bottomLayout.addView(button);
            }
            //websocket
            //if is IP then ....
            if (host != null && !host.isEmpty()) {
                if (isIP(host)) {
                    wshost = String.format("ws://%s:630", host);
                } else {
                    if (bcc != null && !bcc.isEmpty()) {
                        wshost = String.format("wss://%s:631", host);
                    }
                }
            }
        }

        orientationUtils = new OrientationUtils(this, gsyVideoPlayer);
        playVideo(this.extras.getInt(MEDIA));
    }

    private void playVideo(Integer mediaType) {
        try {
            // An empty path is rejected only for the stream type; other types are passed to the
            // player as they are.
            if (mediaType == STREAM_VIDEO && "".equals(path)) {
                Toast.makeText(this, "Ihe media URL is invild", Toast.LENGTH_LONG).show();
                return;
            }
            gsyVideoPlayer.setVideoAllCallBack(new GSYSampleCallBack() {
                @Override
                public void onPrepared(String url, Object ...objects) {
                    super.onPrepared(url, objects);
                    //开始播放了才能旋转和全屏
                    //init websocket
                    initWebsocket();

                    //根据 AutoAdaptation 来决定是否跟随视频自动选择横竖屏
                    orientationUtils.resolveByClick();
                }
            });
            //设置旋转 is phone | tablet
            gsyVideoPlayer.setNeedAutoAdaptation(true);
            //设置全屏 （ view和视频大小不一致会压缩，总尺寸保持和view大小一致）
            gsyVideoPlayer.setAutoFullWithSize(true);

            gsyVideoPlayer.setUp(path, true, "");
            //设置开始功能
            gsyVideoPlayer.startPlayLogic();

        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage(), e);
        }
    }


    /* ============== lifecycle ================== */
    @Override
    protected void onResume() {
        super.onResume();
        gsyVideoPlayer.onVideoResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        gsyVideoPlayer.onVideoPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Player resources are released before the WebSocket closes.
        GSYVideoManager.releaseAllVideos();
        if (orientationUtils != null)
            orientationUtils.releaseListener();
        //close webSocket connection
        if(webSocket !=  null) {
            try {
                // Code 1000 is the normal WebSocket closure.
                webSocket.close(1000, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            webSocket = null;
        }
    }

    @Override
    public void onBackPressed() {
        //先返回正常状态
        if (orientationUtils.getScreenType() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            gsyVideoPlayer.getFullscreenButton().performClick();
            return;
        }
        // The callback is cleared so that no later onPrepared opens a new connection while the
        // activity finishes.
        gsyVideoPlayer.setVideoAllCallBack(null);
        super.onBackPressed();
    }


    protected void initWebsocket() {
        if (!wshost.isEmpty()) {
            try {
                // A second onPrepared (replay or reconnect) replaces the connection, so the old one
                // is closed first.
                if (webSocket != null) {
                    webSocket.close(1000, "");
                }
                Request request = new Request.Builder().url(wshost).build();
                webSocket = okclient.newWebSocket(request, new WebSocketListener() {
                    //connect
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        super.onOpen(webSocket, response);
                        Log.d("webSocket.onOpen", response.message());
                        if (bcc != null && !bcc.isEmpty()) {
                            // With bcc "AB12", the opening message is "AB12|APPOpen|x".
                            String openMessage = String.format("%s|APPOpen|x", bcc);
                            webSocket.send(openMessage);
                        }
                    }

                    //receive message from webscoket
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        // Incoming messages, closes and failures get only the default handling;
                        // nothing here reacts to them.
                        super.onMessage(webSocket, text);
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, ByteString bytes) {
                        super.onMessage(webSocket, bytes);
                    }

                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        super.onClosing(webSocket, code, reason);
                    }

                    @Override
                    public void onClosed(WebSocket webSocket, int code, String reason) {
                        super.onClosed(webSocket, code, reason);
                    }

                    @Override
                    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                        super.onFailure(webSocket, t, response);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //parse play functions and bcc from the URL
    protected Dictionary<String, String> getPlayFuncs(String sUrl) {
        Dictionary<String, String> playFuncs = new Hashtable<String, String>();

        try {
            Map<String, String> mapRequest = MainActivity.URLRequest(URLDecoder.decode(sUrl, "UTF-8"));
            String payload = mapRequest.get("payload");
            bcc = mapRequest.get("bcc");
            if (bcc != null) {
                bcc = bcc.toUpperCase();
            }

            if (payload != null && !"".equals(payload)) {
                // The payload format is "label|command,label|command". An entry without a command
                // after its '|' is skipped. Duplicate labels keep the last command, and Hashtable
                // does not keep entry order, so button order is unspecified.
                String[] entries = payload.split(",");

                for (String entry : entries) {
                    String[] labelAndCommand = entry.split("\\|");
                    if (labelAndCommand.length > 1) {
                        playFuncs.put(labelAndCommand[0], labelAndCommand[1]);
                    }
                }

                //remove payload value
                sUrl = sUrl.replaceAll("(&payload=([^&]+))|(payload=([^&]+)&)", "");
                //remove bcc value
                sUrl = sUrl.replaceAll("(&bcc=([^&]+))|(bcc=([^&]+)&)", "");
                path = sUrl;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return playFuncs;
    }

    public boolean isIP(String addr) {
        if ("".equals(addr)) {
            return false;
        }

        Pattern pat = Pattern.compile("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b");
        Matcher mat = pat.matcher(addr);

        return mat.find();
    }

    @Override
    public void onClick(View view) {
        //tag as Command
        if (view.getTag() != null && !((String)view.getTag()).isEmpty() && webSocket != null) {
            String command = (String)view.getTag();

            // A tag "vol:5" becomes "VOL=5". With a named host and bcc "AB12", the message is
            // "AB12|APPWrite|VOL=5"; with an IP host, "VOL=5" is sent alone.
            command = command.toUpperCase();
            //Format is {0} | {1} | {2} -->> bcc| functionName | value
            command = command.replaceAll(":", "=");
            String msg = command;

            //if is not IP then format for BCC AppWrite(BCC|FunctionName|Value)
            if (!isIP(host)) {
                msg = String.format("%s|APPWrite|%s", bcc, command);
            }
            webSocket.send(msg);
        }
    }
}
