/*
 * Runs the QR scanning screen on top of the library's CaptureActivity, limited to QR formats. It
 * adds a popup that picks an image from the album and decodes it on a background task, returning
 * decoded text to the caller as a RESULT_OK intent under CameraScan.SCAN_RESULT. Static helpers
 * serve other screens: startScan asks for camera permission and then starts this screen for
 * request code 1018, and handleScanResult turns a result string into a user-detail or join-group
 * screen. The activity registers itself with ActivityStack in onCreate and unregisters in
 * onDestroy.
 */
package com.selsatec.chat.logic.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.qrcode.QrCodeHelper;
import ui.WindowFlagHelper;
import app.ui.helper.ActivityIntents;
import util.ActivityStack;
import util.ImagePicker;

import util.StringUtils;

import chat.FindUserTask;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.king.zxing.CaptureActivity;
import com.king.zxing.CameraScan;
import com.king.zxing.DecodeConfig;
import com.king.zxing.DecodeFormatManager;
import com.king.zxing.analyze.QRCodeAnalyzer;
import com.king.zxing.util.CodeUtils;

import task.AsyncTaskBase;
import widget.BasePopupWindow;

import java.io.IOException;
import java.util.Observable;

import permission.PermissionHelper;

/**
 * 二维码扫一扫界面.
 */
public class QRCodeScanActivity extends CaptureActivity
{
	private final static String TAG = QRCodeScanActivity.class.getSimpleName();

	private ImageView rightButton = null;

	/** 弹出popup window */
	private QRCodeScanPopupMenu popupMenu = null;

	@Override
	public int getLayoutId()
	{
		return R.layout.qrcode_scan_activity;
	}

	@Override
	public void initCameraScan()
	{
		super.initCameraScan();

		// 扫码解析配置
		DecodeConfig config = new DecodeConfig();
		// QR_CODE_HINTS restricts decoding to QR formats, and the camera scan then gets a
		// QRCodeAnalyzer built from this config.
		config.setHints(DecodeFormatManager.QR_CODE_HINTS)
				.setFullAreaScan(true)
				.setAreaRectRatio(0.8f)
				.setAreaRectVerticalOffset(0)
				.setAreaRectHorizontalOffset(0);
		getCameraScan().setPlayBeep(true)
				.setVibrate(true)
				.setNeedAutoZoom(true)
				.setAnalyzer(new QRCodeAnalyzer( config)); // 设置自定义的解析器
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// 如果是从相册选择图片的结果
		if (Activity.RESULT_OK == resultCode && data != null && requestCode == 1019) {
			// 从 Intent的data中获取
			Bitmap bitmapFromData = null;
			// An IOException while loading the image is only logged, with no alert, unlike a null
			// bitmap.
			try {
				// 从data中得到Bitmap对像
				bitmapFromData = MediaStore.Images.Media.getBitmap(this.getContentResolver(), data.getData());
				if(bitmapFromData != null)
				{
					this.scanBitmap(bitmapFromData);
				}
				else
				{
					Log.w(TAG, "二维码识别失败，从相册中选择的图片bitmap=null!");
					// 识别失败，提示之
					WidgetUtils.showAlert(this, this.getString(R.string.general_error)
							, this.getString(R.string.qrcode_scan_activity_distinguish_fail));
				}
			} catch (IOException e) {
				Log.w(TAG, e);
			}

		}
	}

	/**
	 * Decoding runs in AsyncTaskBase, which is given the scanning message string. On success the
	 * text is put under CameraScan.SCAN_RESULT with RESULT_OK, where a caller's
	 * CameraScan.parseScanResult can read it, and the screen finishes. A null decode shows an
	 * alert and keeps the screen open.
	 */
	private void scanBitmap(final Bitmap scanBitmap) {
		if(scanBitmap == null){
			Log.w(TAG, "无效的参数：bitmap=null!");
			return;
		}

		Activity activity = this;
		new AsyncTaskBase(activity, this.getString(R.string.qrcode_scan_activity_scaning)) {
			@Override
			protected String doInBackground(Object[] objects) {
				return CodeUtils.parseQRCode(scanBitmap);
			}
			@Override
			protected void onTaskResult(Object resultObj) {
				String result = (String) resultObj;
				if(result == null)
				{
					Log.w(TAG, "二维码识别失败，识别从相册中选择的图片后result=null!");
					// 识别失败，提示之
					WidgetUtils.showAlert(activity, activity.getString(R.string.general_error)
							, activity.getString(R.string.qrcode_scan_activity_distinguish_fail));
					return;
				}
				else
				{
					// 将扫码结果返回给调用者
					Intent resultIntent = new Intent();
					resultIntent.putExtra(CameraScan.SCAN_RESULT, result);
					activity.setResult(RESULT_OK, resultIntent);
					activity.finish();
				}
			}
		}.execute();
	}

