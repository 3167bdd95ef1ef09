/*
 * Shows a progress dialog with a watchdog timer. Showing posts a timeout on the main-thread
 * handler, and every call to setProgressShowing first cancels that timeout and dismisses the old
 * dialog, so at most one dialog and one pending timeout exist. If the timeout fires while a dialog
 * is up, the dialog is closed, the error observer gets update(null, null), and onFinished runs for
 * subclasses.
 */
package app.widgets;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selsatec.android.widget.AProgressDialog;

import java.util.Observer;

/**
 * 带超时的等待提示框：setProgressShowing(true)显示，超过timeoutMs仍未被隐藏时关掉它、通知错误观察者，
 * 再调用onFinished。只在主线程中使用。
 */
public class ProgressDialogHelper
{
	private static final String TAG = ProgressDialogHelper.class.getSimpleName();

	protected final Activity context;
	private final String message;
	private final int timeoutMs;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable timeout = this::onTimeout;
	private AProgressDialog dialog = null;
	private Observer errorObserver = null;

	public ProgressDialogHelper(Activity context, String message, int timeoutMs)
	{
		this.context = context;
		this.message = message;
		this.timeoutMs = timeoutMs;
	}

	public void setErrorObserver(Observer errorObserver)
	{
		this.errorObserver = errorObserver;
	}

	public boolean isProgressShowing()
	{
		return dialog != null && dialog.isShowing();
	}

	public void setProgressShowing(boolean show)
	{
		// Cancelling first means showing twice restarts the timer, rather than leaving an earlier
		// timeout that would close the new dialog.
		handler.removeCallbacks(timeout);
		if (dialog != null)
		{
			try
			{
				dialog.dismiss();
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
			dialog = null;
		}
		if (show)
		{
			dialog = new AProgressDialog(context, message);
			dialog.show();
			handler.postDelayed(timeout, timeoutMs);
		}
	}

	/** 等待超时结束后调用（错误观察者已被通知） */
	protected void onFinished()
	{
	}

	private void onTimeout()
	{
		// The dialog may already have been hidden through setProgressShowing(false); then nothing
		// is reported.
		if (dialog == null)
			return;
		setProgressShowing(false);
		if (errorObserver != null)
			errorObserver.update(null, null);
		onFinished();
	}
}
