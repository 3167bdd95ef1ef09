/*
 * Shows the orders the server returns for the configured access token, plus a badge with the
 * cart's total quantity. onInitData inflates the layout, looks up the views, sets up the list
 * adapter and starts the PayPal service, which onDestroy stops; onInitViews then wires the cart
 * and back buttons. Every onResume refreshes the badge and runs OrderLoadTask, whose result
 * replaces the adapter's data and switches between the list and the no-orders layout. Tapping pay
 * or comment on a row stores that order in the shared static selectedOrder before opening the
 * payment or order-detail screen, and the payment outcome comes back as a toast.
 */
package com.selsatec.mall.logic.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.shop.IntentFactory;
import app.shop.PayPalIntents;
import app.shop.SelectOptions;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.chat.R;
import com.selsatec.mall.CommonPaymentActivity;
import com.selsatec.mall.MallConfig;
import com.selvanor.framework.dto.DataFromClient;
import com.selvanor.framework.dto.DataFromServer;
import com.selvanor.mall.shop.dto.SO;
import com.selvanor.mall.shop.dto.SODetail;
import com.paypal.android.sdk.payments.PayPalService;

import ui.ArrayListAdapter;
import task.AsyncTaskBase;
import app.shop.FormEncoder;

import java.util.ArrayList;

public class OrderManageActivity extends DataLoadableActivity {
	
	/**
	 * Shared by every instance: the pay and comment listeners set it just before leaving this
	 * screen, and the package-level accessors below read or replace it.
	 */
	private static SO selectedOrder;
	
	private static int orderCount;
	
	private Button shopCarButton = null;
	private View backView = null;
	private TextView orderCountView = null;
	private ListView orderListView;
	private OrderListAdapter orderAdapter;
	private ViewGroup noOrdersLayout = null;
	
	@Override
	protected void onInitViews() {
		// Both buttons are assigned in onInitData, so this must run after it or these calls hit
		// null fields.
		shopCarButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(IntentFactory.shopCarIntent(OrderManageActivity.this));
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
		setContentView(R.layout.common_mall_shop_layout_order_manage);
		
		orderListView = (ListView) findViewById(R.id.common_mall_shop_layout_order_manage_good_listView);
		orderAdapter = new OrderListAdapter(this);
		orderListView.setAdapter(orderAdapter);
		
		shopCarButton = (Button)findViewById(R.id.common_mall_shop_layout_order_manage_good_shopcar);
		orderCountView = (TextView) findViewById(R.id.common_mall_shop_layout_order_manage_good_shopcar_count);
		backView = findViewById(R.id.common_mall_shop_layout_order_manage_good_backBtn);
		noOrdersLayout = (ViewGroup) findViewById(R.id.common_mall_shop_layout_order_manage_good_listView_noOrdersLL);
		
		//start payment service
		startService(PayPalIntents.paypalServiceIntent(this));
	}

	@Override
	protected DataFromServer requestData(String... params) {
		// Orders do not come through this hook; OrderLoadTask, started from onResume, does the
		// fetch.
		return null;
	}

