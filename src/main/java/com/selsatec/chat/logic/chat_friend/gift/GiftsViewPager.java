/*
 * Base pager for choosing a gift from the gift catalog. loadGifts turns a GiftsMeta into clickable
 * grid items in the map's key order and splits them into pages of eight, whose views subclasses
 * build in createGiftGridAdapter. It then adds indicators for the pages and hands both lists to
 * the pager. Clicking an item that holds a Gift calls the subclass's sendGiftRequest, which may
 * report back through onGiftPicked. activity and sessionId are kept for subclasses to use in those
 * requests.
 */
package com.selsatec.chat.logic.chat_friend.gift;

import android.app.Activity;

import com.selsatec.android.widget.SimpleViewPager;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.model.Gift;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;

import util.OrderedMap;
import util.StringUtils;

import widget.SimpleGridView;

import java.util.ArrayList;

public abstract class GiftsViewPager extends SimpleViewPager
{
	protected Activity activity;
	protected String sessionId;

	/**
	 * Returns the page view built over one chunk of items; splitIntoPages calls it once per page.
	 */
	protected abstract SimpleGridView createGiftGridAdapter(Activity c, ArrayList<SimpleGridView.GridItem> data);

	protected SimpleGridView.ItemClickListener createGiftClickListener(Activity context, Object giftInGiftMallObj)
	{
		return new SimpleGridView.ItemClickListener(giftInGiftMallObj)
		{
			@Override
			public void onItemClick(Object obj)
			{
				// Null or non-Gift click objects are ignored.
				if(obj != null && obj instanceof Gift)
				{
					final Gift git = (Gift)obj;
					sendGiftRequest(git);
				}
			}
		};
	}

	/**
	 * Does nothing here. GiftForgetViewPager calls it after its send observer fires, and
	 * subclasses may override it.
	 */
	protected void onGiftPicked(Gift gift)
	{}
	
	protected abstract void sendGiftRequest(Gift gift);

	protected ArrayList<SimpleGridView.GridItem> createGiftItems(Activity activity, GiftsMeta giftMeta)
	{
		ArrayList<SimpleGridView.GridItem> items = new ArrayList<SimpleGridView.GridItem>();

		OrderedMap giftMap = giftMeta.getGiftsData();
		ArrayList<String> giftIdList = giftMap.getKeys();

		for(String id : giftIdList)
		{
			Gift giftInfo = (Gift)giftMap.getValue(id);

			SimpleGridView.GridItem _item;
			//* 礼物“项”数据对象
			_item = new SimpleGridView.GridItem(createGiftClickListener(activity, giftInfo), giftInfo.getGift_name(), null);
			items.add(_item);
		}

		return items;
	}

	protected ArrayList<DefaultPaggerIndicatorImageView> createIndicators(Activity activity, int itemCount, int perPageSize)
	{
		ArrayList<DefaultPaggerIndicatorImageView> urlViewItems = new ArrayList<DefaultPaggerIndicatorImageView>();
		int pageSize = StringUtils.calcPageCount(itemCount, perPageSize);
		
		//** 构建indicators
		for(int i = 0; i < pageSize; i++)
		{
			DefaultPaggerIndicatorImageView mImageView = new DefaultPaggerIndicatorImageView(activity){
				@Override
				public void setIndicatorSelected(boolean isSelected)
				{
					this.setImageResource(isSelected ? R.drawable.chatting_morefunc_pager_indicator_selected_icon : R.drawable.chatting_morefunc_pager_indicator_unselected_icon);
				}
			};

			//* 添加到indicator列表中
			urlViewItems.add(mImageView);
		}
		
		return urlViewItems;
	}
	
	/**
	 * Fixed-size chunking: with 10 items and 8 per page, i=8 closes page one (items 0-7), and i=9,
	 * the last index, closes page two (items 8-9). perPageNum must be positive, and an empty list
	 * gives no pages.
	 */
	protected ArrayList<SimpleGridView> splitIntoPages(Activity activity, ArrayList<SimpleGridView.GridItem> items, int perPageNum)
	{
		ArrayList<SimpleGridView> viewItems = new ArrayList<SimpleGridView>();

		//**拆分gridview：依据规定的每页对象个数，把一个items集合拆分为多个子页
		//* 数据拆包，“子页”数据对象集合
		ArrayList<SimpleGridView.GridItem> childsData = null;

		//* 数据拆包
		for(int i = 0; i < items.size(); i++)
		{
			//**每当到了（perPageNum）的整数位，则表示上一页显示的数据对象封包完成了，则需要新建子页数据集合
			//* 开始拆包之准备工作： 新建一个“子页”数据对象集合
			if(i % perPageNum == 0)
			{
				if(childsData != null)
					viewItems.add(this.createGiftGridAdapter(activity, childsData));

				childsData = new ArrayList<SimpleGridView.GridItem>();
			}

			//* “子页”数据对象集合中添加对应的数据对象
			childsData.add(items.get(i));

			//* 如果已经到列表集合的最后一个了，但还未够一页显示规定数目，也算！
			if(i == items.size() - 1)
				viewItems.add(this.createGiftGridAdapter(activity, childsData));
		}

		return viewItems;
	}

	/**
	 * The page size 8 is passed to both the split and the indicator count, so both are computed
	 * for the same paging.
	 */
	public void loadGifts(Activity activity, GiftsMeta giftMeta)
	{
		ArrayList<SimpleGridView.GridItem> items = createGiftItems(activity, giftMeta);

		//* 构建N个gridview（每页8个）
		//* N个gridview对象将被添加到这个集合中
		ArrayList<SimpleGridView> viewItems = splitIntoPages(activity, items, 8);

		//** 构建indicators
		ArrayList<DefaultPaggerIndicatorImageView> indicatorItems = createIndicators(activity, items.size(), 8);

		//* 设置所有页数据到ViewPager，让它显示出来！
		setPages(viewItems, indicatorItems);
	}

	public GiftsViewPager(Activity activity, String sessionId, int screenDivLayoutId, int layoutBottomId, int viewPagerId)
	{
		super(activity, screenDivLayoutId, layoutBottomId, viewPagerId);
		
		// Assigned after super returns, so both fields are still null while the superclass
		// constructor runs.
		this.activity = activity;
		this.sessionId  = sessionId;
	}
}
