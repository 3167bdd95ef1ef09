/*
 * Takes a recorded short video file through checks, an optional confirmation dialog, MD5 hashing
 * on a background task, renaming to a name built from duration and MD5, and first-frame thumbnail
 * creation, then hands it on to upload and message sending. An instance holds one recording's
 * settings, and showSendConfirm or prepareAndSend starts that flow. The static sendVideo,
 * dispatchMessage and renameTempFile work without an instance. dispatchMessage first stores an
 * outgoing message record, then either uploads the file and sends the message from the upload's
 * observer, or, for a forward, calls that observer at once. The sender used is picked by chat
 * type: friend, temp or group.
 */
package app.shortvideo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;

import app.util.AppInfoUtils;
import app.util.BitmapLoader;

import app.chat.message.GroupChatSender;
import app.chat.message.GroupSystemMessages;
import app.chat.notify.ChatMsgDispatcher;
import app.chat.notify.ChatMsgSender;
import app.chat.send.ChatSender;
import app.chat.send.IncomingMessageHandler;
import app.upload.DownloadManager;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;

import task.AsyncTaskBase;

import app.chat.types.ChatTypes;

import app.chat.filesend.FileSendHelper;

import util.StringUtils;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

public class ShortVideoSender {

	private static final String TAG = "f";

	/**
	 * Used for toasts, dialogs and the background task; sendByChatType casts the context it gets
	 * to Activity, so it must be one when a message is sent.
	 */
	private Context context = null;
	private String chatType = null;
	private String filePath = null;
	/**
	 * Milliseconds; isValidForSend divides by 1000 with integer division, and the value also goes
	 * into the renamed file's name.
	 */
	private long duration = 0L;
	/**
	 * Only changes the confirmation text, which then states that the fixed 10-second limit was
	 * reached.
	 */
	private boolean durationLimited = false;
	private String targetId = null;
	private String targetName = null;
	private boolean confirmBeforeSend = true;     // 发送前是否需要“最终确认”，默认是要确认的。

	/**
	 * 构造方法。
	 * <p>
	 * 本构造为默认：confirmBeforeSend=true的构造方法。
	 *
	 * @param context Context对象
	 * @param type    聊天记录类型
	 * @param dest_uid  对方id
	 * @param dest_nickname    对方昵称
	 * @param filePathLocal    本地短视频文件存储路径
	 * @param duration    视频时长（单位：毫秒）
	 * @param durationLimit 是否为有短视频时长限制的小视频录制摄像头（能有多长，就录多长的模式则为false）
	 */
	public ShortVideoSender(Context context, String type, String dest_uid, String dest_nickname, String filePathLocal, long duration, boolean durationLimit) {
		// Delegates with confirmBeforeSend true, so showSendConfirm will show the dialog.
		this(context, type, dest_uid, dest_nickname, filePathLocal, duration, durationLimit, true);
	}

	/**
	 * 构造方法。
	 * <p>
	 * @param context Context对象
	 * @param type    聊天记录类型
	 * @param dest_uid  对方id
	 * @param dest_nickname    对方昵称
	 * @param filePathLocal    本地短视频文件存储路径
	 * @param duration    视频时长（单位：毫秒）
	 * @param withDurationLimite 是否为有短视频时长限制的小视频录制摄像头（能有多长，就录多长的模式则为false）
	 * @param confirmBeforeSend  是否需要在发送前需要用户“最终确认”，true表示需要，否则无需确认
	 */
	public ShortVideoSender(Context context, String type, String dest_uid, String dest_nickname, String filePathLocal, long duration, boolean withDurationLimite, boolean confirmBeforeSend) {
		this.context = context;
		this.chatType = type;
		this.targetId = dest_uid;
		this.targetName = dest_nickname;
		this.filePath = filePathLocal;
		this.duration = duration;
		this.durationLimited = withDurationLimite;
		this.confirmBeforeSend = confirmBeforeSend;
	}

