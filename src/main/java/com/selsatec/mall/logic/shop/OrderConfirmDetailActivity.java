/*
 * Shows one sales order passed in by intent: the header fields come from that order, while its
 * line items are fetched from the server by order id and listed. Each row may offer a comment
 * button. Tapping it stores the row in selectedDetail and selectedPosition and opens the comment
 * screen with request code 999. When that screen returns RESULT_OK, the stored row is marked
 * evaluated locally and the list is redrawn. The header quantity sum uses the intent order's own
 * details, not the rows loaded later.
 */
package com.selsatec.mall.logic.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.shop.IntentFactory;
import app.shop.FormEncoder;
import app.shop.SelectOptions;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.chat.R;
import com.selsatec.mall.MallConfig;
import com.selvanor.framework.dto.DataFromClient;
import com.selvanor.framework.dto.DataFromServer;
import com.selvanor.mall.shop.dto.SO;
import com.selvanor.mall.shop.dto.SODetail;

import ui.ArrayListAdapter;

import java.text.MessageFormat;
import java.util.ArrayList;

public class OrderConfirmDetailActivity extends DataLoadableActivity {
	/**
	 * Set in onPrepare from the launching intent. The header fields and each row's currency and
	 * status check all read it, so it must be non-null by the time onInitData runs.
	 */
	private SO order = null;
	/**
	 * Detail of the row last tapped for commenting, set by CommentClickListener.
	 */
	private SODetail selectedDetail = null;
	private TextView orderIdView = null;
	private TextView sumView = null;
	private TextView statusView = null;
	private TextView currencyView = null;
	private TextView totalView = null;
	private TextView addressView = null;
	private TextView consigneeNameView = null;
	private TextView createTimeView = null;
	private TextView transferView = null;
	private ListView detailListView = null;
	private DetailAdapter adapter = null;
	/**
	 * Index of the row last tapped. onActivityResult reads it back to find the row to mark, and it
	 * starts at 0.
	 */
	private int selectedPosition = 0;
	
	/**
	 * Adds up the purchase quantities of the intent order's details, e.g. "2" and "3" give 5.
	 * Returns 0 when order is null, and a non-numeric quantity makes parseInt throw
	 * NumberFormatException.
	 */
	private int getTotalQuantity ( ) {
		int result = 0;
		if ( order != null ) {
			for ( SODetail detail : order.getSoDetails() ) {
				result += Integer.parseInt(detail.getPurchase_quantity());
			}
		}
		return result;
	}

	@Override
	protected void onPrepare() {
		this.order = IntentFactory.getSalesOrder(this.getIntent());
	}

