/*
 * Dialog button listener that opens LoginActivity with true and no observer; any exception from
 * starting it is logged as an error under AppUtils.TAG rather than thrown.
 */
package app.ui.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.selsatec.chat.logic.main.LoginActivity;

class ReloginClickListener implements DialogInterface.OnClickListener
{

	final Context context;

	ReloginClickListener(Context context)
	{
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		try
		{
			LoginActivity.start(context, true, null);
		}
		catch (Exception ex)
		{
			Log.e(AppUtils.TAG, ex.getMessage(), ex);
		}
	}
}
