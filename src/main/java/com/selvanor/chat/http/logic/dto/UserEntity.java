/*
 * Represents a chat user or friend as a set of string profile fields plus an integer online
 * status, with friend-specific fields such as a remark used for the display name. Status changes
 * made through setLiveStatus, online or offline are broadcast to one static list of
 * java.util.Observer objects shared by all instances, so registration is global rather than per
 * user. Cloning copies every instance field into a fresh object through doClone, which subclasses
 * can reuse, and sets the status there without firing those notifications. Several setters return
 * this so calls can be chained.
 */
package com.selvanor.chat.http.logic.dto;

import util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

public class UserEntity implements Serializable {

	/** 无效的用户ID */
	public final static String DEFAULT_INVALID_UID_VALUE = "-1";

	/** 
	 * 用户的客户端状态：在线
	 */
	public final static int LIVE_STATUS_ONLINE = 1;
	/** 
	 * 用户的客户端状态:离线
	 */
	public final static int LIVE_STATUS_OFFLINE = 0;

	/** 性别取值：男 */
	public final static String SEX_MAN = "1";
	/** 性别取值：女 */
	public final static String SEX_WOMAN = "0";

	/** 用户在线状态变化时要通知的观察者 */
	protected static transient List<Observer> liveStatusChangeObss = new ArrayList<Observer>();

	/**
	 * Null is ignored, but the same observer can be added twice and is then notified twice for
	 * each status change.
	 */
	public static void addLiveStatusChangeObs(Observer o) {
		if (o != null)
			liveStatusChangeObss.add(o);
	}

	/**
	 * Returns the shared list itself, not a copy, so a caller that modifies it changes who
	 * setLiveStatus notifies.
	 */
	public static List<Observer> getLiveStatusChangeObss() {
		return liveStatusChangeObss;
	}

	/**
	 * Removes only the first matching entry, as ArrayList.remove(Object) does, so an observer
	 * added twice needs two removals.
	 */
	public static void removeLiveStatusChangeObs(Observer o) {
		if (o != null)
			liveStatusChangeObss.remove(o);
	}
	
	protected String ex1;
	protected String ex10;
	protected String ex11;
	protected String ex12;
	protected String ex13;
	protected String ex14;
	protected String ex15;
	/** android强制更新需提醒的字段 */
	protected String mustVersion4A;
	/** android强制更新需提醒的字段 */
	protected String mustVersionDesc4A;
	/** 用户头像文件名 */
	protected String userAvatarFileName;
	protected String whatsUp;
	protected String maxFriend;
	/** 用户描述 */
	protected String userDesc;
	/** 用户类别 */
	protected String userType;
	/** 用户ID值 */
	protected String user_uid;
	/** 邮箱地址 */
	protected String user_mail;
	/** 用户昵称 */
	protected String nickname;
	/** 性别,取值：0女，1男 */
	protected String user_sex;
	/** 注册时间 */
	protected String register_time;
	/** 最后一次登录时间 */
	protected String latest_login_time;
	/** 最后一次登录IP */
	protected String latest_login_ip;
	/** 用户客户端状态:0离线，1在线 */
	protected int liveStatus = LIVE_STATUS_OFFLINE;
	/** 用户登录服务器时令牌 */
	protected String token = null;
	/** 好友备注 */
	protected String friendRemark;
	/** 好友手机号码 */
	protected String friendMobileNum;
	/** 好友其它描述 */
	protected String friendMoreDesc;
	/** 好友头像文件名 */
	protected String friendPicFileName;

	@Override
	public Object clone() {
		// Builds a plain UserEntity through doClone without calling Object.clone, so the class
		// needs no Cloneable support.
		return doClone(new UserEntity());
	}

