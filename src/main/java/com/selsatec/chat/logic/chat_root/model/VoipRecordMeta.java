/*
 * Describes the outcome of a voice or video call record, meaning cancel, reject, timeout or talk
 * duration, and is carried as the JSON body of chat messages with type 9. MessageExt builds these
 * messages from it and reads back voipType, recordType and duration to word their previews.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

public class VoipRecordMeta
{
	/**
	 * These record-type values match the recordType field comment, and the preview switch in
	 * MessageExt reads them.
	 */
	public static final int RECORD_TYPE_REQUEST_CANCEL = 0;
	public static final int RECORD_TYPE_REQUEST_REJECT = 1;
	public static final int RECORD_TYPE_CALLING_TIMEOUT = 2;
	public static final int RECORD_TYPE_CHATTING_DURATION = 3;


	/**
	 * The preview treats only VOIP_TYPE_VOICE specially; every other value gets the video label.
	 */
	public static final int VOIP_TYPE_VOICE = 0;
	public static final int VOIP_TYPE_VIDEO = 1;


	/**
	 * 语音或视频
	 */
	private int voipType;
	/**
	 * 记录的类型：0 - 取消拨打、1 - 对方拒绝、2 - 对方无应答、3 - 通信时长
	 */
	private int recordType;
	/**
	 * 持续多长的通信时长，秒为单位
	 */
	private int duration;

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public int getRecordType()
	{
		return recordType;
	}

	public void setRecordType(int recordType)
	{
		this.recordType = recordType;
	}

	public int getVoipType()
	{
		return voipType;
	}

	public void setVoipType(int voipType)
	{
		this.voipType = voipType;
	}

	/**
	 * Duration defaults to 0, which the preview treats as having no duration text.
	 */
	public VoipRecordMeta(int voipType, int recordType)
	{
		this(voipType, recordType, 0);
	}

	public VoipRecordMeta(int voipType, int recordType, int duration)
	{
		this.voipType = voipType;
		this.recordType = recordType;
		this.duration = duration;
	}

	/**
	 * 将一个JSON字符串解析成{@link VoipRecordMeta}实例.
	 * 
	 * @param json
	 *            json字符串
	 * @return 解析成实例后的结果（实例为null表示解析失败了）
	 */
	public static VoipRecordMeta fromJSON(String json)
	{
		// Gson returns null for null or empty input and throws JsonSyntaxException for malformed
		// JSON. Fields missing from the JSON keep Java's default of 0.
		return new Gson().fromJson(json, VoipRecordMeta.class);
	}



}
