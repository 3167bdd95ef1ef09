/*
 * Reacts to IM connection events. A successful login notifies the one-shot login observer and
 * starts post-login work, while a failed login shows the error code and handles a rejected token.
 * A disconnect notifies the disconnect observer and then stops the task manager, and a kickout
 * shows a dialog chosen by the kickout code. The disconnect observer is also notified after every
 * login result.
 */
package app.chat.handler;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;

import f0.AuthSession;
import imevent.ConnectionEventListener;
import network.NetworkState;

import java.text.MessageFormat;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

import app.ui.helper.AppUtils;
import app.voice2.P2pManager;
import chat.OfflineFriendRequestTask;
import chat.OfflineMessageLoadTask;

/**
 * 网络连接状态的监听事件回调实现类.
 * <p>
 * 可监听登录结果、连接断开和被踢事件。
 * </p>
 */
public class SocketConnectionListener implements ConnectionEventListener
{
	private static final String TAG = SocketConnectionListener.class.getSimpleName();
	private Context context = null;
	/** 登录过程的界面回调观察者对象 */
	private Observer loginObserver = null;
	/** 连接断开过程的界面回调观察者对象 */
	private Observer disconnectObserver = null;

	public SocketConnectionListener(Context context)
	{
		super();
		this.context = context;
	}

	/**
	 * Runs on every successful login, not just the first, and requires a local user, since that
	 * user's uid is read for the P2P login.
	 */
	private void initAfterLogin()
	{
		AuthSession netHelper = MyApplication.getInstance().getHelper();
		netHelper.getEventManager().reset();
		netHelper.getTaskManager().start(context);
		netHelper.getDataSyncManager().sync(context);
		// 音视频通话的P2P登录（帐号即uid），注销时在LoginActivity.start中释放
		P2pManager.getInstance(context).login(netHelper.getLocalUserInfo().getUser_uid());
		// 登录成功后加载离线消息和离线好友请求
		new OfflineMessageLoadTask(context).execute();
		new OfflineFriendRequestTask(context).execute();
	}
	
	@Override
	public void onDisconnected(int errorCode) {
		Log.e(TAG, "服务器连接已断开，error："+errorCode);
		// 回调被观察者
		if(this.disconnectObserver != null)
			disconnectObserver.update(null, null);
		// The task manager is stopped only after the observer has been notified.
		MyApplication.getInstance().getHelper().getTaskManager().stop();
	}
	
	@Override
    public void onKickout(PKickoutInfo kickoutInfo) {
        Log.e(TAG, "【DEBUG_UI】已收到服务端的\"被踢\"指令，kickoutInfo.code："+kickoutInfo.getCode());
    	String kickoutMsg = null;
		// Codes 1 and 2 pick fixed prompt strings; any other code formats the server-supplied
		// reason into a third template.
		if(kickoutInfo.getCode() == 1)
			kickoutMsg = context.getString(R.string.kickout_prompt_comtent_duplicate_login);
		else if(kickoutInfo.getCode() == 2)
			kickoutMsg = context.getString(R.string.kickout_prompt_comtent_for_admin);
		else
			kickoutMsg = MessageFormat.format(
				context.getString(R.string.kickout_prompt_comtent_others), kickoutInfo.getReason());
		
		AppUtils.showDialog(context, context.getString(R.string.kickout_prompt_title), kickoutMsg);
	}
	
	@Override
	public void onLoginResult(int errorCode)
	{
		// Whatever the outcome, disconnectObserver is notified after this if/else finishes.
		if(errorCode == 0)
		{
			Log.i(TAG, "连接IM服务器成功！服务端响应码="+errorCode);
			// 通知登录观察者（仅通知一次）
			if(loginObserver != null)
			{
				loginObserver.update(null, errorCode);
				// Clearing it means later successful logins skip this notification until
				// setLoginObserver is called again.
				loginObserver = null;
			}
			
			// 登陆成功后对本地一些离线的聊天消息、离线好友请求进行加载
			initAfterLogin();
		}
		else
		{
			// The toast is shown for every nonzero code, including 1025.
			WidgetUtils.showToast(context, MessageFormat.format(context.getResources().getString(R.string.login_failure_by_code), errorCode), WidgetUtils.ToastType.ERROR);
			Log.e(TAG, "与IM服务器连接失败，错误代码："+errorCode);

			// 1025：token校验失败
			if (errorCode == 1025) {
				Log.e(TAG, "与IM服务器连接失败，原因是token校验失败，马上提示用户并告之重新登录！");
				// Invalidated before the dialog appears.
				NetworkState.getInstance().invalidate();
				AppUtils.showDialog(context, context.getString(R.string.token_invalid_title), context.getString(R.string.token_invalid_content_for_socket));
			}
		}
		// 通知断开观察者
		if(disconnectObserver != null)
			disconnectObserver.update(null, null);
	}
	
	/**
	 * 设置登录结果的观察者.
	 * <p>
	 * 登录成功时回调一次，之后即被清除。
	 * 
	 * @param o 观察者对象的实例
	 */
	public void setLoginObserver(Observer o)
	{
		// Replaces any pending observer that has not been called yet.
		this.loginObserver = o;
	}
	
	/**
	 * 设置连接断开及登录结果处理完成后回调的观察者.
	 * 
	 * @param o 观察者对象的实例
	 */
	public void setDisconnectObserver(Observer o)
	{
		// Replaces the previous observer; passing null turns off both notifications.
		this.disconnectObserver = o;
	}
}
