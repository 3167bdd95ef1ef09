/*
 * Static UI helpers shared across screens: dialogs, custom toasts, cache-directory lookup, and
 * locale and user-list checks. showDialog and showFatalError post their work to the main thread,
 * and the dialog's button leads on to relogin or ReloginClickListener. relogin hands LoginActivity
 * an observer, and that observer later calls logoutAndRestart. Failures inside these helpers are
 * logged under TAG and swallowed rather than thrown.
 */
package app.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.executor.BackgroundExecutor;
import app.util.ActivityTracker;
import app.util.AppInfoUtils;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.LoginActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public abstract class AppUtils
{
	public static final String TAG = "m";


	/**
	 * The dialog is posted to the main thread. Note that the arguments are passed to
	 * showDialogNow as message, then title.
	 */
	public static void showDialog(final Context context, final String title, final String message)
	{
		BackgroundExecutor.runOnMainThread(new Runnable()
		{
			public void run()
			{
				showDialogNow(context, message, title);
			}
		});
	}

	public static void relogin(Context context)
	{
		Context appContext = MyApplication.getInstance();
		// The observer runs when LoginActivity notifies it; it keeps the caller's context, which
		// logoutAndRestart uses only to switch auto-login off.
		Observer logoutObserver = (observable, o) -> logoutAndRestart(context, observable, o);
		LoginActivity.start(appContext, false, logoutObserver);
	}

	public static long getCurrentTimeMillis()
	{
		return System.currentTimeMillis();
	}

	/**
	 * Inflates the common_toast layout with msg as its text and a right or wrong icon picked by
	 * success, centred vertically; duration goes straight to Toast, so Toast.LENGTH_SHORT or
	 * LENGTH_LONG is expected.
	 */
	public static void showToastMessage(Context context, boolean success, String msg, int duration)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		View mView = inflater.inflate(R.layout.common_toast, null);
		((TextView)mView.findViewById(R.id.common_toast_text)).setText(msg);
		if(success)
			((ImageView)mView.findViewById(R.id.common_toast_icon)).setImageDrawable(context.getResources().getDrawable(R.drawable.common_toast_image_right));
		else
			((ImageView)mView.findViewById(R.id.common_toast_icon)).setImageDrawable(context.getResources().getDrawable(R.drawable.common_toast_image_wrong));

		Toast mToast = new Toast(context);
		mToast.setGravity(Gravity.CENTER_VERTICAL,0,0);
		mToast.setDuration(duration);
		mToast.setView(mView);
		mToast.show();
	}

	public static void showToastResource(Context context, boolean success, int resId, int duration)
	{
		showToastMessage(context, success, context.getString(resId), duration);
	}

	/**
	 * Prefers the external cache directory and falls back to the internal one when that is null,
	 * for example when external storage is unavailable; any exception is logged and yields null,
	 * so callers must check.
	 */
	public static File getCacheDirectory(Context context)
	{
		try
		{
			File cacheDir = context.getExternalCacheDir();
			if (cacheDir == null)
			{
				cacheDir = context.getCacheDir();
			}
			return cacheDir;
		}
		catch (Exception ex)
		{
			Log.w(TAG, ex);
			return null;
		}
	}

	public static File getDefaultCacheDir()
	{
		return getCacheDirectory(MyApplication.getInstance());
	}



	public static String getTodayDate()
	{
		SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormater.format(new Date());
	}

	public static void showFatalError(Context context)
	{
		BackgroundExecutor.runOnMainThread(new Runnable()
		{
			public void run()
			{
				showUnrecoverableError(context);
			}
		});
	}

	public static boolean isUserInList(String[] user_uid_list)
	{
		try
		{
			MyApplication application = MyApplication.getInstance();
			String user_uid = application.getHelper().getLocalUserInfo().getUser_uid();

			// A "0" entry matches every user, so it is checked before the local uid; any
			// exception, such as missing local user info, makes the result false.
			if(AppInfoUtils.contains(user_uid_list, "0"))
				return true;

			if(AppInfoUtils.contains(user_uid_list, user_uid))
				return true;

			return false;
		}
		catch (Exception ex)
		{
			Log.w(TAG, ex);
			return false;
		}
	}

	public static boolean isChineseLocale()
	{
		String lang = Locale.getDefault().getLanguage();
		System.out.println("[DEBUG] 此设备的语言是(getLanguage)："+lang);

		// The device language must be zh, compared without case, and the in-app setting must also
		// allow Chinese; any other language gives false.
		if((lang != null) && (lang.equalsIgnoreCase("zh")))
		{
			return LanguageSettings.isChineseEnabled();
		}
		return false;
	}

	public static boolean isSpecialUid(String uid)
	{
		// The literal is compared first, so a null uid returns false instead of throwing.
		return ("10000".equals(uid));
	}

	private static void showDialogNow(Context context, String message, String title)
	{
		try
		{
			Activity topActivity = ActivityTracker.getCurrentActivity();
			// With no tracked foreground activity there is nothing to attach the dialog to, so
			// only the message is shown as a warning toast and the title is dropped.
			if(topActivity == null)
			{
				WidgetUtils.showToast(context, message, WidgetUtils.ToastType.WARN);
				return;
			}

			// Auto-login is switched off before the dialog is shown, whether or not the user later
			// presses the button.
			LoginActivity.setAutoLoginEnabled(context, false);
			// The dialog cannot be dismissed by touching outside it; its only button calls relogin
			// with the original context.
			new AlertDialogHelper.AlertDialogBuilder(topActivity)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(context.getString(R.string.general_got_it), (dialog, which) -> onReloginClicked(context, dialog, which))
					.show()
					.setCanceledOnTouchOutside(false);
		}
		catch (Exception ex)
		{
			Log.w(TAG, ex);
		}
	}

	private static void onReloginClicked(Context context, DialogInterface dialog, int which)
	{
		relogin(context);
	}

	private static void showUnrecoverableError(Context context)
	{
		try
		{
			String title = context.getResources().getString(R.string.general_prompt);
			String message = "很遗憾，出现不可恢复故障，请退出APP后再试。";
			new AlertDialogHelper.AlertDialogBuilder(context)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(context.getResources().getString(R.string.general_ok), new ReloginClickListener(context))
					.show();
		}
		catch (Exception ex)
		{
			Log.w(TAG, ex);
		}
	}

	private static void logoutAndRestart(Context context, Observable observable, Object o)
	{
		LoginActivity.setAutoLoginEnabled(context, false);
		final Context appContext = MyApplication.getInstance();
		Intent intent = ActivityIntents.createLoginIntent(appContext);

		// Started from the application context, so a new task is required
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// setFlags above replaces the intent's flags rather than adding to them, so any flags set
		// by createLoginIntent are gone when the activity starts.
		appContext.startActivity(intent);

	}


}
