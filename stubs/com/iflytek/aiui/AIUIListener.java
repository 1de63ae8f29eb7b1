// Stand-in for the speech cloud SDK: receives agent events.
package com.iflytek.aiui;

public interface AIUIListener {
    void onEvent(AIUIEvent event);
}
