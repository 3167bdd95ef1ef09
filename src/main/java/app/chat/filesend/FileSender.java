/*
 * Sends a local or forwarded file as a chat message in friend, guest or group chats.
 * prepareAndSend validates the file at filePath, computes its MD5 on a background task and then
 * calls sendFile. sendFileWithObserver stores an outgoing file message locally and uploads the
 * file unless it is forwarded. Its completion observer then calls openChatAfterSend, which hands
 * the file metadata to the sender for that chat type. The stored message and the sent one carry
 * the same fingerprint.
 */
package app.chat.filesend;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import util.StringUtils;
import task.AsyncTaskBase;
import app.chat.types.ChatTypes;
import app.chat.message.GroupChatSender;
import app.chat.message.GroupSystemMessages;
import app.chat.notify.ChatMsgDispatcher;
import app.chat.notify.ChatMsgSender;
import app.chat.send.ChatSender;
import app.chat.send.IncomingMessageHandler;
import app.upload.DownloadManager;
import app.util.AppInfoUtils;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * 文件的通用发送实现类.
 * <p>
 * 本类的实现是通用的，即针对“点对点”、“客人”和“群”3种聊天场景的文件发送都可以调用本类的实现
 * 进行。
 */
public class FileSender
{
	private final static String TAG = FileSender.class.getSimpleName();
	/** 当前聊天类型 */
	protected String chatType;
	/** 与谁聊（当是点对点聊天时，本字段代表好友的uid；当是游客聊天时，则本字段为游客临时id；当是群聊天时，本字段为群id） */
	protected String peerId;
	/** 群id(仅当群聊天时才有意义，否则本字段为null) */
	protected String groupId;
	/** 当前上下文对象 */
	private Context context;
	/** 要发送的文件的完整路径 */
	private String filePath;

	/**
	 * 文件发送时的构造函数.
	 *
	 * @param context 当前上下文对象
	 * @param chatType 聊天类型，传当前聊天窗口的类型
	 * @param peerId 与谁聊（当是点对点聊天时，本字段代表好友的uid；当是游客聊天时，则本字段为游客临时id；当是群聊天时，本字段为群id）
	 * @param groupId 群id(仅当群聊天时才有意义，否则本字段为null)
	 * @param filePath 要发送的文件的完整路径
	 */
	public FileSender(Context context, String chatType, String peerId, String groupId, String filePath)
	{
		this.context = context;
		this.chatType = chatType;
		this.peerId = peerId;
		this.groupId = groupId;
		
		this.filePath = filePath;
	}
	
	/**
	 * 文件预发送（上传到服务器）.
	 * 
	 * @param context
	 * @param isForward 是否为转发过来的文件。true表示是转发（此时不用上传文件而是直接发送消息出去）、否则要先上传到服务器后再发送消息
	 * @param peerId
	 * @param groupId
	 * @param chatType
	 * @param originalFilePath
	 * @param fileMD5
	 */
	public static void sendFile(final Context context, boolean isForward, final String peerId, final String groupId, final String chatType, final String originalFilePath, final String fileMD5)
	{
		sendFileWithObserver(context, isForward, peerId, groupId, chatType, originalFilePath, fileMD5, 0, null);
	}

