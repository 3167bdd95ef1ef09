/*
 * Prepares a recorded voice file and turns it into an outgoing chat message. sendPendingVoice runs
 * prepareVoiceFile, which checks that the file exists and is long enough, renames it to
 * "${duration}_${MD5}.amr" and reports the new name through an Observer. Only when that succeeds
 * does it call sendVoice with the stored name. sendVoiceTo plays the send sound, creates a message
 * with a fresh fingerprint and stores it by chat type; it transmits the message at once only when
 * fastDial is set.
 */
package app.voice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import app.hash.DigestUtil;
import app.chat.message.GroupChatSender;
import app.chat.message.GroupSystemMessages;
import app.chat.notify.ChatMsgDispatcher;
import app.chat.notify.ChatMsgSender;
import app.chat.send.ChatSender;
import app.chat.send.IncomingMessageHandler;
import app.ui.helper.SoundPlayer;
import app.chat.types.ChatTypes;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * 实现音留言（语音聊天）发送的类。
 */
public class VoiceMessageSender
{
	private final static String TAG = "b";

	private Context context = null;

	private String chatType = null;

	private String toUserId = null;

	private String fileName = null;

	private String filePath = null;
	private long duration = 0;
	
	public VoiceMessageSender( Context context, String chatType, String toUserId, String filePath, long duration)
	{
		this.context = context;
		this.chatType = chatType;
		this.toUserId = toUserId;
		this.filePath = filePath;
		this.duration = duration;
	}

	/**
	 * Reads the whole file into memory, hashes it and renames it within its own directory; the
	 * observer receives the new name before true is returned. A read error, running out of memory,
	 * a missing hash or a failed rename all yield false.
	 */
	private static boolean renameByMd5(File file, long duration, Observer observer)
	{

		boolean boolCanUpload = false;
		String fileMD5 = null;
		String newFileName = null;

		File reNameFeil = null;


		try
		{
			byte[] voiceData = java.nio.file.Files.readAllBytes(file.toPath());
			if(voiceData != null)
			{
				fileMD5 = computeMd5(voiceData);
				if(fileMD5 != null)
				{
					// 文件命名
					String newFileNameBase = fileMD5 ;
					newFileName = VoiceFiles.buildVoiceFileName(duration, newFileNameBase);

					try
					{
						reNameFeil = new File(file.getParent()+"/"+newFileName);
						// renameTo reports failure only by returning false, so that result is
						// turned into an exception to reach the cleanup path below.
						if(!file.renameTo(reNameFeil))
							throw new java.io.IOException("rename to " + reNameFeil + " failed");
						if(observer != null)
							observer.update(null, reNameFeil.getName());
						boolCanUpload = true;
					}
					catch (Exception e)
					{
						Log.e(TAG, "【SendVoice】将临时文件"+file+"重命名失败了，上传将不能继续！", e);
						// 删除重命名后的文件
						try
						{
							// Errors from this delete are ignored, so the failure is still
							// reported as false.
							reNameFeil.delete();
						}
						catch (Exception e2)
						{
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "【SendVoice】尝试将声音临时文件数据读取出来时出错了，"+e.getMessage()+"，上传将不能继续！", e);
		}
		catch (OutOfMemoryError e)
		{
			Log.e(TAG, "【SendVoice】将声音文件数据读取到内存时内存溢出了，上传没有继续！", e);
		}

		return boolCanUpload;
	}

	public void sendPendingVoice()
	{
		// 重命名文件为“${时长}_${MD5}.amr”
		boolean renameOk = prepareVoiceFile(this.context, this.filePath, this.duration, 1L, new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				// This runs synchronously inside renameByMd5, so fileName is set before
				// prepareVoiceFile returns true.
				setFileName((String)arg);
			}
		});

		if(renameOk)
		{
			sendVoice(this.context, this.toUserId, this.chatType, this.fileName);
		}
	}

	public static boolean prepareVoiceFile(Context context, String filePath, long duration, long minDuration, Observer observer)
	{
		boolean ret = false;
		try
		{
			if( filePath == null || !new File(filePath).exists())
			{
				Log.w(TAG, "【SendVoice】要发送的声音文件"+filePath+"不存在，本地发送没有继续！");
				WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_file_not_exists), WidgetUtils.ToastType.INFO);
				ret = false;
			}
			else if( duration/1000L < minDuration)
			{
				// Reached when the duration in milliseconds, taken in whole seconds, is below
				// minDuration: with minDuration 1, 999 ms gives 0 and is refused, while 1500 ms
				// gives 1 and passes.
				Log.w(TAG, "【SendVoice】要发送的声音文件"+filePath+"时长太短duration="+duration+"毫秒(MIN=1秒)，本地发送没有继续！");
				WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_is_small), WidgetUtils.ToastType.INFO);
				ret = false;
			}
			else // 真正开始修改、上传之前
			{
				ret = renameByMd5(new File(filePath), duration, observer);
				if(ret)
				{
					Log.d(TAG, "【SendVoice】要发送的声音文件重命名完成.");
					ret = true;
				}
				else
				{
					Log.e(TAG, "【SendVoice】要发送的声音文件重命名失败！");
					WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_rename_faild), WidgetUtils.ToastType.INFO);
					ret = false;
				}
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "【SendVoice】声音文件发送前处理的过程中出错了！", e);
			WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_send_faild), WidgetUtils.ToastType.INFO);
			ret = false;
		}

		return ret;
	}

	private static String computeMd5(byte[] msg)
	{
		String fileMD5 = null;
		try
		{
			fileMD5 = DigestUtil.md5Hex(new java.io.ByteArrayInputStream(msg));
		}
		catch (Exception e1)
		{
			Log.w(TAG, "【SendVoice】计算MD5码时出错了，"+e1.getMessage(), e1);
		}
		return fileMD5;
	}

	private void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public static void sendVoice(Context context, String toUserId, String chatType, String fileName)
	{
		sendVoiceTo(context, false, toUserId, null, chatType, fileName, null);
	}

	/**
	 * 发送一个音留言，并按chatType分发处理。
	 */
	public static void sendVoiceTo(Context context, boolean fastDial, String toUserId, String fromUserId
			, String chatType, String fileName, Observer observer)
	{
		SoundPlayer.playVoiceSendSound(context);

		// The same fingerprint goes into the stored message and into any immediate send, which
		// ties the two together.
		final String fp = Protocal.genFingerPrint();

		Message msg = MessageExt.createChatMsgEntity_OUTGO_VOICE(fileName, fp);
		if(fastDial)
			msg.setSendStatusSecondary(0);
		// A chatType that matches none of the three types stores nothing, but the observer below
		// is still notified.
		if(ChatTypes.FRIEND_CHAT.equals(chatType))
		{
			ChatMsgDispatcher.saveMessage(context, toUserId,msg);

			if(fastDial)
				ChatMsgSender.sendVoice((Activity) context, toUserId, fileName, fp, null);
		}
		else if(ChatTypes.TEMP_CHAT.equals(chatType))
		{
			IncomingMessageHandler.storeMessage(context, toUserId, msg);

			if(fastDial)
				ChatSender.sendVoice((Activity) context, toUserId, fromUserId, fileName, fp, null);
		}
		else if(ChatTypes.GROUP_CHAT.equals(chatType))
		{
			GroupSystemMessages.storeParentedMessage(context, toUserId, msg);

			if(fastDial)
				GroupChatSender.sendVoiceMessage((Activity) context, toUserId, fileName, fp, null);
		}

		// The observer receives the Message entity, not the file name.
		if(observer != null)
			observer.update(null, msg);
	}
}
