/*
 * A page swiper built from an inflated layout that must hold a ViewPager at pagerId and a
 * ViewGroup at bottomId. setPages swaps in the page views and their indicator views as two lists
 * matched by index. It then makes the pager rebuild its pages and jumps to the first one. The
 * adapter hands out the stored views themselves, and a page-change listener keeps the indicator at
 * the current index shown as selected.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * 分页视图：布局layoutId里pagerId处是一个androidx ViewPager，bottomId处是放页码指示器的ViewGroup。
 * setPages放入各页视图和对应的指示器，翻页时当前页的指示器显示为选中。
 */
public class SimpleViewPager extends FrameLayout
{
	/** 从layoutId加载出的根视图 */
	protected View rootLayout;
	private final ViewPager viewPager;
	private final ViewGroup indicatorLayout;
	/**
	 * Page i here goes with indicator i in indicators; the adapter reads this list for the page
	 * count and the pages.
	 */
	private final ArrayList<View> views = new ArrayList<View>();
	private final ArrayList<View> indicators = new ArrayList<View>();

	public SimpleViewPager(Activity activity, int layoutId, int bottomId, int pagerId)
	{
		super(activity);
		// Passing this as parent with attachToRoot false gives the root layout params from this
		// FrameLayout; addView then attaches it.
		rootLayout = LayoutInflater.from(activity).inflate(layoutId, this, false);
		addView(rootLayout);
		viewPager = (ViewPager) rootLayout.findViewById(pagerId);
		indicatorLayout = (ViewGroup) rootLayout.findViewById(bottomId);
		viewPager.setAdapter(new PagerAdapter()
		{
			@Override
			public int getCount()
			{
				return views.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object)
			{
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position)
			{
				// A view can have only one parent, so a page still held by an earlier container is
				// detached before it is added again.
				View v = views.get(position);
				if (v.getParent() instanceof ViewGroup)
					((ViewGroup) v.getParent()).removeView(v);
				container.addView(v);
				return v;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object)
			{
				container.removeView((View) object);
			}

			@Override
			public int getItemPosition(Object object)
			{
				// POSITION_NONE makes the pager drop and recreate every page on
				// notifyDataSetChanged, so a new list from setPages shows at once.
				return POSITION_NONE;
			}
		});
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				selectIndicator(position);
			}
		});
	}

	/**
	 * 放入各页视图及页码指示器（指示器为DefaultPaggerIndicatorImageView时由其决定选中/未选中的样子）
	 */
	public void setPages(ArrayList<? extends View> pages, ArrayList<? extends View> pageIndicators)
	{
		// The list is replaced before notifyDataSetChanged, so the count the pager reads already
		// matches the new pages.
		views.clear();
		views.addAll(pages);
		indicators.clear();
		indicatorLayout.removeAllViews();
		// With null indicators the bar is left empty and selectIndicator has nothing to mark.
		if (pageIndicators != null)
		{
			indicators.addAll(pageIndicators);
			for (View v : pageIndicators)
				indicatorLayout.addView(v);
		}
		viewPager.getAdapter().notifyDataSetChanged();
		// The jump is not animated, and onPageSelected may not fire when the pager is already on
		// page 0, so the first indicator is selected directly next.
		viewPager.setCurrentItem(0, false);
		selectIndicator(0);
	}

	public void setupPages(ArrayList<? extends View> pages, ArrayList<? extends View> pageIndicators)
	{
		setPages(pages, pageIndicators);
	}

	public ArrayList<View> getViews()
	{
		// This is the live list the adapter reads, not a copy.
		return views;
	}

	private void selectIndicator(int position)
	{
		// With three indicators and position 1, only index 1 is marked selected; a position
		// outside the list leaves none selected.
		for (int i = 0; i < indicators.size(); i++)
		{
			View v = indicators.get(i);
			if (v instanceof DefaultPaggerIndicatorImageView)
				((DefaultPaggerIndicatorImageView) v).setIndicatorSelected(i == position);
			else
				v.setSelected(i == position);
		}
	}

	/**
	 * 页码指示器：子类按选中与否设置图片
	 */
	public static class DefaultPaggerIndicatorImageView extends ImageView
	{
		public DefaultPaggerIndicatorImageView(Activity activity)
		{
			super(activity);
		}

		public void setIndicatorSelected(boolean selected)
		{
			// The selected indicator is fully opaque and the others are drawn at 40 percent alpha.
			setAlpha(selected ? 1f : 0.4f);
		}
	}
}