	/**
	 * 文件预发送（上传到服务器）.
	 *
	 * @param context
	 * @param isForward 是否为转发过来的文件。true表示是转发（此时不用上传文件而是直接发送消息出去）、否则要先上传到服务器后再发送消息
	 * @param peerId
	 * @param groupId
	 * @param chatType
	 * @param originalFilePath
	 * @param fileMD5
	 * @param forwardFileSize 如果要转发的文件是大文件时，本参数用于传入要被转发的文件的实际大小（否则传0或负数即可）
	 * @param o 观察者对象，当发送动作完成后，该 Observer 对象的update会被自动回调，你可以在该方法中实现界面的后续动作。
	 *          注意：该参数是可选的
	 */
	public static void sendFileWithObserver(final Context context, boolean isForward, final String peerId, final String groupId, final String chatType, final String originalFilePath, final String fileMD5, long forwardFileSize, final Observer o)
	{
		File fileObj = new File(originalFilePath);
		final String fileName = fileObj.getName();
		// 如果文件大小是有的，就直接重新赋值，以防传过来值不正确
		long actualFileSize = fileObj.length();
		// File.length() is 0 for a missing or empty file, so a forwarded file that is not present
		// locally falls back to forwardFileSize. E.g. length 0 with forwardFileSize 5242880 gives
		// 5242880, while length 1200 gives 1200 whatever was passed.
		final long fileSize = actualFileSize != 0 ? actualFileSize : forwardFileSize;

		if(!isForward)
		{
			// 后台查看是否已经有相同MD5值的文件正在上传，如果有则本次文件传送请求就被忽略就行
			DownloadManager tm = MyApplication.getInstanceFrom(context).getHelper().getDownloadManager();
			// Duplicates are matched by MD5 alone, so identical content picked from another path
			// is also turned away; a null download manager skips the check.
			if(tm != null && tm.isUploading(fileMD5))
			{
				Log.d(TAG, "【大文件上传】要上传的大文件："+originalFilePath+"， 已存在相同的上传任务，本次任务没有继续！");
				WidgetUtils.showToast(context, "文件"+fileName+"已经在发送中，无需重复发送！", WidgetUtils.ToastType.INFO);
				return;
			}
		}
		
		// 生成消息指纹，并按聊天类型构建要发送的文件消息
		final String fp = Protocal.genFingerPrint();
		// The chat type decides where the outgoing message is stored; any type other than the
		// three known ones leaves entityToSend null.
		final Message entityToSend = 
				ChatTypes.FRIEND_CHAT.equals(chatType)?ChatMsgDispatcher.saveMessage(context, peerId, MessageExt.createChatMsgEntity_OUTGO_FILE(new FileMeta(fileName, fileMD5, fileSize, originalFilePath), fp))
				:(ChatTypes.GUEST_CHAT.equals(chatType)?IncomingMessageHandler.storeMessage(context, peerId, MessageExt.createChatMsgEntity_OUTGO_FILE(new FileMeta(fileName, fileMD5, fileSize, originalFilePath), fp))
						:(ChatTypes.GROUP_CHAT.equals(chatType)?GroupSystemMessages.storeParentedMessage(context, peerId, MessageExt.createChatMsgEntity_OUTGO_FILE(new FileMeta(fileName, fileMD5, fileSize, originalFilePath), fp))
								:null));


		// Both branches below end in this observer: the upload path hands it to uploadLargeFile,
		// and the forward path calls it directly. The file message is sent only from here.
		Observer fileSendHelperObserver = new Observer()
		{
			public void update(Observable observable, Object data)
			{
				// 文件上传完成（或是转发）后，发出文件消息
				openChatAfterSend(fileName, fileMD5, fileSize, chatType, context, peerId, fp, o, groupId, observable, data);
			}
		};
	
		if(!isForward)
		{
			// 先上传文件，完成后回调上面的观察者
			FileSendHelper.uploadLargeFile(context, fileName, originalFilePath, fileMD5, entityToSend, fileSendHelperObserver);
		}
		else
		{
			// 转发的文件已在服务器上，直接标记为上传完成
			entityToSend.setSendStatusSecondary(3);

			entityToSend.setForwardOutgoing(true);

			// 直接执行（不用上传文件，因为是转发过来的，此时文件早已经存在服务器了）
			fileSendHelperObserver.update(null, null);
		}
	}

	/**
	 * 按聊天类型发出文件消息.
	 * 
	 * @param fileName
	 * @param fileMd5
	 * @param fileSize
	 * @param chatType
	 * @param context
	 * @param peerId
	 * @param fp
	 * @param o
	 * @param groupId
	 * @param observable
	 * @param data
	 */
	private static void openChatAfterSend(String fileName, String fileMd5, long fileSize, String chatType, final Context context, final String peerId, final String fp, 
			final Observer o, final String groupId, Observable observable, Object data)
	{
		// The local path is set to null in this metadata, so only the name, MD5 and size are
		// passed to the chat sender.
		FileMeta fm = new FileMeta(fileName, fileMd5, fileSize, null);

		// Each branch casts context to Activity, so callers must pass an Activity. An unknown chat
		// type sends nothing, and o is not passed on.
		if(ChatTypes.FRIEND_CHAT.equals(chatType))
			ChatMsgSender.sendFile((Activity) context, peerId, fm, fp, o);
		else if(ChatTypes.GUEST_CHAT.equals(chatType))
			ChatSender.sendAttachment((Activity) context, peerId, groupId, fm, fp, o);
		else if(ChatTypes.GROUP_CHAT.equals(chatType))
			GroupChatSender.sendFile((Activity) context, peerId, fm, fp, o);
	}
	
