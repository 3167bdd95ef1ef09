package com.selsatec.chat.logic.profile.photo;

import android.content.Context;

/**
 * Where the photos of users' personal albums are downloaded from.
 */
public abstract class PhotoFileHelper
{
	/** The HTTP address of an album photo of ownerUid ("th_" + name for its thumbnail). */
	public static String getPhotoUrl(Context context, String ownerUid, String fileName)
	{
		// ownerUid and fileName go into the query as given. Thumbnails are asked for by passing
		// "th_" + name.
		return "https://www.chat-server.example/BinaryDownloader?action=photo_d&user_uid=" + ownerUid
				+ "&file_name=" + fileName;
	}
}
