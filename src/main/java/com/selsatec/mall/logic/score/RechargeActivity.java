/*
 * Lets the user top up a score balance and shows the current balance plus a recharge history list.
 * Typing a score count shows the pay amount at 0.01 per score, but tapping buy only shows a notice
 * dialog, so no payment starts from this screen. On create it starts the PayPal service and, if
 * the mall config is ready, runs a TokenCountTask that queries the balance in the background and
 * writes it into the balance view. When the config is not ready, it runs the config's setup
 * instead. onDataLoaded turns loaded data into TokenRechangeHistory rows for the list, and
 * onDestroy stops the PayPal service.
 */
package com.selsatec.mall.logic.score;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.shop.FormEncoder;
import app.shop.PayPalIntents;

import util.StringUtils;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.mall.MallConfig;
import com.selsatec.mall.logic.shop.RechargeHistoryAdapter;
import com.selsatec.mall.ControllerRegistry.QueryHelper;
import com.selvanor.mall.score.dto.TokenRechangeHistory;
import com.selvanor.framework.dto.DataFromClient;
import com.selvanor.framework.dto.DataFromServer;
import com.paypal.android.sdk.payments.PayPalService;

import task.AsyncTaskBase;

import java.util.ArrayList;
import java.util.Vector;

public class RechargeActivity extends DataLoadableActivity {
    
	private Button buyButton;
	private EditText scoreCountInput;
	private TextView payAmountView;
	
