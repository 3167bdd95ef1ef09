/*
 * Lets the user rate and review one purchased order line and sends the review to the server.
 * onPrepare reads the order line from the intent, and onInitData binds the views and shows its
 * device id and quantity. On submit, isInputValid requires a non-zero rating and non-empty text.
 * The click handler then builds a Comment and runs SubmitCommentTask. The activity finishes with
 * RESULT_OK only when the server reply decodes to "true".
 */
package com.selsatec.mall.logic.shop;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.chat.R;
import com.selsatec.mall.MallConfig;
import com.selvanor.framework.dto.DataFromClient;
import com.selvanor.framework.dto.DataFromServer;
import com.selvanor.mall.shop.dto.Comment;
import com.selvanor.mall.shop.dto.SODetail;

import util.StringUtils;
import app.shop.IntentFactory;
import task.AsyncTaskBase;
import app.shop.FormEncoder;

import java.text.MessageFormat;

public class OrderConfirmCommentActivity extends DataLoadableActivity{

	@Override
	protected DataFromServer requestData(String... params) {
		
		// Returns no data; this screen only submits.
		return null;
	}

	@Override
	protected void onDataLoaded(Object data) {
		
	}
	
	private SODetail soDetail = null;
	
	private TextView productNameView = null;
	private TextView countView	  	 = null;
	private EditText reviewContent	 = null;
	private RatingBar ratingBar	   	 = null;
	private Button   submitButton  	 = null;
	/**
	 * Built on each valid click and read by SubmitCommentTask when it sends.
	 */
	private Comment comment			 = null;
	
	protected class SubmitCommentTask extends AsyncTaskBase
	{
		public SubmitCommentTask()
		{
			super(OrderConfirmCommentActivity.this, OrderConfirmCommentActivity.this.getResString(R.string.common_mall_shop_order_confirm_comment_submitting));
		}
		
		@Override
		protected Object doInBackground(Object[] params)
		{
			return FormEncoder.objectOf(this.submitComment((String[])params), String.class);
		}
		
		@Override
		protected void onTaskResult(Object result_)
		{
			// Boolean.valueOf accepts only "true", ignoring case. A null result becomes "null" and
			// counts as false, so the screen stays open with no message.
			boolean succ = Boolean.valueOf(String.valueOf(result_));
			
			if (succ)
			{
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
		
		protected DataFromServer submitComment(String... params)
		{
			return MallConfig.getProvider(OrderConfirmCommentActivity.this).getConfig().getHttpService()
					.sendToServer(DataFromClient.newInstance().setProcessorId(8002).setJobDispatchId(1).setActionId(9)
					.setNewData(comment));
		}
	}
	
	@Override
	protected void onPrepare()
	{
		// soDetail must be set here before onInitData and the click handler read it.
		soDetail = IntentFactory.getOrderCommentDetail(getIntent());
	}
	
	@Override
	protected void onInitViews() {
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				if (isInputValid())
				{
					comment = new Comment();
					comment.setDevice_id(soDetail.getDevice_id());
					comment.setSo_detail_id(soDetail.getSo_detail_id());
					// The float rating is rounded and sent as text; for example, 3.5 becomes "4".
					comment.setEva_score(""+Math.round(ratingBar.getRating()));
					comment.setEva_content(String.valueOf(reviewContent.getText()));
					comment.setFor_user_uid(MallConfig.getProvider(OrderConfirmCommentActivity.this).getConfig().getAccessToken());
					
					new SubmitCommentTask().execute(new String[0]);
				}
				
			}
		});
	}

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		
		titleBarId = R.id.common_mall_shop_layout_order_confirm_comment_titleBar;
		
		setContentView(R.layout.common_mall_shop_layout_order_confirm_comment);
		
		productNameView = (TextView)this.findViewById(R.id.common_mall_shop_order_comment_product_name);
		countView 		= (TextView)this.findViewById(R.id.common_mall_shop_order_comment_count);
		
		ratingBar		= (RatingBar)this.findViewById(R.id.common_mall_shop_order_comment_rating);
		reviewContent   = (EditText)this.findViewById(R.id.common_mall_shop_order_confirm_comment_review_content);
		
		submitButton	= (Button)this.findViewById(R.id.common_mall_shop_order_confirm_comment_submitBtn);
		
		// The product name field shows the order line's device id.
		productNameView.setText(soDetail.getDevice_id());
		// Fills the resource string's placeholder with the purchased quantity.
		countView.setText(MessageFormat.format(getResString(R.string.common_mall_shop_order_confirm_comment_count), 
					soDetail.getPurchase_quantity()));
		
		setTitle(R.string.common_mall_shop_order_confirm_comment_title);
	}
	
	private boolean isInputValid()
	{
		// A rating of exactly 0 means no star was chosen.
		if (ratingBar.getRating() == 0f)
		{
			Toast.makeText(this, R.string.common_mall_shop_order_confirm_comment_tip, Toast.LENGTH_LONG).show();
			return false;
		}
		
		// Empty review text is rejected with its own tip.
		if (StringUtils.isEmpty(String.valueOf(reviewContent.getText())))
		{
			Toast.makeText(this, R.string.common_mall_shop_order_confirm_comment_tip2, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
}
