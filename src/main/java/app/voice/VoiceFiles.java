/*
 * Helpers for voice message files: building and parsing "${duration}_${MD5}.amr" names, finding
 * the voice cache directory, building the download URL and uploading a file. sendVoice calls the
 * callback's processing first, then processOk or processFaild depending on how a check or the
 * upload ends. The upload runs in VoiceUploadTask, which posts the file with the user id and file
 * name to the chosen endpoint.
 */
package app.voice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.profile.voice.VoicePaths;
import com.selsatec.chat.network.http.VoiceUploader;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.ui.helper.AppUtils;
import task.AsyncTaskBase;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 语音聊天相关文件的逻辑方法工具类。
 *
 */
public abstract class VoiceFiles
{
	private final static String TAG = "a";

	/**
	 * 构建音留言文件名.
	 *
	 * <p>音留言文件编码：采用“${时长}_${MD5}.amr”格式.
	 * @param milliSeconds 时长（毫秒）
	 * @param md5 文件的MD5码
	 */
	public static String buildVoiceFileName(long milliSeconds, String md5)
	{
		if(md5 == null)
		{
			Log.w(TAG, "无效的参数：fileNameNoExt == null!");
			return null;
		}
		// Example: 3500 ms and md5 "abc" give "3500_abc.amr", which parseDurationSeconds reads
		// back.
		return milliSeconds + "_" + md5 + ".amr";
	}

	/**
	 * 构建音留言文件名.
	 *
	 * @param md5 无扩展名的文件名（按音留言业务需要应该是其MD5码）
	 */
	public static String buildAmrFileName(String md5)
	{
		if(md5 == null)
		{
			Log.w(TAG, "无效的参数：fileNameNoExt == null!");
			return null;
		}
		return md5 + ".amr";
	}

	/**
	 * 从“${时长}_${MD5}.amr”格式的文件名中解析出时长（秒）。
	 */
	public static int parseDurationSeconds(String fileName)
	{
		int result = 0;
		if(fileName != null && fileName.contains("_"))
		{
			// Everything before the first underscore is the millisecond count: "3500_abc.amr"
			// gives 3500, which integer division by 1000 turns into 3 seconds. A non-numeric
			// prefix or a missing underscore leaves 0.
			String duration = fileName.substring(0, fileName.indexOf("_"));
			try
			{
				long l = Long.parseLong(duration);
				// 毫秒
				result = (int)(l / 1000);
			}
			catch (Exception e)
			{
			}
		}
		return result;
	}

	public static String getVoiceDir(Context context)
	{
		File cacheDir = AppUtils.getDefaultCacheDir();
		// Returns null when there is no cache directory or it does not exist; the voice
		// subdirectory itself is not created here.
		return cacheDir != null && cacheDir.exists() ? cacheDir.getAbsolutePath() + "/rainbowchatx_pro/voice" : null;
	}

	public static String getVoiceDirWithSlash(Context context)
	{
		String s = getVoiceDir(context);
		if(s == null)
			return null;
		return s + "/";
	}

	public static String buildDownloadUrl(Context context, String file_name, boolean need_dump)
	{
		String r = null;
		// Without a local user there is no user id for the query, so null is returned.
		if(MyApplication.getInstanceFrom(context).getHelper().getLocalUserInfo() != null)
			r = "https://www.chatserver.example/BinaryDownloader?action=voice_d&user_uid="+ MyApplication.getInstanceFrom(context).getHelper().getLocalUserInfo().getUser_uid()+"&file_name="+ file_name +"&need_dump="+ ((need_dump)?"1":"0");
		return r;
	}

