/*
 * Builds the three-tab gift UI (send, exchange and my package) inside views that a subclass
 * supplies through findView, and wires the recharge and exchange buttons. In simple mode only the
 * package page exists and is preselected. The loaded data comes back through the onPackageLoaded,
 * onGiftsLoaded and onGiftCountLoaded overrides, which fill the pages and the score label.
 * onGiftCountLoaded also stores the score in GiftDataManager. registerObserver and clearObserver
 * set or clear the single received-gift observer on the app's real-time notifier.
 */
package com.selsatec.chat.logic.chat_friend.gift;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;
import com.selsatec.mall.logic.score.RechargeActivity;

import app.ui.helper.SoundPlayer;

/**
 * 礼物弹出框的公共逻辑。
 **/
public abstract class GiftPopupBase extends BaseGiftView
{
	private static final String LOG_TAG = "g";
	
	private RelativeLayout bottomLayout = null;
	private FrameLayout contentLayout = null;
	
	private GiftSendPage pager = null;
	private GiftForgetViewPager exchangePage = null;
	private GiftPackageViewPager packagePage = null;
	
	private RadioButton sendTabRadio = null;
	private RadioButton exchangeTabRadio = null;
	private RadioButton packageTabRadio = null;
	
	private TextView scoreView = null;
	private TextView countView = null;
	
	private Button rechargeButton = null;
	private Button exchangeButton = null;
	
	private boolean simpleMode;
	
	/**
	 * The activity used for every page, dialog, toast and task started from this panel.
	 */
	private Activity activity2;
	
	private String friendUid;
	
	static Activity getActivity(GiftPopupBase parent)
	{
		return parent.activity2;
	}
	
