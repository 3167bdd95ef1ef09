/*
 * Shows the mall entrance screen, a gallery of device feature pictures above a list of cart
 * devices, and uploads locally stored payment records in the background. inflateView builds both
 * helpers. EntranceView finds its views, binds listeners and loads data when it is constructed,
 * then reloads through ShopCart.CartLoadTask and refreshes its adapters when data arrives.
 * CacheUploader runs a timer that reads every stored row, sends each one through a
 * DataRequestTask, and deletes the rows the server accepts. onDestroyView cancels the timer and
 * drops both helpers.
 */
package com.selsatec.mall;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.selsatec.android.widget.BaseFragment;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.mall.logic.shop.GoodDetailActivity;
import com.selsatec.mall.logic.shop.IndicationDotList;
import com.selsatec.mall.logic.shop.ShopCart;
import com.selvanor.framework.dto.DataFromClient;
import com.selvanor.framework.dto.DataFromServer;
import com.selvanor.mall.score.dto.TokenRechangeHistory;
import com.selvanor.mall.shop.dto.Device;
import com.selvanor.mall.shop.dto.Feature;
import com.selvanor.mall.shop.dto.SO;

import app.shop.FormEncoder;
import app.shop.IntentFactory;
import payment.PaymentDataStore;
import ui.ArrayListAdapter;
import ui.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@Deprecated
public class MainFragment extends BaseFragment {

	private static final String TAG6 = "MainFragment";

	/**
	 * Shared by the timer thread and each request's result callback; each assigns a new store here
	 * before opening it.
	 */
	private PaymentDataStore dbHelper;

	@Override
	protected View inflateView(LayoutInflater inflater, ViewGroup container) {

		// The uploader's timer starts as soon as it is built here, and keeps running until
		// onDestroyView cancels it.
		View root = inflater.inflate(R.layout.common_mall_main_fragment1,
				container, false);
		cacheUploader = new CacheUploader();
		mainView = new EntranceView(root);

		return root;
	}

	@Override
	public void onDestroyView() {
		// Cancelling before dropping the reference stops further runs; a run already in progress
		// still finishes.
		cacheUploader.cancel();
		cacheUploader = null;
		mainView = null;
		super.onDestroyView();
	}

	private class EntranceView {
		private IndicationDotList indicatorDots;
		private LinearLayout loadingLayout;
		private FeatureGalleryAdapter picAdapter;
		private ArrayList features;
		private ListView deviceList;
		private View view;
		private DeviceGridAdapter deviceAdapter;
		private ArrayList devices;
		private Gallery picGallery;

		/**
		 * Order matters: findViews must assign the views before bindListeners and loadData use
		 * them.
		 */
		public EntranceView(View view) {

			this.loadingLayout = null;
			this.deviceList = null;
			this.deviceAdapter = null;
			this.devices = null;
			this.features = null;
			this.picGallery = null;
			this.indicatorDots = null;
			this.picAdapter = null;

			this.view = view;
			findViews();
			bindListeners();
			loadData();
		}

		private class DeviceItemClickListener implements AdapterView.OnItemClickListener {

			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				Device device = (Device) parent.getItemAtPosition(position);
				startActivity(IntentFactory.goodDetailIntent(
						getHostActivity(), device));
			}
		}

		/**
		 * Lists devices with one row each, showing the short name, an icon chosen from that name,
		 * the description, the currency and the sale price.
		 */
		private class DeviceGridAdapter extends ArrayListAdapter {
			private int selectedPosition;

			@Override
			protected ArrayList createListData() {
				return devices;
			}

