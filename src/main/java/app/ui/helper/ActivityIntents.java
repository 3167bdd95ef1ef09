package app.ui.helper;

import android.content.Context;
import android.content.Intent;

import com.selsatec.chat.logic.register.RegisterSuccessActivity;
import com.selvanor.chat.http.logic.dto.UserRegisterDTO;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;

/**
 * Builds the intents between the app's screens and reads their extras.
 */
public abstract class ActivityIntents
{
	public static Intent newRegisterSuccessIntent(Context context, UserRegisterDTO dto)
	{
		return new Intent(context, RegisterSuccessActivity.class).putExtra("__registerDto__", dto);
	}

	public static UserRegisterDTO getRegisterDto(Intent intent)
	{
		return (UserRegisterDTO) intent.getSerializableExtra("__registerDto__");
	}

	/**
	 * 注册成功后交回登录界面的账号和密码
	 */
	public static Intent newLoginResultIntent(Context context, String uid, String password)
	{
		return new Intent().putExtra("__uid__", uid).putExtra("__password__", password);
	}

	/**
	 * @return {uid, password}
	 */
	public static String[] getLoginResult(Intent intent)
	{
		return new String[]{intent.getStringExtra("__uid__"), intent.getStringExtra("__password__")};
	}

	// ---- Screens are named by class name so that this hub does not tie the build of every screen together ----
	private static final String P = "com.selsatec.chat.logic.";
	private static final String FRIEND_CHAT = P + "chat_friend.FriendChattingActivity";
	private static final String GROUP_CHAT = P + "chat_group.GroupChattingActivity";
	private static final String TEMP_CHAT = P + "chat_guest.TempChattingActivity";
	private static final String CHAT_INFO = P + "sns_friend.ChatInfoActivity";
	private static final String FRIEND_INFO = P + "sns_friend.FriendInfoActivity";
	private static final String FRIEND_REQ_PROCESS = P + "sns_friend.FriendReqProcessActivity";
	private static final String FRIEND_REQ_LIST = P + "sns_friend.FriendsReqListActivity";
	private static final String FIND_FRIEND_FORM = P + "sns_friend.FindFriendFormActivity";
	private static final String INVITE_FRIEND = P + "sns_friend.InviteFriendActivity";
	private static final String REMARK_EDIT = P + "sns_friend.FriendRemarkEditActivity";
	private static final String GROUPS = P + "sns_group.GroupsActivity";
	private static final String GROUP_MEMBER = P + "sns_group.GroupMemberActivity";
	private static final String JOIN_GROUP = P + "sns_group.JoinGroupActivity";
	private static final String VIDEO_CALL_COME = P + "chat_friend.vv.VideoCallComeActivity";
	private static final String VIDEO_CALL_OUT = P + "chat_friend.vv.VideoCallOutActivity";
	private static final String GIFTS_HISTORY = P + "chat_friend.gift.GiftsHistoryActivity";
	private static final String FILE_VIEWER = P + "chat_root.sendfile.BigFileViewerActivity";
	private static final String IMAGE_PREVIEW = P + "chat_root.sendimg.PreviewAndSendActivity";
	private static final String LOCATION_GET = P + "chat_root.sendlocation.GetLocationActivity";
	private static final String LOCATION_VIEW = P + "chat_root.sendlocation.ViewLocationActivity";
	private static final String TARGET_CHOOSE = P + "chat_root.targetchoose.TargetChooseActivity";
	private static final String SHORT_VIDEO_RECORD = P + "chat_root.shortvideo.ShortVideoRecordActivity";
	private static final String PHOTOS = P + "profile.photo.PhotosViewActivity";
	private static final String VOICES = P + "profile.voice.PVoiceViewActivity";
	private static final String QR_GENERATE = P + "qrcode.QRCodeGenerateActivity";
	private static final String QR_SCAN = P + "qrcode.QRCodeScanActivity";
	private static final String MAIN = P + "main.MainActivity";
	private static final String LOGIN = P + "main.LoginActivity";
	private static final String WEB = "com.selsatec.android.widget.CommonWebActivity2";

	/** 界面参数按位置放在一个列表里，由目标界面的parse*方法按同样的位置读出 */
	private static final String ARGS = "__args__";

	private static Intent screen(Context context, String className, Object... args)
	{
		Intent intent = new Intent().setClassName(context, className);
		ArrayList<Object> list = new ArrayList<Object>();
		for (Object a : args)
			list.add(a);
		return intent.putExtra(ARGS, list);
	}

