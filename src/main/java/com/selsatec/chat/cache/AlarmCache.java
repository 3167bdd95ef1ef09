package com.selsatec.chat.cache;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.sqlite.AlarmsHistoryTable;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBody4Group;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import alarm.AlarmItem;
import f0.AuthSession;

/**
 * The conversation ("alarms") list of the logged-in user: an observable list of alarm.AlarmItem,
 * pinned items first, then the most recent first, kept in the alarms_history table
 * (sqlite.AlarmsHistoryTable) per user. Alarm types: 1 friend requests, 2 user, 4 friend chat,
 * 6 world channel, 7 Q&amp;A, 8 stranger chat, 9 group chat.
 */
public class AlarmCache
{
	private static final String TAG = "AlarmCache";

	public static final int TYPE_FRIEND_REQUEST = 1;
	public static final int TYPE_FRIEND_CHAT = 4;
	public static final int TYPE_WORLD_CHANNEL = 6;
	public static final int TYPE_QNA = 7;
	public static final int TYPE_STRANGER_CHAT = 8;
	public static final int TYPE_GROUP_CHAT = 9;

	private final ArrayListObservable alarms = new ArrayListObservable();
	private final Notifier notifier = new Notifier();
	/** the user whose rows the list holds (null: not loaded) */
	private String loadedFor = null;

	/** The app's alarm cache (of the logged-in session). */
	private static AlarmCache of(Context ctx)
	{
		return MyApplication.getInstanceFrom(ctx).getHelper().getAlarmCache();
	}

	/** System-defined entries (friend requests, world channel, Q&amp;A) that the user can't delete. */
	public static boolean isPendingType(int alarmType)
	{
		return alarmType == TYPE_FRIEND_REQUEST || alarmType == TYPE_WORLD_CHANNEL || alarmType == TYPE_QNA;
	}

	/** Records a message the local user sent to a friend (no unread count). */
	public static void addFriendAlarm(Context ctx, int msgType, String uid, String nick, String content)
	{
		of(ctx).upsert(ctx, TYPE_FRIEND_CHAT, uid, nick, preview(ctx, content, msgType), 0, 0, false);
	}

	/** Records a message the local user sent to a group (no unread count). */
	public static void addGroupAlarm(Context ctx, int msgType, String gid, String gname, String content)
	{
		of(ctx).upsert(ctx, TYPE_GROUP_CHAT, gid, gname, preview(ctx, content, msgType), 0, 0, false);
	}

	/** Records a message the local user sent to a stranger (no unread count). */
	public static void addStrangerAlarm(Context ctx, int msgType, String uid, String nick, String content)
	{
		of(ctx).upsert(ctx, TYPE_STRANGER_CHAT, uid, nick, preview(ctx, content, msgType), 0, 0, false);
	}

	/**
	 * Clears the chat history behind an alarm: the cached messages (and, when deleteLocal, their
	 * database rows) of the friend/stranger (types 4, 8) or group (9).
	 */
	public static void deleteAlarmData(Context ctx, int alarmType, String dataId, boolean deleteLocal, boolean notify)
	{
		AuthSession s = MyApplication.getInstanceFrom(ctx).getHelper();
		if (alarmType == TYPE_GROUP_CHAT)
			s.getGroupMessagesProvider().refreshObservable(ctx, dataId, deleteLocal, notify);
		else
			s.getMessagesProvider().refreshObservable(ctx, dataId, deleteLocal, notify);
	}

	/** Pins (or unpins) the chat of type/dataId, creating its entry (with title) when missing. */
	public static void setAlwaysTopNow(Context ctx, boolean alwaysTop, int alarmType, String dataId, String title)
	{
		AlarmCache c = of(ctx);
		AlarmItem a = c.getAlarm(alarmType, dataId);
		if (a == null)
			a = c.upsert(ctx, alarmType, dataId, title, null, 0, 0, false);
		c.setAlwaysTop(ctx, alwaysTop, a);
	}

	private static String preview(Context ctx, String content, int msgType)
	{
		try
		{
			return MessageExt.parseMessageContentPreview(ctx, content, msgType);
		}
		catch (RuntimeException e)
		{
			return content;
		}
	}

