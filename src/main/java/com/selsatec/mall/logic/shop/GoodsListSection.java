/*
 * Lists the cart's order lines on the confirmation screen, with plus, minus and delete controls on
 * each row. Rows come from the device service's detail list through the adapter. Every data change
 * goes through the adapter's notifyDataSetChanged, which also reads the device service's total
 * amount and passes it to the subclass through onTotalChanged. The constructor binds the list and
 * reports the initial total the same way, so subclasses only implement onTotalChanged.
 */
package com.selsatec.mall.logic.shop;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.mall.MallConfig;
import com.selvanor.mall.shop.dto.Device;
import com.selvanor.mall.shop.dto.SODetail;

import java.util.ArrayList;

import ui.ConfirmCallback;
import ui.ArrayListAdapter;
import app.shop.FormEncoder;
import util.StringUtils;

public abstract class GoodsListSection {
	private ListView goodsListView 			= null;
	private GoodsAdapter adapter  			= null;
	private Activity activity 				= null;

	private void initHeader() {
	}
	
	/**
	 * called after the goods list changed.
	 */
	private void onGoodsChanged() {
	}
	
	/**
	 * find goods list view and set its adapter
	 */
	private void bindGoodsList() {
		goodsListView = (ListView) activity.findViewById(R.id.common_mall_shop_layout_order_confirm_goods_listView);
		adapter = new GoodsAdapter(activity);
		this.goodsListView.setAdapter(adapter);
	}
	
	/**
	 * The total is read from the device service each time, not summed from the rows shown.
	 */
	public double getTotalPrice() {
		return MallConfig.getProvider(activity).getConfig().getDeviceService().getTotalAmount();
	}
	
	public ArrayList getGoods() {
		return this.adapter.getListData();
	}
	
	public boolean hasGoods() {
		// False for an empty list, e.g. after the last row is deleted.
		return getGoods().size() > 0;
	}
	
	/**
	 * onTotalChanged is called inside this constructor, before any subclass field initializers
	 * run, so overrides must not rely on their own fields being set.
	 */
	public GoodsListSection(Activity act) {
		activity = act;
		this.bindGoodsList();
		this.initHeader();
		this.onTotalChanged(MallConfig.getProvider(activity).getConfig().getDeviceService().getTotalAmount());
		this.onGoodsChanged();
	}
	
	protected abstract void onTotalChanged(double total);
	
	
	private class GoodsAdapter extends ArrayListAdapter {
		/**
		 * Row index of the last quantity click, used to pick the line to update.
		 */
		private int currentPosition = 0;
		
		protected int emptyPosition = -1;
		
		@Override
		protected ArrayList createListData() {
			return MallConfig.getProvider(GoodsListSection.this.activity).
					getConfig().getDeviceService().getDetails();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A null convertView means a fresh row, and only fresh rows get new listeners.
			boolean isInitial = (convertView == null);
			
			SODetail item = (SODetail) this.listData.get(position);
			
			View view = convertView;
			if(isInitial) {
				view = layoutInflater.inflate(itemLayoutId, null);
			}
			
			ImageView goodPicView = (ImageView) view.findViewById(R.id.common_mall_shop_layout_order_confirm_good_item_goodPicView);
			TextView goodNameView = (TextView) view.findViewById(R.id.common_mall_shop_layout_order_confirm_good_item_goodNameView);
			TextView forSexView = (TextView) view.findViewById(R.id.common_mall_shop_layout_order_confirm_good_item_forSexView);
			TextView goodDescView = (TextView) view.findViewById(R.id.common_mall_shop_layout_order_confirm_good_item_goodDescView);
			EditText quantityEdit = (EditText) view.findViewById(R.id.common_mall_shop_layout_order_confirm_good_item_quantityEdit);
			TextView goodPriceCurrencyView = (TextView) view.findViewById(R.id.common_mall_shop_layout_order_confirm_good_item_goodPriceCurrencyView);
			TextView goodPriceView = (TextView) view.findViewById(R.id.common_mall_shop_layout_order_confirm_good_item_goodPriceView);
			TextView colorDescView = (TextView) view.findViewById(R.id.common_mall_shop_layout_order_confirm_good_item_goodColorDescView);
			View quantityPlusBtn = view.findViewById(R.id.common_mall_shop_layout_order_confirm_good_item_quantityPlusBtn);
			View quantityReduceBtn = view.findViewById(R.id.common_mall_shop_layout_order_confirm_good_item_quantityReduceBtn);
			Button delBtn = (Button) view.findViewById(R.id.common_mall_shop_layout_order_confirm_good_item_delBtn);
			
			if(isInitial) {
				// bind event 
				QuantityClickListener ql = new QuantityClickListener(quantityEdit, 1);
				// Each listener is also kept as the button's tag so that a recycled row can reach
				// it again further down.
				quantityPlusBtn.setOnClickListener(ql);
				quantityPlusBtn.setTag(ql);
				
				QuantityClickListener qr = new QuantityClickListener(quantityEdit, -1);
				quantityReduceBtn.setOnClickListener(qr);
				quantityReduceBtn.setTag(qr);
				
				DeleteClickListener del = new DeleteClickListener();
				delBtn.setOnClickListener(del);
				delBtn.setTag(del);
			}
			
			// The order line stores only a device id, so the picture, name, sex label and
			// description come from the device looked up here.
			Device device = MallConfig.getProvider(GoodsListSection.this.activity).
					getConfig().getShopService().findDeviceById(item.getDevice_id());
			goodPicView.setImageResource(FormEncoder.getDeviceIcon(device.getDevice_short_name()));
			goodNameView.setText(device.getDevice_short_name());
			// "1" selects the male label and any other value selects the female one.
			forSexView.setText(device.getFor_sex().equals("1") ? R.string.common_general_male : R.string.common_general_female);
			goodDescView.setText(device.getDevice_desc());
			quantityEdit.setText(item.getPurchase_quantity());
			goodPriceCurrencyView.setText(FormEncoder.EMPTY);
			goodPriceView.setText(item.getPurchase_price());
			colorDescView.setText(item.getColor_desc());
			
			((QuantityClickListener)quantityReduceBtn.getTag()).setIndex(position);
			((QuantityClickListener)quantityPlusBtn.getTag()).setIndex(position);
			((DeleteClickListener)delBtn.getTag()).setPosition(position);
			
			return view;
		}
		