	private static ArrayList args(Intent intent)
	{
		ArrayList list = intent == null ? null : (ArrayList) intent.getSerializableExtra(ARGS);
		return list == null ? new ArrayList() : list;
	}

	// ---- friend chat: [uid, fromNotification, requestTime] ----
	public static Intent createChatIntent(Context context, String uid, boolean fromNotification, long requestTime)
	{
		return screen(context, FRIEND_CHAT, uid, fromNotification, requestTime);
	}

	public static Intent createChatIntent(Context context, String uid)
	{
		return createChatIntent(context, uid, false, 0L);
	}

	public static Intent createSimpleChatIntent(Context context, String uid)
	{
		return createChatIntent(context, uid);
	}

	public static Intent createFriendChatIntent(Context context, String uid)
	{
		return createChatIntent(context, uid);
	}

	public static Intent buildFriendChattingIntent(Context context, String uid)
	{
		return createChatIntent(context, uid);
	}

	public static Intent createRealtimeVoiceChatIntent(Context context, String uid, boolean fromNotification, long requestTime)
	{
		return createChatIntent(context, uid, fromNotification, requestTime);
	}

	public static ArrayList parseChatIntentExtras(Intent intent)
	{
		return args(intent);
	}

	// ---- chat info: [uid, nickname] ----
	public static Intent createChatInfoIntent(Context context, String uid, String nickname)
	{
		return screen(context, CHAT_INFO, uid, nickname);
	}

	/** FriendChattingActivity opens its chat info screen with this (request 1017) */
	public static Intent createChatIntent(Context context, String uid, String nickname)
	{
		return createChatInfoIntent(context, uid, nickname);
	}

	public static ArrayList getChatArgs(Intent intent)
	{
		return args(intent);
	}

	// ---- group chat: [gid, name]; the world chat (BBS) is gid "-1" ----
	public static Intent createGroupChatIntent(Context context, String gid, String name)
	{
		return screen(context, GROUP_CHAT, gid, name);
	}

	public static Intent createGroupChatIntent(Context context, GroupEntity group)
	{
		return createGroupChatIntent(context, group.getG_id(), group.getG_name());
	}

	public static Intent createBbsIntent(Context context, int unused, boolean unused2)
	{
		return createGroupChatIntent(context, "-1", "BBS");
	}

	public static ArrayList parseChatParams(Intent intent)
	{
		return args(intent);
	}

	// ---- temp (stranger) chat: [uid, nickname, sourceType] ----
	public static Intent createTempChatIntent(Context context, String uid, String nickname)
	{
		return screen(context, TEMP_CHAT, uid, nickname, 0);
	}

	public static Intent buildTempChattingIntent(Context context, String uid, String nickname)
	{
		return createTempChatIntent(context, uid, nickname);
	}

	public static ArrayList parseTempChatIntent(Intent intent)
	{
		return args(intent);
	}

	// ---- user info: [UserEntity] ----
	public static Intent createUserInfoIntent(Context context, UserEntity user)
	{
		return screen(context, FRIEND_INFO, user);
	}

	public static Intent buildUserIntent(Context context, UserEntity user)
	{
		return createUserInfoIntent(context, user);
	}

	/** The cached friend when uid is one, else a user known only by uid */
	public static Intent createFriendInfoIntent(Context context, String uid)
	{
		UserEntity friend = MyApplication.getInstanceFrom(context).getHelper().getFriendsListProvider().getFriend(uid);
		return createUserInfoIntent(context, friend != null ? friend : new UserEntity().setUser_uid(uid));
	}

	public static ArrayList parseFriendInfoIntent(Intent intent)
	{
		return args(intent);
	}

	// ---- friend request: [UserEntity] ----
	public static Intent buildUserDetailIntent(Context context, UserEntity user)
	{
		return screen(context, FRIEND_REQ_PROCESS, user);
	}

	public static Intent createAddFriendRequestIntent(Context context, UserEntity from)
	{
		return buildUserDetailIntent(context, from);
	}

	public static Intent createAddFriendRejectIntent(Context context, UserEntity rejector)
	{
		return createUserInfoIntent(context, rejector);
	}

	public static ArrayList getRequestArgs(Intent intent)
	{
		return args(intent);
	}

