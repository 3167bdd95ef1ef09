/*
 * Holds one operation-log record as plain string fields, together with the string codes for the
 * kind of operation, so a caller fills a record and reads it back through getters and setters.
 */
package com.selvanor.chat.common.dto.cnst;

/**
 * The OPERATE_LOG_TYPE_ constants are the string codes "1" to "5", the same type as opr_type, so
 * any of them can be passed straight to the three-argument constructor.
 */
public class OperateLog
{
	/** 
	 * 操作类型：需要更新
	 */
	public static final String OPERATE_LOG_TYPE_NEED_UPDATE = "1"; 
 
	/** 
	 * 操作类型：登录失败
	 */
	public static final String OPERATE_LOG_TYPE_LOGIN_FALIURE = "2";
	
	/** 
	 * 操作类型：登录成功
	 */
	public static final String OPERATE_LOG_TYPE_LOGIN_SUCCESS = "3";
	
	/** 
	 * 操作类型：退出(IM服务端)
	 */
	public static final String OPERATE_LOG_TYPE_LOGOUT_IM_SERVER = "4";
	
	/** 
	 * 操作类型：退出(http登录)
	 */
	public static final String OPERATE_LOG_TYPE_LOGOUT_HTTP_LOGIN = "5";
	
	private String opr_bz;
	private String log_id;
	private String opr_desc;
	private String opr_time;
	private String opr_type;
	private String user_uid;
	private String opr_content;
	
	public OperateLog(){}
	
	/**
	 * Fills only type, user id and content; log_id, opr_time, opr_desc and opr_bz stay null until
	 * their setters are called, and the arguments come type first, then user id, then content.
	 */
	public OperateLog(String opr_type, String user_uid, String opr_content){
		this.user_uid = user_uid;
		this.opr_type = opr_type;
		this.opr_content = opr_content;
	}

	public String getLog_id() {
		return log_id;
	}

	public String getOpr_bz() {
		return opr_bz;
	}

	public String getOpr_content() {
		return opr_content;
	}

	public String getOpr_desc() {
		return opr_desc;
	}

	public String getOpr_time() {
		return opr_time;
	}

	public String getOpr_type() {
		return opr_type;
	}

	public String getUser_uid() {
		return user_uid;
	}

	public void setLog_id(String log_id) {
		this.log_id = log_id;
	}

	public void setOpr_bz(String opr_bz) {
		this.opr_bz = opr_bz;
	}

	public void setOpr_content(String opr_content) {
		this.opr_content = opr_content;
	}

	public void setOpr_desc(String opr_desc) {
		this.opr_desc = opr_desc;
	}

	public void setOpr_time(String opr_time) {
		this.opr_time = opr_time;
	}

	public void setOpr_type(String opr_type) {
		this.opr_type = opr_type;
	}

	public void setUser_uid(String user_uid) {
		this.user_uid = user_uid;
	}
}
