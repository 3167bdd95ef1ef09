package f0;

import android.content.Context;

import com.selvanor.chat.http.logic.dto.UserEntity;

/**
 * The logged-in session: the current user and what the app keeps for it while it runs.
 * MyApplication holds one instance (getHelper()).
 */
public class AuthSession implements com.selsatec.mall.MallConfig.ConfigProvider
{
	/** 商城的配置（服务地址、购物车等），首次使用时建立 */
	private com.selsatec.mall.MallConfig mallConfig = null;

	/**
	 * Built on first call under this instance's lock, so concurrent first calls get the same
	 * config.
	 */
	@Override
	public synchronized com.selsatec.mall.MallConfig getConfig()
	{
		if (mallConfig == null)
			mallConfig = new com.selsatec.mall.AppMallConfig(this);
		return mallConfig;
	}

	/**
	 * Held for the session's lifetime and handed to the objects built later, such as the emoji
	 * catalogue and the IM event hub.
	 */
	private final Context context;
	/** 当前登录的用户（含登录令牌），未登录时为null */
	private UserEntity localUserInfo = null;

	/**
	 * The context passed here serves every later lazy creation.
	 */
	public AuthSession(Context context)
	{
		this.context = context;
	}

	public UserEntity getLocalUserInfo()
	{
		return localUserInfo;
	}

	/** uid是否为当前登录用户 */
	public boolean isLocalUser(String uid)
	{
		// Reads the field once, so a logout between the null check and the compare cannot cause a
		// NullPointerException.
		UserEntity me = localUserInfo;
		return me != null && uid != null && uid.equals(me.getUser_uid());
	}

	/**
	 * A null here ends the login for isLocalUser and getAuthorization, but the caches and managers
	 * built for the old user are kept.
	 */
	public void setLocalUserInfo(UserEntity localUserInfo)
	{
		this.localUserInfo = localUserInfo;
	}

	/**
	 * Each getter below builds its object on first call under this instance's lock and returns the
	 * same one after.
	 */
	private com.selsatec.chat.cache.FriendCache friendCache;
	private com.selsatec.chat.cache.GroupCache groupCache;
	private com.selsatec.chat.cache.AlarmCache alarmCache;
	private com.selsatec.chat.cache.MessageCache messageCache;
	private com.selsatec.chat.cache.GroupMessageCache groupMessageCache;
	private com.selsatec.chat.cache.FaceDataProvider faceProvider;

	/** The friend list of the logged-in user. */
	public synchronized com.selsatec.chat.cache.FriendCache getFriendsListProvider()
	{
		if (friendCache == null)
			friendCache = new com.selsatec.chat.cache.FriendCache();
		return friendCache;
	}

	/** The group list of the logged-in user. */
	public synchronized com.selsatec.chat.cache.GroupCache getGroupsProvider()
	{
		if (groupCache == null)
			groupCache = new com.selsatec.chat.cache.GroupCache();
		return groupCache;
	}

	private com.selsatec.chat.logic.contact.FriendRequestCounter friendRequestManager;

	/** The unread incoming friend-request count (badge of the contacts tab). */
	public synchronized com.selsatec.chat.logic.contact.FriendRequestCounter getFriendRequestManager()
	{
		if (friendRequestManager == null)
			friendRequestManager = new com.selsatec.chat.logic.contact.FriendRequestCounter();
		return friendRequestManager;
	}

	private com.selsatec.chat.logic.alarm.impl.BbsNotifier bbsNotifier;

	/** The unread mark of the world chat (BBS). */
	public synchronized com.selsatec.chat.logic.alarm.impl.BbsNotifier getBbsNotifier()
	{
		if (bbsNotifier == null)
			bbsNotifier = new com.selsatec.chat.logic.alarm.impl.BbsNotifier();
		return bbsNotifier;
	}

	/** The conversation ("alarms") list of the logged-in user. */
	public synchronized com.selsatec.chat.cache.AlarmCache getAlarmCache()
	{
		if (alarmCache == null)
			alarmCache = new com.selsatec.chat.cache.AlarmCache();
		return alarmCache;
	}

	/** One-to-one chat messages, per peer uid. */
	public synchronized com.selsatec.chat.cache.MessageCache getMessagesProvider()
	{
		if (messageCache == null)
			messageCache = new com.selsatec.chat.cache.MessageCache();
		return messageCache;
	}

	/** Group chat messages, per group id. */
	public synchronized com.selsatec.chat.cache.GroupMessageCache getGroupMessagesProvider()
	{
		if (groupMessageCache == null)
			groupMessageCache = new com.selsatec.chat.cache.GroupMessageCache();
		return groupMessageCache;
	}

