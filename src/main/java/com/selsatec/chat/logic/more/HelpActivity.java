/*
 * Swipeable guide screen. onCreate reads a finish mode and a first-launch flag from the intent,
 * then builds one full-screen image page per entry of one of two image arrays, adds an inflated
 * closing page, and creates one indicator dot per page. Page selection moves the highlighted dot.
 * The closing page's button either just finishes or marks the guide done in preferences and opens
 * the main screen, depending on the finish mode. A left fling on the last page also ends the
 * guide.
 */
package com.selsatec.chat.logic.more;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selsatec.android.widget.BaseActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;

import ui.WindowFlagHelper;

import app.ui.helper.ActivityIntents;

import java.util.ArrayList;
import java.util.List;

/**
 * Help页面.
 */
public class HelpActivity extends BaseActivity implements GestureDetector.OnGestureListener,
		View.OnTouchListener, ViewPager.OnPageChangeListener
{
	private ViewPager viewPager;
	private ViewPagerAdapter pagerAdapter;
	private int currentPage;// 当前活动页的索引 
	private int[] guideImages = {R.drawable.common_default_short_video_thumb_120dp_3x,
			R.drawable.common_default_short_video_thumb_120dp_3x,
			R.drawable.common_default_short_video_thumb_120dp_3x};
	private int[] alternateGuideImages = {R.drawable.common_default_short_video_thumb_120dp_3x,
			R.drawable.common_default_short_video_thumb_120dp_3x, R.drawable.common_default_short_video_thumb_120dp_3x};
	private List pages;
	private GestureDetector gestureDetector;
	/**
	 * Holds the finish mode read from the intent, not a page index; initPages copies it into the
	 * adapter.
	 */
	private int initialPage = 0;// 最后一页按钮的结束模式（见ViewPagerAdapter.finishMode）
	private boolean firstLaunch = false;
	private ImageView[] indicators;// 底部小点数据源

	private void initIndicators() {
		ViewGroup group = (LinearLayout) findViewById(R.id.ll);
		// One dot per page, closing page included: three images plus the closing page give four
		// dots.
		indicators = new ImageView[pages.size()];// 根据页数建立底部小圆圈个数
		for (int i = 0; i < pages.size(); i++) {
			ImageView iv = new ImageView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);// 设置view每个小圆点的大小
			lp.gravity = Gravity.CENTER;
			iv.setPadding(WidgetUtils.dip2px(this, 10), WidgetUtils.dip2px(this, 2), WidgetUtils.dip2px(this,
                    10), WidgetUtils.dip2px(this, 2));
			iv.setClickable(true);// 设置底部小圆点是否可点击
			// Only the first dot starts with the selected image, matching currentPage 0.
			iv.setImageResource(i == 0 ? R.drawable.chatting_morefunc_pager_medium_indicator_selected_icon
					: R.drawable.chatting_morefunc_pager_medium_indicator_unselected_icon);
			iv.setLayoutParams(lp);
			group.addView(iv);// 给linearLayout 添加少数个view即小圆圈
			indicators[i] = iv;
			indicators[i].setEnabled(true);

		}
		currentPage = 0;
		// The current dot is disabled while the others stay enabled.
		indicators[currentPage].setEnabled(false);

	}

	private void initPages() {
		gestureDetector = new GestureDetector(this);// 设置手势
		LayoutInflater inflater = LayoutInflater.from(this);
		pages = new ArrayList(); // 要显示的图片数据
		pagerAdapter =  new ViewPagerAdapter(pages, this); // 建立viewpager的数据适配器
		// Copied once while the pages are built, so the closing button's behaviour stays fixed for
		// the life of the screen.
		pagerAdapter.finishMode = this.initialPage;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// The first-launch flag picks the alternate image set; both arrays here hold three
		// entries.
		int[] images = firstLaunch ? alternateGuideImages : guideImages;
		for (int imgid : images) {
			LinearLayout ll = new LinearLayout(this);
			ll.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			LinearLayout.LayoutParams imgparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);// 设置imageview的布局参数
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ImageView imgview = new ImageView(this);
			imgview.setLayoutParams(imgparams);
			imgview.setImageResource(imgid);
			imgview.setScaleType(ImageView.ScaleType.FIT_XY);
			ll.addView(imgview);
			pages.add(ll);
		}
		// 添加最后一页
		pages.add(inflater.inflate(R.layout.guide_lastloading, null));
		// 调整最后一页再一次占满全屏
		ImageView img = (ImageView) ((View) (pages.get(pages.size() - 1)))
				.findViewById(R.id.img_bg);
		img.setImageResource(R.drawable.common_default_short_video_thumb_120dp_3x);
		img.setScaleType(ImageView.ScaleType.FIT_XY);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);// 注册viewpager界面
		// Touches go to onTouch, which feeds gestureDetector so that onFling can see swipes.
		viewPager.setOnTouchListener(this);// 添加滑动监听

	}

	private void updateIndicator(int position) {// 更新底部小圆点
		// Out-of-range positions and reselecting the current page are ignored; with four pages,
		// position 4 or a repeat of the current index returns early.
		if ((position < 0) || (position > (pages.size() - 1))
				|| (currentPage == position)) {
			return;
		}
		indicators[position]
				.setImageResource(R.drawable.chatting_morefunc_pager_medium_indicator_selected_icon);
		indicators[currentPage]
				.setImageResource(R.drawable.chatting_morefunc_pager_medium_indicator_unselected_icon);
		currentPage = position;
	}

	public static class ViewPagerAdapter extends PagerAdapter
	{
		public Activity activity;
		public int finishMode;// 结束模式的类型，0表示只结束，1表示标记已完成引导并进入下一界面
		private List pages;

		// 从Help页面结束后进入下一界面
		private void goToMain()
		{
			activity.startActivity(ActivityIntents.createMainIntent(activity));

			activity.finish();
		}

		public static void markFirstInDone(Context activity) {
			// Stores isFirstIn as false in the private first_pref preferences.
			SharedPreferences sp = activity.getSharedPreferences(
					"first_pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("isFirstIn", false);
			// commit writes synchronously, so the flag is saved before the main screen starts.
			editor.commit();
		}

		public void destroyItem(View arg0, int arg1, Object arg2)// 删除pages索引为arg1的界面
		{
			((ViewPager) arg0).removeView((View) pages.get(arg1));
		}

		public void finishUpdate(View arg0) {
		}

		public int getCount() {
			if (pages != null) {
				return pages.size();
			}
			return 0;
		}

		public ViewPagerAdapter(List pages, Activity activity)
		{
			this.pages = pages;
			this.activity = activity;
		}

		@SuppressWarnings("deprecation")
		public Object instantiateItem(View arg0, int arg1)
		{

			((ViewPager) arg0).addView((View) pages.get(arg1), 0);

			// Only the closing page gets a listener; the button is looked up through the pager
			// after that page has been added to it.
			if (arg1 == pages.size() - 1) {
				Button iv_start_weibo = (Button) arg0
						.findViewById(R.id.iv_start_weibo);
				iv_start_weibo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v)
					{
						// Mode 1 saves the done flag and opens main, mode 0 only finishes, and any
						// other value does nothing.
						if (finishMode == 1)
						{
							markFirstInDone(activity);
							goToMain();
						}
						else if (finishMode == 0)// 否则结束当前界面
						{
							activity.finish();
						}
					}
				});
			}
			return pages.get(arg1);
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		public Parcelable saveState() {
			return null;
		}

		public void startUpdate(View arg0) {
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 设置状态栏样式
		WindowFlagHelper.setStatusBarTransparent(this, true);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.guide);
		// 获取传入信息
		Intent intent = getIntent();
		// Expects at least two entries, an Integer finish mode then a Boolean first-launch flag;
		// other types throw ClassCastException.
		ArrayList params = ActivityIntents.parseHelpIntent(intent);
		initialPage = (Integer) params.get(0);
		firstLaunch = (Boolean) params.get(1);

		initPages();
		initIndicators();

	}

	public boolean onDown(MotionEvent paramMotionEvent) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2,// 手势向左滑动的处理
			float velocityX, float velocityY) {
		// A left swipe needs more than 50 pixels of travel and a non-zero horizontal velocity:
		// down at x=300 and up at x=200 gives 100 > 50.
		int x = 50;// 设置划动距离的阀值
		float absx = velocityX;// 在x方向的滑动速度
		if (((e1.getX() - e2.getX()) > x) && (Math.abs(absx) > 0)) {
			// A left swipe on the last page closes the guide; on a first launch the guide is also
			// marked done and the main screen opened.
			if (currentPage == (pages.size() - 1)) {// 如果当前已经是最后一个界面再向左滑就结束开机导航界面
				// On a first launch the guide is marked done and main is opened before finishing;
				// otherwise the screen only finishes.
				if (firstLaunch)
				{
					ViewPagerAdapter.markFirstInDone(this);
					startActivity(ActivityIntents.createMainIntent(this));
				}
				finish();
			}
		}
		else if ((e2.getX() - e1.getX()) > x) {// 右滑
			if (Math.abs(absx) > 0)
			{
			}
		}
		// Returns false so the touch still reaches the ViewPager's own scrolling.
		return false;
	}

	public void onLongPress(MotionEvent paramMotionEvent) {
	}

	public void onPageScrollStateChanged(int paramInt) {
	}

	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// ViewPager划到最后一页时结束开机导航界面
		if (position==pages.size()) {
			if (!firstLaunch)
			{
				ViewPagerAdapter.markFirstInDone(this);
				startActivity(ActivityIntents.createMainIntent(this));
			}
			finish();
		}
	}

	public void onPageSelected(int position) {
		// Keeps the dots in step with the pager's selected page.
		updateIndicator(position);
	}

	public boolean onScroll(MotionEvent paramMotionEvent1,
			MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2) {
		return false;
	}

	public void onShowPress(MotionEvent paramMotionEvent) {
	}

	public boolean onSingleTapUp(MotionEvent paramMotionEvent) {
		return false;
	}

	public boolean onTouch(View arg0, MotionEvent arg1) {
		// The detector returns false for these gestures, so the ViewPager still gets the event and
		// keeps paging.
		return gestureDetector.onTouchEvent(arg1);
	}

	public boolean onTouchEvent(MotionEvent event) {
		// 监听Android本身的事件
		return super.onTouchEvent(event);
	}
}
