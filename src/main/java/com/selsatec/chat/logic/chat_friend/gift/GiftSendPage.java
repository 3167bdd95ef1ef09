/*
 * Shows purchasable gifts in a paged grid and runs the send flow for them. Picking a gift opens a
 * confirmation dialog with its price, formatted by MessageFormat, so 1200 appears as "1,200" in an
 * English locale. A confirm starts SendGiftTask for the logged-in user. The task's callbacks
 * refresh the score through the parent popup and show prompts. On success the task also calls
 * onSendDone and sends a gift chat message, whose observer marks the gift as picked.
 */
package com.selsatec.chat.logic.chat_friend.gift;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.model.Gift;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;
import com.selvanor.chat.http.logic.dto.UserEntity;

import widget.SimpleGridView;

import app.chat.notify.ChatMsgSender;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 送礼物虚拟翻页器。
 **/
public abstract class GiftSendPage extends GiftsViewPager
{
	/** 弹出这个页面的父窗口 */
	private GiftPopupBase parentPopup = null;
	
	/**
	 * @param activity 所在界面
	 * @param sessionId 收礼方的会话id
	 * @param parentPopup 弹出本页面的父窗口
	 */
	public GiftSendPage(Activity activity, String sessionId, GiftPopupBase parentPopup)
	{
		// Uses the shared simple view-pager layout with its bottom bar and pager ids. The
		// sessionId is the friend uid that GiftPopupBase passes in.
		super(activity, sessionId, R.layout.widget_simple_viewpager
            , R.id.widget_simple_viewpager_layoutBottom
            , R.id.widget_simple_viewpager_viewPager);
		this.parentPopup = parentPopup; 
	}
	
	/**
	 * 发送礼物请求前的提示、发送处理等。
	 * 
	 * @param ginfo 要赠送的礼物
	 */
	@Override
	protected void sendGiftRequest(Gift ginfo)
	{
		// 送礼物前提示是否送此礼物
		new AlertDialogHelper.AlertDialogBuilder(activity)
				.setTitle(R.string.general_prompt)
        		.setMessage(MessageFormat.format(activity.getString(R.string.chatting_gift_before_send_hint)
        				, Integer.valueOf(ginfo.getPrice())))
        		.setPositiveButton(R.string.general_yes, new SendGiftClickListener(this, ginfo))
        		.setNegativeButton(activity.getString(R.string.general_no), null)
        		.show();
	}
	
	/** 礼物被单击、要赠送。*/
	class SendGiftClickListener implements DialogInterface.OnClickListener
	{
		/**
		 * Keeps the page and the chosen gift so the task callbacks can reach the activity, the
		 * session id and the gift name.
		 */
		final GiftSendPage page;
		final Gift gift;
		
		SendGiftClickListener(GiftSendPage page, Gift gift)
		{
			this.page = page;
			this.gift = gift;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// 当前登陆账号的信息
			UserEntity ue = MyApplication.getInstanceFrom(page.activity)
					.getHelper().getLocalUserInfo();
			// Without a logged-in user, no request is made and only a warning toast appears.
			if (ue != null)
				new SendGiftTask(this, this.page.activity, ue.getUser_uid()
						, page.sessionId, gift.getGift_ident()).execute();
			else
				WidgetUtils.showToast(page.activity
						, page.activity.getString(R.string.chatting_gift_send_for_faild2)
						, WidgetUtils.ToastType.WARN);
		}
		
		class SendGiftTask extends GiftDataManager.GiftSendTask
		{
			final SendGiftClickListener clickListener;
			
			SendGiftTask(SendGiftClickListener clickListener, Context context
					, String userUid, String chatSessionId, String giftIdent)
			{
				super(context, userUid, chatSessionId, giftIdent);
				this.clickListener = clickListener;
			}

			/**
			 * Goes through onGiftCountLoaded, so both the label and the stored score change.
			 */
			private void refreshScore(int score)
			{
				// 刷新积分显示
				getParentPopup(clickListener.page).onGiftCountLoaded(score);
			}
			
			@Override
			protected void onSendFailed(int score)
			{
				refreshScore(score);
				// 提示赠送过程中出错
				new AlertDialogHelper.AlertDialogBuilder(clickListener.page.activity)
						.setTitle(R.string.general_prompt)
						.setMessage(MessageFormat.format(
								clickListener.page.activity
										.getString(R.string.chatting_gift_send_for_faild)
								, clickListener.gift.getGift_name()))
						.setPositiveButton(R.string.general_got_it, null).show();
			}

			@Override
			protected void onScoreNotEnough(int score)
			{
				// After the score update, a yes answer on the prompt opens the recharge screen.
				refreshScore(score);
				// 积分不够时的提示
				new AlertDialogHelper.AlertDialogBuilder(clickListener.page.activity)
						.setTitle(R.string.general_prompt)
						.setMessage(clickListener.page.activity
								.getString(R.string.chatting_gift_send_for_score_not_enough))
						.setPositiveButton(R.string.general_yes, new ScoreNotEnoughListener(this))
						.setNegativeButton(clickListener.page.activity.getString(R.string.general_no), null)
						.show();
			}