	public static void handleScanResult(Activity context, String scanResult)
	{
		if (scanResult != null)
		{
			try
			{
				QrCodeHelper.QrCodeInfo qci = QrCodeHelper.parseQrCode(scanResult);
				String schemePath = qci.getPath();
				String code = qci.getCode();
				if (StringUtils.isEmpty(schemePath, true)
						|| StringUtils.isEmpty(code, true))
				{
					WidgetUtils.showToast(context
							, context.getString(R.string.qrcode_scan_activity_not_invalid_qrcode)
							, WidgetUtils.ToastType.INFO);
				}
				else
				{
					switch (schemePath)
					{
						case "qrapp://add_user/":
							// 查找用户界面
							FindUserTask.openUserDetail(context, code, null);
							break;
						case "qrapp://join_group/":
							Intent intent = ActivityIntents.createJoinGroupIntent(context, code, 0);
							context.startActivity(intent);
							break;
						default:
							WidgetUtils.showToast(context, context.getString(R.string.qrcode_scan_activity_not_surpport_qrcontent), WidgetUtils.ToastType.INFO);
							break;
					}
				}
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
		}
		else
		{
			WidgetUtils.showToast(context, context.getString(R.string.qrcode_scan_activity_not_invalid_qrcode), WidgetUtils.ToastType.INFO);
		}
	}

	/**
	 * launchCamera runs only when the permission helper calls the observer lambda, and the third
	 * argument is null. The caller receives the scan in its own onActivityResult under request
	 * code 1018.
	 */
	public static void startScan(Activity activity)
	{
		// 申请相机权限，通过后启动扫码界面
		PermissionHelper.requestCameraPermission(activity,
            	 (Observable o, Object arg) -> launchCamera(activity, o, arg),
            	 null);
	}

	/**
	 * Any exception from starting the scan activity is logged and reported as an
	 * unsupported-camera alert. A failure of that alert is itself caught and logged.
	 */
	private static void launchCamera(Activity activity, Observable o, Object arg)
	{
		try
		{
			ActivityCompat.startActivityForResult(activity,
                    ActivityIntents.createQrCodeScanIntent(activity),
                    1018, null);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);

			try
			{
				// 抛出异常通常因为不支持
				WidgetUtils.showAlert(activity, activity.getString(R.string.general_error), activity.getString(R.string.qrcode_scan_activity_not_surpport_camera));
			}
			catch (Exception e2)
			{
				// 显示提示框时也可能出错，先捕获并打印之
				Log.w(TAG, e2);
			}
		}
	}

	private void onRightClick(View v)
	{
		this.showPopupMenu();
	}

	/**
	 * 功能菜单对话框.
	 */
	private class QRCodeScanPopupMenu extends BasePopupWindow
	{
		private Button selectFromPhotoButton = null;
		private Button cancelButton = null;

		public QRCodeScanPopupMenu(Activity context, View.OnClickListener onClickListener)
		{
			super(context, onClickListener, R.layout.qrcode_scan_activity_popmenu_dialog, R.id.qrcode_scan_activity_popmenu_dialog_pop_layout);
		}

		@Override
		protected void initContentView(View popRootView)
		{
			this.selectFromPhotoButton = (Button)popRootView.findViewById(R.id.qrcode_scan_activity_popmenu_dialog_btn_selectFromPhoto);
			this.cancelButton = (Button)popRootView.findViewById(R.id.qrcode_scan_activity_popmenu_dialog_btn_cancel);

			this.cancelButton.setOnClickListener(this.getOnClickListener());
			this.selectFromPhotoButton.setOnClickListener(onClickListener);
		}
	}

	/**
	 * popupMenu视图事件监听处理.
	 */
	private void onPopupMenuClick(View v)
	{
		this.popupMenu.dismiss();

		// Passes null since onFromPhoto does not use its view argument.
		if(v.getId() == R.id.qrcode_scan_activity_popmenu_dialog_btn_selectFromPhoto) {
			this.onFromPhoto(null);
		}
	}

	/**
	 * Creates a new popup on each call, anchored at the bottom centre of the main layout. The
	 * field keeps the latest one for onPopupMenuClick to dismiss.
	 */
	public void showPopupMenu()
	{
		this.popupMenu = new QRCodeScanPopupMenu(this, (v)->onPopupMenuClick(v));
		this.popupMenu.showAtLocation((View) this.findViewById(R.id.qrcode_scan_activity_MainLL) , Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registration comes after super.onCreate and is undone in onDestroy before
		// super.onDestroy.
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().register(this);

		WindowFlagHelper.setStatusBarTransparent(this, true);
		initToolbar();
	}

	private void initToolbar() {
		((TextView)findViewById(R.id.tvTitle)).setText(R.string.qrcode_scan_activity_title);
		// The right toolbar icon is hidden until made visible here, and it opens the album popup.
		rightButton = (ImageView) findViewById(R.id.ivRight);
		rightButton.setVisibility(View.VISIBLE);

		rightButton.setOnClickListener((v)->onRightClick(v));
	}

    @Override
    protected void onDestroy()
    {
        ActivityStack.getInstance().unregister(this);
        super.onDestroy();
    }

	public void onBackClick(View view) {
		finish();
	}

	/**
	 * Does nothing when createMyQrCodeIntent returns null.
	 */
	public void onShowMyCard(View view)
	{
		Intent intent = ActivityIntents.createMyQrCodeIntent(this);
		if (intent != null)
		{
			startActivity(intent);
		}
	}

	/**
	 * Request code 1019 is what onActivityResult checks for the picked image.
	 */
	public void onFromPhoto(View view)
	{
		ImagePicker.pickImage(this, 1019);
	}
}
