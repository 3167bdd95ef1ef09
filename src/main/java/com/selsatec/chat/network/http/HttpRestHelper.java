/*
 * Every request in this class goes through one private send. It wraps a processor id, job dispatch
 * 1, an action id and a payload into a DataFromClient and passes it to the service named
 * default_service. The public query and submit methods pick the processor constant and the action
 * number. They shape the payload as a bare string, a String map, or an Object map when a list is
 * included. The matching parse methods turn the reply string into objects with Gson. The list
 * parsers and the update-info parser substitute an empty value for null. queryPhotosList is the
 * only method that reworks a server reply before handing it back.
 */
package com.selsatec.chat.network.http;

import com.google.gson.Gson;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.http.logic.dto.UserRegisterDTO;
import com.selvanor.framework.dto.DataFromClient;
import com.selvanor.framework.dto.DataFromServer;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's requests to its HTTP server. Each query runs synchronously (call it off the main
 * thread) and returns the server's DataFromServer; parse* turn a successful return value into
 * the app's objects.
 */
public abstract class HttpRestHelper
{
	/** 用户注册及账号管理 */
	public static final int PROCESSOR_REGISTER = 1008;
	/**
	 * These are the two actions of PROCESSOR_REGISTER, chosen by register and
	 * requestPasswordReset. The processors further down use bare action numbers inside their
	 * methods instead of named constants.
	 */
	public static final int ACTION_REGISTER = 7;
	public static final int ACTION_RESET_PASSWORD = 8;
	/** 登录与注销 */
	public static final int PROCESSOR_LOGIN = 1010;
	public static final int ACTION_LOGIN = 1;
	public static final int ACTION_LOGOUT = 2;

	/** 好友列表、群列表（新数据为用户uid，返回值为JSON数组） */
	public static final int PROCESSOR_FRIEND_LIST = 1500;
	public static final int PROCESSOR_GROUP_LIST = 1501;

	/**
	 * Each caller in this class reaches the server here, directly or through sendProfile and
	 * sendMembers, and each passes job dispatch 1. newData becomes the payload as given, whether
	 * it is a String, a Map or null, and the DataFromServer from sendToServer is returned to the
	 * caller without inspection.
	 */
	private static DataFromServer send(int processorId, int jobDispatchId, int actionId, Object newData)
	{
		return HttpServiceManager.getInstance().getService("default_service").sendToServer(
				DataFromClient.newInstance().setProcessorId(processorId).setJobDispatchId(jobDispatchId)
						.setActionId(actionId).setNewData(newData));
	}

	/**
	 * 注册新用户，返回值见{@link #parseRegisterResult(String)}
	 */
	public static DataFromServer register(UserRegisterDTO dto)
	{
		return send(PROCESSOR_REGISTER, 1, ACTION_REGISTER, dto);
	}

	/**
	 * @return "0"表示邮箱已被注册，否则为新用户的uid
	 */
	public static String parseRegisterResult(String returnValue)
	{
		// No conversion is done. The caller gets the same string, so "0" for a taken email has to
		// be told apart from a new uid by comparing the text.
		return returnValue;
	}

	/**
	 * 请求重置密码（服务端向该邮箱发送重置方法）
	 */
	public static DataFromServer requestPasswordReset(String email)
	{
		return send(PROCESSOR_REGISTER, 1, ACTION_RESET_PASSWORD, email);
	}

	/**
	 * 登录：账号可以是uid或邮箱；成功时返回值为含登录令牌的用户信息，账号或密码错误时返回值为null
	 */
	public static DataFromServer login(String loginName, String loginPsw)
	{
		// The credentials go as a two-entry map keyed loginName and loginPsw, not as a DTO the way
		// register sends its payload.
		Map<String, String> m = new HashMap<>();
		m.put("loginName", loginName);
		m.put("loginPsw", loginPsw);
		return send(PROCESSOR_LOGIN, 1, ACTION_LOGIN, m);
	}

	public static UserEntity parseLoginResult(String returnValue)
	{
		// A null return value, which the server gives for a wrong account or password, maps to
		// null rather than to an empty UserEntity, so null is how a failed login shows up.
		return returnValue == null ? null : new Gson().fromJson(returnValue, UserEntity.class);
	}