	/**
	 * 发送前的的准备工作（如各种校验、waiting提示等），然后才是真正的发送短视频文件。
	 * <p>
	 * 注意：如果小视频的MD5值计算失败，或小视频的文件重命名失败，或小视频的MD5值在本地通过检查时发现已经在发送中，
	 * 不管是哪种情况，该短视频文件的发送将被抛弃。
	 */
	public void prepareAndSend()
	{
		// Each failed check already shows its own toast or alert inside isValidForSend, so nothing
		// more happens here on false.
		if(isValidForSend())
		{
			new AsyncTaskBase(context, "视频准备中，请稍候..") {

				@Override
				protected Object doInBackground(Object... params) {
					// Null on any exception, which onTaskResult treats as a failed hash and
					// cancels the send.
					return computeFileMd5(params);
				}

				@Override
				protected void onTaskResult(Object pComputedResult) {
					// 计算好md5值后继续，如果失败，则不发送！
					if(pComputedResult != null && pComputedResult instanceof String) {
						String fileMd5 = (String) pComputedResult;

						// Moves the file to a name built from duration and MD5 in the same folder;
						// when the move fails both files are deleted and null comes back, so
						// filePath no longer points at the recording.
						File videoFile = renameTempFile(new File(filePath), fileMd5, duration);
						if (videoFile != null) {
							Log.d(TAG, "【SendShortVideo】要发送的短视频文件重命名完成.");

							String fileName = videoFile.getName();
							long fileLength = videoFile.length();
							String fileLocalPath = videoFile.getAbsolutePath();

							// 先进行本地重复性检查（已存在相同的上传任务时不再发送）
							DownloadManager dm = MyApplication.getInstance().getHelper().getDownloadManager();
							// A null download manager means no duplicate check can be made and the
							// send goes on; an MD5 that is already uploading stops it here.
							if (dm == null || !dm.isUploading(fileMd5)) {
								// 尝试给文件生成第一帧预览图
								try {
									// 取本地短视频的首帧图片，首帧预览图生成失败时不影响视频的发送
									Bitmap firstBitmap = AppInfoUtils.getVideoThumbnail(fileLocalPath);
									if (firstBitmap != null) {
										// 文件首帧预览图尺寸压缩处理
										int decreaseToPercent = 160;
										// The box is 160dp square, converted to pixels for this
										// device's density before the ratio is computed.
										float imageFinalRatio = BitmapLoader.computeScaleRatio(
												firstBitmap,
												WidgetUtils.dip2px(MyApplication.getInstance(), decreaseToPercent),
												WidgetUtils.dip2px(MyApplication.getInstance(), decreaseToPercent));
										// 比例不小于1时固定按0.6缩小
										float finalRatio = imageFinalRatio >= 1 ? 0.6f : imageFinalRatio;
										// For example a computed ratio of 1.3 is replaced by 0.6,
										// while 0.25 is used unchanged.
										Log.d(TAG, "【短视频首帧图缩小比例计算完成】decreaseToPercent=> "+finalRatio);

										Bitmap fireBitmap = BitmapLoader.scaleBitmap(firstBitmap, finalRatio, true);

										// 将首帧缩略图保存到文件
										if (fireBitmap != null) {
											// The thumbnail name is derived from the renamed
											// video's name, so it follows the same MD5 and
											// duration.
											String savedVideoFile = FileCacheUtils.getThumbFileName(fileName);
											File firstPic = new File(FileCacheUtils.getThumbDir() + savedVideoFile);

											// 如果父目录不存在，则先创建好
											if (!firstPic.getParentFile().exists()) {
												firstPic.getParentFile().mkdirs();
											}

											// Saved at quality 75; only success is logged, and the
											// send goes on whatever the outcome.
											boolean isSaveOk = BitmapLoader
													.saveBitmapToFile(fireBitmap, 75, firstPic);
											if (isSaveOk) {
												Log.i(TAG, "【短视频上传-首帧预览图生成】首帧保存文件成功【OK】（位置："
														+ firstPic.getAbsolutePath() + "）");
											}
										} else {
											Log.w(TAG, "【短视频上传-首帧预览图生成】视频" + fileLocalPath
													+ "的首帧图片尺寸压缩失败了，结果为null，本次首帧处理提前结束！");
										}
									} else {
										Log.w(TAG, "【短视频上传-首帧预览图生成】视频" + fileLocalPath + "的首帧预览图保存失败！");
									}
								} catch (OutOfMemoryError e) {
									Log.w(TAG, "【短视频上传-首帧预览图生成】视频" + fileLocalPath + "的首帧图片尺寸压缩时OOM了", e);
								} catch (Exception e) {
									Log.w(TAG, "【短视频上传-首帧预览图生成】视频" + fileLocalPath + "的首帧生成过程中出错了，原因："
											+ e.getMessage(), e);
								}

								// 短视频文件重命名完成后再继续
								sendVideo(
										context,
										false,
										targetId, targetName, chatType,
										fileLocalPath, fileMd5);
							} else {
								Log.d(TAG, "【短视频上传】要上传的短视频：" + fileLocalPath + "， 已存在相同的上传任务，本次任务没有继续！");

								WidgetUtils.showToast(context, "文件" + fileName + "已经在发送中，无需重复发送！", WidgetUtils.ToastType.INFO);
								// Ends only this callback; the background hash is already
								// finished.
								return;
							}

						} else {
							Log.e(TAG, "【SendShortVideo】要发送的短视频重命名失败！");

							WidgetUtils.showToast(context, "短视频文件重命名失败，请检查SD卡，发送已被取消！", WidgetUtils.ToastType.INFO);
						}
					} else {
						WidgetUtils.showToast(context, "短视频的MD5码计算失败，发送已被取消！", WidgetUtils.ToastType.WARN);
					}
				}

				/**
				 * 异步计算短视频文件的Md5值。
				 *
				 * @param params 不需要
				 * @return 成功时返回的String即是MD5值，否则返回null
				 */
				protected String computeFileMd5(Object... params) {
					try {
						// Hashes the file at the original path, before onTaskResult renames it.
						return AppInfoUtils.getFileMD5(filePath);
					} catch (Exception e) {
						Log.w(TAG, e);
					}
					return null;
				}
			}.execute();
		}
	}

