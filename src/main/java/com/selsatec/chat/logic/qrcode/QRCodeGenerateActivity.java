/*
 * Shows a QR card for either the local user (add user) or a group (join group), chosen by the
 * scheme in the launching intent. onPrepare reads the scheme and id from the intent. onInitData
 * binds the views, fills in names, title and the QR bitmap through refreshContent, and loads
 * avatars. onInitViews wires the more button, which opens a popup. The popup's save action
 * snapshots the card layout into the album, and its scan action starts QRCodeScanActivity, whose
 * result returns to onActivityResult here and is routed by QRCodeScanActivity.handleScanResult. An
 * unrecognized scheme shows an error dialog that finishes the activity.
 */
package com.selsatec.chat.logic.qrcode;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.qrcode.QrCodeHelper;
import app.ui.helper.ActivityIntents;
import app.util.AppInfoUtils;

import util.StringUtils;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupAvatarLoader;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import widget.BasePopupWindow;

import com.king.zxing.CameraScan;
import com.king.zxing.util.CodeUtils;

import java.util.ArrayList;

public class QRCodeGenerateActivity extends ActivityRoot
{
	private final static String TAG = QRCodeGenerateActivity.class.getSimpleName();
	
	private ViewGroup contentLayout = null;
	private TextView nickNameView = null;
	private ImageView sexView = null;
	private TextView descView = null;
	private ImageView avatarView = null;
	private ImageView logoView = null;
	private ImageView qrImageView = null;
	private TextView qrBottomDescView = null;
	private View qrLogoLayout = null;
	
	private Button moreButton = null;
	private QRCodeGeneratePopupMenu popupMenu = null;

	/**
	 * Set only in onPrepare. refreshContent and loadAvatars both branch on it, so onPrepare must
	 * run before onInitData.
	 */
	private String scheme = null;
	/**
	 * Holds the group id in the join-group case and is concatenated into the QR content in the
	 * add-user case.
	 */
	private String userOrGroupId = null;
	
	/**
	 * The cancel button uses the base window's own listener, while save and scan go to the
	 * listener passed in, which is onPopupMenuClick.
	 */
	private class QRCodeGeneratePopupMenu extends BasePopupWindow
	{
		private Button saveButton = null;
		private Button scanButton = null;
		private Button cancelButton = null;
		
		public QRCodeGeneratePopupMenu(Activity context, View.OnClickListener onClickListener)
		{
			super(context, onClickListener, R.layout.qrcode_generate_activity_popmenu_dialog, R.id.qrcode_generator_activity_popmenu_dialog_pop_layout);
		}

		@Override
		protected void initContentView(View popRootView)
		{
			this.saveButton = (Button)popRootView.findViewById(R.id.qrcode_generator_activity_popmenu_dialog_btn_save);
			this.scanButton = (Button)popRootView.findViewById(R.id.qrcode_generator_activity_popmenu_dialog_btn_scan);
			this.cancelButton = (Button)popRootView.findViewById(R.id.qrcode_generator_activity_popmenu_dialog_btn_cancel);
			
			this.cancelButton.setOnClickListener(this.getOnClickListener());
			this.saveButton.setOnClickListener(onClickListener);
			this.scanButton.setOnClickListener(onClickListener);
		}
	}
	
	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		this.titleBarId = R.id.qrcode_generate_activity_titleBar;
		this.setContentView(R.layout.qrcode_generate_activity);
		
		// moreButton is created here and only wired in onInitViews, so that hook depends on this
		// one having run first.
		this.moreButton = this.getTitleBar().addRightButton(R.drawable.common_title_btn_more);
		
		// contentLayout实例化（将在saveQrCodeToAlbum等地方被使用）
		this.contentLayout = (ViewGroup)findViewById(R.id.qrcode_generate_activity_contentLayout);
		// 昵称
		this.nickNameView = (TextView) findViewById(R.id.qrcode_generate_activity_nickNameView);
		// 性别图标
		this.sexView = (ImageView) findViewById(R.id.qrcode_generate_activity_sexView);
		// 描述信息
		this.descView = (TextView) findViewById(R.id.qrcode_generate_activity_descView);
		// 头像
		this.avatarView = (ImageView) findViewById(R.id.qrcode_generate_activity_adavarIv);
		// 图标logo
		this.logoView = (ImageView) findViewById(R.id.qrcode_generate_activity_avartarLogoIv);
		// 二维码图像
		this.qrImageView = (ImageView) findViewById(R.id.qrcode_generate_activity_qrIv);
		// 二维码底部的描述信息
		this.qrBottomDescView = (TextView)findViewById(R.id.qrcode_generate_activity_qrBottomDescTv);
		// 二维码logo层
		this.qrLogoLayout = findViewById(R.id.qrcode_generate_activity_qrLogoLayout);
		
