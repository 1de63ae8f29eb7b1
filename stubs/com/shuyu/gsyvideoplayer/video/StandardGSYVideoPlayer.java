// Stand-in for the video player SDK: a player view that plays through android.media.MediaPlayer
// (no renderer of its own) and carries a fullscreen button.
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the set URL through a MediaPlayer that is never given a surface: startPlayLogic frees any
 * earlier player, prepares asynchronously, then starts playback and notifies the callback, and a
 * shared static list lets releaseAll free every live instance.
 */
public class StandardGSYVideoPlayer extends FrameLayout {
    private static final String TAG = "StandardGSYVideoPlayer";
    private static final List<StandardGSYVideoPlayer> live = new ArrayList<StandardGSYVideoPlayer>();

    private final ImageView fullscreenButton;
    private GSYSampleCallBack callBack;
    private boolean needAutoAdaptation;
    private boolean autoFullWithSize;
    private String url;
    private MediaPlayer player;
    private boolean prepared;

    public StandardGSYVideoPlayer(Context context) {
        this(context, null);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        fullscreenButton = new ImageView(context);
        fullscreenButton.setImageResource(android.R.drawable.ic_menu_crop);
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        addView(fullscreenButton, new LayoutParams(size, size, Gravity.BOTTOM | Gravity.END));
    }

    public void setVideoAllCallBack(GSYSampleCallBack callBack) {
        this.callBack = callBack;
    }

    public void setNeedAutoAdaptation(boolean need) {
        needAutoAdaptation = need;
    }

    public boolean isNeedAutoAdaptation() {
        return needAutoAdaptation;
    }

    public void setAutoFullWithSize(boolean auto) {
        autoFullWithSize = auto;
    }

    /**
     * This stub ignores cacheWithPlay and title and always returns true, whereas the library
     * caches while playing and shows the title.
     */
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        this.url = url;
        return true;
    }

    public void startPlayLogic() {
        release();
        if (url == null) {
            Log.w(TAG, "no url set");
            return;
        }
        final MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(url);
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "cannot open " + url, e);
            mp.release();
            return;
        }
        player = mp;
        synchronized (live) {
            live.add(this);
        }
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer m) {
                if (m != player) return;
                prepared = true;
                m.start();
                if (callBack != null) callBack.onPrepared(url);
            }
        });
        mp.prepareAsync();
    }

    public void onVideoPause() {
        if (prepared && player.isPlaying()) player.pause();
    }

    public void onVideoResume() {
        if (prepared && !player.isPlaying()) player.start();
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    /** Width of the playing video, 0 before it is prepared. */
    public int getCurrentVideoWidth() {
        return prepared ? player.getVideoWidth() : 0;
    }

    /** Height of the playing video, 0 before it is prepared. */
    public int getCurrentVideoHeight() {
        return prepared ? player.getVideoHeight() : 0;
    }

    public ImageView getFullscreenButton() {
        return fullscreenButton;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        synchronized (live) {
            live.remove(this);
        }
    }

    /** Releases the MediaPlayer of every live player (used by GSYVideoManager). */
    public static void releaseAll() {
        List<StandardGSYVideoPlayer> all;
        synchronized (live) {
            all = new ArrayList<StandardGSYVideoPlayer>(live);
        }
        for (StandardGSYVideoPlayer p : all) p.release();
    }
}