	/**
	 * 发送短视频文件的static方法，供外部调用。
	 *
	 * @param pContext Context对象
	 * @param isForward true表示本次为“转发”逻辑，则上传逻辑将跳过，直接进入到“聊天消息列表界面”供显示发送过程
	 *                  false表示本次为正常的“发送”逻辑，则进入上传流程
	 * @param dest_user_uid   聊天对方用户id
	 * @param dest_nickname   聊天对方昵称
	 * @param chatType 聊天类型
	 * @param filePathLocal 本地文件的存储路径
	 * @param fileMd5      要发送的短视频文件的MD5值
	 * @see #dispatchMessage(Context, boolean, String, String, String, String, String, Observer)
	 */
	public static void sendVideo(Context pContext, boolean isForward,
								 String dest_user_uid, String dest_nickname, String chatType,
								 String filePathLocal, String fileMd5) {
		// No caller observer is given, so the chat-type senders receive null for it.
		dispatchMessage(pContext, isForward, dest_user_uid, dest_nickname, chatType,
				filePathLocal, fileMd5, null);
	}

	/**
	 * 本方法内部处理，针对发送类（isForward=false）还需要先走上传逻辑，这与其它消息类型（如文本消息）的实时发送
	 * 逻辑是不同的。
	 *
	 * @param pContext Context对象
	 * @param isForward true表示本次为“转发”逻辑，则上传逻辑将跳过，直接进入到“聊天消息列表界面”供显示发送过程
	 *                  false表示本次为正常的“发送”逻辑，则进入上传流程
	 * @param dest_user_uid   聊天对方用户id
	 * @param dest_nickname   聊天对方昵称
	 * @param chatType 聊天类型
	 * @param filePathLocal 本地文件的存储路径
	 * @param fileMd5      要发送的短视频文件的MD5值
	 * @param obB 传给消息发送方法的观察者，可为null
	 * @see FileSendHelper#uploadLargeFile(Context, String, String, String, Message, Observer)
	 */
	public static void dispatchMessage(Context pContext, boolean isForward,
									   String dest_user_uid, String dest_nickname, String chatType,
									   String filePathLocal, String fileMd5, Observer obB) {
		// Name and length are read from disk here, so filePathLocal must already point at the
		// renamed file.
		File videoFile = new File(filePathLocal);
		String fileName = videoFile.getName();
		long fileLength = videoFile.length();
		// One fingerprint is made per call and used both in the stored record and in the later
		// send, which ties the two together.
		String fingerPrint = Protocal.genFingerPrint();

		// This copy carries the local path for the stored record; sendByChatType builds its own
		// with a null path for the outgoing message.
		FileMeta file = new FileMeta(fileName, fileMd5, fileLength, filePathLocal);
		Message entity = null;

		// 生成聊天界面数据模型消息对象
		if (ChatTypes.CHAT_TYPE_FRIEND.equals(chatType))
		{
			// Each chat type stores the outgoing record through its own store; for any other chat
			// type entity stays null.
			entity = ChatMsgDispatcher.saveMessage(pContext, dest_user_uid, MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(file, fingerPrint));
		}
		else if (ChatTypes.CHAT_TYPE_TEMP.equals(chatType))
		{
			entity = IncomingMessageHandler.storeMessage(pContext, dest_user_uid, MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(file, fingerPrint));
		}
		else if (ChatTypes.CHAT_TYPE_GROUP.equals(chatType)){
			entity = GroupSystemMessages.storeParentedMessage(pContext, dest_user_uid, MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(file, fingerPrint));
		}

		// 执行文件上传或真正的发送文件消息动作
		Observer obA = (Observable o, Object arg) -> sendByChatType(fileName, fileMd5, fileLength, chatType,
					pContext, dest_user_uid, fingerPrint, obB, dest_nickname, o, arg);

		// 非转发：先走文件上传流程
		if(!isForward)
		{
			// The message itself goes out only when the upload calls obA.
			FileSendHelper.uploadLargeFile(pContext, fileName, filePathLocal, fileMd5, entity, obA);
		}
		// 转发：无需上传，直接发送消息
		else
		{
			// Forwards skip the upload: the record is marked with secondary status 3 and as a
			// forwarded outgoing message, then obA runs at once with null source and argument.
			entity.setSendStatusSecondary(3);
			entity.setForwardOutgoing(true);
			obA.update(null, null);
		}
	}