	/**
	 * 注销：服务端作废该用户的登录令牌
	 */
	public static DataFromServer logout(String uid)
	{
		return send(PROCESSOR_LOGIN, 1, ACTION_LOGOUT, uid);
	}

	/** 版本检查与个人资料修改 */
	public static final int PROCESSOR_VERSION = 1700;
	public static final int PROCESSOR_PROFILE = 1701;

	/** 查询最新版本，参数为当前的versionCode；返回值见{@link #parseAutoUpdateInfo(String)} */
	public static DataFromServer queryLatestVersion(String versionCode)
	{
		return send(PROCESSOR_VERSION, 1, 1, versionCode);
	}

	public static com.selvanor.chat.common.dto.AutoUpdateInfoFromServer parseAutoUpdateInfo(String returnValue)
	{
		// The result falls back to a new AutoUpdateInfoFromServer, whose needUpdate is false, both
		// for a null reply and when Gson yields null (as it does for empty input). Callers
		// therefore never get null and read a missing reply as no update needed.
		com.selvanor.chat.common.dto.AutoUpdateInfoFromServer r = returnValue == null ? null
				: new Gson().fromJson(returnValue, com.selvanor.chat.common.dto.AutoUpdateInfoFromServer.class);
		return r == null ? new com.selvanor.chat.common.dto.AutoUpdateInfoFromServer() : r;
	}

	/**
	 * uid is always put first, and keyValues are read as key, value pairs. The loop stops when no
	 * value follows a key, so an odd last key is dropped: ("nickname", n, "user_sex") sends only
	 * nickname. A pair keyed "uid" would replace the uid put first.
	 */
	private static DataFromServer sendProfile(int actionId, String uid, String... keyValues)
	{
		Map<String, String> m = new HashMap<>();
		m.put("uid", uid);
		for (int i = 0; i + 1 < keyValues.length; i += 2)
			m.put(keyValues[i], keyValues[i + 1]);
		return send(PROCESSOR_PROFILE, 1, actionId, m);
	}

	/** 修改密码：返回值"1"成功，"2"原密码错误 */
	public static DataFromServer changePassword(String oldPsw, String newPsw, String uid)
	{
		// Actions 1 to 4 of PROCESSOR_PROFILE select password, nickname and sex, signature, and
		// description. The field names passed here are the keys the server reads.
		return sendProfile(1, uid, "old_psw", oldPsw, "user_psw", newPsw);
	}

	/** 修改昵称和性别：返回值"1"成功 */
	public static DataFromServer updateNicknameAndSex(String nickname, String sex, String uid)
	{
		return sendProfile(2, uid, "nickname", nickname, "user_sex", sex);
	}

	/** 修改个性签名：返回值"1"成功 */
	public static DataFromServer updateWhatsUp(String whatsUp, String uid)
	{
		return sendProfile(3, uid, "what_s_up", whatsUp);
	}

	/** 修改其它说明：返回值"1"成功 */
	public static DataFromServer updateUserDesc(String desc, String uid)
	{
		return sendProfile(4, uid, "user_desc", desc);
	}

	/** 个人相册照片(type 0)与语音介绍(type 1)的列表：返回值为JSON数组，每行为[resourceId, fileName, fileSize, downloadCount, time] */
	public static final int PROCESSOR_PROFILE_RES = 1702;

	public static DataFromServer queryProfileResources(String uid, int type)
	{
		Map<String, String> m = new HashMap<>();
		m.put("uid", uid);
		// The payload map holds only strings, so res_type carries the int as text, for example 0
		// becomes "0".
		m.put("res_type", String.valueOf(type));
		return send(PROCESSOR_PROFILE_RES, 1, 1, m);
	}

	/** 删除一张照片或一条语音介绍：返回值"1"成功 */
	public static DataFromServer deleteProfileResource(String resourceId, String fileName)
	{
		Map<String, String> m = new HashMap<>();
		m.put("res_id", resourceId);
		m.put("file_name", fileName);
		return send(PROCESSOR_PROFILE_RES, 1, 2, m);
	}

