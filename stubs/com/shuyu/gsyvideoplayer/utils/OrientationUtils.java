// Stand-in for the video player SDK: toggles the activity between portrait and landscape.
package com.shuyu.gsyvideoplayer.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

public class OrientationUtils {
    private Activity activity;
    private final StandardGSYVideoPlayer player;
    private int screenType = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    /**
     * No orientation sensor listener is started here, unlike the SDK, so the screen turns only
     * through resolveByClick.
     */
    public OrientationUtils(Activity activity, StandardGSYVideoPlayer player) {
        this.activity = activity;
        this.player = player;
        player.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resolveByClick();
            }
        });
    }

    public void resolveByClick() {
        if (activity == null) return;
        boolean tall = player.getCurrentVideoHeight() > player.getCurrentVideoWidth();
        boolean toLandscape = screenType == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                && !(player.isNeedAutoAdaptation() && tall);
        screenType = toLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        activity.setRequestedOrientation(screenType);
    }

    public int getScreenType() {
        return screenType;
    }

    public void releaseListener() {
        activity = null;
    }
}
