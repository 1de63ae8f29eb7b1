/*
 * Base for activities that share a top bar and a switch between loading, failure and content
 * views. Subclasses call initFriendly after setting their layout to bind the progress bar, the
 * failure panel and its two buttons. They call simpleInit to bind the top back button and title.
 * Both must run before the load-state methods are used or back is clicked. inLoading, failedLoad
 * and successLoad toggle which of the three views is visible, and exit implements a
 * press-twice-to-quit rule.
 */
package com.lanvomex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.job.netsearch.R;

public abstract class BaseActivity extends Activity implements View.OnClickListener
{
	protected Button              btn_demo;
	protected Button              btn_set;
	protected LinearLayout        ll_center;
	protected ProgressBar         pb;
	/**
	 * Shared static timeouts, in milliseconds, for connections made by subclasses.
	 */
	protected static       int    CONNECT_TIMEOUT = 10000;   //连接超时时间
	protected static       int    READ_TIMEOUT    = 10000;        //读取超时时间
	/**
	 * Time of the last exit prompt; zero means the first exit call always shows the prompt.
	 */
	protected              long   exitTime        = 0;
	ImageView text_top_nlp;
	TextView  text_title;
	ImageView text_back;
	ImageView text_setting;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
	}

	public void exit()
	{
		// A second call within 2000 ms of the prompt quits. For example, with the prompt at
		// t=10000, a call at t=11500 gives 1500 and quits, while a call at t=12500 shows the
		// prompt again and restarts the window.
		if( ( System.currentTimeMillis() - exitTime ) > 2000 )
		{
			Toast.makeText( getApplicationContext() , getString( R.string.exit_message ) , Toast.LENGTH_SHORT ).show();
			exitTime = System.currentTimeMillis();
		}
		else
		{
			// Flushes cookies and clears the VoiceActivity.SHARED_NAME preferences, then
			// System.exit ends the whole process, including any background threads.
			CookieSyncManager.getInstance().sync();
			SharedPreferences sharedPreferences = getSharedPreferences( VoiceActivity.SHARED_NAME , Context.MODE_PRIVATE );
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.clear();
			editor.apply();
			finish();
			System.exit( 0 );
		}
	}

	/**
	 * 接口调用失败
	 *
	 * @param _v 最外面的layout
	 */
	public void failedLoad( View _v )
	{
		_v.setVisibility( View.GONE );
		pb.setVisibility( View.GONE );
		ll_center.setVisibility( View.VISIBLE );
	}

	/**
	 * 正在加载中
	 *
	 * @param _v 最外面的layout
	 */
	public void inLoading( View _v )
	{
		_v.setVisibility( View.VISIBLE );
		ll_center.setVisibility( View.GONE );
		pb.setVisibility( View.VISIBLE );
	}

	/**
	 * 初始化加载中.
	 */
	public void initFriendly()
	{
		pb = findViewById( R.id.pb_loading );
		btn_demo = findViewById( R.id.btn_demo );
		btn_set = findViewById( R.id.btn_set );
		ll_center = findViewById( R.id.ll_center );
		btn_demo.setOnClickListener( this );
		btn_set.setOnClickListener( this );
	}

	/**
	 * 点击事件
	 *
	 * @param _view view
	 */
	@Override
	public void onClick( View _view )
	{
		switch( _view.getId() )
		{
			case R.id.text_top_back:
				// Back closes every screen except MainActivity, which ignores this button.
				if( ! MainActivity.class.isInstance( this ) )
				{
					finish();
				}
				break;
		}
	}

	public void simpleInit()
	{
		text_back = findViewById( R.id.text_top_back );
		// This activity handles the click, routed through onClick by the view id.
		text_back.setOnClickListener( this );
		text_title = findViewById( R.id.text_top_title );
	}

	public void simpleInit( View view )
	{
		text_back = view.findViewById( R.id.text_top_back );
		text_back.setOnClickListener( this );
		text_title = view.findViewById( R.id.text_top_title );
	}

	/**
	 * 接口调用成功
	 *
	 * @param _v 最外面的layout
	 */
	public void successLoad( final View _v )
	{
		// A new Handler binds to the calling thread's looper, so this must be called from a thread
		// that has one, normally the UI thread; the content appears after a one-second delay.
		new Handler().postDelayed( new Runnable(){
			public void run()
			{
				pb.setVisibility( View.GONE );
				ll_center.setVisibility( View.GONE );
				_v.setVisibility( View.VISIBLE );
			}
		} , 1000 );

	}
}
