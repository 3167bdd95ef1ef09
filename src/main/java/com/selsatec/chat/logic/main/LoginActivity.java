/*
 * Signs a user in over HTTP, then logs into the IM server with the issued token and opens
 * MainActivity once the IM login is accepted. The account field is filled from the saved "account"
 * preference. When auto_login is set and a password is saved, onInitViews fills in the password
 * and logs in at once. LoginTask posts the credentials in the background, and onPostExecuteImpl
 * parses the reply and passes the user to onLoggedIn. The static start method runs the reverse
 * path: it clears the local session, the IM client and the P2P manager first, and runs the server
 * logout in the background before closing the recorded screens.
 */
package com.selsatec.chat.logic.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.alert.AlertDialogHelper.AlertDialogBuilder;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.register.ForgetPassWordActivity;
import com.selsatec.chat.logic.register.RegisterActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.Observer;

import app.chat.handler.MessageQoSHandler;
import app.chat.handler.SocketConnectionListener;
import app.executor.BackgroundExecutor;
import app.util.HttpClientProvider;
import app.voice2.P2pManager;
import imclient.ImClient;
import app.ui.helper.ActivityIntents;
import task.LoadingTask;
import util.ActivityStack;

/**
 * 登录界面（应用的入口）：账号（uid或邮箱）和密码登录，记住账号用于自动登录，可进入注册和找回密码界面。
 */
public class LoginActivity extends ActivityRoot
{
	private static final String PREFS = "login_prefs";
	private static final int REQUEST_REGISTER = 1;

	private EditText accountEdit = null;
	private EditText passwordEdit = null;
	private Button loginButton = null;

	/**
	 * 打开登录界面
	 *
	 * @param clearTask true时清空已有的界面（如崩溃或被踢后重新登录）
	 */
	public static void startLoginActivity(Context context, boolean clearTask)
	{
		Intent intent = new Intent(context, LoginActivity.class);
		// NEW_TASK lets a non-activity context start this screen. With clearTask, CLEAR_TASK also
		// removes every other screen of the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (clearTask)
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/**
	 * 注销当前用户（通知服务端并清除本地会话），完成后关闭已记录的界面（util.ActivityStack），按需打开登录界面，并通知观察者。
	 */
	public static void start(Context context, boolean openLoginScreen, Observer onDone)
	{
		// The user is read before the local info is cleared, because the background server logout
		// needs its uid.
		final UserEntity me = MyApplication.getInstance().getHelper().getLocalUserInfo();
		MyApplication.getInstance().getHelper().setLocalUserInfo(null);
		ImClient.getInstance().logout();
		P2pManager.getInstance(context).release();
		// The HTTP logout runs off the main thread. Closing screens, opening the login screen and
		// calling onDone then happen on the main thread, even when no user was signed in.
		BackgroundExecutor.execute(() -> {
			if (me != null)
				HttpRestHelper.logout(me.getUser_uid());
			BackgroundExecutor.runOnMainThread(() -> {
				ActivityStack.getInstance().finishAll();
				if (openLoginScreen)
					startLoginActivity(context, true);
				if (onDone != null)
					onDone.update(null, null);
			});
		});
	}

	public static void setAutoLoginEnabled(Context context, boolean enabled)
	{
		// Turning this off keeps the saved account and password; it only stops onInitViews from
		// logging in automatically.
		prefs(context).edit().putBoolean("auto_login", enabled).apply();
	}

	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		// 经正常入口启动，主界面据此判断应用不是在崩溃后被系统直接恢复的
		MyApplication.appHearthCheckFlag = 0;
		setContentView(R.layout.login_form);
		accountEdit = findViewById(R.id.login_form_accountEdit);
		passwordEdit = findViewById(R.id.login_form_passwordEdit);
		loginButton = findViewById(R.id.login_form_loginBtn);
		accountEdit.setText(prefs(this).getString("account", ""));
	}