	/** 查询用户的好友列表，返回值见{@link #parseFriendList(String)} */
	public static DataFromServer queryFriendList(String uid)
	{
		return send(PROCESSOR_FRIEND_LIST, 1, 1, uid);
	}

	public static java.util.ArrayList<UserEntity> parseFriendList(String returnValue)
	{
		// The TypeToken gives Gson the generic element type, so elements are built as UserEntity
		// instead of generic maps. A null reply, or Gson returning null, yields an empty list, so
		// callers can iterate without a null check.
		java.util.ArrayList<UserEntity> r = returnValue == null ? null : new Gson().fromJson(returnValue,
				new com.google.gson.reflect.TypeToken<java.util.ArrayList<UserEntity>>(){}.getType());
		return r == null ? new java.util.ArrayList<UserEntity>() : r;
	}

	/** 查询用户所在的群列表，返回值见{@link #parseGroupList(String)} */
	public static DataFromServer queryGroupList(String uid)
	{
		return send(PROCESSOR_GROUP_LIST, 1, 1, uid);
	}

	public static java.util.ArrayList<com.selvanor.chat.http.logic.dto.GroupEntity> parseGroupList(String returnValue)
	{
		// Applies the same null-to-empty rule as parseFriendList, with GroupEntity elements.
		java.util.ArrayList<com.selvanor.chat.http.logic.dto.GroupEntity> r = returnValue == null ? null : new Gson().fromJson(
				returnValue, new com.google.gson.reflect.TypeToken<java.util.ArrayList<com.selvanor.chat.http.logic.dto.GroupEntity>>(){}.getType());
		return r == null ? new java.util.ArrayList<com.selvanor.chat.http.logic.dto.GroupEntity>() : r;
	}

	/** 礼物：目录、礼物包、积分、赠送、兑换积分、收礼历史 */
	public static final int PROCESSOR_GIFT = 1502;

	/** 礼物目录（JSON数组） */
	public static DataFromServer queryGiftsMeta()
	{
		// Gift operations differ only by action number under PROCESSOR_GIFT: 1 catalogue, 2
		// package, 3 score, 4 send, 5 exchange, 6 history. The catalogue needs no user, so its
		// payload is null.
		return send(PROCESSOR_GIFT, 1, 1, null);
	}

	/** 用户礼物包（JSON数组，含quantity） */
	public static DataFromServer queryGiftsInPackage(String uid)
	{
		return send(PROCESSOR_GIFT, 1, 2, uid);
	}

	/** 用户当前积分（数字串） */
	public static DataFromServer queryScore(String uid)
	{
		return send(PROCESSOR_GIFT, 1, 3, uid);
	}

	/** uid赠送礼物giftIdent给toUid，返回值见{@link #parseGiftProcessResult(String)} */
	public static DataFromServer sendGift(String uid, String toUid, String giftIdent)
	{
		Map<String, String> m = new HashMap<>();
		m.put("user_uid", uid);
		m.put("to_user_uid", toUid);
		m.put("gift_ident", giftIdent);
		return send(PROCESSOR_GIFT, 1, 4, m);
	}

	/** 礼物包里的礼物全部兑换为积分，返回值见{@link #parseGiftProcessResult(String)} */
	public static DataFromServer exchangeGiftsForScore(String uid)
	{
		return send(PROCESSOR_GIFT, 1, 5, uid);
	}

	public static com.selvanor.chat.http.logic.dto.GiftProcessResult parseGiftProcessResult(String returnValue)
	{
		// Unlike the list parsers, there is no fallback here. Gson returns null for null or empty
		// input, so a caller has to check for null before reading resultCode.
		return new Gson().fromJson(returnValue, com.selvanor.chat.http.logic.dto.GiftProcessResult.class);
	}

	/** userUid收到的礼物（friendUid为送礼人uid或礼物ident，null为全部），每行10个字符串的JSON数组 */
	public static DataFromServer queryGiftsHistory(String userUid, String friendUid)
	{
		Map<String, String> m = new HashMap<>();
		m.put("user_uid", userUid);
		// A null friendUid is still put into the map, since HashMap accepts null values, and per
		// the note above it stands for all gifts.
		m.put("friend_uid", friendUid);
		return send(PROCESSOR_GIFT, 1, 6, m);
	}

