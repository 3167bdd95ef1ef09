/*
 * Shows a place passed in through the launching intent on an AMap map, with a pin, a title and a
 * description. It also offers to hand the route to one of three third-party navigation apps.
 * onPrepare takes the first entry of the intent's list extra as the LocationMeta, and onInitData
 * builds the views, map and LocationProvider. onCreate then requests location permission and fills
 * in the place. The provider starts only once permission is granted. Its last fix is read only
 * when a navigation app is picked, as the route's start. The activity forwards its lifecycle calls
 * to the MapView.
 */
package com.selsatec.chat.logic.chat_root.sendlocation;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.AppInfoUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.PoiItem;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selvanor.framework.dto.DataFromServer;

import java.text.MessageFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import app.ui.helper.ActivityIntents;

import util.StringUtils;

import location.LocationHelper;
import location.NavigationAppHelper;

import permission.PermissionHelper;

import location2.LocationProvider;

/**
 * 位置浏览界面
 */
public class ViewLocationActivity extends DataLoadableActivity {
	
	private final String TAG = SearchLocationActivity.class.getSimpleName();
	
	/**
	 * Initial camera zoom. onCameraChangeFinish overwrites it with the user's current zoom, so
	 * later re-centring keeps that zoom.
	 */
	private float zoomLevel = 14;
	
	/** 地图控件   */
	private MapView mapView;
	/** 地图实例 */
	private AMap aMap;
	/** 位置图钉标记 */
	private Marker marker;
	/** 要查看的位置元数据 */
	private LocationMeta locationMeta;
	/** 定位提供者 */
	private LocationProvider locationProvider;
	
	private TextView titleView;
	private TextView messageView;
	private ImageView myLocationButton;	
	private NavigationAppHelper.ChoicePopup navDialog = null;
	private ImageView navigationButton;
	private Button moreButton = null;
	
	/**
	 * 记录当前位置
	 */
	private void logMyLocation(boolean watch) {
		// Only logs the provider's current fix; nothing on screen changes.
		AMapLocation loc = locationProvider.getLocation();
		Log.i(TAG, "【查看位置】已成功定位到我的位置：" + loc);
	}

	/**
	 * 填充位置信息
	 */
	private void fillLocationInfo() {
		// With no LocationMeta, the texts and the map are left untouched.
		if (locationMeta != null) {
			double longitude = locationMeta.getLongitude();
			double latitude = locationMeta.getLatitude();
			String title = (StringUtils.isBlank(locationMeta.getLocationTitle(), true) ?
					getResString(R.string.general_location_desc) : locationMeta.getLocationTitle());
			// With no stored content, the coordinates are shown instead, for example "经度:116.4
			// 纬度:39.9".
			String desc = StringUtils.isBlank(locationMeta.getLocationContent(), true) ?
					("经度:" + longitude + " 纬度:" + latitude) : locationMeta.getLocationContent();
			// 填充到界面的UI
			titleView.setText(title);
			messageView.setText(desc);
			// 放大到位置
			updateMarker(latitude, longitude);
		}
	}

	private void registerPermissionObservers() {
		// The first observer runs when permission is granted and starts the provider. The second
		// runs on denial and receives the list of refused permission names.
		PermissionHelper.requestLocationPermission(this, new Observer() {
					@Override
					public void update(Observable o, Object arg) {
						locationProvider.start();
					}
				},
				new Observer() {
					@Override
					public void update(Observable o, Object arg) {
						@SuppressWarnings("unchecked")
						List<CharSequence> permNames = (List<CharSequence>) arg;
						// The message is formatted with the app name as the first argument and the
						// list of refused permission names as the second.
						String msg = MessageFormat.format(getResString(R.string.rb_permission_setting_content),
								AppInfoUtils.getAppName(ViewLocationActivity.this), permNames);
						Log.w(TAG, "【查看位置】" + msg);
						WidgetUtils.showToast(ViewLocationActivity.this, msg, WidgetUtils.ToastType.WARN);
					}
				}
		);
	}