	/**
	 * Copies into the user passed in so subclasses can reuse this. The live status is copied
	 * without notifying the live-status observers.
	 */
	protected UserEntity doClone(UserEntity user) {
		if (user != null) {
			// Fields are copied as references; they are immutable Strings or a primitive int, so
			// the copy shares nothing mutable with the source.
			user.setEx1(this.ex1);
			user.setEx10(this.ex10);
			user.setEx11(this.ex11);
			user.setEx12(this.ex12);
			user.setEx13(this.ex13);
			user.setEx14(this.ex14);
			user.setEx15(this.ex15);
			user.setMustVersion4A(this.mustVersion4A);
			user.setMustVersionDesc4A(this.mustVersionDesc4A);
			user.setUserAvatarFileName(this.userAvatarFileName);
			user.setWhatsUp(this.whatsUp);
			user.setMaxFriend(this.maxFriend);
			user.setUserDesc(this.userDesc);
			user.setUserType(this.userType);
			user.setUser_uid(this.user_uid);
			user.setUser_mail(this.user_mail);
			user.setNickname(this.nickname);
			user.setUser_sex(this.user_sex);
			user.setRegister_time(this.register_time);
			user.setLatest_login_time(this.latest_login_time);
			user.liveStatus = this.liveStatus;
			user.latest_login_ip = this.latest_login_ip;
			user.setToken(this.token);
			user.setFriendRemark(this.friendRemark);
			user.setFriendMobileNum(this.friendMobileNum);
			user.setFriendMoreDesc(this.friendMoreDesc);
			user.setFriendPicFileName(this.friendPicFileName);
		}
		return user;
	}

	public String getEx1() {
		return this.ex1;
	}

	public String getEx10() {
		return this.ex10;
	}

	public Object getEx11() {
		return this.ex11;
	}

	public String getEx12() {
		return this.ex12;
	}

	public String getEx13() {
		return this.ex13;
	}

	public String getEx14() {
		return this.ex14;
	}

	public String getEx15() {
		return this.ex15;
	}

	public String getFriendMobileNum() {
		return this.friendMobileNum;
	}

	public String getFriendMoreDesc() {
		return this.friendMoreDesc;
	}

	public String getFriendPicFileName() {
		return this.friendPicFileName;
	}

	public String getFriendRemark() {
		return this.friendRemark;
	}

	public String getLatest_login_ip() {
		return this.latest_login_ip;
	}

	public String getLatest_login_time() {
		return this.latest_login_time;
	}

	public int getLiveStatus() {
		return this.liveStatus;
	}

	public String getMaxFriend() {
		return this.maxFriend;
	}

	public String getMustVersion4A() {
		return this.mustVersion4A;
	}

	public String getMustVersionDesc4A() {
		return this.mustVersionDesc4A;
	}

	public String getNickNameWithRemark() {
		// The remark wins unless StringUtils.isEmpty(friendRemark, true) reports it empty, and in
		// that case the nickname is returned, which may itself be null.
		return (StringUtils.isEmpty(this.friendRemark, true) ? this.nickname
				: this.friendRemark);
	}

	public String getNickname() {
		return this.nickname;
	}

	public String getRegister_time() {
		return this.register_time;
	}

	public String getToken() {
		return this.token;
	}

	public String getUserAvatarFileName() {
		return this.userAvatarFileName;
	}

	public String getUserDesc() {
		return this.userDesc;
	}

	public String getUserType() {
		return this.userType;
	}

	public String getUser_mail() {
		return this.user_mail;
	}

	public String getUser_sex() {
		return this.user_sex;
	}

	public String getUser_uid() {
		return this.user_uid;
	}

	public String getWhatsUp() {
		return this.whatsUp;
	}

	public boolean isMan() {
		// Only the exact string "1" counts as male; "0", null or anything else returns false, so
		// isMan() returning false does not by itself mean SEX_WOMAN.
		return "1".equals(this.user_sex);
	}

	public boolean isOnline() {
		// Compares with the literal 1, the value of LIVE_STATUS_ONLINE, so any other int, not only
		// 0, reads as offline.
		return this.liveStatus == 1;
	}

	/**
	 * 用户下线时设为离线状态
	 */
	public void offline() {
		// Goes through setLiveStatus, so observers are notified even when the user was already
		// offline; online() behaves the same way.
		setLiveStatus(0);
	}

