/*
 * Builds the intents that open the app's screens and reads their arguments back. Most screens
 * receive their arguments through screen(), which stores them in order as a single ArrayList extra
 * under ARGS. The matching parse or get method returns that list through args(), and the target
 * screen reads entries by position, so a builder and its reader must agree on order and types. The
 * registration and login-result intents use their own named extras instead.
 */
package app.ui.helper;

import android.content.Context;
import android.content.Intent;

import com.selsatec.android.widget.CommonWebActivity2;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_friend.gift.GiftsHistoryActivity;
import com.selsatec.chat.logic.chat_friend.vv.VideoCallComeActivity;
import com.selsatec.chat.logic.chat_friend.vv.VideoCallOutActivity;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import com.selsatec.chat.logic.chat_guest.TempChattingActivity;
import com.selsatec.chat.logic.chat_root.sendfile.BigFileViewerActivity;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.selsatec.chat.logic.chat_root.sendlocation.GetLocationActivity;
import com.selsatec.chat.logic.chat_root.sendlocation.ViewLocationActivity;
import com.selsatec.chat.logic.chat_root.shortvideo.ShortVideoRecordActivity;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetChooseActivity;
import com.selsatec.chat.logic.main.LoginActivity;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.logic.more.HelpActivity;
import com.selsatec.chat.logic.profile.photo.PhotosViewActivity;
import com.selsatec.chat.logic.profile.voice.PVoiceViewActivity;
import com.selsatec.chat.logic.qrcode.QRCodeGenerateActivity;
import com.selsatec.chat.logic.qrcode.QRCodeScanActivity;
import com.selsatec.chat.logic.register.RegisterSuccessActivity;
import com.selsatec.chat.logic.sns_friend.ChatInfoActivity;
import com.selsatec.chat.logic.sns_friend.FindFriendFormActivity;
import com.selsatec.chat.logic.sns_friend.FindFriendResultActivity2;
import com.selsatec.chat.logic.sns_friend.FriendInfoActivity;
import com.selsatec.chat.logic.sns_friend.FriendRemarkEditActivity;
import com.selsatec.chat.logic.sns_friend.FriendReqProcessActivity;
import com.selsatec.chat.logic.sns_friend.FriendsReqListActivity;
import com.selsatec.chat.logic.sns_friend.InviteFriendActivity;
import com.selsatec.chat.logic.sns_group.GroupMemberActivity;
import com.selsatec.chat.logic.sns_group.GroupsActivity;
import com.selsatec.chat.logic.sns_group.JoinGroupActivity;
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
	/**
	 * The registration data travels as a Serializable extra under its own key, outside the
	 * argument list.
	 */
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
		// This intent has no target; it only carries the new account back as the result to the
		// login screen.
		return new Intent().putExtra("__uid__", uid).putExtra("__password__", password);
	}

	/**
	 * @return {uid, password}
	 */
	public static String[] getLoginResult(Intent intent)
	{
		// Entry 0 is the uid and entry 1 the password; either is null when its extra is missing.
		return new String[]{intent.getStringExtra("__uid__"), intent.getStringExtra("__password__")};
	}

	/** 界面参数按位置放在一个列表里，由目标界面的parse*方法按同样的位置读出 */
	private static final String ARGS = "__args__";

	/**
	 * Arguments keep their order and are boxed: a boolean arrives as Boolean, a long as Long, an
	 * int as Integer. No arguments give an empty list. Each element must be Serializable for the
	 * list to be carried.
	 */
	private static Intent screen(Context context, Class<?> screen, Object... args)
	{
		Intent intent = new Intent(context, screen);
		ArrayList<Object> list = new ArrayList<Object>();
		for (Object a : args)
			list.add(a);
		return intent.putExtra(ARGS, list);
	}

	private static ArrayList args(Intent intent)
	{
		// A null intent, or one without the list, gives an empty list, so readers do not fail on a
		// missing extra but must check the size before get(i).
		ArrayList list = intent == null ? null : (ArrayList) intent.getSerializableExtra(ARGS);
		return list == null ? new ArrayList() : list;
	}

	// ---- friend chat: [uid, fromNotification, requestTime] ----
	public static Intent createChatIntent(Context context, String uid, boolean fromNotification, long requestTime)
	{
		// createChatIntent(ctx, "42") stores ["42", false, 0L].
		return screen(context, FriendChattingActivity.class, uid, fromNotification, requestTime);
	}

	public static Intent createChatIntent(Context context, String uid)
	{
		return createChatIntent(context, uid, false, 0L);
	}

	public static ArrayList parseChatIntentExtras(Intent intent)
	{
		// Entries are String uid, Boolean fromNotification and Long requestTime.
		return args(intent);
	}

	// ---- chat info: [uid, nickname] ----
	public static Intent createChatInfoIntent(Context context, String uid, String nickname)
	{
		return screen(context, ChatInfoActivity.class, uid, nickname);
	}

	public static ArrayList getChatArgs(Intent intent)
	{
		return args(intent);
	}

	// ---- group chat: [gid, name]; the world chat (BBS) is gid "-1" ----
	public static Intent createGroupChatIntent(Context context, String gid, String name)
	{
		return screen(context, GroupChattingActivity.class, gid, name);
	}

	public static Intent createGroupChatIntent(Context context, GroupEntity group)
	{
		// Only the group's id and name are passed, not the GroupEntity itself.
		return createGroupChatIntent(context, group.getG_id(), group.getG_name());
	}

	public static Intent createBbsIntent(Context context, int unused, boolean unused2)
	{
		// The world chat opens the ordinary group chat screen with group id "-1" and title "BBS".
		return createGroupChatIntent(context, "-1", "BBS");
	}

	public static ArrayList parseChatParams(Intent intent)
	{
		return args(intent);
	}

	// ---- temp (stranger) chat: [uid, nickname, sourceType] ----
	public static Intent createTempChatIntent(Context context, String uid, String nickname)
	{
		// The source type is always 0 here and arrives as an Integer.
		return screen(context, TempChattingActivity.class, uid, nickname, 0);
	}

	public static ArrayList parseTempChatIntent(Intent intent)
	{
		return args(intent);
	}

	// ---- user info: [UserEntity] ----
	public static Intent createUserInfoIntent(Context context, UserEntity user)
	{
		return screen(context, FriendInfoActivity.class, user);
	}

	/** The cached friend when uid is one, else a user known only by uid */
	public static Intent createFriendInfoIntent(Context context, String uid)
	{
		// Looks the uid up in the current session's friend cache; the result is null when the uid
		// is not a friend.
		UserEntity friend = MyApplication.getInstanceFrom(context).getHelper().getFriendsListProvider().getFriend(uid);
		// An unknown uid still opens the profile, using a UserEntity that holds only that uid.
		return createUserInfoIntent(context, friend != null ? friend : new UserEntity().setUser_uid(uid));
	}

	public static ArrayList parseFriendInfoIntent(Intent intent)
	{
		return args(intent);
	}

	// ---- friend request: [UserEntity] ----
	public static Intent buildUserDetailIntent(Context context, UserEntity user)
	{
		return screen(context, FriendReqProcessActivity.class, user);
	}

	public static ArrayList getRequestArgs(Intent intent)
	{
		return args(intent);
	}

	public static Intent createFriendReqListIntent(Context context)
	{
		// Opens with an empty argument list.
		return screen(context, FriendsReqListActivity.class);
	}

	public static Intent createAddFriendIntent(Context context)
	{
		return screen(context, FindFriendFormActivity.class);
	}

	/** The users found by a search (FindFriendResultActivity2): [search value, search type] */
	public static Intent buildSearchResultIntent(Context context, String value, String type)
	{
		return screen(context, FindFriendResultActivity2.class, value, type);
	}

	/** [search value, search type] */
	public static ArrayList getSearchArgs(Intent intent)
	{
		return args(intent);
	}

	// ---- invite by mail: [mail] ----
	public static Intent createInviteIntent(Context context, String mail)
	{
		return screen(context, InviteFriendActivity.class, mail);
	}

	public static String parseInviteFriendIntent(Intent intent)
	{
		ArrayList a = args(intent);
		// Returns the mail, or null when the list is empty; the cast fails if entry 0 is not a
		// String.
		return a.isEmpty() ? null : (String) a.get(0);
	}

	// ---- remark edit: [uid] ----
	public static Intent buildRemarkEditIntent(Context context, String uid)
	{
		return screen(context, FriendRemarkEditActivity.class, uid);
	}

	public static ArrayList getFriendArgs(Intent intent)
	{
		return args(intent);
	}

	// ---- groups: [hideBack]; members: [usedFor, gid, isOwner, ownerUid]; join: [gid_uid, joinBy] ----
	public static Intent createGroupListIntent(Context context, boolean hideBack)
	{
		// hideBack is the only entry and arrives as a Boolean.
		return screen(context, GroupsActivity.class, hideBack);
	}

	public static ArrayList parseGroupsIntent(Intent intent)
	{
		return args(intent);
	}

	public static Intent createGroupSelectIntent(Context context, int usedFor, String gid, boolean isOwner, String ownerUid)
	{
		// usedFor arrives as an Integer and isOwner as a Boolean, at positions 0 and 2.
		return screen(context, GroupMemberActivity.class, usedFor, gid, isOwner, ownerUid);
	}

	public static ArrayList parseGroupMemberIntent(Intent intent)
	{
		return args(intent);
	}

	public static Intent createJoinGroupIntent(Context context, String joinKey, int joinBy)
	{
		// joinKey is entry 0; joinBy is entry 1, as an Integer.
		return screen(context, JoinGroupActivity.class, joinKey, joinBy);
	}

	public static ArrayList parseJoinGroupIntent(Intent intent)
	{
		return args(intent);
	}

	// ---- video call: [peer uid] ----
	public static Intent createVideoCallIntent(Context context, String callerUid)
	{
		// Incoming and outgoing calls both carry only the peer uid at position 0, so one reader
		// serves both.
		return screen(context, VideoCallComeActivity.class, callerUid);
	}

	public static Intent createVideoCallOutIntent(Context context, String peerUid)
	{
		return screen(context, VideoCallOutActivity.class, peerUid);
	}

	public static String parseVideoCallComeIntent(Intent intent)
	{
		ArrayList a = args(intent);
		return a.isEmpty() ? null : (String) a.get(0);
	}

	public static String parseVideoCallOutIntent(Intent intent)
	{
		// The outgoing call uses the same layout as the incoming one, so it shares the same
		// reader.
		return parseVideoCallComeIntent(intent);
	}

	// ---- gifts history: [userUid, friendUid or gift ident] ----
	public static Intent createGiftIntent(Context context, String userUid, String other)
	{
		// Both entries are Strings, at positions 0 and 1.
		return screen(context, GiftsHistoryActivity.class, userUid, other);
	}

	public static ArrayList parseGiftsHistoryIntent(Intent intent)
	{
		return args(intent);
	}

	// ---- files, images, locations, target chooser, recorder ----
	public static Intent createFileViewIntent(Context context, String name, String dir, String md5, long length, boolean isCurrentTask)
	{
		// Entries: name, dir and md5 as Strings, then length as a Long and isCurrentTask as a
		// Boolean.
		return screen(context, BigFileViewerActivity.class, name, dir, md5, length, isCurrentTask);
	}

	public static ArrayList getArgsFromIntent(Intent intent)
	{
		return args(intent);
	}

	/** [type, image path, target name, target id] */
	public static Intent createImagePreviewIntent(Context context, int type, String path, String chatType, String targetId)
	{
		// type arrives as an Integer at 0, followed by path, chatType and targetId as Strings.
		return screen(context, PreviewAndSendActivity.class, type, path, chatType, targetId);
	}

	public static Intent createLocationViewIntent(Context context, LocationMeta location)
	{
		// The LocationMeta object is the single entry, so it must be Serializable to be carried.
		return screen(context, ViewLocationActivity.class, location);
	}

	public static ArrayList getListExtra(Intent intent)
	{
		return args(intent);
	}

	public static Intent createLocationIntent(Context context)
	{
		return screen(context, GetLocationActivity.class);
	}

	/** [sourceType bits (1 latest, 2 friends, 4 groups, 8 members), 4 filters, extra, gid] */
	public static Intent createTargetChooseIntent(Context context, int sourceType, Object latestFilter, Object friendFilter
			, Object groupFilter, Object memberFilter, Object extra, String gid)
	{
		// Eight entries in parameter order; a null filter is kept as a null entry. With sourceType
		// 6 (2 | 4), friends and groups are chosen.
		return screen(context, TargetChooseActivity.class, sourceType, latestFilter, friendFilter, groupFilter, memberFilter, extra, gid);
	}

	public static ArrayList parseTargetChooseActivityIntent(Intent intent)
	{
		return args(intent);
	}

	/** The recorder answers with extras path, duration (ms) and reachedMaxRecordTime */
	public static Intent createShortVideoIntent(Context context)
	{
		return screen(context, ShortVideoRecordActivity.class);
	}

	// ---- profile photos / voices: [uid, ownProfile] ----
	public static Intent photosIntent(Context context, String uid, boolean own)
	{
		// uid is at 0 and own at 1 as a Boolean; the voice screen uses the same layout.
		return screen(context, PhotosViewActivity.class, uid, own);
	}

	public static Intent voicesIntent(Context context, String uid, boolean own)
	{
		return screen(context, PVoiceViewActivity.class, uid, own);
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
	public static Intent createMyQrCodeIntent(Context context)
	{
		UserEntity me = MyApplication.getInstanceFrom(context).getHelper().getLocalUserInfo();
		// Without a logged-in user the id entry is null, but the intent is still built.
		return screen(context, QRCodeGenerateActivity.class, "qrapp://add_user/", me == null ? null : me.getUser_uid());
	}

	public static ArrayList getQrCodeGenerateExtras(Intent intent)
	{
		return args(intent);
	}

	public static Intent createQrCodeScanIntent(Context context)
	{
		return screen(context, QRCodeScanActivity.class);
	}

	// ---- main, login, help, web ----
	public static Intent createMainIntent(Context context)
	{
		// Screens without arguments still carry an empty list under ARGS, so args() works for them
		// too.
		return screen(context, MainActivity.class);
	}

	public static Intent createLoginIntent(Context context)
	{
		return screen(context, LoginActivity.class);
	}

	/** The guide (HelpActivity); finishMode 1 = its last page marks the guide seen and opens the main screen, 0 = just closes. */
	public static Intent createHelpIntent(Context context, int finishMode, boolean firstLaunch)
	{
		// finishMode arrives as an Integer at 0 and firstLaunch as a Boolean at 1.
		return screen(context, HelpActivity.class, finishMode, firstLaunch);
	}

	/** [finishMode, firstLaunch] */
	public static ArrayList parseHelpIntent(Intent intent)
	{
		return args(intent);
	}

	/** [url, title, safe] */
	public static Intent createWebViewIntent(Context context, String url, String title, boolean safe)
	{
		// url and title are Strings at 0 and 1; safe arrives as a Boolean at 2.
		return screen(context, CommonWebActivity2.class, url, title, safe);
	}

	public static ArrayList parseParams(Intent intent)
	{
		return args(intent);
	}
}
