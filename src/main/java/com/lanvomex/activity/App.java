/*
 * Application class that sets up process-wide services at startup. onCreate starts crash
 * reporting, sets the video display type and forces a Simplified Chinese locale. It then
 * initializes the speech, utility and DialogX libraries, and starts a thread that waits five
 * seconds before registering the cloud push channel. Push setup creates two notification channels
 * on Android O and later, registers the push service with a custom sound, and after a successful
 * registration binds the stored alias if one was saved. isMainProcess lets callers tell the main
 * process apart from any other process of the app.
 */
package com.lanvomex.activity;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.alibaba.sdk.android.push.CloudPushService;
import com.blankj.utilcode.util.Utils;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.iflytek.cloud.SpeechUtility;
import com.job.netsearch.R;
import com.kongzue.dialogx.DialogX;
import com.kongzue.dialogx.style.IOSStyle;
import com.kongzue.dialogx.util.TextInfo;
import com.lanvomex.datastore.SaveCurConfigure;
import com.lanvomex.server.MyMessageIntentService;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;
import java.util.Locale;

public class App extends Application
{
	/**
	 * 判断是否为主进程。
	 */
	public boolean isMainProcess()
	{
		// Looks for an entry matching both this pid and the package name, since the main process
		// carries the package name as its process name.
		ActivityManager am = (ActivityManager)getSystemService( Context.ACTIVITY_SERVICE );
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		String mainProcessName = getPackageName();
		int myPid = android.os.Process.myPid();
		for( ActivityManager.RunningAppProcessInfo info : processInfos )
		{
			if( info.pid == myPid && mainProcessName.equals( info.processName ) )
			{
				return true;
			}
		}
		return false;
	}

	@Override
	protected void attachBaseContext( Context base )
	{
		super.attachBaseContext( base );
		// MultiDex.install runs in attachBaseContext so secondary dex files are loaded before
		// onCreate touches classes from them.
		MultiDex.install( this );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Crash reporting starts first, so it is active for the rest of the setup steps.
		CrashReport.initCrashReport( getApplicationContext() , "BUGLY_APP_ID" , false );

		GSYVideoType.setShowType( 4 );

		// 延迟初始化推送通道
		new Thread( new Runnable(){
			@Override
			public void run()
			{
				// The five-second sleep keeps push registration off the startup path; if
				// interrupted, the trace is printed and registration goes ahead at once.
				try{ Thread.sleep( 5000 ); }
				catch( InterruptedException e ){ e.printStackTrace(); }
				initCloudChannel( App.this );
			}
		} ).start();
		// Forces Simplified Chinese resources regardless of the device language.
		setLocale();
		SpeechUtility.createUtility( this , "appid=" + getString( R.string.xunfei_id ) );
		Utils.init( this );
		DialogX.init( this );
		DialogX.globalStyle = new IOSStyle();
		TextInfo textInfo = new TextInfo();
		textInfo.setFontSize( 16 );
		DialogX.menuTextInfo = textInfo;
	}

	private void setLocale()
	{
		// Both the JVM default locale and the resource configuration are changed: the first
		// affects locale-sensitive formatting, the second decides which string resources load.
		Locale.setDefault( new Locale( "zh" ) );
		Configuration config = getResources().getConfiguration();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		config.locale = Locale.SIMPLIFIED_CHINESE;
		getResources().updateConfiguration( config , dm );

	}

	private void initCloudChannel( final Context applicationContext )
	{
		final CloudPushService pushService;
		// Channels are created before registration, so push notifications have a channel to post
		// to on Android O and later.
		createNotificationChannel();

		PushServiceFactory.init( applicationContext );
		pushService = PushServiceFactory.getCloudPushService();
		pushService.setPushIntentService( MyMessageIntentService.class );
		// Builds an android.resource URI to the bundled raw sound from the package name and the
		// resource id, the same form the first channel uses.
		Uri sound = Uri.parse(
				"android.resource://" + this.getPackageName() + "/" + R.raw.notify_sound );
		pushService.setNotificationSoundFilePath( sound.toString() );
		pushService.register( applicationContext , new CommonCallback(){
			@Override
			public void onSuccess( String response )
			{
				Log.d( "cloudchannel" , "init cloudchannel success" );
				// After a successful registration, the account is bound to the saved alias only
				// when the stored flag says one exists; the null passes no callback.
				if( SaveCurConfigure.getIsAlias( applicationContext ) )
				{
					pushService.bindAccount( SaveCurConfigure.getPushAlias( applicationContext ) , null );
				}
			}

			@Override
			public void onFailed( String errorCode , String errorMessage )
			{
				// Failures are only logged, and no retry is attempted here.
				Log.d( "cloudchannel" , "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage );
			}
		} );
	}

	/**
	 * 创建通知渠道<br/>
	 */
	private void createNotificationChannel()
	{
		// 通知渠道的id
		String id = "2";
		// 用户可以看到的通知渠道的名字.
		CharSequence name = getString( R.string.app_name ) + " 消息推送";
		// 用户可以看到的通知渠道的描述
		String description = "";
		// This one importance value serves both channels.
		int importance = NotificationManager.IMPORTANCE_HIGH;
		// NotificationChannel exists only from Android O, so on older versions this method does
		// nothing.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			NotificationManager mNotificationManager = (NotificationManager)getSystemService( NOTIFICATION_SERVICE );
			NotificationChannel mChannel = new NotificationChannel( id , name , importance );
			// 配置通知渠道的属性
			mChannel.setDescription( description );
			// 设置通知出现时的闪灯（如果 android 设备支持的话）
			mChannel.enableLights( true );
			mChannel.setLightColor( Color.RED );
			// 设置通知出现时的震动（如果 android 设备支持的话）
			mChannel.enableVibration( true );
			mChannel.setSound( Uri.parse(
					"android.resource://" + this.getPackageName() + "/" + R.raw.notify_sound ) , null );
			// 最后在notificationmanager中创建该通知渠道
			mNotificationManager.createNotificationChannel( mChannel );
		}
		// Second channel, with id "none": same importance, but no vibration and no sound.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			NotificationManager mNotificationManager = (NotificationManager)getSystemService( NOTIFICATION_SERVICE );
			String id2 = "none";
			// 用户可以看到的通知渠道的名字.
			CharSequence name2 = getString( R.string.app_name ) + " 可视对讲";
			// 用户可以看到的通知渠道的描述
			String description2 = "";
			NotificationChannel mChannel = new NotificationChannel( id2 , name2 , importance );
			// 配置通知渠道的属性
			mChannel.setDescription( description2 );
			// 设置通知出现时的闪灯（如果 android 设备支持的话）
			mChannel.enableLights( true );
			mChannel.setLightColor( Color.RED );
			// 设置通知出现时的震动（如果 android 设备支持的话）
			mChannel.enableVibration( false );
			// A null sound makes this channel silent.
			mChannel.setSound( null , null );
			// 最后在notificationmanager中创建该通知渠道
			mNotificationManager.createNotificationChannel( mChannel );
		}
	}
}
