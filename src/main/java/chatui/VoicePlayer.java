/*
 * Plays voice messages in a chat list through one AudioPlayer, taking each message's text as the
 * name of its file in the voice directory. play uses an existing non-empty local file at once.
 * Otherwise it downloads the file there and plays it only if the same message is still current
 * when the download ends. Subclasses store the current message, and each state change sets it and
 * then calls refresh, which redraws the list so rows can show playback. Completion, stop and
 * failures clear the current message.
 */
package chatui;

import android.content.Context;
import android.util.Log;
import android.widget.BaseAdapter;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.logic.chat_root.model.Message;

import java.io.File;

import app.ui.helper.ObservedDialog;
import app.voice.VoiceFiles;
import httpbase.FileDownloader;
import media.AudioPlayer;

/**
 * 聊天列表中语音消息的播放：一次只放一条；消息文本为语音文件名，本地没有时先从服务端下载。
 * 当前播放的消息由子类保存（列表据此显示播放动画），状态变化时刷新列表。
 */
public abstract class VoicePlayer
{
	private static final String TAG = VoicePlayer.class.getSimpleName();

	private final Context context;
	private final Object adapter;
	private final AudioPlayer player;

	/** adapter: the list's adapter (a BaseAdapter), refreshed when the playing message changes */
	public VoicePlayer(Context context, Object adapter)
	{
		this.context = context;
		this.adapter = adapter;
		this.player = new ObservedDialog(context, true);
		this.player.setCompletionObserver((o, arg) -> {
			setCurrentMessage(null);
			refresh(true);
		});
	}

	protected abstract Message getCurrentMessage();

	protected abstract void setCurrentMessage(Message message);

	public boolean isPlaying(Message message)
	{
		// Compared by identity, so a different Message object for the same message does not count
		// as playing.
		return message != null && message == getCurrentMessage() && player.isPlaying();
	}

	/** 停止当前播放（播放"停止"提示音） */
	public void stopCurrent()
	{
		player.stop();
		setCurrentMessage(null);
		refresh(true);
	}

	/** 把message设为当前播放的消息（playing为false时清除） */
	public void updateState(Message message, boolean playing)
	{
		setCurrentMessage(playing ? message : null);
		refresh(true);
	}

	/**
	 * 播放message的语音文件；本地没有时下载完再放。showOriginal为true时放的是被引用的原消息。
	 * @return false表示无法播放（已清除当前播放状态）
	 */
	public boolean play(final Message message, boolean showOriginal)
	{
		// play never makes the message current itself. Callers must do that first, for example
		// through updateState, or the download callbacks will not play or clear it.
		String fileName = message == null ? null : message.getText();
		String dir = VoiceFiles.getVoiceDir(context);
		if (fileName == null || dir == null)
		{
			setCurrentMessage(null);
			return false;
		}
		File local = new File(dir, fileName);
		// A zero-length file counts as missing and is downloaded again.
		if (local.exists() && local.length() > 0)
			return playFile(local.getAbsolutePath());
		new FileDownloader.DownloadTask(context, VoiceFiles.buildDownloadUrl(context, fileName, false), dir, fileName, 0)
		{
			@Override
			protected void onPostExecute_onSucess(String path)
			{
				// Another message may have become current meanwhile; then the file is kept but not
				// played.
				if (getCurrentMessage() == message)
					playFile(path);
			}

			@Override
			protected void onPostExecute_onException(Exception e)
			{
				Log.w(TAG, e);
				// Removes any partial file so the next attempt does not find a non-empty file and
				// try to play it.
				new File(dir, fileName).delete();
				if (getCurrentMessage() == message)
				{
					setCurrentMessage(null);
					refresh(true);
				}
			}
		}.execute();
		return true;
	}

	private boolean playFile(String path)
	{
		try
		{
			player.play(path);
			return true;
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
			WidgetUtils.showToast(context, "语音播放失败", WidgetUtils.ToastType.WARN);
			setCurrentMessage(null);
			refresh(true);
			return false;
		}
	}

	/** 刷新列表（在主线程中调用） */
	public void refresh(boolean notify)
	{
		// Any adapter that is not a BaseAdapter is left as it is.
		if (notify && adapter instanceof BaseAdapter)
			((BaseAdapter) adapter).notifyDataSetChanged();
	}

	public void release()
	{
		player.release();
	}
}
