/*
 * Previews a picture, recompresses it into a file, renames that file after the MD5 of its bytes
 * and records an outgoing image message. onConfirm drives the chain: compressAndSave writes the
 * bitmap to the file resolved from a path or URI, renameToHash hashes the written bytes and
 * renames the file, and an Observer callback stores the new name in fileName. sendImage then saves
 * the message under the branch chosen by chat type. Because fileName is set only by that callback,
 * sendImage must run after compressAndSave succeeds.
 */
package com.selsatec.chat.logic.chat_root.sendimg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import app.util.BitmapLoader;
import app.util.UriUtils;

import com.selsatec.android.widget.ImageViewActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import file.Md5Utils;
import app.chat.message.GroupChatSender;
import app.chat.message.GroupSystemMessages;
import app.chat.notify.ChatMsgDispatcher;
import app.chat.notify.ChatMsgSender;
import app.chat.send.ChatSender;
import app.chat.send.IncomingMessageHandler;
import app.chat.types.ChatTypes;
import app.chat.media.MessageMediaUtils;

import net.x52im.mobileimsdk.server.protocal.Protocal;

public class PreviewAndSendActivity extends ImageViewActivity {
	private final static String TAG = PreviewAndSendActivity.class.getSimpleName();
	/**
	 * Quality handed to BitmapLoader.saveBitmapToFile on each confirm.
	 */
	private final int compressQuality = 75;
	/**
	 * Holds the hash-based file name once a rename succeeds; it stays null until then.
	 */
	private String fileName = null;


	@Override
	protected void onConfirm()
	{

		// The callback fires inside renameToHash, before compressAndSave returns, so fileName is
		// already filled when sendImage reads it.
		Observer o = (observable, o1) -> onFileRenamed(observable, o1);

		if (compressAndSave(this, imageDataType, imagePath, bitmap, compressQuality, o))
			sendImage(this, targetId, chatType, fileName);
		else
			WidgetUtils.showToast(this, getStringById(R.string.chat_sendpic_preview_and_send_compressfailed), WidgetUtils.ToastType.WARN);

		// The activity closes whether the message was stored or compression failed.
		finish();
	}

	private void onFileRenamed(Observable observable, Object O)
	{
		// The cast holds because renameToHash passes renamedFile.getName(), a String.
		fileName = (String) O;
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		super.initViews(savedInstanceState);

		setTitle(getStringById(R.string.chat_sendpic_preview_and_send_title));
		getBackButton().setVisibility(View.VISIBLE);
		getSendButton().setVisibility(View.VISIBLE);
		getSendButton().setText(getString(R.string.chat_sendpic_image_view_sendpic));
		hintView.setVisibility(View.GONE);
	}

	/**
	 * Always passes sendNow as false, so the message is only stored here, not transmitted; the
	 * third argument is the chat type that sendImageMessage branches on.
	 */
	public static void sendImage(Context ctx, String gID, String toUserID, String filePath)
	{
		sendImageMessage(ctx, false, gID, null, toUserID, filePath, null);
	}

	public static void sendImageMessage(Context ctx, boolean sendNow, String gID, String dataContent, String toUserID, String fName, Observer rNameObserver)
	{
		// One fingerprint goes to the stored entity and, when sendNow is true, to the sender call,
		// so both refer to the same message.
		final String fp = Protocal.genFingerPrint();

		Message sentMessage = MessageExt.createChatMsgEntity_OUTGO_IMAGE(fName, fp);
		// Only immediate sends change the secondary send status.
		if(sendNow)
			sentMessage.setSendStatusSecondary(0);
		// A toUserID matching none of the three ChatTypes constants stores and sends nothing, yet
		// the observer below is still notified.
		if (ChatTypes.CHAT.equals(toUserID))
		{
			ChatMsgDispatcher.saveMessage(ctx, gID, sentMessage);
			if (sendNow)
				ChatMsgSender.sendImage((Activity) ctx, gID, fName, fp, null);
		}
		else if (ChatTypes.GUEST.equals(toUserID))
		{
			IncomingMessageHandler.storeMessage(ctx, gID, sentMessage);
			if (sendNow)
				ChatSender.sendPictureMessage((Activity) ctx, gID, dataContent, fName, fp, null);
		}
		else if (ChatTypes.GROUP.equals(toUserID))
		{
			GroupSystemMessages.storeParentedMessage(ctx, gID, sentMessage);
			if (sendNow)
				GroupChatSender.sendImageMessage((Activity) ctx, gID, fName, fp, null);
		}

		// This observer receives the Message entity, unlike the observer of compressAndSave, which
		// receives a file name.
		if (rNameObserver != null)
			rNameObserver.update(null, sentMessage);
	}

