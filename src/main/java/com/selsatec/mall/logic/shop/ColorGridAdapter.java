/*
 * Supplies a grid with one text cell per Color in the given list, each labelled with the color's
 * description. The cell at position 0 is always painted with the selected-color drawable. Every
 * other cell gets back the background its layout was inflated with, which the view holder keeps so
 * a recycled cell does not carry the highlight over.
 */
package com.selsatec.mall.logic.shop;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selsatec.chat.R;
import com.selvanor.mall.shop.dto.Color;

import java.util.List;

/**
 * Device item color options grid adapter.
 */
public class ColorGridAdapter extends BaseAdapter {

	private Context context;
    private List colors;//显示数据
    private int layoutResId;
    private LayoutInflater inflater;
    
    public ColorGridAdapter(Context context, List colors, int layoutResId) {
    	this.context = context;
    	inflater = LayoutInflater.from(context);
    	this.layoutResId = layoutResId;
    	this.colors = colors;
    }
    
    public int getCount() {
        return colors.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	ColorViewHolder holder = null;
        // Text, tag and the selected background are set for every position, including recycled
        // rows, which get back the background they were inflated with.
        if (convertView == null) {
            //获得容器
        	convertView = inflater.inflate(layoutResId, null);
            //初始化数据
        	holder = new ColorViewHolder();
        	holder.nameView = (TextView)convertView.findViewById(R.id.common_mall_shop_layout_good_detail_girdview_item_radio);
        	// Read once, right after inflation and before any highlight is set, so it stays the
        	// layout's own background even if this view is later reused for position 0.
        	holder.defaultBackground = convertView.getBackground();
            convertView.setTag(holder);
        } else {
        	holder = (ColorViewHolder)convertView.getTag();
        }
            Color item = null;
            if (colors != null) {
                item = (Color)colors.get(position);
                holder.nameView.setText(item.getColor_desc());
                // The Color itself is kept as the text view's tag, since getItem returns null and
                // getItemId returns 0 for every position.
                holder.nameView.setTag(item);
            }
            // Only the first color is highlighted; this adapter tracks no other selection state.
            if (position==0) {
            	convertView.setBackgroundDrawable(
				convertView.getResources().getDrawable(R.drawable.common_good_detail_color_selected));
            } else {
            	convertView.setBackgroundDrawable(holder.defaultBackground);
            }
        return convertView;
    }
    
    static class ColorViewHolder {
        public TextView nameView;
        public Drawable defaultBackground;
    }

}