	private TextView scoreAmountView = null;
	private Button historyButton = null;
	private ViewGroup emptyHintView = null;
	private Button refreshButton = null;
	private ListView historyList;
	private RechargeHistoryAdapter historyAdapter;
	private Handler messageHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
					
		}	
	};
	/**
	 * Builds a new task on every call and passes an empty argument array; the query takes the
	 * access token from the config, so no argument is needed.
	 */
	public void refreshScoreCount(){
		 TokenCountTask task = new TokenCountTask(this);
		 task.execute(new String[0]);
	}
    @Override
	protected void onInitViews() {
    	// Empty input shows a tip toast; any non-empty count only shows the notice dialog.
    	buyButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String scoreCountString = scoreCountInput.getText().toString();
				if(FormEncoder.isEmpty(scoreCountString)){
					Toast.makeText(RechargeActivity.this, R.string.common_mall_recharge_score_count_tip, Toast.LENGTH_LONG).show();
				}else{
					new AlertDialog.Builder(RechargeActivity.this)
				            .setTitle(getString(R.string.general_prompt))  
				            .setMessage("本APP仅作演示和技术体验之用，为防止被非法利用，此功能已关闭！")  
				            .setPositiveButton(getString(R.string.general_got_it), null) 
				            .show();  // 显示
				}
			}
    	});

    	historyButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The history and refresh buttons both check readiness first; when the config is
				// not ready they run setup and stop, so the user has to tap again afterwards.
				if(MallConfig.getProvider(RechargeActivity.this).getConfig().isReady() == false){
					MallConfig.getProvider(RechargeActivity.this).getConfig().onSetup(RechargeActivity.this);
					return;
				}
				Intent intent = new Intent(RechargeActivity.this, RechargeHistoryActivity.class);
				startActivity(intent);
			}
    	});
    	refreshButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(MallConfig.getProvider(RechargeActivity.this).getConfig().isReady() == false){
					MallConfig.getProvider(RechargeActivity.this).getConfig().onSetup(RechargeActivity.this);
					return;
				}
				refreshScoreCount();
			}
    	});
    	scoreCountInput.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable arg0) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The field is read again instead of using s; for example, "150" gives 150 * 0.01
				// = 1.5 before it is formatted.
				String scoreCount = scoreCountInput.getText().toString();
				if(! FormEncoder.isEmpty(scoreCount)){
					// 积分按0.01换算为支付金额，保留两位小数
					payAmountView.setText(String.valueOf(StringUtils.formatAmount(StringUtils.parseAmount(scoreCount) * 0.01, 2, false)));
				}
				else{
					// Clearing the input blanks the amount rather than showing zero.
					payAmountView.setText("");
				}
			}
    	});
	}
    
	@Override
	protected void onInitData(Bundle savedInstanceState) {
		this.titleBarId = R.id.common_score_layout_rechange_titleBar;
		setContentView(R.layout.common_score_layout_recharge_activity);
		setTitle(R.string.common_mall_recharge_title);
		buyButton = (Button) this.findViewById(R.id.recharge_buy_btn);
		scoreCountInput = (EditText) this.findViewById(R.id.recharge_score_count_text);
		payAmountView = (TextView) this.findViewById(R.id.recharge_score_pay_amount);
		
		scoreAmountView = (TextView) this.findViewById(R.id.common_mall_main_layout_entrance_score_scoreAmountView);
		historyButton = (Button) this.findViewById(R.id.common_mall_main_layout_entrance_score_goToChongZhiHistoryBtn);
		refreshButton = (Button)this.findViewById(R.id.common_mall_main_layout_entrance_jifen_refreshBtn);
		emptyHintView = (ViewGroup)findViewById(R.id.rechange_history_list_view_notDataHintLL);
		historyList = (ListView) findViewById(R.id.rechange_history_list_view);
		// Each data change also toggles the empty hint: it is hidden when listData holds at least
		// one row and shown when listData is null or empty.
		historyAdapter = new RechargeHistoryAdapter(this){
			@Override
			public void notifyDataSetChanged() {
				super.notifyDataSetChanged();
				if(listData != null && listData.size() > 0){
					getEmptyHintView(RechargeActivity.this).setVisibility(View.GONE);
				}else{
					getEmptyHintView(RechargeActivity.this).setVisibility(View.VISIBLE);
			    }
			}
		};
		
		historyList.setAdapter(historyAdapter);
		// The PayPal service started here is stopped again in onDestroy.
		startService(PayPalIntents.paypalServiceIntent(this));
		// When the config is not ready, setup runs and the balance is not fetched; the refresh
		// button can fetch it later.
		if(MallConfig.getProvider(this).getConfig().isReady() == false){
			MallConfig.getProvider(this).getConfig().onSetup(this);
			return;
		}
		refreshScoreCount();
	}

	@Override
	protected DataFromServer requestData(final String... params) {
		// Sends a request with fixed processor, dispatch and action ids and the access token as
		// its payload, through the config's HTTP service, and returns the server's reply as is.
		DataFromClient dataFromClient = DataFromClient.newInstance();
		dataFromClient.setProcessorId(8001);
		dataFromClient.setJobDispatchId(1);
		dataFromClient.setActionId(9);
		String access_token = MallConfig.getProvider(this).getConfig().getAccessToken();
		dataFromClient.setNewData(access_token);
		DataFromServer dataFromServer = MallConfig.getProvider(this).getConfig().getHttpService().sendToServer(dataFromClient);
		return dataFromServer;
	}

	/**
	 * 扩展AsyncTaskBase类使查询在后台线程中进行，并在onResult中显示积分余额
	 */
	public class TokenCountTask extends AsyncTaskBase{

		public TokenCountTask(Context context) {
			super(context);
		}

		/**
		 * 回调获取查询结果，传递参数为在方法doInBackground(...)中返回的数据
		 */
		@Override
		protected void onTaskResult(Object resultObject) {
			// The result is a list of rows, each a list of column strings; the balance is the
			// first column of the first row, and an empty result shows "0".
			Vector<Vector<String>> countVector = (Vector<Vector<String>>)resultObject;
			System.out.println("=========size:" + countVector.size());
			if(countVector.size() > 0){
				String count = countVector.get(0).get(0);	
				System.out.println("=========count:" + count);
				getScoreAmountView(RechargeActivity.this).setText(count);
			}
			else{
				getScoreAmountView(RechargeActivity.this).setText("0");
			}
		}

		/**
		 * 扩展的查询方法（重要），是主工作线程
		 */
		protected DataFromServer queryTokenCount(String... params) {
			MallConfig config = MallConfig.getProvider(context).getConfig();
			// When the config is not ready, a fail result is returned without contacting the
			// server.
			if(config.isReady() == false){
				return FormEncoder.newFailResult();
			}
			String access_token = config.getAccessToken();
			// Single quotes in the token are doubled so the token stays inside the SQL literal;
			// String.valueOf turns a null token into the text "null".
			String sql = "select current_token_count from token_user_token where user_uid = '"+ String.valueOf(access_token).replace("'", "''") +"'";

			return QueryHelper.queryServer(config.getHttpService(), sql);
		}

		//重要：异步查询真正的执行主体，将返回结果返回到方法onResult中，同时此方法!!!也运行在后台线程!!!中
		@Override
		protected Object doInBackground(Object[] params) {
			// Converts the server reply into the row and column vectors that onTaskResult casts
			// back.
			return FormEncoder.vectorOf(queryTokenCount((String[])params));
		}
	}
	@Override
	protected void onDataLoaded(Object dataToView) {
		// The adapter's notifyDataSetChanged override also updates the empty hint for the new
		// rows.
		ArrayList list = FormEncoder.listOf(dataToView, TokenRechangeHistory.class);
		historyAdapter.setListData(list);
		historyAdapter.notifyDataSetChanged();
	}
	@Override
	public void finish() {
		 // Both finish and onBackPressed set RESULT_OK, so the caller always receives OK however
		 // the user leaves.
		 setResult(RESULT_OK);
		 super.finish();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The request code is ignored, and any result other than RESULT_OK, including a cancel,
		// shows the failure toast; the balance is refreshed in both cases.
		WidgetUtils.showToast(this, getResString(resultCode == RESULT_OK ? R.string.common_mall_recharge_score_pay_success : R.string.common_mall_recharge_score_pay_failure), WidgetUtils.ToastType.INFO);
		refreshScoreCount();
	}

	public void onBackPressed() {
		 setResult(RESULT_OK);
		 super.onBackPressed();
	}	
	
	@Override
	public void onDestroy() {
	    // Stop service when done
	    stopService(new Intent(RechargeActivity.this, PayPalService.class));
	    super.onDestroy();
	}
	/**
	 * These static accessors hand the views to the anonymous adapter and the inner task.
	 */
	static ViewGroup getEmptyHintView(RechargeActivity frag){
		return frag.emptyHintView;
	}
	static TextView getPayAmountView(RechargeActivity t){
		return t.payAmountView;
	}
	static EditText getScoreCountInput(RechargeActivity t){
		return t.scoreCountInput;
	}	
	static TextView getScoreAmountView(RechargeActivity t){
		return t.scoreAmountView;
	}	

}
