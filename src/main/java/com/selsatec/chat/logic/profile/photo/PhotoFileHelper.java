package com.selsatec.chat.logic.profile.photo;

import android.content.Context;

import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;

/**
 * Where the photos of users' personal albums are downloaded from.
 */
public abstract class PhotoFileHelper
{
	/** The HTTP address of an album photo ("th_" + name for its thumbnail), asked for by the local user. */
	public static String getPhotoUrl(Context context, String fileName)
	{
		UserEntity me = MyApplication.getInstanceFrom(context).getHelper().getLocalUserInfo();
		return "https://www.chat-server.example/BinaryDownloader?action=photo_d&user_uid=" + (me == null ? "" : me.getUser_uid())
				+ "&file_name=" + fileName;
	}
}
