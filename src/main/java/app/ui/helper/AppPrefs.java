/*
 * Keeps small settings in one private SharedPreferences file: global tone and alert switches, a
 * notify flag for each chat keyed by a prefix plus the chat id, and the time the friend-request
 * list was last read. Each read and write reopens the file through prefs. Writes use apply, so
 * readers see the new value at once while the disk write happens later. Group silence is stored as
 * the inverse of the same per-chat notify flag, so each chat has one key.
 */
package app.ui.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地偏好设置：全局提示音/提醒开关、每个会话（好友、陌生人或群，按id）的消息提醒开关、好友请求的已读时间。
 * 会话提醒只存一个值"notify"（默认开）。
 */
public abstract class AppPrefs
{
	private static final String FILE = "app_prefs";
	private static final String KEY_MSG_TONE = "__msg_tone__";
	private static final String KEY_ALERT = "__alert__";
	private static final String KEY_NOTIFY = "__msg_notify__";
	private static final String KEY_FRIEND_REQ_READ = "__friend_req_last_read__";

	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue)
	{
		return prefs(context).getBoolean(key, defaultValue);
	}

	public static void putBoolean(Context context, String key, boolean value)
	{
		prefs(context).edit().putBoolean(key, value).apply();
	}

	// ---- 全局：消息提示音（"我的"界面的开关）与通知的震动/闪光 ----
	public static boolean isMsgToneOpen(Context context)
	{
		return getBoolean(context, KEY_MSG_TONE, true);
	}

	public static void setMsgToneOpen(Context context, boolean open)
	{
		putBoolean(context, KEY_MSG_TONE, open);
	}

	public static boolean isAlertEnabled(Context context)
	{
		return getBoolean(context, KEY_ALERT, true);
	}

	// ---- 每个会话：是否提醒（false即"消息免打扰"） ----
	public static void setMsgNotify(Context context, boolean notify, String id)
	{
		// The key is the prefix followed by the id, e.g. id "42" gives "__msg_notify__42"; a null
		// id is appended as the text "null".
		putBoolean(context, KEY_NOTIFY + id, notify);
	}

	public static boolean isMsgNotify(Context context, String id)
	{
		// Defaults to true, so a chat that was never set is notified.
		return getBoolean(context, KEY_NOTIFY + id, true);
	}

	public static void setGroupSilent(Context context, boolean silent, String gid)
	{
		// Writes the same key as setMsgNotify, so the two calls on one gid overwrite each other.
		setMsgNotify(context, !silent, gid);
	}

	public static boolean isGroupSilent(Context context, String gid)
	{
		return !isMsgNotify(context, gid);
	}

	// ---- 好友请求列表最后一次查看的时间（毫秒），比它新的请求算未读 ----
	public static long getLastReadTime(Context context)
	{
		// Defaults to 0, so before the list is first read every request with a positive time
		// counts as unread.
		return prefs(context).getLong(KEY_FRIEND_REQ_READ, 0);
	}

	public static void setLastReadTime(Context context, long millis)
	{
		prefs(context).edit().putLong(KEY_FRIEND_REQ_READ, millis).apply();
	}
}