	public static void sendVoice(final Context context, String fileName, final Message.SendStatusSecondaryResult callback, boolean sendToMyself)
	{
		if(callback != null)
			callback.processing();

		if(fileName == null)
		{
			Log.d(TAG, "【SendVoice】要上传的语音留言文件名居然是null!");
			if(callback != null)
				callback.processFaild();
			return;
		}

		try
		{
		long MAX_UPLOAD_LENGTH = 1024*1024; //用户文件最大只能上传大小
		// Files sent to oneself are read from the VoicePaths directory, and all others from this
		// class's voice directory.
		String filePath = (sendToMyself ? VoicePaths.getVoiceDirWithSlash(context) : getVoiceDirWithSlash(context)) + fileName;
		File voiceFile = new File(filePath);
		try
		{
			// Files over 1,048,576 bytes are refused with a warning toast; if reading the length
			// throws, the check is skipped and the upload goes ahead.
			if(voiceFile.length() > MAX_UPLOAD_LENGTH)
			{
				WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_is_so_big), WidgetUtils.ToastType.WARN);

				Log.e(TAG, "【SendVoice】要发送的语音留言大小大于"+MAX_UPLOAD_LENGTH+"字节，上传（到服务端）没有继续！");
				if(callback != null)
					callback.processFaild();
				return;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "【SendVoice】尝试将音留言临时文件数据读取出来时出错了，"+e.getMessage()+"，上传将不能继续！", e);
		}

		MyApplication myApp = MyApplication.getInstanceFrom(context);
		UserEntity own = myApp.getHelper().getLocalUserInfo();
		Log.d(TAG, "【SendVoice】========================filePath="+voiceFile.getAbsolutePath());
		// With no local user, no upload task starts and the callback gets nothing after
		// processing.
		if(own != null)
		{
			AsyncTaskBase uploadTask = new VoiceUploadTask((Activity)context) {
				@Override
				protected void onSendSuccess()
				{
					if(callback != null)
						callback.processOk();
				}

				@Override
				protected void onSendFailed()
				{
					if(callback != null)
						callback.processFaild();
				}
			};
			// The argument order must match doInBackground: file name, user id, absolute path,
			// server URL. Self-sent voices go to a separate uploader endpoint.
			uploadTask.execute(fileName, own.getUser_uid(), voiceFile.getAbsolutePath(), sendToMyself?"https://www.chatserver.example/MyVoiceUploader":"https://www.chatserver.example/MsgVoiceUploader");
		}

		}
		catch (Exception e)
		{
			if(callback != null)
				callback.processFaild();
			Log.e(TAG, "【SendVoice】出错了。", e);
		}
	}

	private abstract static class VoiceUploadTask extends AsyncTaskBase {

		public VoiceUploadTask(Activity context) {
			super(context, false);
		}

		protected abstract void onSendSuccess();
		protected abstract void onSendFailed();

		@Override
		protected Boolean doInBackground(Object... obj)
		{
			Boolean res = false;
			String fileName = null;
			String localUserUid = null;
			String filePath = null;
			String serverURL = null;
			// Exactly four arguments are required; any other count, or a null entry below, returns
			// false without contacting the server.
			if(obj == null || obj.length != 4)
			{
				Log.e(VoiceUploadTask.class.getSimpleName(),"无效的参数个数："+(obj != null?obj.length:0));
				return res;
			}
			else
			{
				fileName = (String)obj[0];
				localUserUid = (String)obj[1];
				filePath = (String)obj[2];
				serverURL = (String)obj[3];
			}
			if(fileName == null || localUserUid == null || filePath == null || serverURL == null)
			{
				Log.e(VoiceUploadTask.class.getSimpleName(),"无效的参数：fileName="+fileName +", localUserUid="+localUserUid+", filePath="+
						filePath+", serverURL="+serverURL);
				return res;
			}
			Map<String, Object> postData = new HashMap<String, Object>();
			postData.put("user_uid", localUserUid);
			postData.put("file_name", fileName);

			res = VoiceUploader.upload(filePath, fileName, serverURL, postData);

			return res;
		}

		@Override
		protected void onTaskResult(Object returnVal)
		{
			// A null result calls neither hook; true calls onSendSuccess and false calls
			// onSendFailed.
			if(returnVal != null)
			{
				if((Boolean)returnVal)
				{
					onSendSuccess();
				}
				else
				{
					onSendFailed();
				}
			}
		}
	}
}