	/**
	 * 文件发送前的基本入参合法性检查.
	 * 
	 * @return true表示检查通过（可以继续发送）、否则文件不能被发送（直接忽略本次发送动作）
	 */
	public boolean checkFileBeforeSend()
	{
		// Stays false if anything below throws, so the catch reports the failure and the method
		// returns false without rethrowing.
		boolean canBeSend = false;
		try
		{
			File fileObj = new File(filePath);
			if(filePath == null || !fileObj.exists())
			{
				//++ Toast
				Log.w(TAG, "【SendFile】要发送的文件"+filePath+"不存在，本地发送没有继续！");
				WidgetUtils.showToast(context, "文件不存在，发送已被取消！", WidgetUtils.ToastType.WARN);
				return false;
			}
			// 要发送的是文件而不是目录的话，就接着传文件吧（注意是文件而不是文件夹）
			else if(fileObj.isDirectory())
			{
				//++ Toast
				Log.w(TAG, "【SendFile】要发送的"+filePath+"不是文件，本地发送没有继续！");
				WidgetUtils.showToast(context, "不是文件，发送已被取消！", WidgetUtils.ToastType.WARN);
				return false;
			}
			// 检查文件大小是否合法
			else if(fileObj.length() > 26214400L || fileObj.length() <= 0)
			{
				//++ Toast
				Log.w(TAG, "【SendFile】要发送的文件"+filePath+"大小非法，(MAX=26214400字节)，本地发送没有继续！");
				// The same limit given as a double and formatted with zero decimal places for the
				// alert text.
				final String mb = StringUtils.formatFileSize(2.62144E07, 0);
				WidgetUtils.showAlert(context, "文件超限提示", "文件过大，当前允许最大发送"+mb+"的文件，本次发送已取消！");
				return false;
			}

			canBeSend = true;
		}
		catch(Exception e)
		{
			Log.e(TAG, "【SendFile】文件发送前的检查过程中出错了！", e);
			WidgetUtils.showToast(context, "文件发送失败，请重试！", WidgetUtils.ToastType.INFO);
		}
		
		return canBeSend;
	}
	
	/**
	 * Validation runs on the calling thread, MD5 hashing runs in the background task, and sendFile
	 * is called from onTaskResult with isForward false, so the file is uploaded before its message
	 * is sent.
	 */
	public void prepareAndSend()
	{
		// 文件发送前先进行基本检查
		if(checkFileBeforeSend())
		{
			File file = new File(filePath);
			
			AsyncTaskBase stat = new AsyncTaskBase(context, "文件准备中，请稍候..")
			{
				@Override
				protected Object doInBackground(Object... params)
				{
					// The params array is empty (see execute below); computeMd5 reads the filePath
					// field instead.
					return computeMd5((String[]) params);
				}

				@Override
				protected void onTaskResult(Object result)
				{
					// A null result means hashing threw and the error was already logged in
					// computeMd5.
					if(result != null && result instanceof String)
					{
						String md5 = (String)result;
						FileSender.sendFile(context, false, peerId, groupId, chatType, filePath, md5);
					}
					else
					{
						WidgetUtils.showToast(context, "文件的MD5码计算失败，发送已被取消！", WidgetUtils.ToastType.WARN);
					}
				}


				protected String computeMd5(String... params)
				{
					try
					{
						return AppInfoUtils.getFileMD5(filePath);
					}
					catch(Exception e)
					{
						Log.w(TAG, e);
					}
					return null;
				}
			};
			// Reached only when checkFileBeforeSend passed; otherwise that method has already
			// shown the reason.
			stat.execute(new String[0]);
		}
	}
}
