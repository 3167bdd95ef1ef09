/*
 * Shows the shopping cart kept by the device service: one row per cart line with quantity and
 * delete buttons, a delete-all button, the cart total, and a settlement button that opens order
 * confirmation. onInitData finds the views, builds the adapter over the device service's details
 * and calls its notifyDataSetChanged. That method is where the total is rewritten and the cart and
 * empty-cart layouts are switched. Quantity buttons edit the cart line in place, while deletes go
 * through a confirmation dialog before the adapter removes the line.
 */
package com.selsatec.mall.logic.shop;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.shop.FormEncoder;
import app.shop.IntentFactory;
import app.shop.SelectOptions;

import util.StringUtils;

import ui.ArrayListAdapter;
import ui.ConfirmCallback;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.mall.MallConfig;
import com.selvanor.framework.dto.DataFromServer;
import com.selvanor.mall.shop.dto.Device;
import com.selvanor.mall.shop.dto.SODetail;

import java.util.ArrayList;

public class ShopCarActivity extends DataLoadableActivity {
	
	private TextView amountCurrencyView = null;
	private TextView totalAmountView = null;
	private Button settlementButton = null;
	private ListView cartListView;
	private ShopCarAdapter cartAdapter;
	private ViewGroup noGoodsLayout = null;
	private ViewGroup goodsLayout = null;
	private Button deleteAllButton = null;
	private View backView = null;
	
	/**
	 * The value is printed with String.valueOf, so 12.5 shows "12.5" and 12 shows "12.0".
	 */
	protected void setTotalAmount(double totalAmount) {
		this.totalAmountView.setText(String.valueOf(totalAmount));
	}


