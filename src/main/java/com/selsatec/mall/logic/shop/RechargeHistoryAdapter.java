/*
 * Binds each recharge-history record in the list data to a row, showing its creation time, token
 * amount and money amount.
 */
package com.selsatec.mall.logic.shop;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsatec.chat.R;
import com.selvanor.mall.score.dto.TokenRechangeHistory;

import ui.ArrayListAdapter;

/**
 * Recharge history list item adapter.
 */
public class RechargeHistoryAdapter extends ArrayListAdapter {
	
	protected int selectedPosition = -1;
	
	public RechargeHistoryAdapter(Activity activity) {
		super(activity,
				R.layout.common_score_layout_recharge_history_list_item);
	}

	/**
	 * A recycled view is used as it is and only its three texts are rewritten; a new view is
	 * inflated from the item layout given to the constructor.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		boolean newView = convertView == null;
		// The entry is cast to TokenRechangeHistory, so the data handed to this adapter must hold
		// only such records.
		TokenRechangeHistory item = (TokenRechangeHistory) listData.get(position);

		if (newView) {
			convertView = layoutInflater.inflate(itemLayoutId, null);
		}
		
		TextView scoreAmountView = (TextView) convertView.findViewById(R.id.common_mall_score_layout_charge_history_scoreAmount);		
		TextView amountView = (TextView) convertView.findViewById(R.id.common_mall_score_layout_charge_history_amount);
		TextView createTimeView = (TextView) convertView.findViewById(R.id.common_mall_score_layout_charge_history_create_time);
		
		createTimeView.setText(item.getCreate_time());
		scoreAmountView.setText(item.getHistory_token());
		amountView.setText(item.getHistory_amount());
		
		return convertView;
	}
	

}