	@Override
	protected void onInitViews() {

	}

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		this.titleBarId = R.id.common_mall_shop_layout_order_confirm_detail_titleBar;
		this.setContentView(R.layout.common_mall_shop_layout_order_confirm_detail);
		this.orderIdView = (TextView)this.findViewById(R.id.common_mall_shop_layout_order_confirm_detail_order_id);
		this.sumView = (TextView)this.findViewById(R.id.common_mall_shop_layout_order_confirm_detail_sum);
		this.statusView = (TextView)this.findViewById(R.id.common_mall_shop_layout_order_confirm_detail_status);
		this.currencyView = (TextView)this.findViewById(R.id.common_mall_shop_layout_order_confirm_detail_currency);
		this.totalView = (TextView)this.findViewById(R.id.common_mall_shop_layout_order_confirm_detail_total);
		this.addressView = (TextView)this.findViewById(R.id.common_mall_shop_order_confirm_detail_consignee_address);
		this.consigneeNameView = (TextView)this.findViewById(R.id.common_mall_shop_order_confirm_detail_consignee_name);
		this.createTimeView = (TextView)this.findViewById(R.id.common_mall_shop_order_confirm_detail_create_time);
		this.transferView = (TextView)this.findViewById(R.id.common_mall_shop_order_confirm_detail_transfer_info);
		this.detailListView = (ListView)this.findViewById(R.id.common_mall_shop_layout_order_confirm_detail_listview);
		this.adapter = new DetailAdapter(this);
		this.detailListView.setAdapter(this.adapter);
		// Sized while the adapter may still be empty; onDataLoaded repeats the call once rows
		// arrive.
		FormEncoder.fitListViewHeight(this.detailListView);
		this.setTitle(R.string.common_mall_shop_order_confirm_detail_title);
		this.orderIdView.setText(order.getOrder_id());
		// The pattern's argument is the summed quantity, which MessageFormat formats with locale
		// grouping, so 1234 may show as 1,234.
		this.sumView.setText(MessageFormat.format(this.getResString(R.string.common_mall_shop_order_confirm_detail_sum), this.getTotalQuantity()));
		// String.valueOf turns a null label into the text "null" rather than throwing.
		this.statusView.setText(String.valueOf(SelectOptions.createTransferStatusOptions(this).getLabel(order.getOrder_status())));
		this.currencyView.setText(String.valueOf(SelectOptions.createDollarOptions().getLabel(order.getOrder_currency())));
		this.totalView.setText(order.getOrder_total());
		this.addressView.setText(order.getSoConsigneeInfo().getAddr_of_consignee());
		this.consigneeNameView.setText(order.getSoConsigneeInfo().getConsignee_name());
		createTimeView.setText(order.getCreate_time());
		// Only transfer id "1" maps to a named carrier; any other value gets the fallback text,
		// and a null id throws here.
		this.transferView.setText(order.getTransfer_id().equals("1") ? "UPS" : "Unknow Transfer");
	}

	/**
	 * Asks the server for this order's line items, sending only the order id as the new data.
	 */
	@Override
	protected DataFromServer requestData(String... params) {
		DataFromServer reponse = 
		MallConfig.getProvider(this).getConfig().getHttpService().sendToServer(DataFromClient.newInstance().setProcessorId(8002)
				.setJobDispatchId(1).setActionId(22).setNewData(this.order.getOrder_id()));
		return reponse;
	}

	/**
	 * Converts the loaded result into SODetail rows, replaces the adapter's data and redraws, so
	 * the list shows server rows rather than the intent order's details.
	 */
	@Override
	protected void onDataLoaded(Object result) {
		ArrayList<SODetail> items = FormEncoder.listOf(result, SODetail.class);
		this.adapter.setListData(items);
		this.adapter.notifyDataSetChanged();
		FormEncoder.fitListViewHeight(this.detailListView);
	}
	
	private class DetailAdapter extends ArrayListAdapter {

		public DetailAdapter(Activity activity) {
			super(activity, R.layout.common_mall_shop_layout_order_confirm_detail_list_item);
		}
		
		final OrderConfirmDetailActivity getOuterActivity ( ) {
        	return OrderConfirmDetailActivity.this;
        }
		
		protected int selectedPosition = -1;
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A null convertView means a fresh row must be inflated; otherwise a recycled row is
			// rebound.
			boolean isFirst = (convertView == null);
			SODetail detail = (SODetail)listData.get(position);
			View view = null;
			if ( isFirst ) {
				view = this.layoutInflater.inflate(this.itemLayoutId, null);
			} else {
				view = convertView;
			}
			TextView nameView = (TextView)view.findViewById(R.id.common_mall_shop_order_confirm_comment_product_name);
			TextView goodCurrencyView = (TextView)view.findViewById(R.id.common_mall_shop_order_confirm_comment_good_currency);
			TextView priceView = (TextView)view.findViewById(R.id.common_mall_shop_order_confirm_comment_good_price);
			TextView countView = (TextView)view.findViewById(R.id.common_mall_shop_order_confirm_comment_count);
			Button commentBtn = (Button)view.findViewById(R.id.common_mall_shop_order_confirm_detail_to_comment);
			// One listener per inflated row, kept in the button's tag, so recycled rows reuse it
			// instead of getting new ones.
			if ( isFirst ) {
				CommentClickListener listener = new CommentClickListener();
				commentBtn.setOnClickListener(listener);
				commentBtn.setTag(listener);
			}
			nameView.setText(detail.getDevice_id());
			goodCurrencyView.setText(String.valueOf(SelectOptions.createDollarOptions().getLabel(getOuterActivity().order.getOrder_currency())));
			priceView.setText(detail.getPurchase_price());
			countView.setText(MessageFormat.format(
					OrderConfirmDetailActivity.this.getResString(R.string.common_mall_shop_order_confirm_comment_count), detail.getPurchase_quantity()));
			
			//[start.设置评论按钮的可用性]
			if ( "3".equals(getOuterActivity().order.getOrder_status()) && (!detail.isEvaludated())
					) {
				// Shown only when the order status is "3" and this detail is not yet evaluated.
				// Setting GONE otherwise also resets recycled rows.
				commentBtn.setVisibility(View.VISIBLE);
			} else {
				commentBtn.setVisibility(View.GONE);
			}
			// Refreshed on every bind because a recycled row may now show a different item.
			CommentClickListener listener = (CommentClickListener)commentBtn.getTag();
			listener.setPosition(position);
			return view;
		}
		
		/**
		 * Remembers the position its row was last bound to. On click it stores the matching item
		 * and index in the outer activity before launching the comment screen.
		 */
		private class CommentClickListener implements View.OnClickListener {
			int position = 0;
			public void setPosition ( int position ) {
				this.position = position;
			}
			@Override
			public void onClick(View v) {
				getOuterActivity().selectedDetail = (SODetail)getOuterActivity().adapter.getItem(position);
				getOuterActivity().selectedPosition = position;
				// Request code 999 is the one onActivityResult checks for.
				startActivityForResult(IntentFactory.orderCommentIntent(getOuterActivity(), getOuterActivity().selectedDetail), 999);
			}
		}
		
	}

	/**
	 * Handles only the comment screen returning RESULT_OK. The row at selectedPosition is flagged
	 * evaluated in memory with no server call, and notifyDataSetChanged rebinds the rows so the
	 * comment button's visibility is worked out again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ( requestCode == 999 && resultCode == RESULT_OK ) {
			System.out.println("============BACK");
			SO order = this.order;
			SODetail soDetail = (SODetail) this.adapter.getItem(selectedPosition);
			soDetail.setIs_evaluate("1");
			this.adapter.notifyDataSetChanged();
			Toast.makeText(this, R.string.common_mall_shop_order_confirm_detail_comment_success, Toast.LENGTH_LONG).show();
		}
	}
	

}