	@Override
	protected void onInitViews()
	{
		loginButton.setOnClickListener(v -> login());
		findViewById(R.id.login_form_registerBtn).setOnClickListener(
				v -> startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_REGISTER));
		findViewById(R.id.login_form_forgetPswBtn).setOnClickListener(
				v -> startActivity(new Intent(this, ForgetPassWordActivity.class)));

		// Auto-login needs both the flag and a saved password, and it goes through the same
		// validation as a button tap.
		SharedPreferences p = prefs(this);
		if (p.getBoolean("auto_login", false) && p.getString("password", null) != null)
		{
			passwordEdit.setText(p.getString("password", null));
			login();
		}
	}

	private void login()
	{
		// The account is trimmed but the password is not, so spaces in a password are kept. An
		// empty field gets an error and no request is sent.
		String account = String.valueOf(accountEdit.getText()).trim();
		String password = String.valueOf(passwordEdit.getText());
		if (account.length() <= 0)
			accountEdit.setError(getResString(R.string.login_form_valid_account));
		else if (password.length() <= 0)
			passwordEdit.setError(getResString(R.string.login_form_valid_psw));
		else
			new LoginTask().execute(account, password);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 注册成功：填入新账号和密码
		if (requestCode == REQUEST_REGISTER && resultCode == RESULT_OK && data != null)
		{
			// Index 0 is the new uid and index 1 its password; only a RESULT_OK with data reaches
			// here.
			String[] uidAndPassword = ActivityIntents.getLoginResult(data);
			accountEdit.setText(uidAndPassword[0]);
			passwordEdit.setText(uidAndPassword[1]);
		}
	}

	/**
	 * HTTP login done: connects to the IM server with the issued token, and opens the main screen
	 * once the IM server accepts it (a refusal is shown by SocketConnectionListener).
	 */
	private void onLoggedIn(UserEntity user, String account, String password)
	{
		// The user is stored before the IM login starts. Account, password and auto_login are
		// saved so the next launch can log in without typing.
		getHelper().setLocalUserInfo(user);
		prefs(this).edit().putString("account", account).putString("password", password)
				.putBoolean("auto_login", true).apply();

		SocketConnectionListener connectionListener = new SocketConnectionListener(getApplicationContext());
		// MainActivity is opened and this screen finished, so back from the main screen does not
		// return here.
		connectionListener.setLoginObserver((o, code) -> {
			startActivity(new Intent(this, MainActivity.class));
			finish();
		});
		ImClient im = ImClient.getInstance();
		// All three listeners are set before im.login, so the events of this connection reach
		// them.
		im.setConnectionEventListener(connectionListener);
		im.setMessageEventListener(getHelper().getRealTimeNotifier());
		im.setMessageQoSEventListener(new MessageQoSHandler());
		im.login(HttpClientProvider.getImHost(), HttpClientProvider.getImPort(), user.getUser_uid(), user.getToken());
	}

	private class LoginTask extends LoadingTask
	{
		private String account;
		private String password;

		LoginTask()
		{
			super(LoginActivity.this, LoginActivity.this.getResString(R.string.login_form_logining));
		}

		@Override
		protected void cancelRefreshButton()
		{
			// The button is disabled while the request runs; onTaskResult enables it again before
			// the normal result handling.
			loginButton.setEnabled(false);
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			// The credentials are kept in fields so onPostExecuteImpl can pass the same values to
			// onLoggedIn.
			account = (String) params[0];
			password = (String) params[1];
			return HttpRestHelper.login(account, password);
		}

		@Override
		protected void onTaskResult(Object result)
		{
			loginButton.setEnabled(true);
			super.onTaskResult(result);
		}

		@Override
		protected void onPostExecuteImpl(Object returnValue)
		{
			// A null user covers any failed login and is shown as a wrong-password dialog; the
			// button is already enabled again.
			UserEntity user = HttpRestHelper.parseLoginResult((String) returnValue);
			if (user == null)
			{
				new AlertDialogBuilder(LoginActivity.this).setTitle(R.string.general_error)
						.setMessage(R.string.login_form_error_psw).setPositiveButton(R.string.general_ok, null).show();
				return;
			}
			onLoggedIn(user, account, password);
		}
	}
}
