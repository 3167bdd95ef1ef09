/*
 * Confirms a placed order handed in under the "SO" extra, showing its id, a currency symbol and
 * its total, and lets the user pay or open order management. The PayPal service is started when
 * the screen is set up and stopped in onDestroy. The result of the payment screen decides which
 * toast appears and whether the pay button stays.
 */
package com.selsatec.mall.logic.shop;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.shop.IntentFactory;
import app.shop.PayPalIntents;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.chat.R;
import com.selsatec.mall.CommonPaymentActivity;
import com.selvanor.framework.dto.DataFromServer;
import com.selvanor.mall.shop.dto.SO;
import com.paypal.android.sdk.payments.PayPalService;

public class OrderConfirmResultActivity extends DataLoadableActivity {
	private SO order = null;
	private TextView orderIdView;
	private TextView currencyView;
	private TextView amountView;
	private TextView noteView;
	private Button payButton;
	private Button checkButton;

	/**
	 * Uses payButton and checkButton assigned in onInitData, so that method has to run first.
	 */
	@Override
	protected void onInitViews() {
		this.payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts payment for this order with request code 0; onActivityResult reacts to
				// any returning screen without checking the code.
				startActivityForResult(IntentFactory.paymentIntent(
						OrderConfirmResultActivity.this, order, null, CommonPaymentActivity.TYPE_DEVICE), 0);
			}
		});
		this.checkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens order management on top of this screen without finishing it.
				Intent intent = new Intent(OrderConfirmResultActivity.this, OrderManageActivity.class);
				OrderConfirmResultActivity.this.startActivity(intent);
			}
		});
	}

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		this.titleBarId = R.id.common_score_layout_confirm_result_titleBar;
		this.setContentView(R.layout.common_mall_shop_layout_order_confirm_result);
		this.setTitle(R.string.common_mall_shop_order_confirm_result_title);
		this.orderIdView = (TextView)findViewById(R.id.common_mall_shop_order_confirm_result_order_id);
		this.currencyView = (TextView)findViewById(R.id.common_mall_shop_order_confirm_result_order_currency);
		this.amountView = (TextView)findViewById(R.id.common_mall_shop_order_confirm_result_order_amount);
		this.noteView = (TextView)findViewById(R.id.common_mall_shop_order_confirm_result_note);
		this.payButton = (Button)findViewById(R.id.common_mall_shop_order_confirm_result_to_pay);
		this.checkButton = (Button)findViewById(R.id.common_mall_shop_order_confirm_result_to_check);
		
		this.noteView.setText(Html.fromHtml(this.getResString(R.string.common_mall_shop_order_confirm_result_tip)));
		
		// A missing "SO" extra leaves order null, and the next line then throws.
		this.order = (SO)this.getIntent().getSerializableExtra("SO");
		this.orderIdView.setText(this.order.getOrder_id());
		// Currency "0" shows a dollar sign; any other code shows the alternative symbol.
		this.currencyView.setText(order.getOrder_currency().equals("0") ? "$" : "\uffe5");
		this.amountView.setText(this.order.getOrder_total());
		this.startService(PayPalIntents.paypalServiceIntent(this));
	}

	/**
	 * No server load; this screen works only from the intent's order.
	 */
	@Override
	protected DataFromServer requestData(String... arg0) {
		return null;
	}

	@Override
	protected void onDataLoaded(Object result) {
		
	}

	/**
	 * RESULT_OK hides the pay button so this screen offers no second payment. Cancel or any other
	 * code shows the failure toast.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ( resultCode == RESULT_OK ) {
			Toast.makeText(this, R.string.common_mall_shop_order_confirm_result_pay_success, Toast.LENGTH_LONG).show();
			this.payButton.setVisibility(View.GONE);
		} else {
			Toast.makeText(this, R.string.common_mall_shop_order_confirm_result_pay_faliure, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Stops the PayPal service started in onInitData before the activity is torn down.
	 */
	@Override
	public void onDestroy() {
        stopService(new Intent(this, PayPalService.class));
        super.onDestroy();
    }

}
