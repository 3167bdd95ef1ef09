/*
 * Collects what an order needs from helper sections (goods list, consignee, transfer fare, total
 * amount) and submits it. onInitData builds the layout and sections, and routes fare and
 * goods-total changes into the OrderAmountView. The button handler in onInitViews checks each
 * section in turn, then runs SubmitOrderTask. That task builds an SO from the sections' current
 * state and sends it. On success it clears the cart and opens the result screen.
 */
package com.selsatec.mall.logic.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.mall.MallConfig;
import com.selvanor.framework.dto.DataFromClient;
import com.selvanor.framework.dto.DataFromServer;
import com.selvanor.mall.shop.dto.SO;

import task.AsyncTaskBase;
import app.shop.FormEncoder;

public class OrderComfirmActivity extends DataLoadableActivity{

	@Override
	protected DataFromServer requestData(String... params) {
		
		// Returns no data; loading on create is turned off in onInitData.
		return null;
	}

	@Override
	protected void onDataLoaded(Object data) {
		
	}
	
	@Override
    public void onActivityResult(
            int    reqCode,
            int  respCode,
            Intent      data)
    {
		super.onActivityResult(reqCode, respCode, data);
		// Forwards every activity result so a consignee picked on another screen reaches the
		// consignee section.
		consigneeSection.onConsigneeResult(reqCode, respCode, data);
		
    }
	
	private Button genSoButton = null;
	private ConsigneeSection consigneeSection = null;
	private TransferFareSection transferSection = null;
	private GoodsListSection goodListSection = null;
	private OrderAmountView orderTotal = null;
	

	private SO order;
	
	protected class SubmitOrderTask extends AsyncTaskBase
	{
		public SubmitOrderTask()
		{
			super(OrderComfirmActivity.this, OrderComfirmActivity.this.getResString(R.string.common_mall_shop_order_confirm_submit_data));
		}
		
		@Override
		protected Object doInBackground(Object[] params)
		{
			// The server reply is decoded into an SO; onTaskResult treats a null result as
			// failure.
			return FormEncoder.objectOf(this.submitOrder((String[])params), SO.class);
		}
		
		@Override
		protected void onTaskResult(Object result_)
		{
			// Starts as the failure message and switches to success only when an order came back.
			int tip = R.string.common_mall_shop_order_confirm_submit_failure;
			if (result_ != null)
			{
				SO so_info = (SO)result_;
				tip = R.string.common_mall_shop_order_confirm_submit_success;
				
				// The cart is cleared only once the server has returned an order.
				MallConfig.getProvider(context).getConfig().getDeviceService().clearCart();
				
				Intent intent = new Intent(OrderComfirmActivity.this, OrderConfirmResultActivity.class);
				intent.putExtra("SO", so_info);
				startActivity(intent);
				finish();
			}
			
			// The toast is shown in both cases, even after finish() on success.
			Toast.makeText(OrderComfirmActivity.this, tip, Toast.LENGTH_LONG).show();
		}
		
		protected DataFromServer submitOrder(String... params)
		{
			order = getOrder();
			
			// Processor 8002, dispatch 1, action 0; the comment screen uses the same processor
			// with action 9.
			return MallConfig.getProvider(context).getConfig().getHttpService()
					.sendToServer(DataFromClient.newInstance().setProcessorId(8002).setJobDispatchId(1).setActionId(0)
					.setNewData(order));
		}
	}
	
	private SO getOrder()
	{
		SO order = new SO();
		// Status, currency and pay type are fixed at "0", and order type at "1".
		order.setOrder_status("0");
		order.setOrder_currency("0");
		order.setSoDetails(goodListSection.getGoods());
		order.setSoConsigneeInfo(consigneeSection.getConsignee());
		order.setPay_type("0");
		order.setFor_user_uid(MallConfig.getProvider(this).getConfig().getAccessToken());
		order.setOrder_type("1");
		// With the default fare info set in onInitData, the transfer id is "1" and the fare string
		// is "35.0".
		order.setTransfer_id(transferSection.getFareInfo().getCode());
		order.setFare_amount(String.valueOf(transferSection.getFareInfo().getFare()));
		
		// order_amount covers goods only. order_total comes from OrderAmountView, which the fare
		// and goods-total callbacks keep updated.
		order.setOrder_amount(String.valueOf(goodListSection.getTotalPrice()));
		order.setOrder_total(orderTotal.getTotalAmount());
		return order;
	}
	
	@Override
	protected void onInitViews() {
		
		// genSoButton is assigned in onInitData, so that must already have run.
		genSoButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// If the config is not ready, setup is started and the click ends; the user
					// has to tap again to submit.
					if (!MallConfig.getProvider(OrderComfirmActivity.this).getConfig().isReady())
					{
						MallConfig.getProvider(OrderComfirmActivity.this).getConfig().onSetup(OrderComfirmActivity.this);
						return;
					}
					
					if (!goodListSection.hasGoods())
					{
						WidgetUtils.showToast(OrderComfirmActivity.this, 
								R.string.common_mall_shop_order_confirm_good_list_validate,
								WidgetUtils.ToastType.INFO);
						return;
					}
					
					if (!consigneeSection.isComplete())
					{
						// An incomplete consignee opens the selector instead of showing a toast.
						consigneeSection.getSelectButton().performClick();
						return;
					}
					
					if (!transferSection.hasFareName())
					{
						WidgetUtils.showToast(OrderComfirmActivity.this, 
								R.string.common_mall_shop_order_confirm_transfer_fare_validate,
								WidgetUtils.ToastType.INFO);
						return;
					}
					
					// Reached only when all four checks pass.
					new SubmitOrderTask().execute(new String[0]);
				}
			});
	}

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		titleBarId = R.id.common_mall_shop_layout_order_confirm_titleBar;
		
		setContentView(R.layout.common_mall_shop_layout_order_confirm);
		
		genSoButton = (Button)this.findViewById(R.id.common_mall_shop_layout_order_confirm_genSOBtn);
		
		this.setTitle(R.string.common_mall_shop_order_confirm_title);
		// Data is not requested on create; this screen only submits.
		this.setLoadOnCreate(false);
		
		orderTotal		 = new OrderAmountView(this);
		consigneeSection = new ConsigneeSection(this);
		transferSection  = new TransferFareSection(this){
			@Override
			protected void onFareChanged(double fare) {
				
				// Each fare change updates the displayed total.
				orderTotal.setTransferFare(fare);
			}
		};
		// Preselects fare code "1" at 35.0, so the fare check passes unless the section's state
		// changes.
		transferSection.setFareInfo(new TransferFareSection.FareInfo("1","UPS DHL FedEx", 35.0));
		
		goodListSection  = new GoodsListSection(this){
			@Override
			protected void onTotalChanged(double totalPrice) {
				
				// Each goods-total change updates the goods amount in the total view.
				orderTotal.setGoodsAmount(totalPrice);
			}
		};
	}

}