	//------------------------------------------------------------------ list

	/** The list (loaded from the database for the logged-in user on first use). */
	public ArrayListObservable getList()
	{
		ensureLoaded(MyApplication.getInstance());
		return alarms;
	}

	private synchronized void ensureLoaded(Context ctx)
	{
		UserEntity me = MyApplication.getInstanceFrom(ctx).getHelper().getLocalUserInfo();
		String uid = me == null ? null : me.getUser_uid();
		if (uid == null || uid.equals(loadedFor))
			return;
		loadedFor = uid;
		ArrayList<AlarmItem> rows = new ArrayList<>();
		AlarmsHistoryTable t = AlarmsHistoryTable.getInstance(ctx);
		try
		{
			t.openDatabase();
			// oldest first from the table: insert each at the head of its part of the list
			for (AlarmItem a : t.findHistory(AlarmsHistoryTable.FindHistotyType.IncludeAll))
				rows.add(insertIndex(rows, a), a);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			t.close();
		}
		alarms.putData(rows, true);
	}

	/** Where a to-be-newest item goes: after the pinned items (or at the very top when pinned). */
	private static int insertIndex(ArrayList list, AlarmItem a)
	{
		if (a.isAlwaysTop())
			return 0;
		int i = 0;
		while (i < list.size() && ((AlarmItem) list.get(i)).isAlwaysTop())
			i++;
		return i;
	}

	public int findIndex(int alarmType, String dataId)
	{
		ArrayList list = getList().getDataList();
		for (int i = 0; i < list.size(); i++)
		{
			AlarmItem a = (AlarmItem) list.get(i);
			if (a.getAlarmType() == alarmType && (dataId == null || dataId.equals(a.getDataId())))
				return i;
		}
		return -1;
	}

	public AlarmItem getAlarm(int alarmType, String dataId)
	{
		int i = findIndex(alarmType, dataId);
		return i < 0 ? null : (AlarmItem) alarms.get(i);
	}

	/**
	 * Adds or updates the entry of type/dataId and moves it to the top of its part of the list.
	 *
	 * @param content     preview text; null keeps the old one
	 * @param time        message time in ms; 0 or less = now
	 * @param unreadDelta added to the unread count
	 * @return the entry
	 */
	public synchronized AlarmItem upsert(Context ctx, int alarmType, String dataId, String title, String content,
			long time, int unreadDelta, boolean atMe)
	{
		int i = findIndex(alarmType, dataId);
		AlarmItem a = i < 0 ? new AlarmItem() : (AlarmItem) alarms.remove(i, false);
		a.setAlarmType(alarmType);
		a.setDataId(dataId);
		if (title != null)
			a.setTitle(title);
		if (content != null)
			a.setAlarmContent(content);
		a.setDate(time > 0 ? time : System.currentTimeMillis());
		a.setFlagNum(String.valueOf(Math.max(0, unread(a) + unreadDelta)));
		a.setAtMe(a.isAtMe() || atMe);
		alarms.insert(insertIndex(alarms.getDataList(), a), a, true);
		save(ctx, a, i < 0);
		notifier.changed();
		return a;
	}

	private static int unread(AlarmItem a)
	{
		return util.StringUtils.getIntValue(a.getFlagNum(), 0);
	}

	/** An incoming friend message (or its revoke, unreadDelta 0). */
	public AlarmItem upsertFriendAlarm(Context ctx, String uid, String nick, String content, long time, int unreadDelta)
	{
		return upsert(ctx, TYPE_FRIEND_CHAT, uid, nick, content, time, unreadDelta, false);
	}

	/** An incoming stranger message (msgType is the message's type; content is raw). */
	public AlarmItem addChatAlarm(Context ctx, int msgType, String uid, String nick, String content, long time, int unreadDelta)
	{
		return upsert(ctx, TYPE_STRANGER_CHAT, uid, nick, preview(ctx, content, msgType), time, unreadDelta, false);
	}

