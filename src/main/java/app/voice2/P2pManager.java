/*
 * Keeps one shared P2pManager that sets the P2P server address, initializes the P2PController
 * network layer with the latest context, and registers the application's real-time notifier for
 * incoming requests. It owns a P2pLoginListener, which becomes the controller's login listener and
 * performs login and logout. A successful login stores the user id in AccountManager.myAccount.
 * The static helpers open VideoActivityNew, either for an incoming call or, after device and
 * network checks, for an outgoing one. release undoes the registration, logs out and clears the
 * singleton so that the next getInstance sets everything up again.
 */
package app.voice2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_friend.vv.VideoActivityNew;
import com.vc.core.P2PController;
import com.vc.core.VcConstants;
import com.vc.core.VcController;
import com.vc.sdk.AccountManager;
import com.vc.sdk.iface.ILoginEventListener;
import com.vc.sdk.util.DeviceUtil;
import com.vc.sdk.util.NetworkUtil;

/**
 * 根据用户名打开或认证新VV.
 */
public class P2pManager
{
	private final static String TAG = "[V$V$P2P]" + P2pManager.class.getSimpleName();
	private static P2pManager instance = null;
	private P2pLoginListener loginListener = null;
	private static Context appContext = null;

	public static void openIncomingVideo(Activity from, int chatType,
										 long targetAccount, String name)
	{
		Intent it = new Intent(from, VideoActivityNew.class);
		it.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		it.putExtra("toAccount", targetAccount);
		it.putExtra("name", name);
		it.putExtra("receive", true);
		it.putExtra("type", chatType);
		from.startActivity(it);
	}

	/**
	 * Private: instances come only from getInstance, which must have stored appContext first,
	 * because initNet2 uses it.
	 */
	private P2pManager()
	{
		VcConstants.SERVER_IP = "p2p-server.example";
		initNet2();
	}

	public static P2pManager getInstance(Context context)
	{
		// The context is replaced on every call, even when the instance already exists, so later
		// calls to initNet2 and release use the most recent context.
		appContext = context;

		if (instance == null)
		{
			instance = new P2pManager();
		}
		return instance;
	}

	/**
	 * Only a device check result of 0 goes on to the network check. Any other value logs a warning
	 * and starts nothing. Unlike openIncomingVideo, this sets receive to false and adds
	 * FLAG_ACTIVITY_NEW_TASK.
	 */
	public static void startVideoCall(Activity from, int chatType,
			long targetAccount, String name)
	{
		int checkDevice = DeviceUtil.getDeviceVideoSupport();
		
		if (checkDevice == 0)
		{
			boolean networkOK = NetworkUtil.isNetSupport(from);

			if(networkOK)
			{
				// go to next page
				Intent it = new Intent(from, VideoActivityNew.class);
				it.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it.putExtra("toAccount", targetAccount);
				it.putExtra("name", name);
				it.putExtra("receive", false);
				it.putExtra("type", chatType);
				from.startActivity(it);
			}
			else
			{
				Log.w(TAG, ("[V$V]网络错误"));
			}
		}
		else if (checkDevice == 2)
		{
			Log.w(TAG, ("[V$V]SDK版本不支持"));
		}
		else if (checkDevice == 1)
		{
			Log.w(TAG, ("[V$V]您的设备不支持视频通话"));
		}
		else
		{
			Log.w(TAG, ("[V$V]您的手机不支持视频通话"));
		}
	}

	public P2PController getP2pController()
	{
		return P2PController.getInstance();
	}

	public VcController getVcController()
	{
		return VcController.getInstance();
	}

	public void initNet2()
	{
		P2PController.getInstance().initNet(appContext);

		//注册监听
		P2PController.getInstance().registryRequestEventListener(
				MyApplication.getInstanceFrom(appContext)
						.getHelper().getRealTimeNotifier());

		if (this.loginListener == null)
		{
			this.loginListener = new P2pLoginListener();
		}
	}

	/**
	 * loginListener is created in initNet2, which the constructor runs, so it exists once
	 * getInstance has returned.
	 */
	public void login(String userName)
	{
		this.loginListener.login(userName);
	}

	public void release()
	{
		try
		{
			//注销用于P2P数据推送的监听器
			P2PController.getInstance().unRegistryRequestEventListener(
					MyApplication.getInstanceFrom(appContext)
							.getHelper().getRealTimeNotifier());

			this.loginListener.logout();
			P2PController.getInstance().uinit();
			// Clearing the singleton lets the next getInstance build a new manager. If an earlier
			// step throws, the exception is only logged and the old instance stays in place.
			instance = null;
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
	}

	private class P2pLoginListener implements ILoginEventListener
	{
		public P2pLoginListener()
		{
			// Building the listener makes it the controller's login listener at once.
			P2PController.getInstance().setLoginEventListener(this);
		}

		public boolean login(String userName)
		{
			if (NetworkUtil.isNetSupport(appContext))
			{
				if (userName == null)
				{
					Log.w(TAG, ("帐号输入不能为空, acount==null!"));
					return false;
				}

				// A non-numeric userName throws NumberFormatException, which is not caught here.
				long uid = Long.parseLong(userName);

				// A voice call replaces (and on its end clears) the controller's login listener
				P2PController.getInstance().setLoginEventListener(this);
				// A result of 0 means only that the login request was sent. The real outcome
				// arrives later through onLoginSucc or onLoginFail.
				int loginRestult = P2PController.getInstance().userLogin(uid, "key");

				if (loginRestult == 0)
				{
					return true;
				}
				else
				{
					Log.w(TAG, ("登陆信息发送失败!"));
					return false;
				}
			}
			else
			{
				Log.w(TAG, ("网络不可用, 本次登陆失败!"));
				return false;
			}
		}

		public void logout()
		{
			P2PController.getInstance().userLogOut(AccountManager.myAccount);
			// Resets the account after logout; onLoginSucc sets it again.
			AccountManager.myAccount = 0;
		}

		@Override
		public void onLoginFail(long userid, byte[] m)
		{
			Log.e(TAG, ("【VV1】上报服务器失败!"));
		}

		@Override
		public void onLoginSucc(long userId, byte[] m)
		{
			Log.i(TAG, ("【VV1】上报服务器成功."));
			AccountManager.myAccount = userId;
		}
	}
}
