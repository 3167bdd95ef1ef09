/*
 * Wraps the no-video hint area of ShortVideoPlayerActivity, made of an icon, a text line and a
 * progress bar, which the constructor looks up once from the activity's layout. Each setter
 * returns this, so calls can be chained. showState switches between the hint area and the
 * activity's video layout, and shows or hides the bar.
 */
package com.selsatec.android.shortvideo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsatec.chat.R;

/**
 * 短视频播放界面上无视频时的提示区域（图标、文字与进度条）
 */
class ShortVideoHintView {

	private ViewGroup noVideoLayout = null;
	private ImageView hintIcon= null;
	private ProgressBar progressBar= null;
	private TextView hintText = null;

	private ShortVideoPlayerActivity activity;

	/**
	 * Must run before any setter. The setters use these fields with no null check, so if the
	 * layout lacks one of these ids, the setter that uses it throws.
	 */
	private void bindViews()
	{
		noVideoLayout = ((ViewGroup)activity.findViewById(R.id.common_short_video_player_ac_noVideoLL));
		hintIcon = (ImageView) activity.findViewById(R.id.common_short_video_player_ac_viewHintIco);
		progressBar = (ProgressBar) activity.findViewById(R.id.common_short_video_player_ac_progressBar);
		hintText = (TextView) activity.findViewById(R.id.common_short_video_player_ac_viewHintText);
	}

	public ShortVideoHintView setHintImageResource(int hintImgResId)
	{
		hintIcon.setImageResource(hintImgResId);
		return this;
	}

	public ShortVideoHintView setProgress(int pg)
	{
		progressBar.setProgress(pg);
		return this;
	}

	public ShortVideoHintView setHintText(String txt)
	{
		hintText.setText(txt);
		return this;
	}
	/**
	 * Showing the hint also hides the activity's videoLayout. Hiding the hint leaves videoLayout
	 * as it is, so the caller has to make the video visible again itself.
	 */
	public ShortVideoHintView setNoVideoVisible(boolean visible)
	{
		if(visible) {
			activity.videoLayout.setVisibility(View.GONE);
			noVideoLayout.setVisibility(View.VISIBLE);
		} else {
			noVideoLayout.setVisibility(View.GONE);
		}
		return this;
	}

	public ShortVideoHintView showState(boolean showVideoImage, boolean showProgress)
	{
		setNoVideoVisible(showVideoImage);
		progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
		return this;
	}

	public ShortVideoHintView(ShortVideoPlayerActivity ac)
	{
		this.activity = ac;
		bindViews();
	}
}