			/**
			 * The order is: success toast, then onSendDone (which dismisses the popup in
			 * GiftPopupBase), then the score refresh, and finally the chat message whose observer
			 * re-reads the stored score.
			 */
			@Override
			protected void onSendSuccess(int score)
			{
				// 送礼物成功
				WidgetUtils.showToast(clickListener.page.activity
						, MessageFormat.format(
								clickListener.page.activity
										.getString(R.string.chatting_gift_after_send_hint)
								, clickListener.gift.getGift_name())
						, WidgetUtils.ToastType.OK);
				
				// 通知子类赠送完成
				clickListener.page.onSendDone();
				
				// 刷新界面（主要是积分变化的刷新）
				refreshScore(score);

				// 通知对方：我给对方送了一种礼物
				ChatMsgSender.sendGiftForSend(clickListener.page.activity
						, clickListener.page.sessionId
						, clickListener.gift.getGift_ident()
						, new ScoreRefreshObserver(this));
			}
			
			/** "Not enough score, recharge?" - yes opens the recharge screen (result 1003). */
			class ScoreNotEnoughListener implements DialogInterface.OnClickListener
			{
				ScoreNotEnoughListener(SendGiftTask sendTask)
				{
				}

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					clickListener.page.activity.startActivityForResult(new android.content.Intent(clickListener.page.activity
							, com.selsatec.mall.logic.score.RechargeActivity.class), 1003);
				}
			}

			class ScoreRefreshObserver implements Observer
			{
				final SendGiftTask sendTask;
				
				ScoreRefreshObserver(SendGiftTask sendTask)
				{
					this.sendTask = sendTask;
				}

				/**
				 * Shows the stored score, which refreshScore has already set to the post-send
				 * balance from the server.
				 */
				@Override
				public void update(Observable observable, Object data)
				{
					// GiftSendPage.this is the same page the click listener was given, so the
					// picked gift is reported to the page that sent it.
					getParentPopup(sendTask.clickListener.page).onGiftCountLoaded(
							GiftDataManager.getInstance().getScore());
					// 通知页面该礼物已被赠送
					GiftSendPage.this.onGiftPicked(sendTask.clickListener.gift);
				}
			}
		}
	}
	
	/**
	 * 礼物赠送成功要执行什么操作，请在此方法中写相关代码。
	 */
	protected abstract void onSendDone();
	
	private class GiftGridAdapter extends SimpleGridView.GridAdapter
	{
		public GiftGridAdapter(Activity activity, int gridviewItemId
				, int itemNameTextViewId, int itemImageviewId)
		{
			super(activity, gridviewItemId, itemNameTextViewId
				, itemImageviewId);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Inflates a new item only when no recycled view is given and reuses convertView
			// otherwise.
			final boolean newed = (convertView == null);
			
			// 当前行要显示的条目数据
			final Gift gift = (Gift)((SimpleGridView.GridItem)listData.get(position)).getData();
			if (newed)
			{
		        convertView = layoutInflater.inflate(itemResId, null);
			}

			// 礼物价格
			final TextView priceView = (TextView)convertView.findViewById(
					R.id.chatting_gift_forsend_gridview_item_priceView);
			// 礼物图片
			final ImageView imageView = (ImageView)convertView.findViewById(imageViewResId);

			// Name, image and price are set on every call, so a recycled view always shows the
			// gift at this position.
			TextView tv = (TextView) convertView.findViewById(textViewResId);
			tv.setText(gift.getGift_name());

			GiftsMeta.showGiftDrawable(context, imageView
					, gift.getRes_drawable_id());
			priceView.setText(String.valueOf(gift.getPrice()));

			return convertView;
		}
	}
	
	@Override
	protected SimpleGridView createGiftGridAdapter(Activity activity
			, ArrayList aData)
	{
		// Builds the grid from the gift layouts and overrides createAdapter so that each cell is
		// drawn by GiftGridAdapter with the given data list.
		return new SimpleGridView(activity, 
    			R.layout.chatting_gift_forsend_gridview, 
    			R.id.chatting_gift_forsend_gridview_id, 
    			R.layout.chatting_gift_forsend_gridview_item,
    			R.id.chatting_gift_forsend_gridview_item_nameView,
    			R.id.chatting_gift_forsend_gridview_item_imageView,
    			aData)
    	{
			@Override
			protected SimpleGridView.GridAdapter createAdapter(Activity activity
					, int gridviewItemId
					, int itemNameTextViewId
					, int itemImageviewId
					, ArrayList aaData)
			{
				SimpleGridView.GridAdapter rd = new GiftGridAdapter(activity
						, gridviewItemId
						, itemNameTextViewId, itemImageviewId);
				
				// 设置要显示的数据
				rd.setListData(aaData);
				
				return rd;
			}
    	};
	}

	/**
	 * {@link GiftSendPage}的父对象。
	 * 
	 * @return 当前{@link GiftSendPage}对象的父对象
	 */
	static GiftPopupBase getParentPopup(GiftSendPage thiz)
	{
		return thiz.parentPopup;
	}
}