	/**
	 * 用户上线时设为在线状态
	 */
	public void online() {
		setLiveStatus(1);
	}

	public void setEx1(String ex1) {
		this.ex1 = ex1;
	}

	public void setEx10(String ex10) {
		this.ex10 = ex10;
	}

	public void setEx11(String ex11) {
		this.ex11 = ex11;
	}

	public void setEx12(String ex12) {
		this.ex12 = ex12;
	}

	public void setEx13(String ex13) {
		this.ex13 = ex13;
	}

	public void setEx14(String ex14) {
		this.ex14 = ex14;
	}

	public void setEx15(String ex15) {
		this.ex15 = ex15;
	}

	public void setFriendMobileNum(String friendMobileNum) {
		this.friendMobileNum = friendMobileNum;
	}

	public void setFriendMoreDesc(String friendMoreDesc) {
		this.friendMoreDesc = friendMoreDesc;
	}

	public void setFriendPicFileName(String friendPicFileName) {
		this.friendPicFileName = friendPicFileName;
	}

	public void setFriendRemark(String friendRemark) {
		this.friendRemark = friendRemark;
	}

	public void setLatest_login_ip(String latest_login_ip) {
		this.latest_login_ip = latest_login_ip;
	}

	public void setLatest_login_time(String latest_login_time) {
		this.latest_login_time = latest_login_time;
	}

	/**
	 * 设置用户客户端状态并通知liveStatusChangeObss
	 * 
	 * @param liveStatus
	 *            客户端状态:
	 *            <p/>
	 *            1、{@link #LIVE_STATUS_ONLINE}在线
	 *            <p/>
	 *            2、{@link #LIVE_STATUS_OFFLINE}离线
	 */
	public UserEntity setLiveStatus(int liveStatus) {
		// The field is set before any observer runs, so an observer that reads this entity sees
		// the new status. Each observer gets a null Observable and a String[] of nickname, the
		// status as a decimal string and user_uid, for example {"nick", "1", "42"}.
		this.liveStatus = liveStatus;
		if (getLiveStatusChangeObss().size() > 0) {
			// The for-each walks the shared ArrayList, so an observer that adds or removes
			// observers inside update makes the loop throw ConcurrentModificationException.
			for (Observer obs : getLiveStatusChangeObss()) {
				obs.update(null, new String[] { this.nickname,
						liveStatus + "", this.user_uid });
			}
		}

		return this;
	}

	public void setMaxFriend(String maxFriend) {
		this.maxFriend = maxFriend;
	}

	public void setMustVersion4A(String mustVersion4A) {
		this.mustVersion4A = mustVersion4A;
	}

	public void setMustVersionDesc4A(String mustVersionDesc4A) {
		this.mustVersionDesc4A = mustVersionDesc4A;
	}

	public UserEntity setNickname(String nickname) {
		this.nickname = nickname;
		return this;
	}

	public void setRegister_time(String register_time) {
		this.register_time = register_time;
	}

	/**
	 * 设置用户登录令牌
	 * 
	 * @param token
	 *            the token to set
	 */
	public void setToken(String token) {
		this.token = token;
	}

	public void setUserAvatarFileName(String userAvatarFileName) {
		this.userAvatarFileName = userAvatarFileName;
	}

	public void setUserDesc(String userDesc) {
		this.userDesc = userDesc;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public UserEntity setUser_mail(String user_mail) {
		this.user_mail = user_mail;
		return this;
	}

	/** @param sex 取值：0女，1男 */
	public UserEntity setUser_sex(String sex) {
		this.user_sex = sex;
		return this;
	}

	public UserEntity setUser_uid(String user_uid) {
		this.user_uid = user_uid;
		return this;
	}

	public void setWhatsUp(String whatsUp) {
		this.whatsUp = whatsUp;
	}

	@Override
	public String toString() {
		// Returns only the nickname, which is null when it was never set; string concatenation
		// then shows "null".
		return this.nickname;
	}
}