	// ---- 好友备注、找人、邮件邀请、群管理（区域G） ----
	public static final int PROCESSOR_SNS_FRIEND = 1850;
	public static final int PROCESSOR_SNS_GROUP = 1851;

	/** uid的相册照片：返回值为JSON数组，每行的第0项为照片文件名（由{@link #queryProfileResources(String, int)}的行转换而来） */
	public static DataFromServer queryPhotosList(String uid)
	{
		// Reuses the profile-resource query with type 0, then rewrites its reply in place.
		DataFromServer d = queryProfileResources(uid, 0);
		// Only a successful reply whose value is a String gets rewritten. Otherwise d is returned
		// untouched, even when it is null.
		if (d != null && d.isSuccess() && d.getReturnValue() instanceof String)
		{
			com.google.gson.JsonArray rows = new com.google.gson.JsonArray();
			// Each source row is [resourceId, fileName, fileSize, downloadCount, time]. Only index
			// 1 is kept, wrapped in a one-item row, so [["r1","a.jpg",2048,5,"t"]] becomes
			// [["a.jpg"]] and the file name sits at index 0. A reply that is not a JSON array of
			// arrays makes Gson throw here.
			for (com.google.gson.JsonElement r : com.google.gson.JsonParser.parseString((String) d.getReturnValue()).getAsJsonArray())
			{
				com.google.gson.JsonArray row = new com.google.gson.JsonArray();
				row.add(r.getAsJsonArray().get(1));
				rows.add(row);
			}
			// The new JSON text replaces the return value on the same DataFromServer, so the
			// caller sees only the reduced rows.
			d.setReturnValue(rows.toString());
		}
		return d;
	}

	/** 修改我给好友设置的备注、电话和描述：返回值"1"成功，"0"对方不是好友 */
	public static DataFromServer updateFriendRemark(String remark, String mobile, String desc, String myUid, String friendUid)
	{
		Map<String, String> m = new HashMap<>();
		m.put("remark", remark);
		m.put("mobile", mobile);
		m.put("desc", desc);
		m.put("my_uid", myUid);
		m.put("friend_uid", friendUid);
		return send(PROCESSOR_SNS_FRIEND, 1, 1, m);
	}

	/** 找人：uid或邮箱等于value、或昵称包含value的用户（不含自己），返回值见{@link #parseUserList(String)} */
	public static DataFromServer searchUsers(String myUid, String type, String value)
	{
		Map<String, String> m = new HashMap<>();
		m.put("my_uid", myUid);
		m.put("type", type);
		m.put("value", value);
		// type and value pass through as given. my_uid goes along as well; per the note above, the
		// caller is left out of the results.
		return send(PROCESSOR_SNS_FRIEND, 1, 2, m);
	}

	public static java.util.ArrayList<UserEntity> parseUserList(String returnValue)
	{
		// Search results share the friend-list format, so the same parser and its empty-list
		// fallback apply.
		return parseFriendList(returnValue);
	}

	/** 邮件邀请好友注册：返回值"1"已发出 */
	public static DataFromServer submitInviteFriend(String mail, String myNick, String myMail, String myUid)
	{
		Map<String, String> m = new HashMap<>();
		m.put("mail", mail);
		m.put("my_nickname", myNick);
		m.put("my_mail", myMail);
		m.put("my_uid", myUid);
		return send(PROCESSOR_SNS_FRIEND, 1, 3, m);
	}

	/** 建群（成员含建群人）：返回值为新群的JSON（见{@link #parseGroupEntity(String)}），"10001"表示10秒内不能再建群 */
	public static DataFromServer submitCreateGroup(String myUid, String myNick, java.util.ArrayList<com.selvanor.chat.http.logic.dto.GroupMemberEntity> members)
	{
		// An Object map is used because members is a list rather than a string.
		Map<String, Object> m = new HashMap<>();
		m.put("my_uid", myUid);
		m.put("my_nickname", myNick);
		m.put("members", members);
		return send(PROCESSOR_SNS_GROUP, 1, 1, m);
	}

