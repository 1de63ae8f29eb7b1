// Stand-in for the speech cloud SDK: the speech agent. What the person says is handed in with
// speak(text, answer); each stop of recording turns the queued utterances into result events.
package com.iflytek.aiui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AIUIAgent {
    private static final int EVENT_RESULT = 1, EVENT_STATE = 3, EVENT_START_RECORD = 11, EVENT_STOP_RECORD = 12;
    private static final int CMD_WAKEUP = 7, CMD_START_RECORD = 22, CMD_STOP_RECORD = 23;
    private static final int STATE_WORKING = 3;

    private static final List<String[]> utterances = new ArrayList<String[]>();

    private final AIUIListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean destroyed;
    private String tag = "";

    private AIUIAgent(AIUIListener listener) {
        this.listener = listener;
    }

    public static AIUIAgent createAgent(Context context, String params, AIUIListener listener) {
        try {
            new JSONObject(params);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
        return new AIUIAgent(listener);
    }

    /** What the person says; counted at the next stop of recording (answer may be null). */
    public static void speak(String text, String answer) {
        synchronized (utterances) {
            utterances.add(new String[]{text, answer});
        }
    }

    public void sendMessage(AIUIMessage msg) {
        if (destroyed || msg == null) return;
        switch (msg.msgType) {
            case CMD_WAKEUP:
                post(new AIUIEvent(EVENT_STATE, STATE_WORKING, 0, "", null));
                break;
            case CMD_START_RECORD:
                tag = param(msg.params, "tag");
                post(new AIUIEvent(EVENT_START_RECORD, 0, 0, "", null));
                break;
            case CMD_STOP_RECORD:
                post(new AIUIEvent(EVENT_STOP_RECORD, 0, 0, "", null));
                List<String[]> said;
                synchronized (utterances) {
                    said = new ArrayList<String[]>(utterances);
                    utterances.clear();
                }
                for (String[] u : said) post(result(u[0], u[1], tag));
                break;
            // Every other message type is dropped here without any event, while the real SDK acts
            // on its other commands, such as writing audio or resetting.
            default:
                break;
        }
    }

    private static AIUIEvent result(String text, String answer, String tag) {
        try {
            JSONObject intent = new JSONObject().put("text", text);
            if (answer != null) intent.put("answer", new JSONObject().put("text", answer));
            JSONObject content = new JSONObject().put("cnt_id", "0");
            JSONObject item = new JSONObject()
                    .put("params", new JSONObject().put("sub", "nlp"))
                    .put("content", new JSONArray().put(content));
            String info = new JSONObject().put("data", new JSONArray().put(item)).toString();
            Bundle data = new Bundle();
            data.putByteArray("0", new JSONObject().put("intent", intent).toString().getBytes(Charset.forName("UTF-8")));
            data.putString("sid", UUID.randomUUID().toString().replace("-", ""));
            data.putString("tag", tag);
            return new AIUIEvent(EVENT_RESULT, 0, 0, info, data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Value of key in "k1=v1,k2=v2" (values holding JSON with commas are skipped over). */
    private static String param(String params, String key) {
        if (params != null) {
            for (String kv : params.split(",")) {
                if (kv.startsWith(key + "=")) return kv.substring(key.length() + 1);
            }
        }
        return "";
    }

    private void post(final AIUIEvent event) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) listener.onEvent(event);
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