	private void moveCamera(double latitude, double longitude) {
		// Guarded because aMap is only assigned in onInitData.
		if (aMap != null) {
			CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomLevel);
			aMap.animateCamera(update);
		}
	}
	
	private void updateMarker(double latitude, double longitude) {
		// The marker is built once and then only moved. Its anchor (0.5, 1.0) puts the bottom
		// centre of the pin image on the coordinate.
		if (marker == null) {
			MarkerOptions mo = new MarkerOptions()
					.position(new LatLng(latitude, longitude))
					.anchor(0.5f, 1.0f)
					.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.chatting_location_current_pin_icon)))
					.draggable(true)
					.zIndex(999.0f);
			// Unlike moveCamera, this requires aMap to be set already.
			marker = aMap.addMarker(mo);
		}
		marker.setPosition(new LatLng(latitude, longitude));
		// 放大到位置
		moveCamera(latitude, longitude);
	}

	private void showNavigationDialog() {
		// The popup is built on first use and reused after that.
		if (navDialog == null) {
			navDialog = new NavigationAppHelper.ChoicePopup(this, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					navDialog.dismiss();
					try {
						AMapLocation loc = locationProvider.getLocation();
						PoiItem locSrc = LocationHelper.fromAMapLocation(loc);
						// Without a fix, the start stays at (0, 0) with a null title, and that is
						// what the navigation app receives.
						double srcLat = 0, srcLon = 0;
						String srcTitle = null;
						if (loc != null) {
							srcLat = loc.getLatitude();
							srcLon = loc.getLongitude();
							if (locSrc != null) {
								srcTitle = locSrc.getTitle();
							}
						}
						// 解析目标位置
						double destLat = 0, destLon = 0;
						String destTitle = null;
						if (locationMeta != null) {
							destLat = locationMeta.getLatitude();
							destLon = locationMeta.getLongitude();
							destTitle = locationMeta.getLocationTitle();
						}
						// 进行导航
						Log.d(TAG, "【查看位置】正在调用导航，from：[经" + srcLon + ", 纬" + srcLat + "]，to：[经" + destLon + ",纬" + destLat + "]");
						// The clicked button picks the app; any other id closes the popup without
						// navigating.
						switch (view.getId()) {
							case (R.id.chatting_location_goto_3rdnavi_choice_dialog_btn_tencent) :  //腾讯
								Log.d(TAG, "【查看位置】正在进入腾讯地图进行导航，腾讯地图已安装？" + NavigationAppHelper.isTencentInstalled(ViewLocationActivity.this));
								NavigationAppHelper.navigateTencent(ViewLocationActivity.this, srcLat, srcLon, srcTitle, destLat, destLon, destTitle);
								break;
							case (R.id.chatting_location_goto_3rdnavi_dialog_btn_pick_baidu) :      //百度
					    		Log.d(TAG, "【查看位置】正在进入百度地图进行导航，百度地图已安装？" + NavigationAppHelper.isBaiduInstalled(ViewLocationActivity.this));
					    		NavigationAppHelper.navigateBaidu(ViewLocationActivity.this, srcLat, srcLon, srcTitle, destLat, destLon, destTitle);
					    		break;
							case (R.id.chatting_location_goto_3rdnavi_dialog_btn_pick_gaode) :  //高德
					    		Log.d(TAG, "【查看位置】正在进入高德地图进行导航，高德地图已安装？" + NavigationAppHelper.isGaodeInstalled(ViewLocationActivity.this));
								NavigationAppHelper.navigateGaode(ViewLocationActivity.this, srcLat, srcLon, srcTitle, destLat, destLon, destTitle);
								break;
						}
					} catch (Exception e) {
						Log.w(TAG, e);
						WidgetUtils.showAlert(ViewLocationActivity.this,
								getResString(R.string.general_prompt),
								getResString(R.string.get_location_goto_3rd_fail));
					}
				}
			});
		}
		// Shown at the bottom centre of the window that holds navigationButton.
		navDialog.showAtLocation(navigationButton, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	@Override
	protected void onPrepare() {
		// The intent must carry a non-empty list extra whose first element is a LocationMeta;
		// otherwise this line throws.
		locationMeta = (LocationMeta) ActivityIntents.getListExtra(getIntent()).get(0);
	}
	
	@Override
	protected void onInitViews() {
		// 注册放大倍数变更监听
		aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {}

			@Override
			public void onCameraChangeFinish(CameraPosition cameraPosition) {
				if (cameraPosition != null) {
					// Every completed camera move turns the button icon back to black and records
					// the zoom.
					myLocationButton.setImageResource(R.drawable.chatting_location_gps_black);
					zoomLevel = cameraPosition.zoom;
				}
			}
		});
		// 返回当前位置
		myLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Re-centres on the viewed place, not on the device's position. The red icon lasts
				// until the next completed camera move.
				myLocationButton.setImageResource(R.drawable.chatting_location_gps_red);
				if (locationMeta != null) {
					moveCamera(locationMeta.getLatitude(), locationMeta.getLongitude());
				}
			}
		});
		// 导航监听器
		View.OnClickListener navListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showNavigationDialog();
			}
		};
		// Both buttons open the same navigation popup.
		moreButton.setOnClickListener(navListener);
		navigationButton.setOnClickListener(navListener);
	}
	
	@Override
	protected void onInitData(Bundle savedState) {
        titleBarId = R.id.chatting_view_location_activity_titleBar;
		setContentView(R.layout.chatting_view_location_activity);
		setTitle("位置信息");
        moreButton = getTitleBar().getRightGeneralButton();
        moreButton.setVisibility(View.VISIBLE);
        // Clears the text so only the "more" background image shows.
        moreButton.setText("");
        moreButton.setBackgroundResource(R.drawable.common_title_btn_more);

		mapView = (MapView) findViewById(R.id.chatting_view_location_activity_map);
		titleView = (TextView) findViewById(R.id.chatting_view_location_activity_tv_title);
		messageView = (TextView) findViewById(R.id.chatting_view_location_activity_tv_message);
		myLocationButton = (ImageView) findViewById(R.id.chatting_view_location_activity_iv_back_myself_location);
		navigationButton = (ImageView) findViewById(R.id.chatting_view_location_activity_ivNavigationTo);

		// The false argument goes to LocationProvider unexplained. onLocationSuccess only logs the fix; it
		// does not move the map.
		locationProvider = new LocationProvider(this, false) {
			@Override
			protected void onLocationError(String msg) {
				Log.d(TAG, "【查看位置】" + msg);
			}

			@Override
			protected void onLocationSuccess() {
				logMyLocation(false);
			}
		};
		// 初始化地图
		mapView.onCreate(savedState);
		aMap = mapView.getMap();
		// 控制地图默认的功能按钮
		aMap.getUiSettings().setZoomControlsEnabled(false); // 隐藏放大缩小按钮
		aMap.getUiSettings().setMyLocationButtonEnabled(false); // 隐藏自己位置按钮
		aMap.getUiSettings().setScaleControlsEnabled(true); // 开启比例尺
		// The device's own position is not drawn on the map; only the viewed place's pin is.
		aMap.setMyLocationEnabled(false);
	}
	
	@Override
	protected DataFromServer requestData(String... params) {
		return null;
	}
	
	@Override
	protected void onDataLoaded(Object resultData) {}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		// Runs after super.onCreate so that the views, aMap and locationProvider exist.
		// fillLocationInfo needs them to set the texts and place the marker.
		registerPermissionObservers();
		// 填充位置信息
		fillLocationInfo();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The provider is stopped before it is destroyed.
		locationProvider.stop();
		mapView.onDestroy();
		locationProvider.destroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets the map save its own state into the same bundle that onInitData later passes to
		// mapView.onCreate.
		mapView.onSaveInstanceState(outState);
	}
	
}
