/*
 * Base main-screen activity that first checks a process-wide health flag when created; on an
 * abnormal value it relaunches the app's launch entry and finishes, otherwise it registers itself
 * in ActivityStack and binds GeniusService through the application context. While the activity
 * lives, two observers are installed on the real-time notifier at each resume, and onDestroy
 * clears them, unbinds the service and unregisters from the stack. QR scan results returned to
 * onActivityResult are parsed and passed to QRCodeScanActivity.
 */
package com.selsatec.chat.logic.main.mainimpl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.main.LoginActivity;
import com.selsatec.chat.logic.qrcode.QRCodeScanActivity;
import com.selsatec.chat.service.GeniusService;
import com.king.zxing.CameraScan;

import app.chat.notify.ChatOpenObserver;
import app.chat.notify.VideoCallRequestObserver;
import util.ActivityStack;

import java.util.Observer;

/**
 * 主界面的基础活动.
 */
public class AbstractMainActivity extends ActivityRoot
{
	private final static String TAG = AbstractMainActivity.class.getSimpleName();

	/**
	 * Both observers take this activity as their argument; registerObservers hands them to the
	 * notifier and unregisterObservers replaces them with null.
	 */
	private Observer chatObserver = new VideoCallRequestObserver(this);
	private Observer unreadObserver = new ChatOpenObserver(this);

	/**
	 * 防止App异常情况下还在使用.
	 */
	private boolean restartIfCrashed()
	{
		try{
			// 记录启动信息，用于分析调试用
			String lastActivityName = this.getClass().getSimpleName();
			// Only -1 counts as the abnormal state; any other value is logged and the method
			// returns false.
			if(MyApplication.appHearthCheckFlag == -1)
			{
				Log.w(TAG, "【APP异常现场检查-主】已在"+lastActivityName+"中检测到APP异常现场，马上进入异常重启逻辑（即接力跳转到闪屏入口界面【第2/2步】）。。。");

				Context ctx = MyApplication.getInstance();
				// 重新打开App的入口界面
				Intent intent = ctx.getPackageManager()
				        .getLaunchIntentForPackage(ctx.getPackageName());
				// NEW_TASK is required because the intent is started from the application context
				// rather than from an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(intent);

				LoginActivity.setAutoLoginEnabled(ctx, false);

				// 结束自己
				finish();

				// Returning true makes onCreate stop before registering in ActivityStack or
				// binding the service.
				return true;
			}
			else
			{
				Log.d(TAG, "【APP异常现场检查-主】在"+lastActivityName+"中未检测到APP异常现场，什么也不需要做！（MyApplication.appHearthCheckFlag="+MyApplication.appHearthCheckFlag+"）");
			}
		}
		catch (Exception e)
		{
			// Any exception, such as a null launch intent from getLaunchIntentForPackage, is
			// logged and the method returns false, so onCreate carries on normally.
			Log.w(TAG, e);
		}
		return false;
	}
	
	/**
	 * Holds the bound service once onServiceConnected runs and is reset to null on disconnect, so
	 * it is null before the connection completes.
	 */
	private GeniusService service;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast assumes the bound service hands back a GeniusService.LocalBinder.
			AbstractMainActivity.this.service = ((GeniusService.LocalBinder)service).getService();
		}
	};
	
	protected void bindGeniusService(){
		Intent bindService = new Intent(getApplicationContext(), GeniusService.class);
		// The binding is made on the application context, so unbindGeniusService must unbind
		// through that same context.
		getApplicationContext().bindService(bindService, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	protected void unbindGeniusService(){
		try{
			// Unbinding a connection that was never bound throws IllegalArgumentException, as when
			// onCreate returned early after a restart; the catch logs it instead.
			getApplicationContext().unbindService(serviceConnection);
		}
		catch(Exception e){
			Log.w(TAG, e);
		}
	}

	/**
	 * 注册观察者.
	 */
	private void registerObservers() {
		getHelper().getRealTimeNotifier().setContactObserver(chatObserver);
		getHelper().getRealTimeNotifier().setChatOpenObserver(unreadObserver);
	}
	
	private void unregisterObservers() {
		getHelper().getRealTimeNotifier().setContactObserver(null);
		getHelper().getRealTimeNotifier().setChatOpenObserver(null);
	}
	


	@Override
	protected void onResume() {
		// Observers are set on every resume and cleared only in onDestroy, so they stay attached
		// while the activity is paused.
		registerObservers();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy？");
		
		unregisterObservers();
		unbindGeniusService();
		ActivityStack.getInstance().unregister(AbstractMainActivity.this);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 防止App异常情况下还在使用
		boolean hasDoRestart = false;
		hasDoRestart = restartIfCrashed();
		
		if(hasDoRestart) {
			// 因为要重启App，所以本活动就无需再继续后续的创建操作了
			return;
		}

		// 把本Activity引用存起来
		ActivityStack.getInstance().register(this);
		
		bindGeniusService();
	}
	
	
	
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only successful results that carry data are handled, and 1018 is the only request code
		// acted on.
		if (resultCode == RESULT_OK && data != null)
		{
			// 二维码扫描的请求码
			if (requestCode == 1018)
			{
				String resultStr = CameraScan.parseScanResult(data);
				Log.v(TAG, "2维码扫码结果："+resultStr);

				QRCodeScanActivity.handleScanResult(this, resultStr);
			}
		}
		
	}
}