	/** 群成员列表，返回值见{@link #parseGroupMembers(String)} */
	public static DataFromServer queryGroupMembers(String gid)
	{
		Map<String, String> m = new HashMap<>();
		m.put("gid", gid);
		return send(PROCESSOR_SNS_GROUP, 1, 2, m);
	}

	public static java.util.ArrayList<com.selvanor.chat.http.logic.dto.GroupMemberEntity> parseGroupMembers(String returnValue)
	{
		java.util.ArrayList<com.selvanor.chat.http.logic.dto.GroupMemberEntity> r = returnValue == null ? null : new Gson().fromJson(returnValue,
				new com.google.gson.reflect.TypeToken<java.util.ArrayList<com.selvanor.chat.http.logic.dto.GroupMemberEntity>>(){}.getType());
		return r == null ? new java.util.ArrayList<com.selvanor.chat.http.logic.dto.GroupMemberEntity>() : r;
	}

	/** 群主删除群成员，members每行为[gid, uid, 昵称]：返回值"1"成功 */
	public static DataFromServer submitRemoveMembers(String myUid, String myNick, String gid, java.util.ArrayList members)
	{
		// Remove uses action 3 with a null type, and invite below uses action 4 with inviteType.
		// Both build the same map in sendMembers.
		return sendMembers(3, myUid, myNick, gid, members, null);
	}

	/** 邀请好友入群，members每行为[gid, uid, 昵称]：返回值"1"成功 */
	public static DataFromServer submitInviteMembers(String inviteType, String myUid, String myNick, String gid, java.util.ArrayList members)
	{
		return sendMembers(4, myUid, myNick, gid, members, inviteType);
	}

	private static DataFromServer sendMembers(int action, String myUid, String myNick, String gid, java.util.List members, String type)
	{
		Map<String, Object> m = new HashMap<>();
		m.put("my_uid", myUid);
		m.put("my_nickname", myNick);
		m.put("gid", gid);
		// type is put even when it is null, so the map always has five keys.
		m.put("type", type);
		m.put("members", members);
		return send(PROCESSOR_SNS_GROUP, 1, action, m);
	}

	/** 转让群主：返回值"1"成功，"2"我已不是群主，"3"对方已不在群内 */
	public static DataFromServer submitTransferOwner(String myUid, String newOwnerUid, String newOwnerName, String gid)
	{
		Map<String, String> m = new HashMap<>();
		m.put("my_uid", myUid);
		m.put("new_owner_uid", newOwnerUid);
		m.put("new_owner_name", newOwnerName);
		m.put("gid", gid);
		return send(PROCESSOR_SNS_GROUP, 1, 5, m);
	}

	/** 通过分享的群码入群（role "1"扫码、"2"群名片），members每行为[gid, uid, 昵称]：返回值"1"成功 */
	public static DataFromServer submitJoinGroup(String role, String sharerUid, String sharerNick, String gid, java.util.List<java.util.List<String>> members)
	{
		Map<String, Object> m = new HashMap<>();
		m.put("role", role);
		m.put("sharer_uid", sharerUid);
		m.put("sharer_nickname", sharerNick);
		m.put("gid", gid);
		m.put("members", members);
		return send(PROCESSOR_SNS_GROUP, 1, 6, m);
	}

	// ---- 离线消息、离线好友请求、查找用户/群、删除好友（区域B） ----
	public static final int PROCESSOR_OFFLINE = 1820;
	public static final int PROCESSOR_LOOKUP = 1821;

	/**
	 * 取走uid的离线聊天消息；fromUid不为null时只取该用户发来的。返回值见{@link #parseOfflineMessages(String)}
	 */
	public static DataFromServer queryOfflineMessages(String uid, String fromUid)
	{
		Map<String, String> m = new HashMap<>();
		m.put("user_uid", uid);
		// A null fromUid stays in the map and means messages from every sender.
		m.put("from_user_uid", fromUid);
		return send(PROCESSOR_OFFLINE, 1, 1, m);
	}

