/*
 * Runs work off the main thread through the platform AsyncTask, with a progress dialog around it
 * when showDialog is set. onPreExecute creates and shows the dialog on the main thread, a
 * subclass's doInBackground produces the result, and onPostExecute dismisses the dialog before
 * passing the result on. The dialog field is the only state shared by the two main-thread
 * callbacks.
 */
package task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.android.widget.AProgressDialog;

/**
 * 后台任务：doInBackground在工作线程中运行，结果交给主线程的onTaskResult；可在运行期间显示进度对话框。
 */
public abstract class AsyncTaskBase extends AsyncTask<Object, Integer, Object>
{
	protected Context context;
	private String progressText = null;
	private boolean showDialog = false;
	private AProgressDialog progressDialog = null;

	public AsyncTaskBase(Context context)
	{
		// The one-argument form shows the dialog; with no progressText the dialog message is an
		// empty string.
		this(context, true);
	}

	public AsyncTaskBase(Context context, boolean showDialog)
	{
		this.context = context;
		this.showDialog = showDialog;
	}

	public AsyncTaskBase(Context context, String progressText)
	{
		this(context, true);
		this.progressText = progressText;
	}

	public AsyncTaskBase setShowDialog(boolean showDialog)
	{
		this.showDialog = showDialog;
		return this;
	}

	@Override
	protected void onPreExecute()
	{
		if (showDialog)
		{
			// If creating or showing the dialog throws, the error is only logged, so the task
			// still runs without a dialog.
			try
			{
				progressDialog = new AProgressDialog(context, progressText == null ? "" : progressText);
				progressDialog.show();
			}
			catch (Exception e)
			{
				Log.w(AsyncTaskBase.class.getSimpleName(), e);
			}
		}
	}

	@Override
	protected void onPostExecute(Object result)
	{
		// progressDialog is still null when showDialog was false or creation failed. Clearing the
		// field afterwards means the next task run starts with no dialog.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		progressDialog = null;
		onTaskResult(result);
	}

	/**
	 * 在主线程中处理doInBackground的返回值
	 */
	protected void onTaskResult(Object result)
	{
	}
}
