/*
 * Shows a map with a fixed centre pin and a list of nearby places, and returns the place the user
 * picks, with a map preview image, to the caller. onCreate asks for location permission, and a
 * successful fix runs moveToCurrentLocation, which searches nearby places, centres the map and
 * places the marker. When the user moves the map, reverseGeocode rebuilds the list with the
 * address at the centre as its first entry. The search button opens SearchLocationActivity with
 * request code 1014, and its result re-centres the map. Send takes a map screenshot, saves and
 * uploads it, then returns the selected LocationMeta. followingLocation, selectedPoi and the
 * paging fields are shared by these callbacks.
 */
package com.selsatec.chat.logic.chat_root.sendlocation;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import app.ui.helper.ReceiverUtils;
import app.util.AppInfoUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.sendlocation.impl.GetLocationPOIListUIWrapper;
import com.selvanor.framework.dto.DataFromServer;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import location.ItemClickListener;
import location.LocationHelper;

import permission.PermissionHelper;

import location2.LocationProvider;

/**
 * 选择要发送的位置的页面.
 */
public class GetLocationActivity extends DataLoadableActivity
{
	private final static String TAG = GetLocationActivity.class.getSimpleName();

	private MapView mapView;
	private Button leftButton;
	private Button rightButton;
	private ImageView locateImage;

	// 地图相关控件
	private AMap aMap;
	/**
	 * Created on the first updateMarker call and hidden just before the send screenshot; it stays
	 * null until a location fix has been shown.
	 */
	private Marker centerMarker;

	// POI容器
	private GetLocationPOIListUIWrapper poiWrapper;
	// 定位帮助工具类
	private LocationProvider locationHelper;
	// 地图移动结束后是否按地图中心点重新查询地址（程序主动移动地图时为false）
	private boolean followingLocation = false;
	// 当前缩放级别
	private float zoomLevel = 14.0f;
	// 当前位置对应的POI对象（放在列表首位）
	private PoiItem selectedPoi;
	// 中心固定图钉动画
	private ImageView centerPinImage;
	/**
	 * Moves the centre pin up 80 pixels and back over 800 ms after each user-driven map move, so
	 * the bounce lasts 0.8 s.
	 */
	private ObjectAnimator pinAnimator;

	/**
	 * One listener serves the search, locate and send buttons; it tells them apart by view id.
	 */
	private View.OnClickListener clickListener;
	private GeocodeSearch.OnGeocodeSearchListener geocodeListener;

	/**
	 * Uses aMap, poiWrapper, locateImage and both buttons, all created in onInitData, so it must
	 * run after onInitData.
	 */
	@Override
	protected void onInitViews()
	{
		aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener()
		{
			@Override
			public void onCameraChange(CameraPosition cameraPosition)
			{
			}

			@Override
			public void onCameraChangeFinish(CameraPosition cameraPosition)
			{
				// Reverse geocoding runs only after a first fix exists and only when the move came
				// from the user, since code-driven moves clear followingLocation first.
				if(locationHelper.getLocation() != null && cameraPosition != null && followingLocation)
				{
					//地图中心点发生变化时，手机定位小图标颜色变回黑色
					locateImage.setImageResource(R.drawable.chatting_location_gps_black);
					// The user's zoom is kept so that later moveCamera calls animate at the same
					// level instead of jumping back to 14.
					zoomLevel = cameraPosition.zoom;
					LatLng latLng = cameraPosition.target;
					reverseGeocode(latLng.latitude, latLng.longitude);

					startPinAnimation();
				}

				// A move started by code skips the lookup once; resetting the flag here makes the
				// next user drag trigger one.
				if (!followingLocation)
				{
					followingLocation = true;
				}
			}
		});

		//单击地图后，地图移动结束时将按中心点查询地址
		aMap.setOnMapClickListener(new AMap.OnMapClickListener()
		{
			@Override
			public void onMapClick(LatLng latLng)
			{
				// A tap counts as user intent, so the move that follows it is geocoded.
				followingLocation = true;
			}
		});

