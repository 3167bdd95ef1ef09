/*
 * Screen that pays either for a shop order (SO) or for a token recharge (TokenRechangeHistory),
 * chosen by the payment type string passed in the intent. The PayPal SDK button starts a payment
 * for request code 999. The express-checkout button posts a form-encoded request to a configured
 * URL for request code 998. After a completed SDK payment, the paid object is written as JSON into
 * a local PaymentDataStore and submitted to the server by an async DataRequestTask, which deletes
 * the local copy on success. The order, recharge history and type are read once in onPrepare and
 * shared with the click handlers and result handlers.
 */
package com.selsatec.mall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.shop.FormEncoder;
import app.shop.IntentFactory;
import app.shop.PayPalIntents;

import payment.PaymentDataStore;
import util.StringUtils;

import com.alibaba.fastjson.JSON;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.chat.R;
import com.selvanor.framework.dto.DataFromClient;
import com.selvanor.framework.dto.DataFromServer;
import com.selvanor.mall.score.dto.TokenRechangeHistory;
import com.selvanor.mall.shop.dto.SO;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonPaymentActivity extends DataLoadableActivity
{
	//---------------------------------------------------------------------- Static fields
	public static String TYPE_DEVICE = "__device__";
	public static String TYPE_INTEGRAL = "__integral__";
	
	/**
	 * Static, so the store created by one callback is reachable from the anonymous task classes.
	 * Each use below replaces it with a fresh instance and opens and closes it around a single
	 * operation.
	 */
	private static PaymentDataStore paymentDataStore;
	
	//---------------------------------------------------------------------- Private fields
	private Button paypalButton = null
	, expressButton = null;
	
	private SO order = null;
	private TokenRechangeHistory rechargeHistory = null;
	private String paymentType;	// __device__=设备(SO)；__integral__=积分(TokenRechangeHistory)
	
	//---------------------------------------------------------------------- Methods

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		titleBarId = R.id.common_payment_titleBar;
		setContentView(R.layout.common_payment_view);
		
		setTitle("Payment");
		
		paypalButton = (Button)findViewById(R.id.common_payment_paypal_sdk);
		expressButton = (Button)findViewById(R.id.common_payment_express_checkout);
		
		// Start Paypal service
		startService(PayPalIntents.paypalServiceIntent(this));
	}

	@Override
	protected void onPrepare(){
		// Expects a list with the order, the recharge history and the payment type at indexes 0, 1
		// and 2; either of the first two may be null depending on the type.
		ArrayList extras = IntentFactory.getPaymentExtras(getIntent());
		order = extras.get(0) == null ? null : (SO) extras.get(0);
		rechargeHistory = extras.get(1) == null ? null : (TokenRechangeHistory)extras.get(1);
		paymentType = (String)extras.get(2);
	}

	@Override
	protected void onInitViews(){
		paypalButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String subject = null
					, price = null;
				
				// Any type other than the two constants returns without starting a payment.
				if(getPaymentType(CommonPaymentActivity.this).equals(TYPE_DEVICE)){
					subject = "Order num: " + getOrder(CommonPaymentActivity.this).getOrder_id();
					price = getOrder(CommonPaymentActivity.this).getOrder_total();
				}
				else if(getPaymentType(CommonPaymentActivity.this).equals(TYPE_INTEGRAL)){
					// For recharges the subject is "<history token>_<access token>"; device orders
					// use "Order num: <order id>".
					subject = getRechargeHistory(CommonPaymentActivity.this).getHistory_token()
							+ "_" + MallConfig.getProvider(CommonPaymentActivity.this).getConfig().getAccessToken();
					price = getRechargeHistory(CommonPaymentActivity.this).getHistory_amount();
				}
				else
					return;

			    // Result arrives in onActivityResult under request code 999 and is handled by
			    // handlePaypalResult.
			    startActivityForResult(PayPalIntents.paypalPaymentIntent(CommonPaymentActivity.this, price, "USD", subject), 999);
			}
		});
		
		expressButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// If the order or recharge history is null, params stays empty, and the URL is
				// still posted with the encoded empty form.
				Map params = new HashMap();
				String url = null;
				String data = null;
				
				if(getPaymentType(CommonPaymentActivity.this).equals(TYPE_DEVICE)){
					if(getOrder(CommonPaymentActivity.this) != null)
					{
						params.put("cmd", "_xclick");

						// 卖家账户
						params.put("business", (String) MallConfig.getProvider(CommonPaymentActivity.this).getConfig().getExtraParams().get("__seller_acount__"));
						params.put("item_name", "EFEELINK - Shop");
						params.put("item_number", getOrder(CommonPaymentActivity.this).getOrder_id());
						params.put("amount", getOrder(CommonPaymentActivity.this).getOrder_total());
						params.put("currency_code", "USD");
						
						// integral or device payment？ values=[__integral__, __device__]
						params.put("custom", getPaymentType(CommonPaymentActivity.this));
						// Device orders use the order's sign as the invoice, while recharges use a
						// random 20-character string.
						params.put("invoice", getOrder(CommonPaymentActivity.this).getSign());
						params.put("return", (String) MallConfig.getProvider(CommonPaymentActivity.this).getConfig().getExtraParams().get("__express_check_out_return_url__"));
					}
					
					url = (String) MallConfig.getProvider(CommonPaymentActivity.this).getConfig().getExtraParams().get("__express_check_out_url__");
					data = FormEncoder.encode(params);

					System.out.println("!!!!!!!!!!>>>>>>>url=" + url);
					System.out.println("!!!!!!!!!!>>>>>>>data=" + data);
				}
				else if(getPaymentType(CommonPaymentActivity.this).equals(TYPE_INTEGRAL)){
					if(getRechargeHistory(CommonPaymentActivity.this) != null){
						params.put("cmd", "_xclick");

						// 卖家账户
						params.put("business", (String) MallConfig.getProvider(CommonPaymentActivity.this).getConfig().getExtraParams().get("__seller_acount__"));
						params.put("item_name", "EFEELINK - Shop");
						// The recharge item number joins user uid and history token with "_".
						params.put("item_number", getRechargeHistory(CommonPaymentActivity.this).getUser_uid()
							+ "_" + getRechargeHistory(CommonPaymentActivity.this).getHistory_token());
						params.put("amount", getRechargeHistory(CommonPaymentActivity.this).getHistory_amount());
						params.put("currency_code", "USD");

						// integral or device payment？ values=[__integral__, __device__]
						params.put("custom", getPaymentType(CommonPaymentActivity.this));
						params.put("invoice", StringUtils.getRandomString(20));
						params.put("return", (String) MallConfig.getProvider(CommonPaymentActivity.this).getConfig().getExtraParams().get("__express_check_out_return_url__"));
					}
					
					url = (String) MallConfig.getProvider(CommonPaymentActivity.this).getConfig().getExtraParams().get("__express_check_out_url__");
					data = FormEncoder.encode(params);

					System.out.println("!!!!!!!!!!>>>>>>>url=" + url);
					System.out.println("!!!!!!!!!!>>>>>>>data=" + data);
				}
				else
					return;
				
				// Posts the form to the express-checkout URL; its result comes back under request
				// code 998.
				startActivityForResult(IntentFactory.webPostIntent(CommonPaymentActivity.this, url, data), 998);
			}
		});
	}

	@Override
	protected DataFromServer requestData(String... params)
	{
		return null;
	}

	@Override
	protected void onDataLoaded(Object data)
	{
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Routes by the request codes used when each payment activity was started; other codes are
		// ignored.
		switch (requestCode){
			case 999:
				handlePaypalResult(resultCode, data);
				break;
			case 998:
				handleExpressResult(resultCode, data);
				break;
			default:
				break;
		}
	}
	
	private void handlePaypalResult(int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			// Only RESULT_OK with a confirmation extra gets past this point; a null confirmation
			// is silently ignored.
			PaymentConfirmation confirm = (PaymentConfirmation) data.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
			if (confirm != null){
				try{
					Log.i("payment", confirm.toJSONObject().toString(4));
					System.out.println(confirm.toJSONObject().toString(4));

					// Missing proof_of_payment becomes an empty object, so the adaptive and
					// rest_api lookups below simply find nothing.
					JSONObject jsonObj = confirm.toJSONObject().has("proof_of_payment") ? confirm.toJSONObject().getJSONObject("proof_of_payment") : new JSONObject();
					JSONObject adaptivePayment = jsonObj.has("adaptive_payment") ? jsonObj.getJSONObject("adaptive_payment") : null;
					// Falls back to a top-level "response" object when proof_of_payment carries no
					// rest_api entry.
					JSONObject restObj = jsonObj.has("rest_api") ? jsonObj.getJSONObject("rest_api") : confirm.toJSONObject().optJSONObject("response");	// SDK 2: "response"
					
					// Adaptive payment status is checked first; the REST result is consulted only
					// if that did not mark the payment completed.
					boolean paymentCompleted = false;
					String timeStamp = "";
					String transactionID = "";
					
					// Adaptive Payments 的支付结果
					if (adaptivePayment != null && adaptivePayment.getString("payment_exec_status").equalsIgnoreCase("completed"))
					{
						paymentCompleted = true;
						// Drops a trailing Z or ±hh:mm / ±hhmm offset and turns the T separator
						// into a space, so an ISO-style stamp becomes "yyyy-MM-dd HH:mm:ss".
						timeStamp = adaptivePayment.getString("timestamp").replaceAll("(Z|[+-]\\d\\d:?\\d\\d)$", "").replace("T", " ");
						transactionID = adaptivePayment.getString("pay_key");
					}
					
					// REST API 的支付结果
					if (!paymentCompleted && restObj != null && restObj.getString("state").equalsIgnoreCase("approved"))
					{
						// REST results give no pay time, so it is left empty, and the transaction
						// id prefers payment_id over id.
						timeStamp = "";
						transactionID = restObj.has("payment_id") ? restObj.getString("payment_id") : restObj.getString("id");
						paymentCompleted = true;
					}
					
					if (paymentCompleted){
						if(getPaymentType(CommonPaymentActivity.this).equals(TYPE_DEVICE)){
							getOrder(CommonPaymentActivity.this).setPay_time(timeStamp);
							getOrder(CommonPaymentActivity.this).setPay_key(transactionID);
							// Order status "1" is set before serialising, so the saved and
							// submitted JSON already carries the paid state.
							getOrder(CommonPaymentActivity.this).setOrder_status("1");

							// 先保存到本地库
							String[] taskParams = new String[2];
							// Saving locally before the network call keeps the paid record if the
							// submission fails or the app is killed.
							String jsonStr_order = JSON.toJSONString(getOrder(CommonPaymentActivity.this), true);
							setPaymentDataStore(new PaymentDataStore(getApplication()));
							getPaymentDataStore().open();
							// taskParams holds the local row id and the JSON; buildRequest parses
							// the JSON back into an SO, and onResult deletes the row named by
							// contextInfo.
							taskParams[0] = "" + getPaymentDataStore().insert(jsonStr_order, SO.class.getCanonicalName());
							taskParams[1] = jsonStr_order;
							getPaymentDataStore().close();
							
							// 异步提交到服务端，成功后删除本地记录
							new DataRequestTask(CommonPaymentActivity.this)
							{
								@Override
								protected DataFromClient buildRequest(String json, String extra)
								{
									return DataFromClient.newInstance()
											.setProcessorId(8002)
											.setJobDispatchId(1)
											.setActionId(1)
											.setNewData(JSON.parseObject(json, SO.class));
								}
								@Override
								protected void onResult(DataFromServer result, String contextInfo)
								{
									Activity activity = CommonPaymentActivity.this;
									// Only a successful server reply removes the local copy and
									// reports RESULT_OK; otherwise the record stays stored and the
									// caller gets RESULT_CANCELED.
									if (result != null && result.isSuccess()){
										setPaymentDataStore(new PaymentDataStore(CommonPaymentActivity.this.getApplication()));
										getPaymentDataStore().open();
										getPaymentDataStore().delete(contextInfo);
										getPaymentDataStore().close();
										
										activity.setResult(Activity.RESULT_OK);
									}
									else
										activity.setResult(Activity.RESULT_CANCELED);

									// The activity finishes only after the server answers, which
									// is why the device branch returns before the shared finish
									// below.
									CommonPaymentActivity.this.finish();
								}
							}.execute(taskParams);
							

							return;	// the server update task sets the result and finishes
						}
						else if(getPaymentType(CommonPaymentActivity.this).equals(TYPE_INTEGRAL)){
							// The recharge keeps the pay time in its appender field, together with
							// the transaction id as pay_key.
							this.rechargeHistory.setAppender(timeStamp);
							this.rechargeHistory.setPay_key(transactionID);

							String[] taskParams = new String[2];
							String jsonStr_rechargeTools = JSON.toJSONString(rechargeHistory, true);
							setPaymentDataStore(new PaymentDataStore(getApplication()));
							getPaymentDataStore().open();
							taskParams[0] = "" + getPaymentDataStore().insert(jsonStr_rechargeTools, TokenRechangeHistory.class.getCanonicalName());
							taskParams[1] = jsonStr_rechargeTools;
							getPaymentDataStore().close();
							
							new DataRequestTask(CommonPaymentActivity.this)
							{
								@Override
								protected DataFromClient buildRequest(String json, String extra)
								{
									return DataFromClient.newInstance()
											.setProcessorId(8001)
											.setJobDispatchId(1)
											.setActionId(0)
											.setNewData(JSON.parseObject(json, TokenRechangeHistory.class));
								}
								@Override
								protected void onResult(DataFromServer result, String contextInfo)
								{
									// The toast defaults to failure and switches to success only
									// when the server accepts the recharge.
									int messageId = R.string.common_mall_recharge_score_pay_failure;
									
									if(result != null && result.isSuccess()){
										messageId = R.string.common_mall_recharge_score_pay_success;
										
										setPaymentDataStore(new PaymentDataStore(CommonPaymentActivity.this.getApplication()));
										getPaymentDataStore().open();
										getPaymentDataStore().delete(contextInfo);
										getPaymentDataStore().close();
									}
									
									Toast.makeText(CommonPaymentActivity.this, messageId, Toast.LENGTH_LONG).show();
								}
							}.execute(taskParams);

							// Unlike the device branch, RESULT_OK is set and the activity finishes
							// at once, without waiting for the server. The toast appears when the
							// task completes.
							setResult(RESULT_OK);
						}
						else
							return;

						finish();
					}
				}
				catch (JSONException e){
					Log.e("payment", "JSON数据转换发生故障: ", e);
				}
			}
		}
		else if(resultCode == Activity.RESULT_CANCELED)
			Log.i("payment", "用户已取消付款");
		else if(resultCode == 2)	// PayPal SDK: extras invalid
			Log.i("payment", "一个无效的支付被提交。请见文档。");
	}
	
	private void handleExpressResult(int resultCode, Intent data)
	{
		// Any result other than RESULT_OK leaves this activity open.
		if (resultCode == Activity.RESULT_OK)
		{
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Static accessors let the anonymous listeners and tasks read the activity's state through an
	 * explicit instance.
	 */
	static TokenRechangeHistory getRechargeHistory(CommonPaymentActivity activity){
		return activity.rechargeHistory;
	}
	
	static String getPaymentType(CommonPaymentActivity activity){
		return activity.paymentType;
	}
	
	static SO getOrder(CommonPaymentActivity activity){
		return activity.order;
	}

	static PaymentDataStore getPaymentDataStore(){
		return paymentDataStore;
	}
	
	static void setPaymentDataStore(PaymentDataStore paymentDataStore){
		CommonPaymentActivity.paymentDataStore = paymentDataStore;
	}
}