	@Override
	protected void onInitViews() {
		// settlementButton and backView are looked up in onInitData, so this must run after it.
		settlementButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(IntentFactory.orderConfirmIntent(ShopCarActivity.this));
			}
		});
		backView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		setContentView(R.layout.common_mall_shop_layout_shop_car);
		
		deleteAllButton = (Button) findViewById(R.id.common_mall_shopcar_delbtn);
		backView = findViewById(R.id.common_mall_shop_car_back);
		amountCurrencyView = (TextView)findViewById(R.id.common_mall_layout_shopcar_amountCurrentcyView);
		totalAmountView = (TextView)findViewById(R.id.common_mall_layout_shopcar_amountView);
		settlementButton = (Button)findViewById(R.id.common_mall_layout_shopcar_settlementBtn);
		cartListView = (ListView)findViewById(R.id.common_mall_layout_shopcar_listView);
		noGoodsLayout = (ViewGroup) findViewById(R.id.common_mall_shop_layout_shop_car_noGoodsLL);
		goodsLayout = (ViewGroup) findViewById(R.id.common_mall_shop_layout_shop_car_goodsLL);
		
		// The layouts, delete-all button and total view used by the adapter's notifyDataSetChanged
		// are all assigned above, so the immediate call below can set the initial empty or filled
		// state.
		cartAdapter = new ShopCarAdapter(this);
		cartListView.setAdapter(cartAdapter);
		cartAdapter.notifyDataSetChanged();
		
		setLoadOnCreate(false);
		
		amountCurrencyView.setText(FormEncoder.CURRENCY);
		// The total is read from the device service, not summed from the rows here.
		setTotalAmount(MallConfig.getProvider(this).getConfig().getDeviceService().getTotalAmount());
	}


	/**
	 * Cart rows come from the device service through createListData, so this hook has nothing to
	 * fetch.
	 */
	@Override
	protected DataFromServer requestData(String... params) {
		//do nothing
		return null;
	}


	@Override
	protected void onDataLoaded(Object result) {
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebinds the rows and recomputes the total each time the screen returns to the
		// foreground.
		cartAdapter.notifyDataSetChanged();
	}
	
	private class ShopCarAdapter extends ArrayListAdapter {

		protected int lastPosition = -1;
		/**
		 * Set by a quantity click to the row it was pressed on, then used to pick the cart line to
		 * update.
		 */
		private int currentPosition;
		
		private class DeleteItemClickListener implements OnClickListener {
			int position = 0;
			public void setPosition(int position) {
				this.position = position;
			}
			/**
			 * The confirm callback reads position when the user confirms, not when the dialog
			 * opens, and removeItem then drops that line.
			 */
			public void onClick(View v) {
				WidgetUtils.showConfirmDialog(layoutInflater.getContext(),
						getResString(R.string.common_mall_shop_shop_car_sure_delete),
						new ConfirmCallback() {
					@Override
					public void onConfirm(Object data) {
						ShopCarAdapter.this.removeItem(position);
					}
				});
			}
		}
		
		private class QuantityChangeListener implements OnClickListener {
			private int delta;
			private EditText quantityField;
			private int position = 0;
			
			public void setPosition(int position) {
				this.position = position;
			}
			
			/**
			 * Each row gets two instances bound to its own quantity field, one with delta 1 for
			 * the plus button and one with -1 for the minus button.
			 */
			public QuantityChangeListener(EditText quantityField, int delta) {
				this.delta = delta;
				this.quantityField = quantityField;
			}
			
			public void onClick(View v) {
				//save current position
				currentPosition = position;
				//adjust the quantity by the given delta
				Integer quantity = 
					StringUtils.parseQuantity(quantityField.getText().toString()) + delta;
				if (quantity > 0) {					
					SODetail selectedItem = (SODetail) listData.get(currentPosition);
					selectedItem.setPurchase_quantity(quantity.toString());
					// Redraws the rows and, through the override below, refreshes the cart total.
					ShopCarAdapter.this.notifyDataSetChanged();
				} else {
					WidgetUtils.showToast(layoutInflater.getContext(),
							getResString(R.string.common_mall_shop_shop_car_good_list_count_validate),
							WidgetUtils.ToastType.ERROR);
				}
			}
		}
		
		
		public ShopCarAdapter(Activity activity) {
			super(activity, R.layout.common_mall_shop_layout_shop_car_list_item);
		}

		@Override
		protected ArrayList createListData() {
			// Rows are the device service's cart details list.
			return MallConfig.getProvider(context).getConfig().getDeviceService().getDetails();
		}
		
		/**
		 * For a new view the three button listeners are created and stored in the buttons' tags;
		 * each bind then sets their positions, so recycled rows act on the line they now show.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			boolean newView = convertView == null;
			SODetail item = (SODetail) listData.get(position); 
			View itemView = null;
			if (newView) {
				itemView = layoutInflater.inflate(itemLayoutId, null);				
			}
			else {
				itemView = convertView;
			}
			ImageView goodView = (ImageView) itemView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_goodPicView);
			TextView goodNameView = (TextView) itemView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_goodNameView);
			TextView goodDescView = (TextView) itemView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_goodDescView);
			EditText quantityView = (EditText) itemView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_quantityEdit);
			TextView priceCurrencyView = (TextView) itemView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_priceCurrencyView);
			TextView priceView = (TextView) itemView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_priceView);
			TextView amountCurrencyView = (TextView) itemView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_amountCurrencyView);
			TextView  amountView = (TextView) itemView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_amountView);
			TextView  colorView = (TextView) itemView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_colorDescView);
			View quantityPlusBtn = (View) itemView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_quantityPlusBtn);
			View quantityReduceBtn = (View) itemView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_quantityReduceBtn);
			View delBtn = (Button) itemView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_delBtn);
			TextView  forSexView = (TextView) itemView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_forSexView);
			if (newView) {
				QuantityChangeListener quantityPlusListener = new QuantityChangeListener(quantityView, 1);
				quantityPlusBtn.setOnClickListener(quantityPlusListener);
				quantityPlusBtn.setTag(quantityPlusListener);
				QuantityChangeListener quantityReduceListener = new QuantityChangeListener(quantityView, -1);
				quantityReduceBtn.setOnClickListener(quantityReduceListener);
				quantityReduceBtn.setTag(quantityReduceListener);
				DeleteItemClickListener deleteItemListener = new DeleteItemClickListener();
				delBtn.setOnClickListener(deleteItemListener);
				delBtn.setTag(deleteItemListener);
			}
			
			// Name, description, icon and gender label come from the shop service's Device record
			// for this line, while quantity, prices, amount and color come from the cart line
			// itself.
			Device device = MallConfig.getProvider(context).getConfig().getShopService()
				.findDeviceById(item.getDevice_id());
			goodView.setImageResource(FormEncoder.getDeviceIcon(device.getDevice_short_name()));
			goodNameView.setText(device.getDevice_short_name());
			goodDescView.setText(device.getDevice_desc());
			quantityView.setText(item.getPurchase_quantity());
			String currency = FormEncoder.CURRENCY;
			priceCurrencyView.setText(currency);
			priceView.setText(item.getPurchase_price());
			amountCurrencyView.setText(currency);
			amountView.setText(item.getPurchase_amount());
			colorView.setText(item.getColor_desc());
			// The gender label is looked up in the gender options by the device's for_sex value.
			forSexView.setText(String.valueOf(SelectOptions.createGenderOptions(ShopCarActivity.this).getLabel(device.getFor_sex())));
			((QuantityChangeListener)quantityPlusBtn.getTag()).setPosition(position);
			((QuantityChangeListener)quantityReduceBtn.getTag()).setPosition(position);
			((DeleteItemClickListener)delBtn.getTag()).setPosition(position);
			return itemView;
		}

		/**
		 * Besides redrawing, it recomputes the total and toggles the layouts: with no lines the
		 * empty-cart layout shows and the list and delete-all button hide; otherwise the reverse.
		 */
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// update total amount when adapter's data set changes
			ShopCarActivity.this.setTotalAmount(
					MallConfig.getProvider(context).getConfig().getDeviceService().getTotalAmount());
			if (getCount() <= 0) {
				getNoGoodsLayout(ShopCarActivity.this).setVisibility(View.VISIBLE);
				getGoodsLayout(ShopCarActivity.this).setVisibility(View.GONE);
				getDeleteAllButton(ShopCarActivity.this).setVisibility(View.GONE);
			}
			else {
				getDeleteAllButton(ShopCarActivity.this).setVisibility(View.VISIBLE);
				getNoGoodsLayout(ShopCarActivity.this).setVisibility(View.GONE);
				getGoodsLayout(ShopCarActivity.this).setVisibility(View.VISIBLE);
				// A new listener replaces the previous one on every non-empty refresh, so the
				// button works on this adapter's current list.
				getDeleteAllButton(ShopCarActivity.this).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						WidgetUtils.showConfirmDialog(layoutInflater.getContext(), 
							getResString(R.string.common_mall_shop_shop_car_sure_delete_all),
							new ConfirmCallback() {
							@Override
							public void onConfirm(Object data) {
								// delete from last to first
								for (int i=listData.size()-1;
										i>-1; i--) {
									// Counting down calls removeItem with the highest index first:
									// three lines give removeItem(2), removeItem(1),
									// removeItem(0).
									removeItem(i);
								}
							}
						});
					}
				});
			}
		}
		
		
	}


	/**
	 * These static accessors let the inner adapter reach the activity's layouts and button.
	 */
	static ViewGroup getNoGoodsLayout(ShopCarActivity activity) {
		return activity.noGoodsLayout;
	}


	static ViewGroup getGoodsLayout(ShopCarActivity activity) {
		return activity.goodsLayout;
	}


	static Button getDeleteAllButton(ShopCarActivity activity) {
		return activity.deleteAllButton;
	}

}