	public static Intent createFriendReqListIntent(Context context)
	{
		return screen(context, FRIEND_REQ_LIST);
	}

	public static Intent createFriendRequestIntent(Context context)
	{
		return createFriendReqListIntent(context);
	}

	public static Intent createAddFriendIntent(Context context)
	{
		return screen(context, FIND_FRIEND_FORM);
	}

	public static Intent buildFriendSearchIntent(Context context)
	{
		return createAddFriendIntent(context);
	}

	/** The users found by a search (FindFriendResultActivity2): [search value, search type] */
	public static Intent buildSearchResultIntent(Context context, String value, String type)
	{
		return screen(context, P + "sns_friend.FindFriendResultActivity2", value, type);
	}

	/** [search value, search type] */
	public static ArrayList getSearchArgs(Intent intent)
	{
		return args(intent);
	}

	// ---- invite by mail: [mail] ----
	public static Intent createInviteIntent(Context context, String mail)
	{
		return screen(context, INVITE_FRIEND, mail);
	}

	public static String parseInviteFriendIntent(Intent intent)
	{
		ArrayList a = args(intent);
		return a.isEmpty() ? null : (String) a.get(0);
	}

	// ---- remark edit: [uid] ----
	public static Intent buildRemarkEditIntent(Context context, String uid)
	{
		return screen(context, REMARK_EDIT, uid);
	}

	public static ArrayList getFriendArgs(Intent intent)
	{
		return args(intent);
	}

	// ---- groups: [hideBack]; members: [usedFor, gid, isOwner, ownerUid]; join: [gid_uid, joinBy] ----
	public static Intent createGroupListIntent(Context context, boolean hideBack)
	{
		return screen(context, GROUPS, hideBack);
	}

	public static ArrayList parseGroupsIntent(Intent intent)
	{
		return args(intent);
	}

	public static Intent createGroupSelectIntent(Context context, int usedFor, String gid, boolean isOwner, String ownerUid)
	{
		return screen(context, GROUP_MEMBER, usedFor, gid, isOwner, ownerUid);
	}

	public static ArrayList parseGroupMemberIntent(Intent intent)
	{
		return args(intent);
	}

	public static Intent createJoinGroupIntent(Context context, String joinKey, int joinBy)
	{
		return screen(context, JOIN_GROUP, joinKey, joinBy);
	}

	public static Intent createQrJoinIntent(Context context, String joinKey, int joinBy)
	{
		return createJoinGroupIntent(context, joinKey, joinBy);
	}

	public static ArrayList parseJoinGroupIntent(Intent intent)
	{
		return args(intent);
	}

	// ---- video call: [peer uid] ----
	public static Intent createVideoCallIntent(Context context, String callerUid)
	{
		return screen(context, VIDEO_CALL_COME, callerUid);
	}

	public static Intent createVideoCallOutIntent(Context context, String peerUid)
	{
		return screen(context, VIDEO_CALL_OUT, peerUid);
	}

	public static String parseVideoCallComeIntent(Intent intent)
	{
		ArrayList a = args(intent);
		return a.isEmpty() ? null : (String) a.get(0);
	}

	public static String parseVideoCallOutIntent(Intent intent)
	{
		return parseVideoCallComeIntent(intent);
	}

	// ---- gifts history: [userUid, friendUid or gift ident] ----
	public static Intent createGiftIntent(Context context, String userUid, String other)
	{
		return screen(context, GIFTS_HISTORY, userUid, other);
	}

	public static ArrayList parseGiftsHistoryIntent(Intent intent)
	{
		return args(intent);
	}

	// ---- files, images, locations, target chooser, recorder ----
	public static Intent createFileViewIntent(Context context, String name, String dir, String md5, long length, boolean isCurrentTask)
	{
		return screen(context, FILE_VIEWER, name, dir, md5, length, isCurrentTask);
	}

	public static ArrayList getArgsFromIntent(Intent intent)
	{
		return args(intent);
	}

	/** [type, image path, target name, target id] */
	public static Intent createImagePreviewIntent(Context context, int type, String path, String chatType, String targetId)
	{
		return screen(context, IMAGE_PREVIEW, type, path, chatType, targetId);
	}

	public static Intent createLocationViewIntent(Context context, LocationMeta location)
	{
		return screen(context, LOCATION_VIEW, location);
	}

	public static ArrayList getListExtra(Intent intent)
	{
		return args(intent);
	}

