/*
 * Gift picker in which tapping a gift sends a gift-for-get message for the current session through
 * ChatMsgSender, then calls onGiftPicked once the sender notifies its observer. It plugs into the
 * paging of GiftsViewPager by supplying page grids built from the forget layouts. Their adapter
 * fills each cell with the gift's name, its drawable and a hint line built from the name.
 */
package com.selsatec.chat.logic.chat_friend.gift;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.model.Gift;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;

import widget.SimpleGridView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import app.chat.notify.ChatMsgSender;

public class GiftForgetViewPager extends GiftsViewPager
{
	@Override
	protected SimpleGridView createGiftGridAdapter(Activity c, ArrayList<SimpleGridView.GridItem> data)
	{
		// Called once per page by the base splitting logic. createAdapter is overridden so the
		// page uses GiftForgetGridAdapter, which also fills the extra hint view that this item
		// layout carries.
		return new SimpleGridView(c, R.layout.chatting_gift_forget_gridview, R.id.chatting_gift_forget_gridview_id, R.layout.chatting_gift_forget_gridview_item, R.id.chatting_gift_forget_gridview_item_nameView, R.id.chatting_gift_forget_gridview_item_imageView, data)
		{
			@Override
			protected SimpleGridView.GridAdapter createAdapter(Activity c, int vid, int textViewId, int imageViewId, ArrayList data)
			{
				GiftForgetGridAdapter b = new GiftForgetGridAdapter(c , vid, textViewId, imageViewId);
				b.setListData(data);
				return b;
			}
		};
	}

	@Override
	protected void sendGiftRequest(Gift gift)
	{
		// The observer captures the gift. onGiftPicked runs only when the sender calls update, and
		// the data passed back to update is not used.
		ChatMsgSender.sendGiftForGet(activity, sessionId, gift.getGift_ident(), new Observer()
		{
			@Override
			public void update(Observable observable, Object data)
			{
				GiftForgetViewPager.this.onGiftPicked(gift);
			}
		});
	}
	
	public GiftForgetViewPager(Activity c, String sessionId)
	{
		super(c, sessionId, R.layout.widget_simple_viewpager, R.id.widget_simple_viewpager_layoutBottom, R.id.widget_simple_viewpager_viewPager);
	}
	
	private class GiftForgetGridAdapter extends SimpleGridView.GridAdapter
	{
		public GiftForgetGridAdapter(Activity context, int resource, int textViewResourceId, int imageViewResourceId)
		{
			super(context, resource, textViewResourceId, imageViewResourceId);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled views are reused as they are, and every field below is overwritten, so gift
			// data from an earlier position does not carry over.
			boolean newInstance = convertView == null;

			//* 获取对应位置的数据对象
			SimpleGridView.GridItem cur = (SimpleGridView.GridItem) listData.get(position);
			Gift item = (Gift) cur.getData();

			if(newInstance)
				convertView = layoutInflater.inflate(itemResId, null);

			TextView name_tv = (TextView) convertView.findViewById(textViewResId);
			ImageView imageView = (ImageView) convertView.findViewById(imageViewResId);
			TextView hint_tv = (TextView) convertView.findViewById(R.id.chatting_gift_forget_gridview_item_hintView);

			name_tv.setText(item.getGift_name());
			GiftsMeta.showGiftDrawable(context, imageView, item.getRes_drawable_id());
			hint_tv.setText("我想要 "+item.getGift_name());

			return convertView;
		}
	}
}