	/**
	 * 发送短视频按钮点击事件处理：需要弹出提示并可发送短视频到对方。
	 */
	public void showSendConfirm()
	{
		if(this.filePath != null)
		{
			File videoFile = new File(filePath);
			if(videoFile.exists() && !videoFile.isDirectory())
			{
				String msgStr;
				// Two decimal places for the size shown in the dialog.
				String filesize = StringUtils.formatFileSize((double) videoFile.length(), 2);
				if(this.durationLimited)
				{
					// The 10 seconds is fixed text here, not read from duration.
					msgStr = "当前录制已达最大允许的" + 10 + "秒时长（视频文件大小为："+filesize+"）"
							+ "，是否发送该短视频消息？";
				}
				else
				{
					msgStr = "视频文件大小为："+filesize+""
							+ "，是否发送该短视频消息？";
				}


				// 是否需要弹出对话框提示用户确认？
				if(this.confirmBeforeSend)
				{
					// Not cancelable, so back or an outside touch can't close it; the user must
					// pick OK, which sends, or Cancel, which deletes the recording.
					new AlertDialogHelper.AlertDialogBuilder(context)
							.setTitle(context.getResources().getString(R.string.short_video_recording_complete_alert_title))
							.setMessage(msgStr)
							.setPositiveButton(context.getResources().getString(R.string.general_ok),
									(dialog, which) -> onConfirmClick(dialog, which))
							.setNegativeButton(context.getResources().getString(R.string.general_cancel),
									(dialog, which) -> onCancelClick(dialog, which))
							.setCancelable(false).show();
				}
				// 无需确认则直接发送
				else
				{
					prepareAndSend();
				}
			}
			else
			{
				WidgetUtils.showAlert(context, "友情提示", "要发送的短视频不存在，请稍后再试！");
			}
		}
		else
		{
			WidgetUtils.showAlert(context, "友情提示", "无效的参数，短视频发送没有继续！");
		}
	}

	private void onConfirmClick(DialogInterface dialog, int which)
	{
		prepareAndSend();
	}

	/**
	 * After the delete, a later send attempt with this instance fails the existence check.
	 */
	private void onCancelClick(DialogInterface dialog, int which)
	{
		// 取消发送时处理录制好的短视频文件
		new File(filePath).delete();
	}

	/**
	 * 短视频-发送文件前，通过此方法重命名文件，使其携带上文件的云端保存必要的信息。
	 * 信息包括时长、md5。
	 * <br>
	 * 重命名失败时，相关文件将被删除。
	 *
	 * @param fileName 要重命名的临时文件
	 * @param pMd5 文件的md5值，为null时不进行重命名
	 * @param pDuration 视频时长（单位：毫秒）
	 * @return 重命名成功时返回新文件
	 */
	public static File renameTempFile(File fileName, String pMd5, long pDuration)
	{
		// A null pMd5 skips everything and returns null without touching the file.
		File result = null;
		if (pMd5 != null)
		{
			try
			{
				// 获得md5和时长对应的正式文件名
				String songMp4File = FileCacheUtils.getVideoFileName(pDuration, pMd5);
				try
				{
					// Built from the temp file's parent folder, so renameTo moves the file within
					// one directory.
					result = new File(fileName.getParent() + "/" + songMp4File);
					// 重命名为新命名的文件（失败时落到下面删除文件并返回null）
					if (fileName.renameTo(result))
						return result;
				}
				catch (Exception e)
				{
					String errorStr = "【SendShortVideo】将临时文件" + fileName + "重命名失败了，上传将不能继续！";
					Log.e(TAG, errorStr, e);
				}
			}
			catch (Exception e)
			{
				// A failure while building the name returns null without deleting anything, unlike
				// a failed rename below.
				Log.e(TAG, "【SendShortVideo】重命名短视频文临时文件的逻辑中出错了，"
						+ e.getMessage() + "，上传将不能继续！", e);
				return result;
			}

			// 重命名失败时删除相关文件
			try
			{
				// Reached when the rename fails. Both the target and the temp file are
				// removed so no partial copy is left.
				result.delete();
				fileName.delete();
			}
			catch (Exception e)
			{}
			// Null tells prepareAndSend to show the rename-failure toast.
			result = null;
		}

		return result;
	}

