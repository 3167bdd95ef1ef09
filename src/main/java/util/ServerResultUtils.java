/*
 * Turns a server reply into a success flag. On failure with a context, it also shows an error
 * toast whose text is the reply's return value, or a generic message.
 */
package util;

import android.content.Context;

import com.selsatec.android.widget.WidgetUtils;
import com.selvanor.framework.dto.DataFromServer;

/**
 * 检查服务端的应答。
 */
public abstract class ServerResultUtils
{
	/**
	 * @return 应答成功时为true；失败时（context不为null）以toast提示服务端给出的错误说明并返回false
	 */
	public static boolean check(DataFromServer result, Context context)
	{
		if (result != null && result.isSuccess())
			return true;
		if (context != null)
		{
			// A null reply has no return value, so the toast falls back to the generic text.
			Object error = result == null ? null : result.getReturnValue();
			WidgetUtils.showToast(context, error == null ? "Request failed" : String.valueOf(error),
					WidgetUtils.ToastType.ERROR);
		}
		return false;
	}
}
