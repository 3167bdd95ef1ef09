/*
 * Gives every screen shortcuts to the application object, and through it to the session helper and
 * the local user's info. Each call looks the application up again rather than caching it.
 */
package com.selsatec.android.widget;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;

import f0.AuthSession;

/**
 * Base of every screen: reaches the application, its session and the app's strings.
 */
public abstract class BaseActivity extends AppCompatActivity
{
	public Activity getActivity()
	{
		return this;
	}

	public MyApplication getApp()
	{
		return MyApplication.getInstanceFrom(this);
	}

	public AuthSession getHelper()
	{
		return getApp().getHelper();
	}

	public UserEntity getLocalUserInfo()
	{
		return getHelper().getLocalUserInfo();
	}

	public String getResString(int resId)
	{
		return getString(resId);
	}
}
