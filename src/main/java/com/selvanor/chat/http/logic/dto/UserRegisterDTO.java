/*
 * Carries the registration form's nickname, mail, password and sex as plain get/set fields with no
 * checks, plus the uid once the server has assigned one.
 */
package com.selvanor.chat.http.logic.dto;

import java.io.Serializable;

/**
 * 注册表单提交的数据；注册成功后带上服务端分配的uid。
 */
public class UserRegisterDTO implements Serializable
{
	private String nickname;
	private String user_mail;
	private String user_psw;
	private String user_sex;
	/**
	 * Stays null until registration succeeds; only then is it set to the uid the server gave.
	 */
	private String user_uid;

	public String getNickname()
	{
		return nickname;
	}

	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}

	public String getUser_mail()
	{
		return user_mail;
	}

	public void setUser_mail(String user_mail)
	{
		this.user_mail = user_mail;
	}

	public String getUser_psw()
	{
		return user_psw;
	}

	public void setUser_psw(String user_psw)
	{
		this.user_psw = user_psw;
	}

	public String getUser_sex()
	{
		return user_sex;
	}

	public void setUser_sex(String user_sex)
	{
		this.user_sex = user_sex;
	}

	public String getUser_uid()
	{
		return user_uid;
	}

	public void setUser_uid(String user_uid)
	{
		this.user_uid = user_uid;
	}
}