	@Override
	protected void onDataLoaded(Object result) {
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked: RESULT_OK shows the success message and any other
		// result code, cancellation included, shows the failure message.
		Integer message = resultCode==RESULT_OK?
				R.string.common_mall_shop_order_confirm_result_pay_success:
				R.string.common_mall_shop_order_confirm_result_pay_faliure;
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onDestroy() {
		// Stop service when done
		stopService(new Intent(this, PayPalService.class));
		super.onDestroy();
	}	
	
	@Override
	protected void onResume() {
		// The badge follows the cart's total quantity: 0 hides it, while 3 shows the text "3".
		orderCount = MallConfig.getProvider(this).getConfig().getDeviceService().getTotalQuantity();
		if (orderCount == 0) {
			orderCountView.setVisibility(View.GONE);
		}
		else {
			orderCountView.setVisibility(View.VISIBLE);
			orderCountView.setText(orderCount + "");
		}
		// Runs on every resume, including the return from the payment or detail screen, so the
		// list is fetched again each time.
		new OrderLoadTask().execute(new String[0]);
		super.onResume();
	}
	
	private class OrderListAdapter extends ArrayListAdapter {
		
		protected int selectedPosition = -1;
		
		/**
		 * One instance is attached to each inflated row's pay button and kept as its tag; getView
		 * updates its position every time the row is rebound.
		 */
		private class OrderPayClickListener implements OnClickListener {
			int position = 0;

			public void setPosition(int position) {
				this.position = position;
			}

			public void onClick(View v) {
				// The order is stored before the payment screen opens with request code 0, and the
				// result lands in onActivityResult.
				selectedOrder = (SO) listData.get(position); 	
				//start payment activity
				startActivityForResult(
						IntentFactory.paymentIntent(
								OrderManageActivity.this,
								selectedOrder,
								null,
								CommonPaymentActivity.TYPE_DEVICE),
								0);
			}
			
		}
		
		private class OrderCommentClickListener implements OnClickListener {
			int position = 0;

			public void setPosition(int position) {
				this.position = position;
			}

			public void onClick(View v) {
				selectedOrder = (SO) getItem(position); 			 				
				//start order detail activity
				startActivity(
						IntentFactory.orderDetailIntent(
								OrderManageActivity.this,
								selectedOrder));
			}
		}
		
		public OrderListAdapter(Activity activity) {
			super(activity, R.layout.common_mall_shop_layout_order_manage_good_list_item);
		}

		/**
		 * Rows are recycled: listeners are attached only when a view is first inflated, and every
		 * bind rewrites all texts, button visibility and the listeners' positions, so nothing from
		 * the row's previous order remains.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			boolean newView = convertView == null;
			SO orderItem = (SO) listData.get(position);
			
			View itemView = null;
			if (newView) {
				itemView = layoutInflater.inflate(itemLayoutId, null);				
			}
			else {
				itemView = convertView;
			}
			
			TextView orderNoView = (TextView) itemView.findViewById(R.id.common_mall_shop_layout_order_manage_good_item_order_no);
			TextView orderIdView = (TextView) itemView.findViewById(R.id.common_mall_shop_layout_order_manage_good_item_order_id);
			TextView orderDateView = (TextView) itemView.findViewById(R.id.common_mall_shop_layout_order_manage_good_item_order_date);
			TextView amountCurrencyView = (TextView) itemView.findViewById(R.id.common_mall_shop_layout_order_manage_good_item_goodPriceCurrency);
			TextView amountView = (TextView) itemView.findViewById(R.id.common_mall_shop_layout_order_manage_good_item_goodPrice);
			TextView statusView = (TextView) itemView.findViewById(R.id.common_mall_shop_layout_order_manage_good_item_status);
			Button goPayBtn = (Button) itemView.findViewById(R.id.common_mall_shop_layout_order_manage_good_item_goPayBtn);
			Button goCommentBtn = (Button) itemView.findViewById(R.id.common_mall_shop_layout_order_manage_good_item_goCommentBtn);
			// Both are created on each call, but for a recycled row they are dropped and the
			// instances stored in the button tags are used instead.
			OrderPayClickListener payClickListener = new OrderPayClickListener();
			OrderCommentClickListener commentClickListener = new OrderCommentClickListener();
			if (newView) {
				goPayBtn.setOnClickListener(payClickListener);
				goPayBtn.setTag(payClickListener);
				goCommentBtn.setOnClickListener(commentClickListener);
				goCommentBtn.setTag(commentClickListener);
			}
			
			// Numbering is one-based: position 0 shows "1.".
			String orderNoDesc = (position+1) + ".";
			orderNoView.setText(orderNoDesc);
			orderIdView.setText(orderItem.getOrder_id());
			orderDateView.setText(orderItem.getCreate_time());
			// Currency code "0" shows "$"; any other code shows the alternative symbol.
			amountCurrencyView.setText(
					orderItem.getOrder_currency().equals("0")?
							"$" : "\uffe5");
			amountView.setText(orderItem.getOrder_total());
			String orderStatus = orderItem.getOrder_status();
			// Only status "0" orders offer the pay button.
			if ("0".equals(orderStatus)) {
				goPayBtn.setVisibility(View.VISIBLE);
			}
			else {
				goPayBtn.setVisibility(View.GONE);
			}
			//populate comment button
			//show a comment button for status "3" orders whose items are not all evaluated yet
			if (!"3".equals(orderStatus) || allDetailsEvaluated(orderItem)) {
				goCommentBtn.setVisibility(View.GONE);
			}
			else {
				goCommentBtn.setVisibility(View.VISIBLE);
			}
			
			// The status label comes from the transfer-status options keyed by the raw status
			// code.
			statusView.setText(
					String.valueOf(
					SelectOptions.
						createTransferStatusOptions(OrderManageActivity.this).
							getLabel(orderStatus)));
			
			((OrderPayClickListener)goPayBtn.getTag()).setPosition(position);
			((OrderCommentClickListener)goCommentBtn.getTag()).setPosition(position);
			
			return itemView;
		}


		/**
		 * Test whether all order items are evalued.
		 */
		private boolean allDetailsEvaluated(SO order) {
			// An order with no details counts as fully evaluated, so a status "3" order without
			// items shows no comment button.
			for (SODetail detail : order.getSoDetails()) {
				if (!detail.isEvaludated()) {
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Every data change also toggles the placeholder: with zero orders the no-orders layout is
		 * shown and the list hidden, otherwise the reverse.
		 */
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			if (getCount() <= 0) {
				getNoOrdersLayout(OrderManageActivity.this).setVisibility(View.VISIBLE);
				getOrderListView(OrderManageActivity.this).setVisibility(View.GONE);
			}
			else {
				getNoOrdersLayout(OrderManageActivity.this).setVisibility(View.GONE);
				getOrderListView(OrderManageActivity.this).setVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * Shows a loading message while it runs, fetches and decodes the orders off the UI thread,
	 * then hands them to the adapter.
	 */
	protected class OrderLoadTask extends AsyncTaskBase {

		public OrderLoadTask() {
			super(OrderManageActivity.this, OrderManageActivity.this.getResString(R.string.common_mall_main_entrance_loading_data));
		}
		
		protected DataFromServer loadOrders(String... params) {
			// The request's only data is the configured access token; no other filter is sent.
			return MallConfig.getProvider(OrderManageActivity.this).getConfig().getHttpService().sendToServer(
					DataFromClient.newInstance()
					.setProcessorId(8002)
					.setJobDispatchId(1)
					.setActionId(8)
					.setNewData(
							MallConfig.getProvider(OrderManageActivity.this).getConfig().getAccessToken()));
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			return FormEncoder.listOf(loadOrders((String[])params), SO.class);
		}

		@Override
		protected void onTaskResult(Object object) {
			// The decoded list replaces the adapter's data, and the overridden
			// notifyDataSetChanged then redraws the rows and the empty-state layout.
			ArrayList<SO> orders = (ArrayList<SO>) object;
			getOrderAdapter(OrderManageActivity.this).setListData(orders);
			getOrderAdapter(OrderManageActivity.this).notifyDataSetChanged();
		}
		
	}

	static SO getSelectedOrder() {
		return selectedOrder;
	}
	static void setSelectedOrder(SO selectedOrder) {
		OrderManageActivity.selectedOrder = selectedOrder;
	}

	/**
	 * These static accessors let the inner adapter and task reach this activity's views and
	 * adapter.
	 */
	static OrderListAdapter getOrderAdapter(OrderManageActivity activity) {
		return activity.orderAdapter;
	}

	static ViewGroup getNoOrdersLayout(OrderManageActivity activity) {
		return activity.noOrdersLayout;
	}

	static ListView getOrderListView(OrderManageActivity activity) {
		return activity.orderListView;
	}
	
}
