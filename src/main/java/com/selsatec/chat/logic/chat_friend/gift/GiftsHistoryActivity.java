/*
 * Screen listing the gift records between the local user and one friend. onPrepare reads both uids
 * from the intent, and requestData uses them for the server query. onInitData sets up the title
 * and a list backed by GiftHistoryAdapter. onDataLoaded parses the returned JSON rows into
 * GiftHistory objects and gives them to that adapter.
 */
package com.selsatec.chat.logic.chat_friend.gift;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.helper.ActivityIntents;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftHistory;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ui.ArrayListAdapter;

import java.util.ArrayList;
import java.util.Vector;

/**
 * 礼物赠送历史
 */
public class GiftsHistoryActivity extends DataLoadableActivity
{
	private String userUid;
	private String friendUid;

	private ListView listView;
	private GiftHistoryAdapter adapter;

	@Override
	protected void onPrepare()
	{
		// The parsed list must hold the user uid at index 0 and the friend uid at index 1.
		ArrayList<String> intentData = ActivityIntents.parseGiftsHistoryIntent(this.getIntent());
		this.userUid = intentData.get(0);
		this.friendUid = intentData.get(1);
	}

	@Override
	protected void onInitViews()
	{
	}

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		this.titleBarId =R.id.chatting_gift_history_titleBar;
		setContentView(R.layout.chatting_gift_history);
		setTitle(R.string.chatting_gift_history_title);
		
		listView = (ListView) this.findViewById(R.id.chatting_gift_history_list_view);
		adapter = new GiftHistoryAdapter(this);
		listView.setAdapter(adapter);
	}

	@Override
	protected DataFromServer requestData(String... params)
	{
		// Any params passed in are ignored; the query always uses the two uids read in onPrepare.
		return HttpRestHelper.queryGiftsHistory(userUid, friendUid);
	}

	@Override
	protected void onDataLoaded(Object dataO)
	{
		String data = (String)dataO;
		
		Gson gson = new Gson();
		// Each row is an untyped JSON array, and Gson picks each element's Java type from its JSON
		// kind. The String casts below therefore need every column to be a JSON string, and each
		// row needs at least ten columns.
		Vector<Vector> ret = gson.fromJson(data, new TypeToken<Vector<Vector>>() {}.getType());

		ArrayList<GiftHistory> giftHistories = new ArrayList<GiftHistory>();
		if(ret.size() > 0)
		{
			for(Vector v : ret)
			{
				GiftHistory h = new GiftHistory();
				// Columns are positional: 0 record id, 1 user uid, 2 sender uid, 3 and 4 the two
				// times, 5 src consume id, 6 gift ident, 7 friend nickname, 8 price, 9 drawable
				// id.
				h.setMy_gift_rec_id((String) v.get(0));
				h.setUser_uid((String) v.get(1));
				h.setFrom_user_uid((String) v.get(2));
				h.setGet_time((String) v.get(3));
				h.setGet_time2((String) v.get(4));
				h.setSrc_consume_id((String) v.get(5));
				h.setGift_ident((String) v.get(6));
				h.setFriendNickName((String) v.get(7));
				h.setPrice((String) v.get(8));
				h.setRes_drawable_id((String) v.get(9));
				
				giftHistories.add(h);
			}
		}

		// An empty result still replaces the list data, which leaves the list empty.
		this.adapter.setListData(giftHistories);

		this.adapter.notifyDataSetChanged();
	}
	
	private class GiftHistoryAdapter extends ArrayListAdapter
	{
		public GiftHistoryAdapter(Activity context)
		{
			super(context, R.layout.chatting_gift_history_list_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			boolean newInstance = convertView == null;

			//* 获取对应位置的数据对象
			GiftHistory gh = (GiftHistory) listData.get(position);

			if(newInstance)
				convertView = layoutInflater.inflate(itemLayoutId, null);

			ImageView imageView = (ImageView) convertView.findViewById(R.id.chatting_gift_history_list_item_imageView);
			TextView name_tv = (TextView) convertView.findViewById(R.id.chatting_gift_history_list_item_nickname);
			TextView time_tv = (TextView) convertView.findViewById(R.id.chatting_gift_history_list_item_givetime);
			TextView desc_tv = (TextView) convertView.findViewById(R.id.chatting_gift_history_list_item_desc);
			
			//** 设置礼物图标
			GiftsMeta.showGiftDrawable(context, imageView, gh.getRes_drawable_id());
			
			//* 设置朋友昵称
			name_tv.setText(gh.getFriendNickName());
			// Only the second time column is shown, converted to the default time zone with a full
			// date-time pattern. The price column fills the description line.
			time_tv.setText(TimeToolKit.convertTimstampToDefaultTimeZone(gh.getGet_time2(), "yyyy-MM-dd HH:mm:ss"));
			desc_tv.setText(gh.getPrice());
			
			return convertView;
		}
	}
}
