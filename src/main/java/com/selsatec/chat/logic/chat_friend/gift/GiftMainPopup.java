/*
 * Shows the gift panel as a popup over the activity and hosts a GiftPopupBase. The popup routes
 * that panel's view lookups to its own inflated layout and its dismiss requests to itself. The
 * public methods forward to the panel, which must exist before they are called.
 */
package com.selsatec.chat.logic.chat_friend.gift;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.selsatec.chat.R;

import common.PopupWindowHelper;

import ui.ScreenUtils;

public class GiftMainPopup extends PopupWindow
{
	private View popupView;
	
	private GiftPopupBase giftPanel = null;

	private String friendUid = null;
	
	private boolean simpleMode = false;
	
	/**
	 * The y position is compared with the content block's top inside the same root view. For
	 * example, with top 600, lifting the finger at y 300 dismisses the popup, while y 700 leaves
	 * it open. Returning true consumes every touch on the root.
	 */
	protected View.OnTouchListener createTouchListener()
	{
		return new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				View view = popupView.findViewById(R.id.chatting_gift_main_popup_popupContentLL);
				final int top = view.getTop();
				int ty = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					if (ty < top)
						GiftMainPopup.this.dismiss();
				}
				return true;
			}
		};
	}
	
	/**
	 * Subclass hook, empty here. It runs after inflation but before setContentView and before the
	 * panel is built.
	 */
	protected void onContentInflated(View contentView)
	{
	}
	
	public void refreshView()
	{
		// 重新加载积分值
		giftPanel.loadGiftCount();
	}
	

	/**
	 * 反注册本界面的观察者。
	 */
	public void unregisterObserver()
	{
		giftPanel.clearObserver();
	}
	
	/**
	 * 注册本界面的观察者。
	 */
	public void registerObserver()
	{
		giftPanel.registerObserver();
	}
	
	/**
	 * 加载当前礼物页面上要显示的礼物。
	 */
	public void loadGifts()
	{
		// Passes false to both getters, so this method triggers no loading itself and hands over
		// the metas as they currently are.
		giftPanel.loadAll(GiftDataManager.getInstance().getGiftsMeta(false)
			, GiftDataManager.getInstance().getGiftInPackageMeta(false, getContentView().getContext()));
	}
	
	static View getPopupView(GiftMainPopup thiz)
	{
		return thiz.popupView;
	}
	
	/**
	 * @param selectedRecipientUid 默认选中收礼人的uid
	 */
	public GiftMainPopup(boolean simpleMode, Activity activity, String selectedRecipientUid)
	{
		super(activity);
		
		PopupWindowHelper.setup(this);
		
		this.simpleMode = simpleMode;
		this.friendUid = selectedRecipientUid;
		
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Must run before the panel is created, because the GiftPopupBase constructor calls
		// findView, which reads popupView.
		popupView = inflater.inflate(R.layout.chatting_gift_main_popup, null);
		onContentInflated(popupView);
		setContentView(this.popupView);
		setWidth(LayoutParams.FILL_PARENT);
		// Extends the height past the display height by the bar height returned by ScreenUtils.
		setHeight(activity.getWindowManager().getDefaultDisplay().getHeight() + ScreenUtils.getBarHeight(activity));
		setFocusable(true);
		setAnimationStyle(R.style.widget_choice_item_popup_AnimBottom);
		ColorDrawable dw = new ColorDrawable(0xB0000000);
		setBackgroundDrawable(dw);
		popupView.setOnTouchListener(createTouchListener());
		setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// The anonymous panel resolves every view id inside this popup's layout and closes this
		// popup when asked.
		giftPanel = new GiftPopupBase(simpleMode, activity, selectedRecipientUid)
		{
			
			@Override
			protected void dismissPopup()
			{
				GiftMainPopup.this.dismiss();
			}
			
			@Override
			protected View findView(int id)
			{
				return getPopupView(GiftMainPopup.this).findViewById(id);
			}
		};
	}
}
