/*
 * Sends and receives four broadcasts inside this app. Senders put their extras on an Intent and go
 * through send, which limits delivery to this package. Listeners subscribe either to the three
 * refresh actions (registerReceiver and register use the same filter) or to the revoke action
 * (registerBroadcastReceiver). Every unregister method ends in unregisterQuietly, so any
 * unregister variant undoes any register variant made on the same Context.
 */
package app.ui.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

/**
 * 应用内广播：好友备注修改、群名称修改、位置预览图已保存（这三种界面刷新通知用registerReceiver/register收听，
 * 收听方按各自的extra过滤），以及消息撤回已送达（用registerBroadcastReceiver收听）。广播只发给本应用。
 */
public abstract class ReceiverUtils
{
	private static final String TAG = ReceiverUtils.class.getSimpleName();

	public static final String ACTION_FRIEND_CHANGED = "com.selsatec.chat.action.FRIEND_CHANGED";
	public static final String ACTION_GROUP_NAME_CHANGED = "com.selsatec.chat.action.GROUP_NAME_CHANGED";
	public static final String ACTION_LOCATION_PREVIEW_SAVED = "com.selsatec.chat.action.LOCATION_PREVIEW_SAVED";
	public static final String ACTION_MESSAGE_REVOKED = "com.selsatec.chat.action.MESSAGE_REVOKED";

	// ---- 发送 ----
	public static void notifyFriendChanged(Context context, String friendUid, String nicknameWithRemark)
	{
		// The extra names are what receivers read back, so sender and receiver must use the same
		// strings.
		send(context, new Intent(ACTION_FRIEND_CHANGED).putExtra("friend_uid", friendUid)
				.putExtra("friend_nickname_with_remark", nicknameWithRemark));
	}

	public static void showGroupNameChanged(Context context, String gid, String newGroupName)
	{
		send(context, new Intent(ACTION_GROUP_NAME_CHANGED).putExtra("gid", gid).putExtra("newGroupName", newGroupName));
	}

	/** 位置消息的地图预览图已保存到本地缓存目录：通知聊天界面刷新 */
	public static void addToLocalCache(Context context, String fileName)
	{
		send(context, new Intent(ACTION_LOCATION_PREVIEW_SAVED).putExtra("fname", fileName));
	}

	public static void notifyMessageRevoked(Context context, String fpForRevokeCmd, String fpForMessage)
	{
		send(context, new Intent(ACTION_MESSAGE_REVOKED).putExtra("fp_for_revoke_cmd", fpForRevokeCmd)
				.putExtra("fp_for_message", fpForMessage));
	}

	// ---- 收听 ----
	public static void registerReceiver(Context context, BroadcastReceiver receiver)
	{
		// One filter carries three actions, so a receiver has to check getAction() before reading
		// the extras.
		IntentFilter filter = new IntentFilter(ACTION_FRIEND_CHANGED);
		filter.addAction(ACTION_GROUP_NAME_CHANGED);
		filter.addAction(ACTION_LOCATION_PREVIEW_SAVED);
		register(context, receiver, filter);
	}

	public static void unregisterReceiver(Context context, BroadcastReceiver receiver)
	{
		unregisterQuietly(context, receiver);
	}

	public static void register(Context context, BroadcastReceiver receiver)
	{
		// Same as registerReceiver; both names subscribe to the three refresh actions.
		registerReceiver(context, receiver);
	}

	public static void unregister(Context context, BroadcastReceiver receiver)
	{
		unregisterQuietly(context, receiver);
	}

	public static void registerBroadcastReceiver(Context context, BroadcastReceiver receiver)
	{
		register(context, receiver, new IntentFilter(ACTION_MESSAGE_REVOKED));
	}

	public static void unregisterBroadcastReceiver(Context context, BroadcastReceiver receiver)
	{
		unregisterQuietly(context, receiver);
	}

	private static void send(Context context, Intent intent)
	{
		// setPackage makes the broadcast go only to receivers in this package.
		context.sendBroadcast(intent.setPackage(context.getPackageName()));
	}

	private static void register(Context context, BroadcastReceiver receiver, IntentFilter filter)
	{
		// A null receiver is ignored rather than passed to the system.
		if (receiver == null)
			return;
		// From API 33 a receiver registered at run time must state whether it is exported;
		// RECEIVER_NOT_EXPORTED keeps other apps' broadcasts from reaching it.
		if (Build.VERSION.SDK_INT >= 33)
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			context.registerReceiver(receiver, filter);
	}

	private static void unregisterQuietly(Context context, BroadcastReceiver receiver)
	{
		if (receiver == null)
			return;
		try
		{
			// Unregistering a receiver that is not registered throws IllegalArgumentException;
			// catching it lets a second unregister, or one made before register, just log a
			// warning.
			context.unregisterReceiver(receiver);
		}
		catch (IllegalArgumentException e)
		{
			Log.w(TAG, "receiver was not registered", e);
		}
	}
}