		// searchPoi calls setClearResults on this listener, so it must exist before the first
		// search.
		poiResultListener = new PoiSearchListener();
		geocodeListener = new GeocodeSearch.OnGeocodeSearchListener()
		{
			@Override
			public void onGeocodeSearched(GeocodeResult geocodeResult, int i)
			{
				//通过结构化地址获取经纬度坐标（地址变经纬度）：不需要
			}

			@Override
			public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode)
			{
				// The code 1000 marks a normal reply; any other code is turned into a message by
				// getSearchErrorMessage.
				Log.w(TAG, ">>>>>>>>>>> onRegeocodeSearched 返回了，i="+rCode);
				//正常返回
				if (rCode == 1000)
				{
					if (regeocodeResult != null)
					{
						//显示列表
						poiWrapper.setContentType(GetLocationPOIListUIWrapper.ContentType.data);
						//把当前位置数据转成一个PoiItem
						selectedPoi = LocationHelper.fromRegeocodeResult(regeocodeResult);

						// This list is the one the adapter shows, so it is changed in place and
						// then redrawn through resetList.
						List<PoiItem> locations = poiWrapper.getLocations();
						if(locations != null)
							locations.clear();

						//附近的POI数据也要更新
						locations.addAll(regeocodeResult.getRegeocodeAddress().getPois());

						// The address at the map centre goes at index 0, ahead of the nearby
						// places returned by the geocoder.
						if(selectedPoi != null)
						{
							//条目中的“当前位置”要更新
							locations.add(0, selectedPoi);
						}
						// After the rebuild, entry 0, which holds the current position when one
						// was built, becomes the selected entry.
						poiWrapper.resetList();
						poiWrapper.getAdapter().setSelectedPosition(0);
					}
					else
						poiWrapper.showNoData("返回的结果为空");
				}
				else
				{
					//显示错误信息
					poiWrapper.showNoData(LocationHelper.getSearchErrorMessage(rCode));
				}
			}
		};

		//列表项的点击事件
		poiWrapper.getAdapter().setItemClickListener(new ItemClickListener()
		{
			@Override
			public void onItemClick(int index)
			{
				try
				{
					// Clearing the flag stops the camera move below from being geocoded, which
					// would rebuild the list the user is choosing from.
					followingLocation = false;
					//地图中心点发生变化时，手机定位小图标颜色变回黑色
					locateImage.setImageResource(R.drawable.chatting_location_gps_black);

					// The index refers to the same list the adapter draws, so it maps straight to
					// the tapped place.
					PoiItem poiItem = (PoiItem) poiWrapper.getLocations().get(index);
					//在地图上显示被选中的位置
					moveCamera(poiItem.getLatLonPoint().getLatitude(),
							poiItem.getLatLonPoint().getLongitude());
				}
				catch (Exception e)
				{
					Log.w(TAG, e);
					Toast.makeText(GetLocationActivity.this, "未知错误！", Toast.LENGTH_LONG).show();
				}
			}
		});

		clickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				poiWrapper.getLocations();
				switch (view.getId())
				{
					//搜索
					case R.id.widget_title_left_generalBtn:
					{
						Intent intent = new Intent(GetLocationActivity.this, SearchLocationActivity.class);
						// The same code 1014 is checked in onActivityResult to pick up the chosen
						// place.
						startActivityForResult(intent, 1014);
						break;
					}
					//回到当前位置
					case R.id.chatting_get_location_activity_iv_back_myself_location:
					{
						// The icon turns red while the map shows the device position; any later
						// user move sets it back to black.
						locateImage.setImageResource(R.drawable.chatting_location_gps_red);
						//如果没有拿到定位数据
						if(locationHelper.getLocation() == null)
						{
							// With no fix yet, start asks for one, and onLocationSuccess then
							// calls moveToCurrentLocation.
							locationHelper.start();
						}
						else
						{
							//回到当前定位
							moveToCurrentLocation();
						}
						break;
					}
					//发送按钮
					case R.id.widget_title_right_generalBtn:
					{
						// The entry the adapter marks as selected is what gets sent.
						LocationMeta locationMeta = poiWrapper.getAdapter().getSelectedLocation();
						Log.w(TAG, "【位置截图】AAAAAA");
						//生成预览图的文件名
						final String fileName = LocationHelper.randomImageName();
						locationMeta.setPrewviewImgFileName(fileName);
						// Without a file name no screenshot is taken, so the activity stays open
						// and returns nothing.
						if(fileName != null)
						{
							//先隐藏中心点标记，避免被截进地图截图
							centerMarker.setVisible(false);

							// The screenshot arrives later in a callback, and the result is only
							// set and the activity finished inside it, whether or not the image
							// was saved.
							aMap.getMapScreenShot(new AMap.OnMapScreenShotListener()
							{
								@Override
								public void onMapScreenShot(Bitmap bitmap) {}

								@Override
								public void onMapScreenShot(Bitmap bitmap, int status)
								{
									Log.w(TAG, "【位置截图】BBBBB");
									// saveMapPreview returns a pair: a success flag at index 0 and
									// the saved File at index 1.
									Object[] objs = LocationHelper.saveMapPreview(bitmap,
											status,
											locationMeta.getLocationTitle(), fileName);
									if(objs != null)
									{
										boolean success = (boolean) objs[0];
										File targetFile = (File) objs[1];
										//截图保存成功
										if(success)
										{
											// The file's name is cached locally and the upload
											// task gets the absolute path and the name, in that
											// order.
											if(targetFile != null)
											{
												//记录到本地缓存
												ReceiverUtils.addToLocalCache(GetLocationActivity.this, targetFile.getName());
												//上传给服务端保存，两个参数分别是：本地文件的绝对路径、文件名
												new LocationHelper.UploadPreviewTask(MyApplication.getInstance())
														.execute(targetFile.getAbsolutePath(), targetFile.getName());
											}
											else
												Log.w(TAG, "【位置截图-onMapScreenShot】saveMapScreenShot()方法返回的File对象是空，"
														+ "预览图上传无法继续。");
										}
										//截图保存未成功
										else
										{
											Log.w(TAG, "【位置截图-onMapScreenShot】截图保存文件失败，预览图上传无法继续。");
										}
									}
									else
									{
										Log.w(TAG, "【位置截图-onMapScreenShot】saveMapScreenShot()方法的返回结果为空，"
												+ "预览图上传无法继续。");
									}

									//返回位置信息数据
									Intent intent = new Intent();
									// The caller reads the selected place from the extra named
									// selected_location.
									intent.putExtra("selected_location", locationMeta);
									setResult(RESULT_OK, intent);
									Log.w(TAG, "【位置截图】DDDDDD-x");
									finish();
									Log.w(TAG, "【位置截图】EEEEEE-x");
								}
							});
						}
						else
						{
							Log.w(TAG, "【位置截图-onMapScreenShot】生成的fileName为空，位置预览图无法成功保存哦！");
						}
						// Logged right after the request is made, usually before the screenshot
						// callback has run.
						Log.w(TAG, "【位置截图】CCCCC");
						break;
					}
				}
			}
		};
		// All three buttons share clickListener, which needs the ids matched in its switch.
		leftButton.setOnClickListener(clickListener);
		locateImage.setOnClickListener(clickListener);
		rightButton.setOnClickListener(clickListener);
	}

	/**
	 * 初始化界面元素.
	 *
	 * @param savedInstanceState
	 */
	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		// The title bar id is set before the layout is loaded and before getTitleBar is used
		// below.
		this.titleBarId = R.id.chatting_get_location_activity_titleBar;
		setContentView(R.layout.chatting_get_location_activity2);
		setTitle("选择位置");

		leftButton = getTitleBar().getLeftGeneralButton();
		rightButton = getTitleBar().getRightGeneralButton();
		// The send button is shown but starts disabled until the list has a selected entry.
		rightButton.setVisibility(View.VISIBLE);
		//设置右侧padding值
		WidgetUtils.setPadding(rightButton, 0,0,
				WidgetUtils.dip2px(this, 15),0);
		//给定一个最小宽度
		WidgetUtils.setMinWidth(rightButton,
				WidgetUtils.dip2px(this, 32));
		rightButton.setText("发送");
		//初始化发送按钮为不可用状态
		setSendEnabled(false);

		leftButton.setVisibility(View.VISIBLE);
		leftButton.setBackgroundResource(R.drawable.common_title_btn_search);

		mapView = (MapView) findViewById(R.id.chatting_get_location_activity_map);
		locateImage = (ImageView) findViewById(R.id.chatting_get_location_activity_iv_back_myself_location);
		centerPinImage = (ImageView) findViewById(R.id.chatting_get_location_activity_iv_center_pin);

		//初始化POI列表容器
		poiWrapper = new GetLocationPOIListUIWrapper(this){
			// A selected position of 0 or more enables send; a negative position, meaning nothing
			// selected, disables it.
			@Override
			protected void onSelectionChanged()
			{
				// 有选中条目时发送按钮才可用
				int c = adapter.getSelectedPosition();
				int f = c;
				setSendEnabled(f >= 0);
			}
		};
		//获得一个定位帮助工具对象（缓存定位结果，供位置搜索界面使用）
		locationHelper = new LocationProvider(this, true)
		{
			// Location failures are shown in the list area as its empty-state message.
			@Override
			protected void onLocationError(String msg)
			{
				poiWrapper.showNoData(msg);
			}
			@Override
			protected void onLocationSuccess()
			{
				moveToCurrentLocation();
			}
		};
		// The MapView must get onCreate before getMap is called; its other lifecycle calls are
		// passed on in onResume, onPause, onDestroy and onSaveInstanceState.
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.getUiSettings().setMyLocationButtonEnabled(false);
		aMap.getUiSettings().setScaleControlsEnabled(true);
		aMap.setMyLocationEnabled(false);
		//允许倾斜手势
		aMap.getUiSettings().setTiltGesturesEnabled(true);

		
		//下面设置图标动画
		pinAnimator = ObjectAnimator.ofFloat(centerPinImage,
				"translationY", 0f, -80f, 0f);
		// Animator values run from 0 to -80 and back to 0 on translationY; startPinAnimation will
		// not restart it while it is still running.
		pinAnimator.setDuration(800);
	}

	/**
	 * No server data is loaded here; the list is filled only by map searches and reverse
	 * geocoding.
	 */
	@Override
	protected DataFromServer requestData(String... params)
	{
		return null;
	}

	@Override
	protected void onDataLoaded(Object result)
	{
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A missing Intent means the search page was closed without a choice, so nothing changes.
		if (data != null && 1014 == requestCode)
		{
			try
			{
				// The chosen place becomes selectedPoi, so the new search puts it at the head of
				// the list.
				selectedPoi = data.getParcelableExtra("searchInfo");
				if(selectedPoi != null)
				{
					followingLocation = false;
					String cityCode = locationHelper.getLocation().getCity();
					// An empty keyword around the chosen point asks for every kind of place near
					// it, restarting from page 0.
					searchPoi(true, "", cityCode, selectedPoi.getLatLonPoint());
					// 在地图上显示被选中的位置
					moveCamera(selectedPoi.getLatLonPoint().getLatitude(),
							selectedPoi.getLatLonPoint().getLongitude());
				}
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}

		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The permission request goes out right after super.onCreate; locationHelper.start only
		// runs when permission is granted.
		super.onCreate(savedInstanceState);

		// 请求运行时权限判断（高德相关）
		requestLocationPermissions();
	}

	@Override
	protected void onDestroy()
	{
		// Location updates stop before the map is destroyed; the provider itself is destroyed
		// last.
		super.onDestroy();

		//停止定位
		locationHelper.stop();
		mapView.onDestroy();
		//清除搜索
		poiSearch = null;
		locationHelper.destroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	// ------------------------------------------------------------------------ 下面开始是与地理位置相关的功能

	/**
	 * 设置发送按钮的可用与禁用.
	 * 要注意：发送不要跟搜索逻辑混淆起来
	 *
	 * @param enabled true发送按钮可用；否则禁用
	 */
	private void setSendEnabled(boolean enabled)
	{
		// Enabling and disabling change the background, the text colour and the enabled state
		// together, so the button always looks the way it behaves.
		if(enabled)
		{
			rightButton.setBackgroundResource(R.drawable.common_btn_red_2018);
			rightButton.setTextColor(getResources().getColor(R.color.white));
			rightButton.setEnabled(true);
		}
		else
			disableSendButton();
	}

	/**
	 * 禁用发送按钮.
	 */
	private void disableSendButton()
	{
		rightButton.setBackgroundResource(R.drawable.common_btn_red_2018_transparent);
		rightButton.setTextColor(getResources().getColor(R.color.white_50transparent));
		rightButton.setEnabled(false);
	}

	/**
	 * 请求定位权限：有权限时开始定位，否则显示提示信息.
	 */
	private void requestLocationPermissions()
	{
		// Takes two observers: the first runs when permission is granted and starts locating, the
		// second runs when it is refused.
		PermissionHelper.requestLocationPermission(this, new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				locationHelper.start();
			}
		}, new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				//没有权限
				List<String> permissionNames = (List<String>) arg;

				// The string resource's placeholders are filled with the app name and the list of
				// refused permissions.
				String content = MessageFormat.format(
						getResString(R.string.rb_permission_setting_content)
						, AppInfoUtils.getAppName(GetLocationActivity.this)
						, permissionNames);

				poiWrapper.showNoData(content);
			}
		});
	}

	/**
	 * 查询指定位置的地址.
	 *
	 * @param lat
	 * @param lng
	 */
	private void reverseGeocode(double lat, double lng)
	{
		// Each call makes a new GeocodeSearch but shares geocodeListener, so every reply rebuilds
		// the same list.
		GeocodeSearch geocodeSearch = new GeocodeSearch(GetLocationActivity.this);
		// Asks for the address and nearby places within 3000 metres of the point, in the map's own
		// coordinate type.
		RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(lat, lng), 3000,
				GeocodeSearch.AMAP);
		// 发起逆地理编码查询
		geocodeSearch.getFromLocationAsyn(query);
		// 设置逆地理编码查询监听
		geocodeSearch.setOnGeocodeSearchListener(geocodeListener);

		//显示列表加载进度
		poiWrapper.setContentType(GetLocationPOIListUIWrapper.ContentType.progress);
	}

	/**
	 * 回到当前定位的位置.
	 */
	private void moveToCurrentLocation()
	{
		//获得定位到的位置
		AMapLocation location = locationHelper.getLocation();
		// The camera move below comes from code, so the first map-move callback after it does not
		// reverse geocode.
		followingLocation = false;

		//当前位置定义为第一个条目数据
		selectedPoi = LocationHelper.fromAMapLocation(location);
		//搜索当前位置周边的POI
		searchPoi(true, "", location.getCity()
				, new LatLonPoint(location.getLatitude(), location.getLongitude()));

		// The marker is placed at the device position, while the map may later be dragged away
		// from it.
		moveCamera(location.getLatitude(), location.getLongitude());
		updateMarker(location.getLatitude(), location.getLongitude());
	}

	/**
	 * 位置搜索逻辑.
	 */
	private PoiSearch.Query poiQuery;
	/**
	 * poiSearch is kept after each request and set to null in onDestroy.
	 */
	private PoiSearch poiSearch;
	/**
	 * pageIndex is the last page asked for; totalPages is the page count from the latest
	 * successful reply and starts at 0.
	 */
	private int pageIndex;
	private int totalPages;
	private PoiSearchListener poiResultListener;

	/**
	 * clearResults true restarts at page 0 and replaces the list; false asks for the next page and
	 * appends to it.
	 */
	protected void searchPoi(boolean clearResults, String keyWord, String cityCode, LatLonPoint searchCenter)
	{
		//通过关键字和类别信息检索POI
		//第一个参数表示我们要搜索的POI关键字
		//第二个参数为POI搜索类型，这里为空
		//第三个参数为城市
		poiQuery = new PoiSearch.Query(keyWord, "", cityCode);
		//每页最多返回30个POI
		poiQuery.setPageSize(30);

		//是否是从新开始搜索还是获取下一页的数据
		pageIndex = clearResults ? 0 : pageIndex + 1;
		//如果超过是总页数了，不再继续
		if(pageIndex > totalPages)
		{
			// The limit check compares with totalPages. For example, with pageIndex 2 and
			// totalPages 2, the next call makes it 3, and 3 > 2 returns without searching. A first
			// search always passes, since 0 > 0 is false.
			return;
		}
		//查询第几页数据
		poiQuery.setPageNum(pageIndex);

		//创建POI搜索对象
		poiSearch = new PoiSearch(this, poiQuery);
		// One listener is reused, so the flag set here applies to whatever reply arrives next.
		poiResultListener.setClearResults(clearResults);
		poiSearch.setOnPoiSearchListener(poiResultListener);

		// 让POI检索圆形区域
		if(searchCenter != null)
		{
			// Search is limited to 10000 metres around the centre point; without a centre it
			// covers the whole city.
			poiSearch.setBound(new PoiSearch.SearchBound(searchCenter, 10000, true));//设置周边搜索的中心点以及半径
		}
		//发送查询请求
		poiSearch.searchPOIAsyn();
		//显示列表加载进度
		poiWrapper.setContentType(GetLocationPOIListUIWrapper.ContentType.progress);
	}

	/**
	 * Fills the shared list from each page of search results, replacing or appending according to
	 * clearResults.
	 */
	class PoiSearchListener implements PoiSearch.OnPoiSearchListener
	{
		private boolean clearResults;

		public void setClearResults(boolean clearResults)
		{
			this.clearResults = clearResults;
		}

		@Override
		public void onPoiItemSearched(PoiItem poiItem, int i)
		{
			//这里用不到
		}

		@Override
		public void onPoiSearched(PoiResult poiResult, int rCode)
		{
			if(rCode == 1000)
			{
				if(poiResult != null && poiResult.getQuery() != null)
				{
					// totalPages is updated from every successful reply, even one later dropped by
					// the query check below.
					totalPages = poiResult.getPageCount();
					//只处理当前这次查询的结果
					if(poiResult.getQuery().equals(poiQuery))
					{
						poiWrapper.setContentType(GetLocationPOIListUIWrapper.ContentType.data);

						List<PoiItem> tmpLocationList = poiWrapper.getLocations();
						//如果是重新开始的搜索，那么就清空旧数据
						if(clearResults && tmpLocationList != null)
						{
							tmpLocationList.clear();
							//有当前位置条目时，将其放在全新的数据的首位
							if (selectedPoi != null)
							{
								tmpLocationList.add(0, selectedPoi);
							}
						}
						//把结果加到集合中
						tmpLocationList.addAll(poiResult.getPois());
						//刷新列表
						if (poiWrapper.getAdapter() != null)
						{
							// After each page is added the list is redrawn and entry 0 is selected
							// again.
							poiWrapper.resetList();

							poiWrapper.getAdapter().setSelectedPosition(0);
						}
					}
				}
				else
					poiWrapper.showNoData("没有返回正确的结果");
			}
			else
				poiWrapper.showNoData(LocationHelper.getSearchErrorMessage(rCode));
		}
	}

	// ------------------------------------------------------------------- 下面开始是与地图相关的功能

	/**
	 * 根据经纬度移动地图到其中心位置.
	 *
	 * @param lat
	 * @param lng
	 */
	private void moveCamera(double lat, double lng)
	{
		// Moves at the stored zoomLevel, so the map keeps the user's last zoom.
		if (aMap != null)
			aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoomLevel));
	}

	/**
	 * 根据经纬度将center marker标到指定位置.
	 *
	 * @param lat
	 * @param lng
	 */
	private void updateMarker(double lat, double lng)
	{
		// Only one marker is ever added; later calls just move it.
		if(centerMarker == null)
		{
			// 添加marker
			centerMarker = aMap.addMarker(
				new MarkerOptions().position(new LatLng(lat, lng))
					.anchor(0.5f, 0.6f)
					.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
							.decodeResource(getResources(), R.drawable.chatting_location_current_flag_icon)))
					//设置Marker可拖动
					.draggable(true)
			);
		}
		//更新标记的位置
		centerMarker.setPosition(new LatLng(lat, lng));
	}

	/**
	 * 开始中心图钉图标的移动动画.
	 */
	private void startPinAnimation()
	{
		// Checking isRunning prevents a new camera move from restarting a bounce that is still
		// running.
		if(pinAnimator != null && !pinAnimator.isRunning())
			pinAnimator.start();
	}

}
