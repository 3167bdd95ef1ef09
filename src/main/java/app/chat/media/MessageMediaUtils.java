package app.chat.media;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.network.http.VoiceUploader;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.executor.BackgroundExecutor;
import app.ui.helper.AppUtils;

/**
 * Files of image messages: the local folder, their names (the MD5 of the content + ".jpg"), the
 * upload of an image to the server before its message is sent, and its download URL ("th_" + name is
 * the thumbnail).
 */
public abstract class MessageMediaUtils
{
	private static final String TAG = "MessageMediaUtils";
	static final String UPLOAD_URL = "https://www.chatserver.example/MsgImageUploader";

	public static String getImageDirectory()
	{
		File cache = AppUtils.getDefaultCacheDir();
		// Null when there is no cache folder. sendImage then reports failure instead of uploading.
		return cache == null ? null : cache.getAbsolutePath() + "/image";
	}

	public static String getImageDirectorySlash()
	{
		String d = getImageDirectory();
		return d == null ? null : d + "/";
	}

	public static String toMediaFileName(String md5)
	{
		// "<md5>" becomes "<md5>.jpg". A null md5 gives null, not "null.jpg".
		return md5 == null ? null : md5 + ".jpg";
	}

	/** Null when nobody is logged in. needDump: the original instead of a thumbnail kept by the server. */
	public static String getImageDownloadUrl(Context context, String fileName, boolean needDump)
	{
		UserEntity me = MyApplication.getInstanceFrom(context).getHelper().getLocalUserInfo();
		if (me == null)
			return null;
		return "https://www.chatserver.example/BinaryDownloader?action=image_d&user_uid=" + me.getUser_uid()
				+ "&file_name=" + fileName + "&need_dump=" + (needDump ? "1" : "0");
	}

	/**
	 * Uploads the image file fileName of the image folder in the background: callback.processing()
	 * first, then processOk() or processFaild() on the main thread. sendToMyself is not used for images.
	 */
	public static void sendImage(Context context, String fileName, Message.SendStatusSecondaryResult callback, boolean sendToMyself)
	{
		// processing() is called on the caller's thread before any check, so a call that fails at
		// once still sees processing() and then processFaild().
		if (callback != null)
			callback.processing();
		UserEntity me = MyApplication.getInstanceFrom(context).getHelper().getLocalUserInfo();
		String dir = getImageDirectorySlash();
		if (fileName == null || me == null || dir == null)
		{
			Log.w(TAG, "nothing to upload: " + fileName);
			if (callback != null)
				callback.processFaild();
			return;
		}
		// Only the last path element of fileName is used: "/a/b/x.jpg" is read from the image
		// folder as "x.jpg".
		String path = dir + new File(fileName).getName();
		// The uid is read on the calling thread, so the upload carries the user logged in when
		// sendImage was called.
		String uid = me.getUser_uid();
		BackgroundExecutor.execute(() -> {
			Map<String, Object> form = new HashMap<>();
			form.put("user_uid", uid);
			form.put("file_name", new File(fileName).getName());
			boolean ok = VoiceUploader.upload(path, new File(fileName).getName(), UPLOAD_URL, form);
			// The result is always posted to the main thread, so the callback runs after the
			// current main-thread task even if the upload is quick.
			BackgroundExecutor.runOnMainThread(() -> {
				if (callback != null)
				{
					if (ok)
						callback.processOk();
					else
						callback.processFaild();
				}
			});
		});
	}
}
