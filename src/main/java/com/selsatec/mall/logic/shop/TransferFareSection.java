/*
 * Shows the chosen shipping fare option and reports its fare to a subclass. setFareInfo stores the
 * option, refreshes the name and amount views and then calls onFareChanged. A null option leaves
 * the views as they were and triggers no call. hasFareName is true only for an option whose code
 * is not blank. FareInfo holds a code, a name and a fare, all set in its constructor.
 */
package com.selsatec.mall.logic.shop;

import android.app.Activity;
import android.widget.TextView;

import com.selsatec.chat.R;

import app.shop.FormEncoder;

public abstract class TransferFareSection {
	private FareInfo fareInfo = null;
	
	private TextView nameView = null;
	private TextView currencyView = null;
	private TextView amountView = null;
	
	private Activity activity = null;
	
	private boolean isNotBlank(String value) {
		return value != null && value.trim().length() > 0;
	}
	
	private void bindEvents() {
		
	}
	
	public boolean hasFareName() {
		if(this.fareInfo != null) {
			// A code of only whitespace counts as no fare name.
			return isNotBlank(this.fareInfo.getCode());
		} else {
			return false;
		}
	}
	
	public FareInfo getFareInfo() {
		return this.fareInfo;
	}
	
	public void setFareInfo(FareInfo info) {
		this.fareInfo = info;
		this.refreshViews();
	}
	
	private void findViews() {
		nameView = (TextView) activity.findViewById(R.id.common_mall_shop_layout_order_confirm_transfer_nameView);
		currencyView = (TextView) activity.findViewById(R.id.common_mall_shop_layout_order_confirm_transfer_fareAmountCurrencyView);
		amountView = (TextView) activity.findViewById(R.id.common_mall_shop_layout_order_confirm_transfer_fareAmountView);
	}
	
	private void refreshViews() {
		if(this.fareInfo != null) {
			nameView.setText(this.fareInfo.getName());
			currencyView.setText(FormEncoder.EMPTY);
			// String.valueOf writes 5.5 as "5.5" and 5 as "5.0".
			amountView.setText(String.valueOf(this.fareInfo.getFare()));
			// The subclass is notified only after the views show the new fare.
			onFareChanged(this.fareInfo.getFare());
		}
	}
	
	public TransferFareSection(Activity act) {
		// findViews needs the activity's layout to already contain the transfer ids.
		activity = act;
		this.findViews();
		this.bindEvents();
	}
	
	protected abstract void onFareChanged(double total);
	
	
	static class FareInfo {
		private String code = null;
		private String name = null;
		private double fare = 0d;
		
		public double getFare() {
			return fare;
		}

		public String getCode() {
			return code;
		}

		public String getName() {
			return name;
		}

		public FareInfo(String code, String name, double fare) {
			this.code = code;
			this.name = name;
			this.fare = fare;
		}
	}

}