	/**
	 * 初始化内容显示视图等。
	 */
	private void initViews()
	{
		bottomLayout = (RelativeLayout)this
				.findView(R.id.chatting_gift_main_popup_bottomMainRL);

		contentLayout = (FrameLayout)this
				.findView(R.id.chatting_gift_main_popup_bottomContentFL);

		// In simple mode, pager and exchangePage are never created and stay null, which is why
		// each later use is guarded by !simpleMode.
		if (!simpleMode)
		{
			pager = new GiftSendPage(getActivity(GiftPopupBase.this)
					, this.friendUid, this)
			{
				@Override
				protected void onSendDone()
				{
					GiftPopupBase.this.dismissPopup();
				}
			};
	
			exchangePage = new GiftForgetViewPager(getActivity(GiftPopupBase.this)
					, this.friendUid);
		}
		
		packagePage = new GiftPackageViewPager(getActivity(GiftPopupBase.this))
		{
			@Override
			protected void setGiftCountTitle(int count)
			{
				// A count of 0 hides the badge and 5 shows "5".
				countView.setVisibility(
						count > 0 ? View.VISIBLE : View.GONE);
				countView.setText(String.valueOf(count));
			}
		};

		sendTabRadio = (RadioButton)this.findView(R.id.radio0);
		exchangeTabRadio = (RadioButton)this.findView(R.id.radio1);
		packageTabRadio = (RadioButton)this.findView(R.id.radio2);
		if (simpleMode)
		{
			sendTabRadio.setVisibility(View.GONE);
			exchangeTabRadio.setVisibility(View.GONE);
		}
		
		scoreView = ((TextView)this
				.findView(R.id.chatting_gift_main_popup_scoreView));
		
		rechargeButton = ((Button)this
				.findView(R.id.chatting_gift_main_popup_chongzhiBtn));
		
		exchangeButton = ((Button)this
				.findView(R.id.chatting_gift_main_popup_duihuanBtn));
		
		countView = (TextView)this
				.findView(R.id.chatting_gift_main_popup_countView);
		
		// In full mode only the send page starts visible, and no tab is checked here.
		if (!simpleMode)
		{
			exchangePage.setVisibility(View.GONE);
			packagePage.setVisibility(View.GONE);
		}
		
		if (!simpleMode)
		{
			contentLayout.addView(pager
					, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT
					, LayoutParams.FILL_PARENT));
			contentLayout.addView(exchangePage
					, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT
					, LayoutParams.FILL_PARENT));
		}
		contentLayout.addView(packagePage
				, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT
				, LayoutParams.FILL_PARENT));
		
		packageTabRadio.setOnCheckedChangeListener(createVisibilityListener(packagePage));
		// Only the package tab gets a listener in simple mode, and it is checked so that its page
		// shows at once.
		if (!simpleMode)
		{
			sendTabRadio.setOnCheckedChangeListener(createVisibilityListener(pager));
			exchangeTabRadio.setOnCheckedChangeListener(createVisibilityListener(exchangePage));
		}
		else
			packageTabRadio.setChecked(true);

		bindButtons();
	}
	
	private void bindButtons()
	{

		rechargeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 跳转到充值界面
				Intent it = new Intent(GiftPopupBase.getActivity(GiftPopupBase.this), RechargeActivity.class);
				GiftPopupBase.getActivity(GiftPopupBase.this).startActivityForResult(it, 1003);
			}
		});
		
		exchangeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 读取礼物包里的礼物
				GiftInPackageMeta gpm = GiftDataManager.getInstance()
						.getGiftInPackageMeta(false, GiftPopupBase.getActivity(GiftPopupBase.this));
				// Asks for confirmation only when the package holds at least one gift; otherwise
				// it shows an info toast and starts no task.
				if(gpm.getGiftsInPackageData().getCount() > 0)
				{
					// 提示是否确实要转换
					new AlertDialogHelper.AlertDialogBuilder(GiftPopupBase.getActivity(GiftPopupBase.this))
							.setTitle(R.string.general_prompt)
			        		.setMessage(GiftPopupBase.getActivity(GiftPopupBase.this)
			        				.getString(R.string.chatting_gift_score_exchang_hint))
			        		.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener()
			        		{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// 转换成积分的异步任务
									new GiftDataManager.ScoreExchangeTask(GiftPopupBase.getActivity(GiftPopupBase.this)) {
										private void refreshCount(int count)
										{
											// 更新积分控件显示值
											GiftPopupBase.this.onGiftCountLoaded(count);
										}
										
										// Both outcomes update the score label and the stored
										// score with the balance from the server before the toast.
										@Override
										protected void onExchangeFailed(int score)
										{
											refreshCount(score);
											WidgetUtils.showToast(GiftPopupBase.getActivity(GiftPopupBase.this)
													, GiftPopupBase.getActivity(GiftPopupBase.this)
														.getString(R.string.chatting_gift_score_exchang_faild)
													, WidgetUtils.ToastType.WARN);
										}
										
										@Override
										protected void onExchangeSucceeded(int score)
										{
											// 播放积分音效
											SoundPlayer.playPointsSound(GiftPopupBase.getActivity(GiftPopupBase.this));

											// After the score update the package meta is cleared
											// and passed to loadGiftsInPackage, so the package
											// page shows the now-empty package.
											refreshCount(score);
											
											// 重新加载礼物包
											loadGiftsInPackage(GiftDataManager.getInstance()
													.getGiftInPackageMeta(false, GiftPopupBase.getActivity(GiftPopupBase.this)).clearAll());
											
											WidgetUtils.showToast(GiftPopupBase.getActivity(GiftPopupBase.this)
													, GiftPopupBase.getActivity(GiftPopupBase.this)
														.getString(R.string.chatting_gift_score_exchang_sucess)
													, WidgetUtils.ToastType.OK);
										}
									}.execute();
								}
			        		})
			        		.setNegativeButton(GiftPopupBase.getActivity(GiftPopupBase.this)
			        				.getString(R.string.general_no), null)
			        		.show();
				}
				else
					// 提示礼物包是空的
					WidgetUtils.showToast(GiftPopupBase.getActivity(GiftPopupBase.this)
							, GiftPopupBase.getActivity(GiftPopupBase.this)
								.getString(R.string.chatting_gift_score_exchang_packageisempty_hint)
							, WidgetUtils.ToastType.INFO);
			}
		});
	}
	
	@Override
	protected void applyVisibility(View v, boolean show)
	{
		// Only the package page changes anything here: the exchange button is shown while that
		// page is shown and hidden otherwise.
		if (v == null)
			return;
		
		// 这里仅做了我的礼物包内的按钮可见性管理处理
		if (v == packagePage)
			exchangeButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}
 
	@Override
	protected void onPackageLoaded(GiftInPackageMeta packageData)
	{
		if(packageData != null)
		{
			packagePage.loadGiftPackage(getActivity(GiftPopupBase.this)
					, packageData);
			Log.i(LOG_TAG, "礼物包数据载入成功.");
		}
	}
	
	@Override
	protected void onGiftsLoaded(GiftsMeta giftsData)
	{
		if(giftsData != null)
		{
			// In simple mode the gift data is accepted but only logged, because no send or
			// exchange page exists.
			if (!simpleMode)
			{
				pager.loadGifts(getActivity(GiftPopupBase.this)
						, giftsData);
				
				exchangePage.loadGifts(getActivity(GiftPopupBase.this)
						, giftsData);
			}
			
			Log.i(LOG_TAG, "礼物载入成功.");
		}
	}
	
	@Override
	protected void onGiftCountLoaded(int count)
	{
		// The label shows the raw value but the stored score is clamped. For example, -5 shows
		// "-5" and stores 0.
		scoreView.setText(String.valueOf(count));
		GiftDataManager.getInstance().setScore(count > 0 ? count : 0);
	}
	
	/**
	 * 反注册本界面的观察者。
	 */
	public void clearObserver()
	{
		MyApplication.getInstanceFrom(getActivity(GiftPopupBase.this))
				.getHelper().getRealTimeNotifier().setGroupVoiceObserver(null);
	}
	
	/**
	 * 注册本界面的观察者。
	 */
	public void registerObserver()
	{
		// Uses the single observer slot on the notifier, so a later registration replaces this one
		// and clearObserver removes whatever is set.
		MyApplication.getInstanceFrom(getActivity(GiftPopupBase.this))
				.getHelper().getRealTimeNotifier()
				.setGroupVoiceObserver(packagePage.getReceivedGiftObserverForGiftToolsUI());
	}
	
	/**
	 * @param activity 父界面
	 * @param friendUid 送礼好友的uid
	 */
	public GiftPopupBase(boolean simpleMode, Activity activity, String friendUid)
	{
		// initViews runs inside this constructor, before a subclass's own field initializers and
		// constructor body, so a subclass's findView may use only state that exists by then.
		super(activity);
		
		this.simpleMode = simpleMode;
		this.activity2 = activity;
		
		this.friendUid = friendUid;
		
		// 初始化所有view
		this.initViews();
	}
}
