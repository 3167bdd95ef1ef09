/*
 * Carries one chat group's attributes as strings, plus two checks derived from them: whether a
 * group id denotes the world (BBS) chat, and whether the current user is a member. The static
 * isWorldChat(String) holds the id test and the instance form delegates to it, so both always
 * agree. update copies another group's descriptive fields into this object, while the creation
 * info, the membership flag and the image timestamp keep their current values.
 */
package com.selvanor.chat.http.logic.dto;

import java.io.Serializable;

public class GroupEntity implements Serializable {
	/** 用于世界模式(BBS)的g_id */
	public final static String DEFAULT_GROUP_ID_FOR_BBS = "-1";

	/**
	 * 本群的g_id是否用于世界模式(BBS)
	 */
	public boolean isWorldChat() {
		// Delegates so the comparison lives in one place; a group whose g_id is still null is not
		// the world chat.
		return isWorldChat(this.g_id);
	}

	/**
	 * 指定的g_id是否用于世界模式(BBS)
	 */
	public static boolean isWorldChat(String g_id) {
		// Calls equals on the constant rather than on the argument, so a null g_id returns false
		// instead of throwing; "-1" matches, and any other id, such as "1024", does not.
		return DEFAULT_GROUP_ID_FOR_BBS.equals(g_id);
	}

	protected String create_time;
	protected String create_user_name;
	protected String g_id;
	/**
	 * Counts are strings here, so comparing g_member_count with max_member_count needs a parse
	 * first.
	 */
	protected String g_member_count;
	protected String g_name;
	protected String g_notice;
	protected String g_notice_updatenick;
	protected String g_notice_updatetime;
	protected String g_notice_updateuid;
	protected String g_owner_name;
	protected String g_owner_user_uid;
	protected String g_status;
	/** 群头像最后更新时间戳 */
	protected transient long groupImageUpdateTimestamp = 0;
	/**
	 * 自己是否在本群成员中："1"表示在群成员中，否则表示不在
	 * 
	 * 本字段可能为null，应该用myselfIsInGroup()来判断
	 */
	protected String imIsInGroup;
	protected String max_member_count;
	protected String nickname_ingroup;

	public String getCreate_time() {
		return this.create_time;
	}

	public String getCreate_user_name() {
		return this.create_user_name;
	}

	public String getG_id() {
		return this.g_id;
	}

	public String getG_member_count() {
		return this.g_member_count;
	}

	public String getG_name() {
		return this.g_name;
	}

	public String getG_notice() {
		return this.g_notice;
	}

	public String getG_notice_updatenick() {
		return this.g_notice_updatenick;
	}

	public String getG_notice_updatetime() {
		return this.g_notice_updatetime;
	}

	public String getG_notice_updateuid() {
		return this.g_notice_updateuid;
	}

	public String getG_owner_name() {
		return this.g_owner_name;
	}

	public String getG_owner_user_uid() {
		return this.g_owner_user_uid;
	}

	public String getG_status() {
		return this.g_status;
	}

	public long getGroupImageUpdateTimestamp() {
		return groupImageUpdateTimestamp;
	}

	public String getImIsInGroup() {
		return imIsInGroup;
	}

	public String getMax_member_count() {
		return this.max_member_count;
	}

	public String getNickname_ingroup() {
		return this.nickname_ingroup;
	}

	/**
	 * 自己是否在本群成员中：true表示在群成员中，否则表示不在群成员中
	 */
	public boolean myselfIsInGroup() {
		// A null value, or anything other than exactly "1" (for example "0" or " 1"), counts as
		// not in the group.
		return "1".equals(imIsInGroup);
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public void setCreate_user_name(String create_user_name) {
		this.create_user_name = create_user_name;
	}

	public void setG_id(String g_id) {
		this.g_id = g_id;
	}

	public void setG_member_count(String g_member_count) {
		this.g_member_count = g_member_count;
	}

	public void setG_name(String g_name) {
		this.g_name = g_name;
	}

	public void setG_notice(String g_notice) {
		this.g_notice = g_notice;
	}

	public void setG_notice_updatenick(String g_notice_updatenick) {
		this.g_notice_updatenick = g_notice_updatenick;
	}

	public void setG_notice_updatetime(String g_notice_updatetime) {
		this.g_notice_updatetime = g_notice_updatetime;
	}

	public void setG_notice_updateuid(String g_notice_updateuid) {
		this.g_notice_updateuid = g_notice_updateuid;
	}

	public void setG_owner_name(String g_owner_name) {
		this.g_owner_name = g_owner_name;
	}

	public void setG_owner_user_uid(String g_owner_user_uid) {
		this.g_owner_user_uid = g_owner_user_uid;
	}

	public void setG_status(String g_status) {
		this.g_status = g_status;
	}

	public void setGroupImageUpdateTimestamp(long groupImageUpdateTimestamp) {
		this.groupImageUpdateTimestamp = groupImageUpdateTimestamp;
	}

	public void setImIsInGroup(String imIsInGroup) {
		this.imIsInGroup = imIsInGroup;
	}

	public void setMax_member_count(String max_member_count) {
		this.max_member_count = max_member_count;
	}

	public void setNickname_ingroup(String nickname_ingroup) {
		this.nickname_ingroup = nickname_ingroup;
	}

	/**
	 * Copies twelve fields from group, overwriting with whatever it holds, nulls included;
	 * create_time, create_user_name, imIsInGroup and groupImageUpdateTimestamp keep this object's
	 * values, and a null argument leaves the object unchanged.
	 */
	public void update(GroupEntity group) {
		if (group != null) {
			// g_id is overwritten too, so passing another group's entity turns this object into
			// that group.
			this.g_id = group.getG_id();
			this.g_status = group.getG_status();
			this.g_name = group.getG_name();
			this.g_owner_user_uid = group.getG_owner_user_uid();
			this.g_notice = group.getG_notice();
			this.max_member_count = group.getMax_member_count();
			this.g_member_count = group.getG_member_count();
			this.g_owner_name = group.getG_owner_name();
			this.nickname_ingroup = group.getNickname_ingroup();
			this.g_notice_updatetime = group.getG_notice_updatetime();
			this.g_notice_updateuid = group.getG_notice_updateuid();
			this.g_notice_updatenick = group.getG_notice_updatenick();
		}
	}
}
