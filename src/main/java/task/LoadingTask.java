/*
 * Builds on AsyncTaskBase to handle server replies. The subclass hook runs before the dialog
 * appears. onTaskResult then sends a DataFromServer reply either to an error toast or to the
 * success callback.
 */
package task;

import android.app.Activity;

import com.selsatec.android.widget.WidgetUtils;
import com.selvanor.framework.dto.DataFromServer;

/**
 * 带进度对话框的服务端请求：doInBackground返回DataFromServer，成功时把其返回值交给onPostExecuteImpl，
 * 失败时提示错误。
 */
public abstract class LoadingTask extends AsyncTaskBase
{
	public LoadingTask(android.content.Context context, String progressText)
	{
		super(context, progressText);
	}

	public LoadingTask(Activity activity, String progressText)
	{
		super(activity, progressText);
	}

	@Override
	protected void onPreExecute()
	{
		cancelRefreshButton();
		super.onPreExecute();
	}

	/**
	 * 请求发出前调用，子类在此禁用触发请求的按钮
	 */
	protected void cancelRefreshButton()
	{
	}

	@Override
	protected void onTaskResult(Object result)
	{
		// A failed reply shows its return value as the toast text, and onPostExecuteImpl is not
		// called. A result that is not a DataFromServer, including null, is passed to
		// onPostExecuteImpl unchanged.
		if (result instanceof DataFromServer && !((DataFromServer) result).isSuccess())
		{
			Object error = ((DataFromServer) result).getReturnValue();
			WidgetUtils.showToast(context, String.valueOf(error), WidgetUtils.ToastType.ERROR);
			return;
		}
		onPostExecuteImpl(result instanceof DataFromServer ? ((DataFromServer) result).getReturnValue() : result);
	}

	/**
	 * 请求成功时在主线程中处理返回值
	 */
	protected abstract void onPostExecuteImpl(Object returnValue);
}