	/** The peer uid (friend or stranger) / group id of the chat screen now open, else null: no notification for it. */
	private volatile String currentChattingUid, currentChattingGroupId;

	/**
	 * volatile, so a value set by a chat screen is seen by whichever thread reads it next.
	 */
	public String getCurrentChattingUid() { return currentChattingUid; }

	public void setCurrentChattingUid(String uid) { currentChattingUid = uid; }

	public String getCurrentChattingGroupId() { return currentChattingGroupId; }

	public void setCurrentChattingGroupId(String gid) { currentChattingGroupId = gid; }

	/** The video-call screen now open (it gets the peer's end/switch signals), else null. */
	private volatile app.voice2.VoiceCallListener voiceCallListener;

	/**
	 * volatile for the same reason: the screen sets it and other threads read it.
	 */
	public app.voice2.VoiceCallListener getVoiceCallListener() { return voiceCallListener; }

	public void setVoiceCallListener(app.voice2.VoiceCallListener l) { voiceCallListener = l; }

	private app.upload.DownloadManager uploads;

	/** The queue of large-file (chunked) uploads of this session. */
	public synchronized app.upload.DownloadManager getDownloadManager()
	{
		if (uploads == null)
			uploads = new app.upload.DownloadManager();
		return uploads;
	}

	private app.chat.handler.ImSessionTasks imSessionTasks;

	/** Event, task and data-sync managers of the IM login: one object (see ImSessionTasks). */
	public synchronized app.chat.handler.ImSessionTasks getEventManager()
	{
		if (imSessionTasks == null)
			imSessionTasks = new app.chat.handler.ImSessionTasks();
		return imSessionTasks;
	}

	/**
	 * Same object as getEventManager, so all three names share one instance and its state.
	 */
	public app.chat.handler.ImSessionTasks getTaskManager()
	{
		return getEventManager();
	}

	/**
	 * Also the getEventManager object.
	 */
	public app.chat.handler.ImSessionTasks getDataSyncManager()
	{
		return getEventManager();
	}

	private chatui.GroupOperationLogger revokeTracker;

	/** Revoke commands sent and waiting for the server's acknowledgement (revokeStart / revokeCmdReceived). */
	public synchronized chatui.GroupOperationLogger getTrackerCache()
	{
		if (revokeTracker == null)
			revokeTracker = new chatui.GroupOperationLogger();
		return revokeTracker;
	}

	private app.chat.handler.ImEventHandler imEventHandler;

	/**
	 * The IM event hub of this session: gets every IM packet (register it with
	 * ImClient.setMessageEventListener) and holds the screens' observer slots for call requests,
	 * call answers/cancels and gifts (setContactObserver, setVideoStateObserver, setRealTimeVideoObserver, ...).
	 */
	public synchronized app.chat.handler.ImEventHandler getRealTimeNotifier()
	{
		// Built with the session's context on first call.
		if (imEventHandler == null)
			imEventHandler = new app.chat.handler.ImEventHandler(context);
		return imEventHandler;
	}

	/**
	 * Created with the session rather than on demand, so its getter needs no lock.
	 */
	private final ChatEventNotifier chatEventNotifier = new ChatEventNotifier();

	/** The open chat screen's "redraw the message list" observer. */
	public ChatEventNotifier getChatEventNotifier()
	{
		return chatEventNotifier;
	}

	/** One observer slot: the chat screen now open sets it; notifyRefresh tells it to redraw. */
	public static class ChatEventNotifier
	{
		/**
		 * One slot only: setting an observer replaces the last one, and null clears it.
		 */
		private volatile java.util.Observer refreshObserver;

		public void setRefreshObserver(java.util.Observer o) { refreshObserver = o; }

		public void notifyRefresh(Object data)
		{
			// Copied to a local so a screen clearing the slot between the check and the call
			// cannot cause a NullPointerException; update gets null as the Observable.
			java.util.Observer o = refreshObserver;
			if (o != null)
				o.update(null, data);
		}
	}

	/** The emoji catalogue (read from assets on first use). */
	public synchronized com.selsatec.chat.cache.FaceDataProvider getFaceProvider()
	{
		if (faceProvider == null)
			faceProvider = new com.selsatec.chat.cache.FaceDataProvider(context);
		return faceProvider;
	}

	/**
	 * The value of the Authorization header for the app's HTTP requests: the login token, or an
	 * empty string when nobody is logged in.
	 */
	public static String getAuthorization()
	{
		// Static: reads the session the application holds now, not this instance, and copes with
		// no application instance yet.
		com.selsatec.chat.MyApplication app = com.selsatec.chat.MyApplication.getInstance();
		UserEntity me = app == null ? null : app.getHelper().getLocalUserInfo();
		return me == null || me.getToken() == null ? "" : me.getToken();
	}
}