	/**
	 * 根据用户选择的聊天类型进行发送。
	 *
	 * @param fileName 文件名
	 * @param fileMd5 文件的md5值
	 * @param fileLength 文件大小
	 * @param chatType 聊天类型
	 * @param context Context对象
	 * @param targetId 对方id
	 * @param fingerPrint 文件记录指纹
	 * @param obA     传给消息发送方法的观察者
	 * @param targetName 对方昵称
	 * @param o 通知来源
	 * @param arg 通知参数
	 */
	private static void sendByChatType(String fileName, String fileMd5, long fileLength, String chatType, Context context, String targetId, String fingerPrint, Observer obA, String targetName, Observable o, Object arg) {
		// Null local path: this copy describes the file for the outgoing message, not for the
		// stored record.
		FileMeta file = new FileMeta(fileName, fileMd5, fileLength, null);
		if (ChatTypes.CHAT_TYPE_FRIEND.equals(chatType))
		{
			// Every sender here takes an Activity; only the temp chat sender also gets the
			// target's name.
			ChatMsgSender.sendShortVideo((Activity) context, targetId, file, fingerPrint, obA);
		}
		else if (ChatTypes.CHAT_TYPE_TEMP.equals(chatType))
		{
			ChatSender.sendFileMessage((Activity)context, targetId, targetName, file, fingerPrint, obA);
		}
		else if (ChatTypes.CHAT_TYPE_GROUP.equals(chatType))
		{
			GroupChatSender.sendShortVideo((Activity)context, targetId, file, fingerPrint, obA);
		}
	}

	/**
	 * 根据各种限量规则检查是否允许发送。
	 *
	 * @return true表示检查ok，允许发送，否则不允许
	 */
	public boolean isValidForSend()
	{
		// Starts false, so any failed check or exception returns false.
		boolean result = false;

		try
		{
			// 发送前的文件存在性检查、大小检查、时长检查
			File f = new File(this.filePath);
			{
				if(this.filePath == null || !f.exists())
				{
					Log.w(TAG, "【SendShortVideo】要发送的短视频文件"+this.filePath+"不存在，本地发送没有继续！");

					WidgetUtils.showToast(context, "短视频文件不存在，发送已被取消！", WidgetUtils.ToastType.WARN);
				}
				else if(f.isDirectory())
				{
					Log.w(TAG, "【SendShortVideo】要发送的"+this.filePath+"不是文件，本地发送没有继续！");

					WidgetUtils.showToast(context, "不是文件，发送已被取消！", WidgetUtils.ToastType.WARN);
				}
				else if(f.length() > 52428800L || f.length() <= 0)
				{
					// Reached for files over 52428800 bytes (50 × 1024 × 1024) or of zero length;
					// an alert rather than a toast is shown.
					Log.w(TAG, "【SendShortVideo】要发送的短视频文件" + this.filePath + "大小非法，(MAX=52428800字节)，本地发送没有继续！");
					WidgetUtils.showAlert(
							context,
							"文件超限提示",
							"文件过大，当前允许最大发送" + StringUtils
									.formatFileSize(52428800.0, 0) + "的短视频，本次发送已取消！");
				}
					// duration正常值是大于0的整数，如果小于1秒则不允许视频发送
				else if(duration / 1000 < 1L)
				{
					// For example 1500 ms gives 1 and passes, while 999 ms gives 0 and lands here,
					// as do negative values.
					Log.w(TAG, "【SendShortVideo】要发送的短视频文件" + this.filePath + "时长太短duration=" + duration
							+ "毫秒(MIN=1秒)，本地发送没有继续！");

					WidgetUtils.showToast(context, "视频时间太短，发送已被取消！", WidgetUtils.ToastType.INFO);
				}
				// 其它条件判定通过后即表示结果是ok的
				else
				{
					result = true;
				}
			}
		}
		catch (Exception e)
		{
			// Any exception during the checks blocks the send with a generic retry toast.
			Log.e(TAG, "【SendShortVideo】短视频文件发送前的检查过程中出错了！", e);
			WidgetUtils.showToast(context, "短视频文件发送失败，请重试！", WidgetUtils.ToastType.INFO);
			result = false;
		}

		return result;
	}
}