	public static java.util.ArrayList<com.selvanor.chat.http.logic.dto.OfflineMsgDTO> parseOfflineMessages(String returnValue)
	{
		java.util.ArrayList<com.selvanor.chat.http.logic.dto.OfflineMsgDTO> r = returnValue == null ? null : new Gson().fromJson(
				returnValue, new com.google.gson.reflect.TypeToken<java.util.ArrayList<com.selvanor.chat.http.logic.dto.OfflineMsgDTO>>(){}.getType());
		return r == null ? new java.util.ArrayList<com.selvanor.chat.http.logic.dto.OfflineMsgDTO>() : r;
	}

	/** uid收到的尚未处理的加好友请求（新的在前；ex1为附言，ex10为请求时间毫秒），见{@link #parseFriendRequests(String)} */
	public static DataFromServer queryOfflineFriendRequests(String uid)
	{
		return send(PROCESSOR_OFFLINE, 1, 2, uid);
	}

	public static java.util.ArrayList<UserEntity> parseFriendRequests(String returnValue)
	{
		// Friend requests share the friend-list format and get its empty-list fallback.
		return parseFriendList(returnValue);
	}

	/** 按邮箱（byMail时）或uid查找用户（是我的好友时含我给的备注），返回值见{@link #parseUserEntity(String)}（找不到时为null） */
	public static DataFromServer queryUser(boolean byMail, String mail, String uid)
	{
		Map<String, String> m = new HashMap<>();
		// mail and uid are both sent whatever byMail says; by_mail "1" or "0" tells the server
		// which one to match.
		m.put("by_mail", byMail ? "1" : "0");
		m.put("mail", mail);
		m.put("uid", uid);
		// The caller's own uid is read from the app's locally stored user at call time. When no
		// user is stored, my_uid is null.
		UserEntity me = com.selsatec.chat.MyApplication.getInstance().getHelper().getLocalUserInfo();
		m.put("my_uid", me == null ? null : me.getUser_uid());
		return send(PROCESSOR_LOOKUP, 1, 1, m);
	}

	public static UserEntity parseUserEntity(String returnValue)
	{
		// A null reply (user not found) gives null, not an empty UserEntity.
		return returnValue == null ? null : new Gson().fromJson(returnValue, UserEntity.class);
	}

	/** 群资料（含我是否在群内），返回值见{@link #parseGroupEntity(String)}（群不存在时为null） */
	public static DataFromServer queryGroupInfo(String gid, String myUid)
	{
		Map<String, String> m = new HashMap<>();
		m.put("gid", gid);
		m.put("my_uid", myUid);
		return send(PROCESSOR_LOOKUP, 1, 2, m);
	}

	public static com.selvanor.chat.http.logic.dto.GroupEntity parseGroupEntity(String returnValue)
	{
		return returnValue == null ? null : new Gson().fromJson(returnValue, com.selvanor.chat.http.logic.dto.GroupEntity.class);
	}

	/** 删除好友（双向），返回值"1"成功 */
	public static DataFromServer submitDeleteFriend(String myUid, String friendUid)
	{
		Map<String, String> m = new HashMap<>();
		m.put("my_uid", myUid);
		m.put("friend_uid", friendUid);
		return send(PROCESSOR_LOOKUP, 1, 3, m);
	}

	// ---- 大文件断点续传（区域A） ----
	public static final int PROCESSOR_BIGFILE = 1830;

	/**
	 * What the server has of the file fileMd5 uploaded by uid (type: 0 = a chat file). The return value
	 * is JSON {retCode: "0" none, "1" complete, "2" partly (chunkCount = the chunk to go on with)}.
	 */
	public static DataFromServer queryChunkStatus(String fileMd5, String uid, int type)
	{
		Map<String, String> m = new HashMap<>();
		m.put("file_md5", fileMd5);
		m.put("user_uid", uid);
		// type is sent as text, for example 0 becomes "0".
		m.put("type", String.valueOf(type));
		return send(PROCESSOR_BIGFILE, 1, 1, m);
	}

	public static com.alibaba.fastjson.JSONObject parseResponse(String returnValue)
	{
		// Parses with fastjson rather than Gson and returns a JSONObject, so fields such as
		// retCode and chunkCount are read by name. Malformed text makes fastjson throw.
		return com.alibaba.fastjson.JSON.parseObject(returnValue);
	}
}