	public static Intent createLocationIntent(Context context)
	{
		return screen(context, LOCATION_GET);
	}

	public static Intent buildLocationIntent(Context context)
	{
		return createLocationIntent(context);
	}

	/** [sourceType bits (1 latest, 2 friends, 4 groups, 8 members), 4 filters, extra, gid] */
	public static Intent createTargetChooseIntent(Context context, int sourceType, Object latestFilter, Object friendFilter
			, Object groupFilter, Object memberFilter, Object extra, String gid)
	{
		return screen(context, TARGET_CHOOSE, sourceType, latestFilter, friendFilter, groupFilter, memberFilter, extra, gid);
	}

	public static Intent buildTargetChooseIntent(Context context, int sourceType, Object latestFilter, Object friendFilter
			, Object groupFilter, Object memberFilter, Object extra, String gid)
	{
		return createTargetChooseIntent(context, sourceType, latestFilter, friendFilter, groupFilter, memberFilter, extra, gid);
	}

	public static Intent createContactPickerIntent(Context context, int sourceType, Object latestFilter, Object friendFilter
			, Object groupFilter, Object memberFilter, Object extra, String gid)
	{
		return createTargetChooseIntent(context, sourceType, latestFilter, friendFilter, groupFilter, memberFilter, extra, gid);
	}

	public static ArrayList parseTargetChooseActivityIntent(Intent intent)
	{
		return args(intent);
	}

	/** The recorder answers with extras path, duration (ms) and reachedMaxRecordTime */
	public static Intent createShortVideoIntent(Context context)
	{
		return screen(context, SHORT_VIDEO_RECORD);
	}

	public static Intent createVideoRecordIntent(Context context)
	{
		return createShortVideoIntent(context);
	}

	public static Intent buildShortVideoIntent(Context context)
	{
		return createShortVideoIntent(context);
	}

	// ---- profile photos / voices: [uid, ownProfile] ----
	public static Intent photosIntent(Context context, String uid, boolean own)
	{
		return screen(context, PHOTOS, uid, own);
	}

	public static Intent buildPhotosIntent(Context context, String uid, boolean own)
	{
		return photosIntent(context, uid, own);
	}

	public static Intent voicesIntent(Context context, String uid, boolean own)
	{
		return screen(context, VOICES, uid, own);
	}

	public static Intent buildVoicesIntent(Context context, String uid, boolean own)
	{
		return voicesIntent(context, uid, own);
	}

	public static ArrayList getPhotoArgs(Intent intent)
	{
		return args(intent);
	}

	public static ArrayList getVoiceArgs(Intent intent)
	{
		return args(intent);
	}

	// ---- QR codes: [scheme, user or group id] ----
	public static Intent createQrCodeIntent(Context context, String scheme, String id)
	{
		return screen(context, QR_GENERATE, scheme, id);
	}

	public static Intent qrCodeIntent(Context context)
	{
		UserEntity me = MyApplication.getInstanceFrom(context).getHelper().getLocalUserInfo();
		return createQrCodeIntent(context, "qrapp://add_user/", me == null ? null : me.getUser_uid());
	}

	public static Intent createMyQrCodeIntent(Context context)
	{
		return qrCodeIntent(context);
	}

	public static ArrayList getQrCodeGenerateExtras(Intent intent)
	{
		return args(intent);
	}

	public static Intent createQrCodeScanIntent(Context context)
	{
		return screen(context, QR_SCAN);
	}

	// ---- main, login, help, web ----
	public static Intent createMainIntent(Context context)
	{
		return screen(context, MAIN);
	}

	public static Intent createLoginIntent(Context context)
	{
		return screen(context, LOGIN);
	}

	/** The guide (HelpActivity); finishMode 1 = its last page marks the guide seen and opens the main screen, 0 = just closes. */
	public static Intent createHelpIntent(Context context, int finishMode, boolean firstLaunch)
	{
		return screen(context, P + "more.HelpActivity", finishMode, firstLaunch);
	}

	/** [finishMode, firstLaunch] */
	public static ArrayList parseHelpIntent(Intent intent)
	{
		return args(intent);
	}

	/** [url, title, safe] */
	public static Intent createWebViewIntent(Context context, String url, String title, boolean safe)
	{
		return screen(context, WEB, url, title, safe);
	}

	public static ArrayList parseParams(Intent intent)
	{
		return args(intent);
	}
}