	/** An incoming group message: title is the group's name, preview "nick: text". */
	public AlarmItem upsertGroupAlarm(int msgType, String gid, String senderUid, String senderNick, String content,
			long time, int unreadDelta, boolean atMe)
	{
		Context ctx = MyApplication.getInstance();
		GroupEntity g = MyApplication.getInstance().getHelper().getGroupsProvider().findGroup(gid);
		String text = preview(ctx, content, msgType);
		return upsert(ctx, TYPE_GROUP_CHAT, gid, g == null ? null : g.getG_name(),
				senderNick == null || senderNick.isEmpty() ? text : senderNick + ": " + text, time, unreadDelta, atMe);
	}

	/** A message in the world channel (its fixed entry). */
	public AlarmItem notifyGuestMessage(MsgBody4Group body, int unreadDelta)
	{
		Context ctx = MyApplication.getInstance();
		String text = preview(ctx, body.getM(), body.getTy());
		if (unreadDelta > 0)
			MyApplication.getInstance().getHelper().getBbsNotifier().setUnread(true);
		return upsert(ctx, TYPE_WORLD_CHANNEL, GroupEntity.DEFAULT_GROUP_ID_FOR_BBS, GroupCache.createWorldGroup().getG_name(),
				body.getNickName() == null ? text : body.getNickName() + ": " + text, 0, unreadDelta, false);
	}

	/** An entry for a user (e.g. a stranger found by search: type 8). */
	public AlarmItem addUserAlarm(int alarmType, String uid, String nick, String avatarFileName, boolean notify)
	{
		AlarmItem a = upsert(MyApplication.getInstance(), alarmType, uid, nick, null, 0, 0, false);
		a.setAvatarFileName(avatarFileName);
		return a;
	}

	/** The friend-request entry: newest requester, time and unread requests (replaces the count). */
	public AlarmItem addFriendCheck(String uid, String nick, long time, int unread, boolean notify, boolean atMe)
	{
		Context ctx = MyApplication.getInstance();
		AlarmItem old = getAlarm(TYPE_FRIEND_REQUEST, null);
		int delta = unread - (old == null ? 0 : unread(old));
		AlarmItem a = upsert(ctx, TYPE_FRIEND_REQUEST, uid, nick, nick, time, delta, atMe);
		return a;
	}

	/** Removes the friend-request entry. */
	public void clearFriendCheck()
	{
		int i = findIndex(TYPE_FRIEND_REQUEST, null);
		if (i >= 0)
			removeAlarm(MyApplication.getInstance(), i, true);
	}

	/** Adds delta (may be negative) to the unread count of the entry of type/dataId (dataId null = any). */
	public void addUnreadCount(int alarmType, String dataId, int delta)
	{
		AlarmItem a = getAlarm(alarmType, dataId);
		if (a != null)
			updateUnreadCount(alarmType, a.getDataId(), Math.max(0, unread(a) + delta), true);
	}

	/** Sets the unread count of the entry of type/dataId (e.g. 0 when its chat is opened). */
	public void updateUnreadCount(int alarmType, String dataId, int count, boolean save)
	{
		AlarmItem a = getAlarm(alarmType, dataId);
		if (a == null)
			return;
		a.setFlagNum(String.valueOf(count));
		if (count == 0)
			a.setAtMe(false);
		changed(a, save);
	}

	/** Marks an entry read (unread 0) or unread (1). */
	public void setReadStatus(Context ctx, AlarmItem a, boolean read)
	{
		if (a == null)
			return;
		a.setFlagNum(read ? "0" : "1");
		if (read)
			a.setAtMe(false);
		changed(a, true);
	}

	/** Sets the preview text (null = empty) and, when time &gt;= 0, the time. */
	public void updateAlarmContent(int alarmType, String dataId, String content, long time, boolean save)
	{
		AlarmItem a = getAlarm(alarmType, dataId);
		if (a == null)
			return;
		a.setAlarmContent(content == null ? "" : content);
		if (time >= 0)
			a.setDate(time);
		changed(a, save);
	}

	public String getAlarmTitle(int alarmType, String dataId)
	{
		AlarmItem a = getAlarm(alarmType, dataId);
		return a == null ? null : a.getTitle();
	}

	public void setAlarmTitleAndSave(int alarmType, String dataId, String title, boolean save)
	{
		AlarmItem a = getAlarm(alarmType, dataId);
		if (a == null)
			return;
		a.setTitle(title);
		changed(a, save);
	}