			public DeviceGridAdapter(Activity activity) {
				super(activity, R.layout.common_mall_main_fragment_gridview_item);
				this.selectedPosition = -1;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled row when one is given and otherwise inflates a new one; the
				// lookups below need all five views in that layout.
				boolean flag = convertView == null;
				Device device = (Device) listData.get(position);
				View view = convertView;
				if (flag)
					view = layoutInflater.inflate(itemLayoutId, null);

				TextView nameTextView = (TextView) view
						.findViewById(R.id.common_mall_main_layout_entrance_gridview_item_textView);
				ImageView iconImageView = (ImageView) view
						.findViewById(R.id.common_mall_main_layout_entrance_gridview_item_imageView);
				TextView descView = (TextView) view
						.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_goodDescView);
				TextView priceCurrencyView = (TextView) view
						.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_priceCurrencyView);
				TextView priceView = (TextView) view
						.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_goodPriceView);

				nameTextView.setText(device.getDevice_short_name());
				iconImageView.setImageResource(FormEncoder.getDeviceIcon(device
						.getDevice_short_name()));
				descView.setText(device.getDevice_desc());
				priceCurrencyView.setText(FormEncoder.CURRENCY);
				priceView.setText(device.getSale_price());

				return view;
			}

		}

		/**
		 * Gallery of feature pictures, loaded through an ImageLoader that caches in the configured
		 * image cache directory.
		 */
		private class FeatureGalleryAdapter extends ArrayListAdapter {
			private int selectedPosition;
			private ImageLoader imageLoader;

			public FeatureGalleryAdapter(Activity activity) {
				super(activity, R.layout.common_mall_main_fragment_pic_item);
				imageLoader = null;

				this.selectedPosition = -1;

				imageLoader = new ImageLoader(MallConfig
						.getProvider(activity).getConfig()
						.getImageCacheDir());

			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				boolean flag = convertView == null;
				ImageView iconImageView;
				View view = convertView;
				Feature feature;
				try {
					feature = (Feature) listData.get(position);
					if (flag)
						view = layoutInflater.inflate(itemLayoutId, null);
					iconImageView = (ImageView) view
							.findViewById(R.id.common_mall_main_layout_entrance_pic_item_imageView);
					Bitmap bitmap;

					// The full URL is the image root followed by the feature's picture path. A
					// null result shows the default picture; the callback sets a bitmap on the
					// view it receives and asks the gallery to redraw.
					bitmap = imageLoader.loadImage(
							iconImageView,
							MallConfig
									.getProvider(getContext()).getConfig()
									.getImageRootUrl()
									+ feature.getPic_path(),
							new ImageLoader.ImageLoadCallback() {

								@Override
								public void onImageLoaded(ImageView view, Bitmap bitmap) {
									view.setImageBitmap(bitmap);
									notifyDataSetChanged();

								}

							});

					if (bitmap == null) {
						iconImageView
								.setImageResource(R.drawable.common_mall_default_pic);
					} else {
						iconImageView.setImageBitmap(bitmap);
					}
				} catch (OutOfMemoryError error) {
					Log.w(GoodDetailActivity.class.getSimpleName(),
							"商品图片显示内存不足,建议退出程序并重新进入.", error);
					Toast.makeText(
							getContext(),
							"Product pictures show enough memory, it is recommended to exit the program and re-enter.",
							Toast.LENGTH_SHORT).show();
				}
				return view;
			}

		}

		/**
		 * Keeps only the devices that carry a feature, in list order. For example, three devices
		 * where the second has none give two features. devices must be non-null here.
		 */
		private ArrayList collectFeatures() {
			ArrayList list = new ArrayList();
			ArrayList devices2 = this.devices;
			int i = 0;
			ArrayList arraylist = devices2;
			for (int j = arraylist.size(); i < j; i++) {
				Device device = (Device) arraylist.get(i);
				if (device.getFeature() != null) {
					list.add(device.getFeature());
				}
			}

			return list;
		}

		private void hideLoading() {
			loadingLayout.setVisibility(View.GONE);
		}

		/**
		 * Shows the current cart items at once, then runs CartLoadTask. The loading bar appears on
		 * start, the adapters refresh when data is ready, and the bar hides on success.
		 */
		private void loadData() {
			Log.d("XXXXXXXXXXXXXX",
					(new StringBuilder())
							.append("initDatas,isHasInit?")
							.append(MallConfig
									.getProvider(getHostContext())
									.getConfig().getShopService()
									.isLoaded()).toString());

			refreshAdapters();

			new ShopCart.CartLoadTask(getHostActivity(), MallConfig
					.getProvider(getHostContext()).getConfig()
					.getShopService()) {

				@Override
				protected void onDataReady() {
					refreshAdapters();
				}

				@Override
				protected void onSuccess() {
					hideLoading();
				}

				@Override
				protected void onStart() {
					showLoading();
				}

			}.execute();
		}

		private void bindListeners() {
			deviceList.setOnItemClickListener(new DeviceItemClickListener());
			picGallery
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView parent,
								View view, int position, long id) {
							// Keeps the dot indicator in step with the gallery position.
							indicatorDots.setIndex(position);

						}

						@Override
						public void onNothingSelected(AdapterView adapterview) {
						}

					});

			picGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView adapterview, View view,
						int i, long l) {
				}

			});
		}

		private void findViews() {
			loadingLayout = (LinearLayout) view
					.findViewById(R.id.common_mall_main_layout_entrance_device_goodslist_infinite_progress_ll);
			deviceList = (ListView) view
					.findViewById(R.id.common_mall_main_layout_entrance_device_devicesGridView);

			// Only the first call fills devices, using the shop service's cart items list.
			if (devices == null)
				devices = MallConfig.getProvider(getHostContext())
						.getConfig().getShopService()
						.getCartItems();

			deviceAdapter = new DeviceGridAdapter(getHostActivity());
			deviceList.setAdapter(deviceAdapter);

			picGallery = (Gallery) view
					.findViewById(R.id.common_mall_main_layout_entrance_header_picsGalery);
			picAdapter = new FeatureGalleryAdapter(getHostActivity());
			picGallery.setAdapter(picAdapter);

			indicatorDots = (IndicationDotList) view
					.findViewById(R.id.common_mall_main_layout_entrance_header_index_indication);
		}

		/**
		 * Rebuilds both adapters from the current cart items. The device list gets the items
		 * directly, the gallery gets their features, and the dot count follows the feature count.
		 * The list height is refitted last, after the data has changed.
		 */
		private void refreshAdapters() {
			deviceAdapter
					.setListData(MallConfig.getProvider(getHostContext())
							.getConfig().getShopService()
							.getCartItems());
			features = collectFeatures();
			picAdapter.setListData(features);
			indicatorDots.setCount(features.size());
			deviceAdapter.notifyDataSetChanged();
			picAdapter.notifyDataSetChanged();
			FormEncoder.fitListViewHeight(deviceList);
		}

		private void showLoading() {
			loadingLayout.setVisibility(View.VISIBLE);
		}

	}

	// Periodically sends locally stored records to the server and deletes each one the server accepts
	private class CacheUploader {
		private Button button;
		private Timer timer;
		/**
		 * Keys of records whose request is still in flight. A row whose key is already here is
		 * skipped, so a later timer run does not send it again. The set is synchronized because
		 * the timer thread adds keys and the result callback removes them.
		 */
		private final Set<String> pendingKeys = Collections
				.synchronizedSet(new HashSet<String>());

		void cancel() {
			timer.cancel();
		}

		public CacheUploader() {

			this.button = null;

			timer = new Timer();
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					dbHelper = new PaymentDataStore(
							MyApplication.getInstance());
					// 打开数据数
					dbHelper.open();
					Cursor cursor = null;
					try {
						cursor = dbHelper.queryAll();
						cursor.moveToFirst();
						for (int i = 0; i < cursor.getCount(); i++) {

							String class_name = cursor.getString(cursor
									.getColumnIndex("cls_name"));
							String json = cursor.getString(cursor
									.getColumnIndex("content"));

							String key_id = cursor.getString(cursor
									.getColumnIndex("key_id"));

							if (!pendingKeys.add(key_id)) {
								cursor.moveToNext();
								continue;
							}
							// onResult's own key_id is null when the request was never sent
							final String pendingKey = key_id;

							new DataRequestTask(getHostActivity()) {

								@Override
								protected DataFromClient buildRequest(
										String json, String className) {

									// Only TokenRechangeHistory and SO records become requests,
									// using processor 8001 with action 0 or processor 8002 with
									// action 1. Any other class name gives null, which
									// DataRequestTask turns into a fail result without sending
									// anything.
									if (className
											.equals(TokenRechangeHistory.class
													.getCanonicalName())) {
										TokenRechangeHistory tokenRechangeHistory = JSON
												.parseObject(
														json,
														TokenRechangeHistory.class);
										// 充值请求
										return DataFromClient.newInstance()
												.setProcessorId(8001)
												.setJobDispatchId(1).setActionId(0)
												.setNewData(
														tokenRechangeHistory);
									} else if (className.equals(SO.class
											.getCanonicalName())) {

										SO so = JSON.parseObject(json, SO.class);
										return DataFromClient.newInstance()
												.setProcessorId(8002)
												.setJobDispatchId(1).setActionId(1)
												.setNewData(so);
									}

									return null;
								}

								@Override
								protected void onResult(DataFromServer result,
										String key_id) {
									Log.v("TAG",
											new StringBuilder()
													.append("定时器服务端返回数据:")
													.toString());

									// Only a successful reply deletes the stored row by its key;
									// after a failure the row stays and is retried on a later run.
									if (result != null && result.isSuccess()) {
										dbHelper = new PaymentDataStore(
												MyApplication.getInstance());
										dbHelper.open();
										System.out.println("=======打开");

										dbHelper.delete(key_id);

										System.out
												.println("======剩余 count : "
														+ dbHelper.queryAll()
																.getCount());

										dbHelper.close();
										System.out.println("=======关闭");
									}
									// Cleared after every result, so a row that is still stored
									// can be sent again by a later run.
									pendingKeys.remove(pendingKey);

								}

							}.execute(key_id, json, class_name);
							cursor.moveToNext();
						}
					} catch (Exception e) {
						Log.w(TAG6, e);
					} finally {
						if (cursor != null) {
							cursor.close();
						}

						dbHelper.close();
					}
				}
			};
			// First run 5 seconds after construction, then every 30 seconds.
			timer.schedule(timerTask, 5000, 30000);

		}
	}

	private CacheUploader cacheUploader = null;
	private EntranceView mainView = null;

}
