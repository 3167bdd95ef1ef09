/*
 * Shows the goods amount, the shipping fare and their sum on the confirmation screen. The setters
 * write the two amounts into their text views. One watcher is shared by both fields and recomputes
 * the total after every change to either one. The total is therefore worked out from the displayed
 * text, and getTotalAmount reads it back as text. The three currency labels are set once to
 * FormEncoder.EMPTY.
 */
package com.selsatec.mall.logic.shop;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.selsatec.chat.R;

import app.shop.FormEncoder;
import util.StringUtils;

public class OrderAmountView {
	private TextView 	goodsAmountCurrencyView = null,
				   		goodsAmountView 		= null,
				   		transferFareCurrencyView= null,
				   		transferFareView 		= null,
				   		totalAmountCurrencyView = null,
				   		totalAmountView 		= null;
	private Activity activity = null;
	
	/**
	 * sum money of goods amount and transfer fare ,then display as total amount on ui.
	 */
	private void sumAmounts() {
		// Parses both displayed amounts, adds them and formats the sum with 2 passed as the digit
		// count, e.g. 200.99 and 5.5 give a total formatted from 206.49.
		this.totalAmountView.setText(StringUtils.formatAmount(
				StringUtils.parseAmount(this.goodsAmountView.getText().toString()) + 
				StringUtils.parseAmount(this.transferFareView.getText().toString()),
				2, false)
		);
	}
	
	/**
	 * add listener to recalculate total amount as the text of goods amount & transfer fare changes.
	 */
	private void addWatchers() {
		// Inside the anonymous watcher, this refers to the watcher, so the outer object is
		// captured here.
		final OrderAmountView self = this;
		TextWatcher watcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence paramCharSequence,int paramInt1, int paramInt2, int paramInt3) {}
			
			@Override
			public void beforeTextChanged(CharSequence paramCharSequence,int paramInt1, int paramInt2, int paramInt3) {}
			
			@Override
			public void afterTextChanged(Editable paramEditable) {
				self.sumAmounts();
			}
		};
		// The same watcher on both fields means a change to either one triggers a new sum; the
		// total view itself is not watched, so writing it causes no loop.
		this.goodsAmountView.addTextChangedListener(watcher);
		this.transferFareView.addTextChangedListener(watcher);
	}
	
	/**
	 * get total amount string
	 * @return amount string like "222.33"
	 */
	public String getTotalAmount() {
		return this.totalAmountView.getText().toString();
	}
	
	/**
	 * set goods amount
	 * @param value amount like '200.99'
	 */
	public void setGoodsAmount(double value) {
		// String.valueOf writes 200 as "200.0", which sumAmounts parses back from the text.
		this.goodsAmountView.setText(String.valueOf(value));
	}
	
	/**
	 * set transfer fare
	 * @param value fare like '5.5'
	 */
	public void setTransferFare(double value) {
		this.transferFareView.setText(String.valueOf(value));
	}
	
	private void findViews() {
		goodsAmountCurrencyView = (TextView) activity.findViewById(R.id.common_mall_shop_layout_order_confirm_amount_goodsAmountCurrencyView);
		goodsAmountView 		= (TextView) activity.findViewById(R.id.common_mall_shop_layout_order_confirm_amount_goodsAmountView);
		transferFareCurrencyView= (TextView) activity.findViewById(R.id.common_mall_shop_layout_order_confirm_amount_transferFareCurrencyView);
		transferFareView 		= (TextView) activity.findViewById(R.id.common_mall_shop_layout_order_confirm_amount_transferFareView);
		totalAmountCurrencyView = (TextView) activity.findViewById(R.id.common_mall_shop_layout_order_confirm_amount_totalAmountCurrencyView);
		totalAmountView 		= (TextView) activity.findViewById(R.id.common_mall_shop_layout_order_confirm_amount_totalAmountView);
		
		goodsAmountCurrencyView.setText(FormEncoder.EMPTY);
		transferFareCurrencyView.setText(FormEncoder.EMPTY);
		totalAmountCurrencyView.setText(FormEncoder.EMPTY);
	}
	
	public OrderAmountView(Activity act) {
		activity = act;
		// Views must exist before the watchers are attached to them.
		this.findViews();
		this.addWatchers();
	}
}