	/** True when the chat with uid (friend or stranger) is pinned. */
	public boolean isUserAlarmEnabled(String uid)
	{
		AlarmItem a = getAlarm(TYPE_FRIEND_CHAT, uid);
		if (a == null)
			a = getAlarm(TYPE_STRANGER_CHAT, uid);
		return a != null && a.isAlwaysTop();
	}

	/** Pins or unpins an entry (moves it accordingly). */
	public synchronized void setAlwaysTop(Context ctx, boolean alwaysTop, AlarmItem a)
	{
		int i = alarms.getDataList().indexOf(a);
		if (a == null || i < 0)
			return;
		alarms.remove(i, false);
		a.setAlwaysTop(alwaysTop);
		alarms.insert(insertIndex(alarms.getDataList(), a), a, true);
		AlarmsHistoryTable t = AlarmsHistoryTable.getInstance(ctx);
		try
		{
			t.openDatabase();
			t.updateAlwaysTopRecord(a);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			t.close();
		}
	}

	/** Removes the entry at index (and its row). */
	public synchronized void removeAlarm(Context ctx, int index, boolean notify)
	{
		AlarmItem a = (AlarmItem) alarms.remove(index, notify);
		if (a == null)
			return;
		AlarmsHistoryTable t = AlarmsHistoryTable.getInstance(ctx);
		try
		{
			t.openDatabase();
			t.deleteRecord(a.getAlarmType(), a.getDataId());
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			t.close();
		}
		notifier.changed();
	}

	/** Removes every entry (and, when deleteLocal, every row of the user). */
	public synchronized void clearAllAlarms(Context ctx, boolean deleteLocal)
	{
		ArrayList all = new ArrayList(getList().getDataList());
		alarms.clear(true);
		if (deleteLocal)
		{
			AlarmsHistoryTable t = AlarmsHistoryTable.getInstance(ctx);
			try
			{
				t.openDatabase();
				for (Object o : all)
					t.deleteRecord(((AlarmItem) o).getAlarmType(), ((AlarmItem) o).getDataId());
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
			finally
			{
				t.close();
			}
		}
		notifier.changed();
	}

	/** Sum of the unread counts. */
	public int getTotalUnread()
	{
		int n = 0;
		for (Object o : new ArrayList(getList().getDataList()))
			n += unread((AlarmItem) o);
		return n;
	}

	public Notifier getNotifier()
	{
		return notifier;
	}

	private void changed(AlarmItem a, boolean save)
	{
		alarms.notifyObservers(new ArrayListObservable.UpdateDataToObserver(ArrayListObservable.UpdateTypeToObserver.set, a));
		if (save)
			save(MyApplication.getInstance(), a, false);
		notifier.changed();
	}

	private void save(Context ctx, AlarmItem a, boolean isNew)
	{
		AlarmsHistoryTable t = AlarmsHistoryTable.getInstance(ctx);
		try
		{
			t.openDatabase();
			if (isNew)
				t.saveRecord(a);
			else
				t.updateRecord(a);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			t.close();
		}
	}

	/**
	 * Tells one observer (the main screen) about the summary of the list: an AlarmItem with the
	 * total unread count (flagNum) and the newest entry's preview.
	 */
	public class Notifier extends Observable
	{
		private Observer observer;
		private boolean unread = false;

		public void setObserver(Observer observer)
		{
			this.observer = observer;
		}

		/** Sets the "has unread" mark (false also after clearing everything). */
		public void setUnread(boolean unread)
		{
			this.unread = unread;
			changed();
		}

		public AlarmItem getSummary()
		{
			AlarmItem s = new AlarmItem();
			int total = getTotalUnread();
			s.setFlagNum(String.valueOf(total));
			s.setAtMe(unread || total > 0);
			if (alarms.size() > 0)
			{
				AlarmItem top = (AlarmItem) alarms.get(0);
				s.setTitle(top.getTitle());
				s.setAlarmContent(top.getAlarmContent());
				s.setDate(top.getDate());
			}
			return s;
		}

		void changed()
		{
			if (observer != null)
				observer.update(this, getSummary());
		}
	}
}