		@Override
		public void notifyDataSetChanged() {
			// After the normal redraw, the total is re-read and sent to the subclass, so every
			// quantity change or removal updates the shown total.
			super.notifyDataSetChanged();
			
			GoodsListSection.this.onTotalChanged(
					MallConfig.getProvider(GoodsListSection.this.activity).getConfig().getDeviceService().getTotalAmount()
			);
			
			GoodsListSection.this.onGoodsChanged();
		}
		
		/**
		 * Adds its step, +1 for the plus button or -1 for the minus button, to the quantity of the
		 * row at index.
		 */
		private class QuantityClickListener implements View.OnClickListener {
			private int index  = 0;
			private int step = 0;
			private EditText quantityEdit = null;
			
			public void setIndex(int value) {
				this.index = value;
			}
			
			public QuantityClickListener(EditText quantityEdit, int qStep) {
				this.step = qStep;
				this.quantityEdit = quantityEdit;
			}
			
			@Override
			public void onClick(View v) {
				GoodsAdapter.this.currentPosition = index;
				
				// The new quantity comes from the text now in the row's edit field plus the step:
				// if that text parses to 3, minus gives 2 and is stored, while if it parses to 1,
				// minus gives 0 and shows the error toast instead.
				int q = StringUtils.parseQuantity(this.quantityEdit.getText().toString()) + this.step;
				if(q > 0) {
					SODetail e = ((SODetail)GoodsAdapter.this.listData.get(GoodsAdapter.this.currentPosition));
					// The quantity is stored back on the order line as text, and
					// notifyDataSetChanged then redraws the rows and reports the new total.
					e.setPurchase_quantity(String.valueOf(q));
					GoodsAdapter.this.notifyDataSetChanged();
				} else {
					WidgetUtils.showToast(
							GoodsAdapter.this.layoutInflater.getContext(), 
							GoodsListSection.this.activity.getString(R.string.common_mall_shop_order_confirm_good_list_count_validate), 
							WidgetUtils.ToastType.ERROR
					);
				}
			}
		}

		private class DeleteClickListener implements View.OnClickListener {
			int position = 0;
			public void setPosition(int p) {
				this.position = p;
			}
			@Override
			public void onClick(View v) {
				// The row is removed only after the user confirms, using the position bound at the
				// last getView.
				WidgetUtils.showConfirmDialog(GoodsAdapter.this.layoutInflater.getContext(), 
						GoodsListSection.this.activity.getString(R.string.common_mall_shop_shop_car_sure_delete), new ConfirmCallback() {
					
					@Override
					public void onConfirm(Object result) {
						GoodsAdapter.this.removeItem(position);
					}
				});
			}
		}
		
		public GoodsAdapter(Activity act) {
			// The row layout passed here is the one getView inflates for fresh rows.
			super(act, R.layout.common_mall_shop_layout_order_confirm_good_list_item);
		}
	}
}
