/*
 * Plays a local video file named in the intent. When the file is absent and a URL was also given,
 * it first downloads to that exact path under a progress hint and then plays. play decides between
 * playback and the no-video hint, and both onCreate and the download callbacks reach it. The
 * player is created only once a file exists, so onPause and onDestroy check it for null.
 */
package com.selsatec.android.shortvideo;

import android.os.Bundle;
import android.view.View;

import com.selsatec.android.widget.BaseActivity;
import com.selsatec.chat.R;

import java.io.File;

import httpbase.FileDownloader;

/**
 * 短视频播放界面：播放Intent中EXTRA_VIDEO_PATH所指的本地视频文件（还没有时先从EXTRA_VIDEO_URL下载），点画面暂停/继续/重播；
 * 文件不存在时隐藏视频区域，显示"没有视频"的提示。
 */
public class ShortVideoPlayerActivity extends BaseActivity
{
	public static final String EXTRA_VIDEO_PATH = "video_path";
	/** 视频在服务器上的地址：EXTRA_VIDEO_PATH处还没有文件时，先下载到那里再播放 */
	public static final String EXTRA_VIDEO_URL = "video_url";

	/** 视频区域（SurfaceView及播放控制） */
	View videoLayout;
	private VideoPlayWrapper player;
	private ShortVideoHintView hint;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_short_video_player_ac);
		videoLayout = findViewById(R.id.common_short_video_player_ac_videoLL);
		String path = getIntent().getStringExtra(EXTRA_VIDEO_PATH);
		String url = getIntent().getStringExtra(EXTRA_VIDEO_URL);
		hint = new ShortVideoHintView(this);
		// Downloads only when both extras are present and the path is not yet a regular file. In
		// every other case play reports a missing file itself.
		if (url != null && path != null && !new File(path).isFile())
			download(url, new File(path));
		else
			play(path);
	}

	private void play(String path)
	{
		if (path == null || !new File(path).isFile())
		{
			hint.setHintText(getString(R.string.common_short_video_player_no_video)).showState(true, false);
			return;
		}
		hint.showState(false, false);
		videoLayout.setVisibility(View.VISIBLE);
		player = new VideoPlayWrapper(this)
		{
		};
		player.play(path);
	}

	/** 下载时显示进度条，下载完成后播放 */
	private void download(String url, File file)
	{
		hint.showState(true, true);
		new FileDownloader.DownloadTask(this, url, file.getParent(), file.getName(), 0)
		{
			@Override
			protected void onPostExecute_onSucess(String path)
			{
				// A result arriving while the screen is finishing is dropped, so no player is
				// created for a closing activity.
				if (!isFinishing())
					play(path);
			}

			@Override
			protected void onPostExecute_onException(Exception e)
			{
				// Deleting the partial file makes the next open download again, and play(null)
				// shows the no-video hint.
				getFile().delete();
				play(null);
			}
		}.execute();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (player != null)
			player.pause();
	}

	@Override
	protected void onDestroy()
	{
		if (player != null)
			player.release();
		super.onDestroy();
	}
}
