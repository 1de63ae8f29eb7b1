/*
 * A frame holding one GSY video player that is given the stream URL at construction. The view's
 * attach and detach callbacks start and end both playback and the window's keep-screen-on flag.
 * Adding the view to a parent is therefore what starts it.
 */
package com.lanvomex.view;

import android.content.Context;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * Plays a stream inline while attached and keeps the screen on meanwhile; removing it stops playback.
 */
public class HoverPreview extends FrameLayout {
	private Window window;
	private StandardGSYVideoPlayer player;

	public HoverPreview(Context context, Window window, String url) {
		super(context);
		this.window = window;
		player = new StandardGSYVideoPlayer(context);
		addView(player, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Cache-while-playing is off, and the title is empty.
		player.setUp(url, false, "");
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		player.startPlayLogic();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops playback through the shared GSYVideoManager rather than through this player alone.
		GSYVideoManager.releaseAllVideos();
		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDetachedFromWindow();
	}
}
