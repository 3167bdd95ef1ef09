/*
 * Shows the product pictures passed in the intent in a full-screen gallery, opening at a given
 * picture, and closes when any picture is tapped. readIntent must run before initGallery, because
 * the adapter needs the list and the gallery needs the start position. setListeners runs last,
 * once the gallery view has been looked up. PicAdapter fills each item from a Pic entry and shows
 * a default drawable until ImageLoader delivers the bitmap through its callback. The selected
 * index lives in a static field, so it is shared by every instance and kept after the activity
 * finishes.
 */
package com.selsatec.mall.logic.shop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import com.selsatec.android.widget.BaseActivity;
import com.selsatec.chat.R;
import com.selsatec.mall.MallConfig;
import com.selvanor.mall.shop.dto.Pic;

import ui.ArrayListAdapter;
import ui.ImageLoader;

import java.util.ArrayList;

public class GoodDetailPicShowerActivity extends BaseActivity {

	// Static so the last viewed picture is reused when the intent has no "position"
	private static int selectedPosition;
	/**
	 * Called from the gallery's selection listener, so the static field always holds the last
	 * picture the user looked at.
	 */
	static void setSelectedPosition(int selectedPosition_)
	{
		selectedPosition = selectedPosition_;
	}
	
	private ArrayList pics;
	private Gallery picGallery = null;
	private PicAdapter picAdapter = null;
	
	private void readIntent()
	{
		// The list elements are cast to Pic in PicAdapter.getView, so the extra must hold Pic
		// objects.
		pics = (ArrayList)this.getIntent().getSerializableExtra("PicOfColor");
		// Uses the previous static value as the default, so an intent without "position" reopens
		// at the last viewed picture.
		selectedPosition	= this.getIntent().getIntExtra("position", selectedPosition);
	}
	
	private void setListeners()
	{
		picGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView parent, View view, int position, long id) {
				
				// Stores the position so a later opening without a "position" extra starts from
				// this picture.
				setSelectedPosition(position);
			}

			@Override
			public void onNothingSelected(AdapterView parent) {}
		});
		
		picGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view,int position, long id) {
				// Tapping any picture closes the viewer whatever its position.
				finish();
			}
		});
	}
	
	private void initGallery()
	{
		picGallery = (Gallery) this.findViewById(R.id.common_mall_shop_layout_good_detail_shower_goodPicsGalery);
		picAdapter = new PicAdapter(this);
		picAdapter.setListData(pics);
		picGallery.setAdapter(picAdapter);
		
		// This runs after setAdapter so that the position refers to loaded items.
		picGallery.setSelection(selectedPosition);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_mall_shop_layout_good_detail_pic_shower);
		readIntent();
		initGallery();
		setListeners();
	}
	
private static class PicAdapter extends ArrayListAdapter
{
	private ImageLoader imageLoader = null;
	public PicAdapter(Activity context)
	{
		super(context, R.layout.common_mall_shop_layout_good_detail_pic_item2);
		imageLoader = new ImageLoader(MallConfig.getProvider(context).getConfig().getImageCacheDir());
	}
	
	/**
	 * Index kept per adapter instance, starting at -1.
	 */
	private int lastIndex = -1;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A null convertView means no recycled view exists, so the item layout is inflated below;
		// otherwise the recycled view is refilled.
		boolean newView = convertView == null ? true : false;
		try
		{
			Pic pic = (Pic)listData.get(position);
			if (newView)
				convertView = layoutInflater.inflate(itemLayoutId, null);
			
			ImageView imageView = (ImageView)convertView.findViewById(R.id.common_mall_shop_layout_good_detail_pic_item_imageView);
			
			// The URL is the configured image root followed by the picture's path. A non-null
			// return is shown at once, and the callback sets the bitmap when it arrives later.
			Bitmap thumbBitmap = imageLoader.loadImage(imageView, MallConfig.getProvider(getContext()).getConfig().getImageRootUrl()+pic.getPic_path(), new ImageLoader.ImageLoadCallback() {
				@Override
				public void onImageLoaded(ImageView view, Bitmap bitmap) {
					view.setImageBitmap(bitmap);
				}
			});
			
			// Until the callback fires, the default product picture fills the slot.
			if (thumbBitmap == null)
				imageView.setImageResource(R.drawable.common_mall_default_pic);
			else
			{
				imageView.setImageBitmap(thumbBitmap);
			}
				
		}catch(OutOfMemoryError er)
		{
			// An OutOfMemoryError during decode is caught so one picture cannot crash the gallery;
			// the user is told to restart the app.
			Log.w(GoodDetailActivity.class.getSimpleName(), "商品图片显示内存不足,建议退出程序并重新进入.", er);
			Toast.makeText(getContext(), "商品图片显示内存不足,建议退出程序并重新进入.", Toast.LENGTH_SHORT).show();
		}
		
		return convertView;
	}
}

private static class IndicatorImageView extends AppCompatImageView
{
	private void initView()
	{
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT
				);
		
		// Five pixels of padding on each side keep neighbouring dots apart.
		setPadding(5, 5, 5, 5);
		setLayoutParams(layoutParams);
		
		// Every indicator starts with the unselected dot image.
		setIndicatorSelected(false);
	}
	
	public IndicatorImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initView();
	}
	
	public void setIndicatorSelected(boolean selected)
	{
		// The black dot marks the selected state and the white dot marks the unselected state.
		setImageResource(selected?R.drawable.common_mall_guide_dot_black : R.drawable.common_mall_guide_dot_white);
	}
}
}
