/*
 * Shows the details of one Device taken from the launch intent and lets the user buy it or add it
 * to the cart. onPrepare reads the device and splits its sale and basic info text into list rows.
 * onInitData binds the views, fills in name, price, currency and a struck-through reference price,
 * and then builds a ColorSelector. The ColorSelector loads the device's colors in the background,
 * selects the first color, and shows that color's pictures in a gallery with a dot indicator. Buy
 * and add-to-cart both need a selected color and add one unit through the config's device service.
 * The cart badge is a static count that is reloaded from the device service on every resume.
 */
package com.selsatec.mall.logic.shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import app.shop.FormEncoder;
import app.shop.IntentFactory;
import app.shop.SelectOptions;
import util.ServerResultUtils;

import util.StringUtils;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.mall.MallConfig;
import com.selvanor.framework.dto.DataFromClient;
import com.selvanor.framework.dto.DataFromServer;
import com.selvanor.mall.shop.dto.Color;
import com.selvanor.mall.shop.dto.Device;
import com.selvanor.mall.shop.dto.Pic;

import ui.ArrayListAdapter;
import ui.ImageLoader;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoodDetailActivity extends DataLoadableActivity {
	private static final String TAG = GoodDetailActivity.class.getSimpleName();
	/**
	 * This is static, so every instance shares it. onResume overwrites it with the service total,
	 * and add-to-cart raises it by one locally.
	 */
	private static int cartCount = 0;
	private TextView goodNameView = null;
	private TextView goodPriceView = null;
	private TextView currencyView = null;
	private TextView refPriceView = null;
	private ListView saleInfoListView = null;
	private ListView basicInfoListView= null;
	/**
	 * Shared with ColorGridAdapter; applyColors appends to this same list, so the grid sees the
	 * new items after the notify call.
	 */
	private List colorList = new ArrayList();
	private List saleInfoData = null;
	private List basicInfoData = null;
	private Button purchaseButton = null;
	private Button addToCartButton = null;
	private Button cartButton = null;
	private TextView cartCountView = null;
	private TextView titleView = null;
	private View backButton = null;
	private Device device = null;
	private ColorSelector colorSelector = null;
	private void bindListeners() {
		
		purchaseButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only the purchase button checks config readiness; add-to-cart goes straight to
				// the device service.
				if(MallConfig.getProvider(GoodDetailActivity.this).getConfig().isReady() == false){
					MallConfig.getProvider(GoodDetailActivity.this).getConfig().onSetup(GoodDetailActivity.this);
					return;
				}
				if(ensureColorSelected()){
					// Adds one unit before opening order confirmation, so the confirmation
					// includes this item; the returned count is not used here.
					requestAddToCart(1);
					
					Intent intent = IntentFactory.orderConfirmIntent(GoodDetailActivity.this);
					startActivity(intent);
				}
			}
		});
		
		addToCartButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(ensureColorSelected()){
					// newCount is whatever the device service returns and is used only in the
					// toast; the badge is raised by exactly one on its own.
					int newCount = requestAddToCart(1);
					
					if(cartCountView.getVisibility() != View.VISIBLE){
						cartCountView.setVisibility(View.VISIBLE);
					}
					cartCountView.setText(""+ (++cartCount));
					
					// The resource pattern receives the short name as argument {0} and newCount as
					// argument {1}.
					String message = MessageFormat.format(getResString(R.string.common_mall_shop_good_detail_add_shop_car_toast), device.getDevice_short_name(), newCount);
					WidgetUtils.showToast(
							GoodDetailActivity.this,
							message,
							WidgetUtils.ToastType.OK
							);
				}
			}
		});
		
		cartButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = IntentFactory.shopCarIntent(GoodDetailActivity.this);
				
				startActivity(intent);
			}
		});
		
		backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Owns the color grid, the picture gallery and the indicator for the current device. Its
	 * constructor binds the views, attaches the listeners, and starts loading colors in that
	 * order, so it must be built after setContentView and after device is set.
	 */
	private class ColorSelector{
		private GridView colorGrid = null;
		private ColorGridAdapter colorAdapter = null;
		private Gallery picGallery = null;
		private IndicationDotList indicator = null;
		private PicAdapter picAdapter = null;
		private int picIndex = 0;
		private Color selectedColor = null;
		/**
		 * Starts at 0, so the first color is selected automatically when the colors arrive.
		 */
		private int selectedIndex = 0;
		private void updateIndicatorCount(ArrayList colorPics) {
			indicator.setCount(colorPics.size());
		}
		private void bindListeners() {
			colorGrid.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) {
					if(selectedIndex != arg2){
						// getChildAt takes the index among visible children. For example, with
						// selectedIndex 5 and first visible position 3, this gets child 2. The
						// result is null when the old item has scrolled off, and then only the new
						// item is highlighted.
						View oldView = arg0.getChildAt(selectedIndex - arg0.getFirstVisiblePosition());
						if(oldView != null){
							oldView.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_good_detail_color_nor));
						}
						
						arg1.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_good_detail_color_selected));
						
						selectedIndex = arg2;
						// The Color comes from the tag on the item's radio text view. Its pictures
						// replace the gallery contents before it becomes the selected color.
						Color mColor = (Color)((TextView)arg1.findViewById(R.id.common_mall_shop_layout_good_detail_girdview_item_radio)).getTag();
						applyPics(mColor.getPicsOfColor());
						selectedColor=mColor;
					}
				}
			});
			picGallery.setOnItemClickListener(new OnItemClickListener(){
				public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
					Intent intent = new Intent(GoodDetailActivity.this, GoodDetailPicShowerActivity.class);
					// The viewer receives the selected color's full picture list together with the
					// tapped position.
					ArrayList uriList = selectedColor.getPicsOfColor();
					intent.putExtra("PicOfColor", uriList);
					intent.putExtra("position", position);
					startActivity(intent);
				}
			});
			picGallery.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					indicator.setIndex(arg2);
				    picIndex = arg2;
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}
		private void bindViews() {
			picGallery = (Gallery) findViewById(R.id.common_mall_shop_layout_good_detail_goodPicsGalery);
			indicator = (IndicationDotList) findViewById(R.id.common_mall_shop_layout_good_detail_index_indication);
			colorGrid = (GridView) GoodDetailActivity.this.findViewById(R.id.common_mall_shop_layout_good_detail_goodColorsGV);
			colorAdapter = new ColorGridAdapter(GoodDetailActivity.this, colorList, R.layout.common_mall_shop_layout_good_detail_girdview_item);
			colorGrid.setAdapter(colorAdapter);
			colorGrid.requestFocus();
			picAdapter = new PicAdapter(GoodDetailActivity.this);
			picGallery.setAdapter(picAdapter);
		}
		private void applyColors(ArrayList colors) {
			// Appends without clearing, and the color at selectedIndex, which is the first on the
			// initial load, becomes selected and supplies the pictures.
			colorList.addAll(colors);
			colorAdapter.notifyDataSetChanged();
			if(colors.size() > 0){
			    applyPics(((Color)colors.get(selectedIndex)).getPicsOfColor());
			    selectedColor = (Color)colors.get(selectedIndex);
			}
		}
		/**
		 * A null picture list leaves the previous pictures in place. Otherwise the gallery is
		 * centred on index size / 2: 5 pictures select index 2, 4 pictures select index 2, and 1
		 * picture selects index 0.
		 */
		private void applyPics(ArrayList colorPics) {
			if(colorPics == null){
				return;
			}
			picIndex = 0;
			picAdapter.setListData(colorPics);
			picAdapter.notifyDataSetChanged();
			// The indicator gets one dot per picture; onItemSelected then moves the highlighted
			// dot as the gallery selection changes.
			updateIndicatorCount(colorPics);
			if(colorPics.size() > 0){
				int index = colorPics.size() / 2;
				picGallery.setSelection(index);
			}
		}

		public Color getSelectedColor(){
			return selectedColor;
		}
		
		public void loadColors(){
			new ColorListTask(GoodDetailActivity.this){
				protected void onColorsReceived(ArrayList colors) {
					applyColors(colors);
				}
			}.execute(device.getDevice_id());
		}

		public ColorSelector() {
			super();
			bindViews();
			bindListeners();
			loadColors();
		}
	}
	/**
	 * Adds goodCount units of this device in the selected color and returns the device service's
	 * count. Callers first pass ensureColorSelected, because the selected color is dereferenced
	 * here.
	 */
	private int requestAddToCart(int goodCount){
		return MallConfig.getProvider(this).getConfig().getDeviceService().addDetail(
				this,
				device.getDevice_id(),
				colorSelector.getSelectedColor().getColor_id(),
				colorSelector.getSelectedColor().getColor_desc(),
				goodCount
				);
	}
	private boolean ensureColorSelected() {
		if(colorSelector.getSelectedColor() == null){
			WidgetUtils.showToast(
					this,
					this.getResString(R.string.common_mall_shop_good_detail_select_color_toast),
					WidgetUtils.ToastType.INFO
					);
			return false;
		}
		return true;
	}

	/**
	 * The regex "[||]" is a character class that matches a single '|', so each pipe splits. For
	 * example, "A|B||C" yields "A", "B", "" and "C"; the empty piece is skipped, giving rows "·
	 * A", "· B" and "· C". Each row's SHOW_TEXT key matches the key the SimpleAdapters read.
	 */
	private List parseInfoLines(String infoText) {
		List infoList = new ArrayList();
		if(StringUtils.isEmpty(infoText)){
			return infoList;
		}
		String[] infoLines = infoText.split("[||]");
		for(String infoLine : infoLines){
			if(StringUtils.isEmpty(infoLine)){
				continue;
			}
			Map infoMap = new HashMap();
			infoMap.put("SHOW_TEXT", "· " + infoLine);
			infoList.add(infoMap);
		}
		return infoList;
	}
	/**
	 * Static, with the activity passed in explicitly. doInBackground sends the device id passed to
	 * execute with fixed ids through the config's default service. onPostExecute passes the reply
	 * on, and subclasses receive the parsed Color list through onColorsReceived.
	 */
	private abstract static class ColorListTask extends AsyncTask {
		private Activity activity = null;
		public ColorListTask(Activity activity) {
			this.activity = activity;
		}
		@Override
		protected DataFromServer doInBackground(Object... params) {
			DataFromClient dataFromClient = DataFromClient.newInstance();
			dataFromClient.setProcessorId(8003);
			dataFromClient.setJobDispatchId(2);
			dataFromClient.setActionId(7);
			dataFromClient.setNewData(params[0]);
			DataFromServer dataFromServer = MallConfig.getProvider(activity).getConfig().getDefaultService().sendToServer(dataFromClient);
			return dataFromServer;
		}
		@Override
		protected void onPostExecute(Object result) {
			handleResult((DataFromServer)result);
		}
		@Override
		protected void onPreExecute() {
		}
		protected void handleResult(DataFromServer dataFromServer) {
			// A null reply or a failed server check only logs, and the callback is never called,
			// so the grid stays empty.
			if(dataFromServer == null || ServerResultUtils.check(dataFromServer, activity) == false){
				Log.d(TAG, "--失败");
				return;
			}
			Log.d(TAG, "--成功");
			ArrayList colors = FormEncoder.listOf(dataFromServer, Color.class);
			if(colors != null){
				onColorsReceived(colors);
			}
		}
		protected abstract void onColorsReceived(ArrayList colors);
	}
	private static class PicAdapter extends ArrayListAdapter {
		private ImageLoader imageLoader = null;
		private int selectedPosition = -1;
		public PicAdapter(Activity context) {
			super(context,R.layout.common_mall_shop_layout_good_detail_pic_item);
			MallConfig config = MallConfig.getProvider(context).getConfig();
			imageLoader = new ImageLoader(config.getImageCacheDir());
		}
		/**
		 * Reuses convertView when one is given. loadImage returns either a bitmap right away or
		 * null; on null the default picture shows until the callback sets the bitmap and redraws
		 * the list.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			boolean newOne = false;
			if(convertView == null){
				newOne = true;
			}
			try {
				Pic pic = (Pic) listData.get(position);
				if(newOne){
					convertView = layoutInflater.inflate(itemLayoutId, null);
				}
				ImageView imageView = (ImageView) convertView.findViewById(R.id.common_mall_shop_layout_good_detail_pic_item_imageView);
				// The image URL is the config's image root followed by the picture's path.
				Bitmap itemImg = imageLoader.loadImage(imageView, MallConfig.getProvider(getContext()).getConfig().getImageRootUrl() + pic.getPic_path(), new ImageLoader.ImageLoadCallback() {
					public void onImageLoaded(ImageView imageView, Bitmap bitmap) {
						imageView.setImageBitmap(bitmap);
						PicAdapter.this.notifyDataSetChanged();
					}
				});
				if(itemImg == null){
					imageView.setImageResource(R.drawable.common_mall_default_pic);
				}else{
					imageView.setImageBitmap(itemImg);
				}
			}
			catch (OutOfMemoryError e) {
				// Running out of memory only logs and toasts, and the row is still returned,
				// possibly without its picture.
				Log.w(GoodDetailActivity.class.getSimpleName(), "商品图片显示内存不足,建议退出程序并重新进入.", e);
				Toast.makeText(getContext(), "商品图片显示内存不足,建议退出程序并重新进入.", Toast.LENGTH_SHORT).show();
			}
			return convertView;
		}
	}
	/**
	 * A dot image with 5-pixel padding on every side and wrap-content size; it starts white
	 * (unselected) and turns black when selected.
	 */
	private static class IndicatorImageView extends AppCompatImageView {
		private void initLayout() {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			this.setPadding(5, 5, 5, 5);
			this.setLayoutParams(layoutParams);
			setIndicatorSelected(false);
		}
		public IndicatorImageView(Context context, AttributeSet attrs) {
			super(context, attrs);
			initLayout();
		}
		public void setIndicatorSelected(boolean selected){
			if(selected){
			    this.setImageResource(R.drawable.common_mall_guide_dot_black);
			}else{
				this.setImageResource(R.drawable.common_mall_guide_dot_white);
			}
		}
	}
	protected void onInitData(Bundle savedState) {
		setContentView(R.layout.common_mall_shop_layout_good_detail);
		
		goodNameView = (TextView) GoodDetailActivity.this.findViewById(R.id.common_mall_shop_layout_good_detail_goodNameView);
		goodPriceView = (TextView) GoodDetailActivity.this.findViewById(R.id.common_mall_shop_layout_good_detail_goodPriceView);
		currencyView = (TextView) this.findViewById(R.id.common_mall_shop_layout_good_detail_goodCurrencyTypeView);
		refPriceView = (TextView) this.findViewById(R.id.common_mall_shop_layout_good_detail_refPriceView);
		purchaseButton = (Button) this.findViewById(R.id.common_mall_shop_layout_good_detail_purchaseBtn);
		addToCartButton = (Button) this.findViewById(R.id.common_mall_shop_layout_good_detail_addToShopcarBtn);
		cartButton = (Button) this.findViewById(R.id.common_mall_shop_layout_good_detail_shopcar);
		cartCountView = (TextView) this.findViewById(R.id.common_mall_shop_layout_good_detail_shopcar_count);
		titleView = (TextView) this.findViewById(R.id.common_mall_shop_layout_good_detail_title);
		backButton = this.findViewById(R.id.common_mall_shop_layout_good_detail_back);
		saleInfoListView = (ListView) findViewById(R.id.common_mall_shop_good_detail_sale_info_listView);
		basicInfoListView = (ListView) findViewById(R.id.common_mall_shop_good_detail_basic_info_listView);
        
		// Both info lists are disabled so their rows do not react to touch. Their heights are
		// fitted after the adapters are set, so the fit can count the rows.
		basicInfoListView.setEnabled(false);
        saleInfoListView.setEnabled(false);
       
        
        // saleInfoData and basicInfoData are filled in onPrepare; these adapters use them, so
        // onPrepare has to run before this method.
        saleInfoListView.setAdapter(
				new SimpleAdapter(this, 
						saleInfoData,
						R.layout.common_mall_shop_good_detail_sale_info_list_item,
						new String[]{"SHOW_TEXT"},
						new int[]{R.id.common_mall_shop_good_detail_sale_info_item_text}
				));
        basicInfoListView.setAdapter(
				new SimpleAdapter(this, 
						basicInfoData,
						R.layout.common_mall_shop_good_detail_basic_info_list_item,
						new String[]{"SHOW_TEXT"},
						new int[]{R.id.common_mall_shop_good_detail_basic_info_item_text}
				));
        
		FormEncoder.fitListViewHeight(basicInfoListView);
		FormEncoder.fitListViewHeight(saleInfoListView);
		
		String title1 = getResString(R.string.common_mall_shop_good_detail_title1);
		String title2 = getResString(R.string.common_mall_shop_good_detail_title2);
		// A device gives title1 formatted with the short name as {0}; without one, title2 is used
		// as is.
		titleView.setText(device != null ? MessageFormat.format(title1, device.getDevice_short_name()) : title2);
		
		// The device already comes from the intent and requestData returns null, so the views are
		// filled by calling onDataLoaded directly.
		setLoadOnCreate(false);
		
		onDataLoaded(device);
		
		// Created last because its constructor looks up views and reads device to load the colors.
		colorSelector = new ColorSelector();//加载商品颜色并且绑定事件等等
	}
	@Override
	protected void onPrepare(){
		device = (Device)IntentFactory.getGoodDetailDevice(this.getIntent());
        saleInfoData = parseInfoLines(device.getDevice_sale_info());
	    basicInfoData = parseInfoLines(device.getDevice_basic_info());	
	}
	
	@Override
	protected DataFromServer requestData(String... parames) {
		return null;
	}
	
	@Override
	protected void onDataLoaded(Object dataToView) {
		if(dataToView != null && dataToView instanceof Device){
			Device device = (Device)dataToView;
			 
			goodNameView.setText(device.getDevice_short_name());
			goodPriceView.setText(device.getSale_price());
			// The currency label comes from the dollar options for the device's currency type, and
			// the same label prefixes the reference price.
			currencyView.setText(""+SelectOptions.createDollarOptions().getLabel(device.getSale_currency_type()));
			refPriceView.setText(currencyView.getText() + device.getReference_price());
			refPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);//中间划线，抗锯齿
		}
		else{
			// Anything other than a Device is logged and shown in a warning toast; the views keep
			// their layout defaults.
			Log.w(TAG, "dateToView="+dataToView);
			WidgetUtils.showToast(this, "dateToView="+dataToView, WidgetUtils.ToastType.WARN);
		}
	}
	
	@Override
	protected void onInitViews() {
		bindListeners();
	}
    @Override
    protected void onResume() {
    	// The badge is reloaded from the device service on each resume, and a total of zero hides
    	// it.
    	cartCount = MallConfig.getProvider(GoodDetailActivity.this).getConfig().getDeviceService().getTotalQuantity();
		if(cartCount == 0){
			cartCountView.setVisibility(View.GONE);
		}else{
			cartCountView.setVisibility(View.VISIBLE);
			cartCountView.setText(""+cartCount);
		}	    	
    	super.onResume();
    }

}