		// 内容刷新到页面
		this.refreshContent();
		// 头像加载
		this.loadAvatars();
	}

	@Override
	protected void onPrepare()
	{
		// The extras list must hold at least two entries: index 0 is the scheme and index 1 the
		// user or group id.
		ArrayList<String> values = ActivityIntents.getQrCodeGenerateExtras(this.getIntent());
		this.scheme = values.get(0);
		this.userOrGroupId = values.get(1);
	}

	@Override
	protected void onInitViews()
	{
		// "更多"按钮点击监听器
		this.moreButton.setOnClickListener((v)->onMoreClick(v));
	}

	/**
	 * View相关事件监听器.
	 */
	private void onMoreClick(View v)
	{
		this.showPopupMenu();
	}
	 
	/**
	 * Builds a new popup on every call and anchors it to the bottom centre of the main layout. The
	 * field keeps only the latest one, which onPopupMenuClick dismisses.
	 */
	public void showPopupMenu()
	{
		this.popupMenu = new QRCodeGeneratePopupMenu(this, (v)->onPopupMenuClick(v));
		this.popupMenu.showAtLocation((View) this.findViewById(R.id.qrcode_generate_activity_MainLL) , Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * popupMenu视图事件监听处理.
	 */
	private void onPopupMenuClick(View v)
	{
		// Dismissed first for every button routed here. The cancel button never reaches this
		// method because it uses the popup's own listener.
		this.popupMenu.dismiss();
		
		switch (v.getId())
		{
		case R.id.qrcode_generator_activity_popmenu_dialog_btn_save:
			this.saveQrCodeToAlbum();
			break;
		case R.id.qrcode_generator_activity_popmenu_dialog_btn_scan:
			// startScan launches the scanner from this activity with request code 1018, which
			// onActivityResult below expects.
			QRCodeScanActivity.startScan(getActivity());
			break;
		default:
			break;
		}
	}
	
	/**
	 * Captures the contentLayout view as drawn rather than the generated QR bitmap, so the saved
	 * image holds whatever that layout shows. Each outcome gets its own toast: saved, save failed,
	 * or snapshot failed.
	 */
	private void saveQrCodeToAlbum()
	{
		Bitmap bmp = WidgetUtils.getBitmapFromView(this.contentLayout);
		if(bmp != null)
		{
			if(AppInfoUtils.saveBitmapToAlbum(this.getActivity(), bmp))
			{
				// 保存成功时提示
				WidgetUtils.showToast(this.getActivity(), this.getResString(R.string.qrcode_generate_activity_qr_save_sucess), WidgetUtils.ToastType.OK);
			}
			else
			{
				// 保存为失败时提示
				WidgetUtils.showToast(this.getActivity(), this.getResString(R.string.qrcode_generate_activity_qr_save_fail), WidgetUtils.ToastType.WARN);
			}
		}
		else
		{
			Log.w(TAG, "将2维码保存到相册时失败了，从view生成Bitmap对象失败，生成后的bmp=null!");
			// 生成失败时提示
			WidgetUtils.showToast(this.getActivity(), this.getResString(R.string.qrcode_generate_activity_qr_generate_fail), WidgetUtils.ToastType.WARN);
		}
	}

	/**
	 * 显示内容.
	 */
	private void refreshContent()
	{
		// Resets the fields first so a missing user or group leaves blank text instead of stale
		// values. The sex icon only reappears for a found user, and the logo layer is hidden only
		// for groups.
		this.nickNameView.setText("");
		this.descView.setText("");
		this.sexView.setVisibility(View.GONE);
		this.qrLogoLayout.setVisibility(View.VISIBLE);
		
		// 加新朋友（即生成自已的ID二维码，可添加新朋友）
		if(QrCodeHelper.isAddUserUri(this.scheme))
		{
			// With no local user, only the title and hint are set, and a QR code is still
			// generated below.
			UserEntity ui = this.getLocalUserInfo();
			if(ui != null)
			{
				this.nickNameView.setText(ui.getNickname());
				this.descView.setText(AppInfoUtils.formatString(this.getActivity(), R.string.qrcode_generate_activity_user_id, ui.getUser_uid())); 
				// 性别图片
				int genderImg = ui.isMan()?R.drawable.sns_friend_list_form_item_male_img:R.drawable.sns_friend_list_form_item_female_img;
				this.sexView.setVisibility(View.VISIBLE);
				this.sexView.setImageResource(genderImg);
			}
			this.setTitle(this.getResString(R.string.qrcode_generate_activity_title1)); 
			this.qrBottomDescView.setText(this.getResString(R.string.qrcode_generate_activity_generate_hint1));
		}
		// 加群聊（即生成群ID二维码，别人可扫此码加群）
		else if(QrCodeHelper.isJoinGroupUri(this.scheme))
		{
			// A group not found in the local provider leaves the name and description blank but
			// still gets a QR code built from userOrGroupId.
			GroupEntity groupInfo = MyApplication.getInstance().getHelper().getGroupsProvider().findGroup(this.userOrGroupId);
			if(groupInfo != null)
			{
				this.nickNameView.setText(groupInfo.getG_name());
				this.descView.setText(AppInfoUtils.formatString(this.getActivity(), R.string.qrcode_generate_activity_group_create_since, groupInfo.getCreate_time())); 
			}
			this.qrLogoLayout.setVisibility(View.GONE);
			this.setTitle(this.getResString(R.string.qrcode_generate_activity_title2)); 
			this.qrBottomDescView.setText(this.getResString(R.string.qrcode_generate_activity_generate_hint2));
		}
		else
		{
			// 无效的scheme：提示后关闭本界面
			new com.selsatec.android.widget.alert.AlertDialogHelper.AlertDialogBuilder(this)
			.setTitle(this.getResources().getString(R.string.general_error))
			.setMessage("无效的schemeFromIntent="+this.scheme)
			.setPositiveButton(this.getResources().getString(R.string.general_ok), 
					(dialog, which) -> finishActivity(dialog, which))
			.show();
			// Returning here skips QR generation, so the image view keeps its layout default until
			// the user confirms and the activity finishes.
			return;
		}

		// Group codes come from buildJoinGroupUri with the group id plus the local user's uid, or
		// "" when no local user is loaded. The only other branch that reaches here is add user,
		// whose code is the scheme concatenated with the id. The side is 230 dp converted to
		// pixels for this device. A null bitmap or any exception leaves the image unchanged, and
		// the exception is only logged.
		try
		{
			// 生成二维码图片
			Bitmap qrcodebitmap = CodeUtils.createQRCode(
					QrCodeHelper.isJoinGroupUri(this.scheme)?
								QrCodeHelper.buildJoinGroupUri(this.userOrGroupId, this.getLocalUserInfo()!=null?this.getLocalUserInfo().getUser_uid():"") :
					QrCodeHelper.concat(this.scheme, this.userOrGroupId)
					, WidgetUtils.dip2px(this, 230), null);

			// qrcodebitmap可能为null
			if (qrcodebitmap != null)
				this.qrImageView.setImageBitmap(qrcodebitmap);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
	}
	
	private void finishActivity(DialogInterface dialog, int which){
		getActivity().finish();
	}
	
	/**
	 * A user's avatar loads only when its file name is non-empty by StringUtils.isEmpty. The same
	 * file feeds both the large avatarView and the small logoView, with different numeric
	 * arguments and placeholders. A group loads into avatarView through Glide bound to this
	 * activity, and any other scheme loads nothing.
	 */
	public void loadAvatars()
	{
		// 大头像显示
		if(QrCodeHelper.isAddUserUri(this.scheme))
		{
			// for User
			UserEntity ui = this.getLocalUserInfo();
			// 加载用户头像
			String avatarFileName = ui != null ? ui.getUserAvatarFileName():null;
			if(ui != null && !StringUtils.isEmpty(avatarFileName, true))
			{
				// 大头像
				GroupAvatarLoader.loadUserAvatar(this
						, ui.getUser_uid()
						, ui.getUserAvatarFileName()
						, this.avatarView
						, 35
						, R.drawable.default_avatar_yuan_70_3x
						, false
						, false);
				// 小logo
				GroupAvatarLoader.loadUserAvatar(this
						, ui.getUser_uid()
						, ui.getUserAvatarFileName()
						, this.logoView
						, 7
						, R.drawable.default_avatar_for_contact_40dp_21pxround
						, false
						, false);
			}
		}
		// for Group
		else if(QrCodeHelper.isJoinGroupUri(this.scheme))
		{
			// 加载群头像
			GroupAvatarLoader.loadGroupAvatar(Glide.with(this),
					this.userOrGroupId,
					this.avatarView, 7, false, -1);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 1018 is the request code QRCodeScanActivity.launchCamera uses, so scans started from
		// this screen land here. Other codes, cancelled scans and missing data are ignored.
		if (Activity.RESULT_OK == resultCode && data != null && requestCode == 1018) {
            String result = CameraScan.parseScanResult(data);

            Log.v(TAG, "2维码扫码结果："+result);
            QRCodeScanActivity.handleScanResult(QRCodeGenerateActivity.this, result);
        }
	}
}
