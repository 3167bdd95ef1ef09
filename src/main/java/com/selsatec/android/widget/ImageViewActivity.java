/*
 * Shows one image with a title bar and hint text built in code. onCreate reads the four intent
 * parameters and builds the views. It then either downloads the image to imagePath, when a
 * download URL is given and no file exists there, or decodes it at once. Decoding runs twice: a
 * bounds-only pass to read the size, then a real pass with a power-of-two sample size that keeps
 * the longer side at most MAX_SIDE. The back and send buttons start hidden; subclasses show them
 * and handle confirmation in onConfirm.
 */
package com.selsatec.android.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import app.ui.helper.ActivityIntents;
import httpbase.FileDownloader;

/**
 * 查看一张图片的界面：顶部是返回按钮、标题和确认（发送）按钮，中间是图片，下面是提示文字。
 * 界面参数（ActivityIntents的参数列表）：[图片类型(0为文件路径，1为Uri), 图片路径, 聊天类型, 目标id]。
 * 子类在onConfirm中处理确认按钮。
 */
public class ImageViewActivity extends BaseActivity
{
	private static final String TAG = ImageViewActivity.class.getSimpleName();
	/** 显示的最大边长（像素），更大的图片按2的倍数缩小读入 */
	private static final int MAX_SIDE = 2048;
	/** 图片在服务器上的地址：图片路径处还没有文件时，先下载到那里再显示 */
	public static final String EXTRA_DOWNLOAD_URL = "download_url";

	protected int imageDataType = 0;
	protected String imagePath = null;
	protected String chatType = null;
	protected String targetId = null;
	protected Bitmap bitmap = null;
	protected TextView hintView = null;
	private TextView titleView = null;
	private Button backButton = null;
	private Button sendButton = null;
	private ImageView imageView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ArrayList params = ActivityIntents.getListExtra(getIntent());
		// With fewer than four parameters the fields keep their defaults: a file type of 0 and a
		// null path.
		if (params != null && params.size() >= 4)
		{
			// The type may arrive as any Number, so it is read through intValue.
			imageDataType = ((Number) params.get(0)).intValue();
			imagePath = (String) params.get(1);
			chatType = (String) params.get(2);
			targetId = (String) params.get(3);
		}
		// The views must exist before showImage, which writes into imageView.
		initViews(savedInstanceState);
		String url = getIntent().getStringExtra(EXTRA_DOWNLOAD_URL);
		// An existing file at the path, including one left by an earlier download, is shown
		// without downloading again.
		if (url != null && !new File(imagePath).exists())
			download(url);
		else
			showImage();
	}

	private void showImage()
	{
		bitmap = loadBitmap();
		if (bitmap != null)
			imageView.setImageBitmap(bitmap);
	}

	private void download(String url)
	{
		File file = new File(imagePath);
		new FileDownloader.DownloadTask(this, url, file.getParent(), file.getName(), 0)
		{
			@Override
			protected void onPostExecute_onSucess(String path)
			{
				// The image is decoded from imagePath, where the download was told to save it,
				// rather than from the returned path.
				showImage();
			}

			@Override
			protected void onPostExecute_onException(Exception e)
			{
				Log.w(TAG, "图片下载失败：" + url, e);
				// Removes any partial file so the next open downloads again; the screen stays
				// without an image.
				getFile().delete();
			}
		}.execute();
	}

	/**
	 * 建立界面；子类可在调用super后调整标题和按钮
	 */
	protected void initViews(Bundle savedInstanceState)
	{
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(this);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		backButton = new Button(this);
		backButton.setText("<");
		// Both buttons start hidden; subclasses reach them through getBackButton and getSendButton
		// to show them.
		backButton.setVisibility(View.GONE);
		backButton.setOnClickListener(v -> finish());
		titleView = new TextView(this);
		titleView.setGravity(Gravity.CENTER);
		titleView.setTextSize(18);
		sendButton = new Button(this);
		sendButton.setVisibility(View.GONE);
		sendButton.setOnClickListener(v -> onConfirm());
		bar.addView(backButton);
		bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		bar.addView(sendButton);
		root.addView(bar);
		imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Height 0 with weight 1 gives the image all the height that the bar and the hint leave.
		root.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		hintView = new TextView(this);
		hintView.setGravity(Gravity.CENTER);
		root.addView(hintView);
		setContentView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setTitle(CharSequence title)
	{
		super.setTitle(title);
		// If setTitle is called before initViews has built the bar, the title is only stored by
		// the superclass.
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * 点确认按钮时调用，缺省直接关闭
	 */
	protected void onConfirm()
	{
		finish();
	}

	public Button getBackButton()
	{
		return backButton;
	}

	public Button getSendButton()
	{
		return sendButton;
	}

	public String getStringById(int resId)
	{
		return getString(resId);
	}

	private Bitmap loadBitmap()
	{
		if (imagePath == null)
			return null;
		try
		{
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The bounds-only pass fills outWidth and outHeight without allocating pixels.
			o.inJustDecodeBounds = true;
			decode(o);
			o.inSampleSize = 1;
			// Doubles the sample size until the longer side fits. For a 5000x3000 image: 5000/1 =
			// 5000 and 5000/2 = 2500 are both over 2048, while 5000/4 = 1250 fits, so inSampleSize
			// becomes 4 and the bitmap is about 1250x750.
			while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > MAX_SIDE)
				o.inSampleSize *= 2;
			o.inJustDecodeBounds = false;
			return decode(o);
		}
		catch (Exception | OutOfMemoryError e)
		{
			// Because OutOfMemoryError is caught as well, an image too large to decode leaves the
			// view empty instead of ending the process.
			Log.w(TAG, "图片读取失败：" + imagePath, e);
			return null;
		}
	}

	private Bitmap decode(BitmapFactory.Options o) throws Exception
	{
		if (imageDataType == 1)
		{
			// A type-1 path is parsed as a content Uri and read through the content resolver. A
			// new stream is opened on each pass, since the bounds pass has already read the
			// previous one.
			try (InputStream in = getContentResolver().openInputStream(Uri.parse(imagePath)))
			{
				return BitmapFactory.decodeStream(in, null, o);
			}
		}
		return BitmapFactory.decodeFile(imagePath, o);
	}
}