	public static boolean compressAndSave(Context ctx, int imageDataType, String filePath, Bitmap bitmap, int compressQuality, Observer rNameObserver)
	{
		if (bitmap == null)
			return false;
		try
		{
			File compressedFile = null;
			// Type 0 treats filePath as a file path and type 1 as a URI string. Any other value
			// logs a warning and leaves compressedFile null, which ends in false. The compressed
			// bitmap is written to the same file the image was read from.
			if (imageDataType == 0)
				compressedFile = new File(filePath);
			else if (imageDataType == 1)
				compressedFile = UriUtils.getFileFromUri(ctx, Uri.parse(filePath));
			else
				Log.w(TAG, "无效的imageDataType=" + imageDataType);

			if (compressedFile != null)
			{
				if (BitmapLoader.saveBitmapToFile(bitmap, compressQuality, compressedFile))
				{
					Log.d(TAG, "【SendPic】质量压缩完成，压缩质量为：" + compressQuality + ", 临时文件保存路径是：" + compressedFile);

					if (renameToHash(ctx, compressedFile, rNameObserver))
					{
						Log.d(TAG, "【SendPic】要发送的图片重命名完成.");
						return true;
					}
					else
						Log.e(TAG, "【SendPic】要发送的图片重命名失败！");
				}
				else
					Log.w(TAG, "【SendPic】质量压缩失败！！！压缩质量为：" + compressQuality + ", 将要保存路径是：" + compressedFile);
			}
			else
				Log.e(TAG, "【SendPic】质量压缩时，压缩完成后将要保存的路径居然是null ？！savedPath="+compressedFile);
		}
		catch (Exception e)
		{
			Log.e(TAG, "【SendPic】降低图片质量的过程中出错了！", e);
		}

		// Reached on every failure path: a null file, a failed save, a failed rename, or a caught
		// exception.
		return false;
	}

	// Renames the file to a name derived from the MD5 of its content
	private static boolean renameToHash(Context ctx, File tmpFile, Observer observer)
	{
		try
		{
			byte[] pic_data = Md5Utils.readFileBytes(tmpFile);
			if (pic_data == null)
				return false;

			String md5 = md5Of(pic_data);
			if (md5 == null)
				return false;

			String toFName = MessageMediaUtils.toMediaFileName(md5);
			File renamedFile = null;
			try
			{
				// The new file stays in tmpFile's directory, so only the name changes; identical
				// image bytes always map to the same name.
				renamedFile = new File(tmpFile.getParent() + "/" + toFName);
				if (!tmpFile.renameTo(renamedFile))
					throw new java.io.IOException("rename failed");

				if (observer != null)
					observer.update(null, renamedFile.getName());

				return true;
			}
			catch (Exception e)
			{
				Log.e(TAG, "【SendPic】将临时文件" + tmpFile + "重命名失败了，上传将不能继续！", e);
			}

			try
			{
				// Cleanup after a failed rename; any error from it is swallowed, so the method
				// still returns false.
				renamedFile.delete();
			}
			catch (Exception e)
			{
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "【SendPic】尝试将图片临时文件数据读取出来时出错了，" + e.getMessage() + "，上传将不能继续！", e);
		}
		catch (OutOfMemoryError oom)
		{
			// OutOfMemoryError is an Error, not an Exception, so it needs its own catch; the user
			// sees a toast as well as the log entry.
			WidgetUtils.showToast(ctx, ctx.getString(R.string.chat_sendpic_preview_and_send_oom), WidgetUtils.ToastType.WARN);
			Log.e(TAG, "【SendPic】将图片文件数据读取到内存时内存溢出了，上传没有继续！", oom);
		}
		return false;
	}

	private static String md5Of(byte[] readBytes)
	{
		String md5 = null;
		try
		{
			// Any failure leaves md5 null, which renameToHash treats as failure.
			md5 = app.hash.DigestUtil.md5Hex(new java.io.ByteArrayInputStream(readBytes));
		}
		catch (Exception e)
		{
			Log.w(TAG, "【SendPic】计算MD5码时出错了，" + e.getMessage(), e);
		}

		return md5;
	}
}
