package com.selsatec.android.shortvideo;

import android.os.Bundle;
import android.view.View;

import com.selsatec.android.widget.BaseActivity;
import com.selsatec.chat.R;

import java.io.File;

/**
 * 短视频播放界面：播放Intent中EXTRA_VIDEO_PATH所指的本地视频文件，点画面暂停/继续/重播；
 * 文件不存在时隐藏视频区域，显示"没有视频"的提示。
 */
public class ShortVideoPlayerActivity extends BaseActivity
{
	public static final String EXTRA_VIDEO_PATH = "video_path";

	/** 视频区域（SurfaceView及播放控制） */
	View videoLayout;
	private VideoPlayWrapper player;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_short_video_player_ac);
		videoLayout = findViewById(R.id.common_short_video_player_ac_videoLL);
		String path = getIntent().getStringExtra(EXTRA_VIDEO_PATH);
		ShortVideoHintView hint = new ShortVideoHintView(this);
		if (path == null || !new File(path).isFile())
		{
			hint.setHintText(getString(R.string.common_short_video_player_no_video)).showState(true, false);
			return;
		}
		hint.showState(false, false);
		player = new VideoPlayWrapper(this)
		{
		};
		player.play(path);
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
