/*
 * Binds a list of PoiItem objects to single-choice rows with a title, an address line and a check
 * box, and tracks which row is selected. A row click stores its position, refreshes every row and
 * calls the onSelectionChanged hook, then the ItemClickListener. getSelectedLocation turns the
 * chosen item into a LocationMeta. The list is held by reference, so a caller that changes it in
 * place, as the UI wrapper does, changes what this adapter shows.
 */
package com.selsatec.chat.logic.chat_root.sendlocation.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.core.PoiItem;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;

import java.util.List;

import util.StringUtils;
import location.ItemClickListener;

public class GetLocationPOIListAdapter extends RecyclerView.Adapter<GetLocationPOIListAdapter.GetLocationPOIViewHolder> {

    private Context context;
    /**
     * Elements are cast to PoiItem wherever they are used, so anything else in the list fails with
     * a ClassCastException.
     */
    private List items;
    private ItemClickListener itemClickListener;
    /**
     * A value of -1 means no row is selected.
     */
    private int selectedPosition = -1;

    static class GetLocationPOIViewHolder extends RecyclerView.ViewHolder {
        TextView titleView, messageView;
        CheckBox checkBox;

        public GetLocationPOIViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.chatting_get_location_pio_item_tv_title);
            messageView = itemView.findViewById(R.id.chatting_get_location_pio_item_tv_message);
            checkBox = itemView.findViewById(R.id.chatting_get_location_pio_item_checkBox);
        }
    }

    private void onItemClick(View v) {
        // onBindViewHolder set this tag to the row position, so it holds an Integer.
        int position = (int) v.getTag();
        setSelectedPosition(position);
        if (itemClickListener != null) {
            itemClickListener.onItemClick(position);
        }
    }

    // 定义可重写的 onSelectionChanged 回调
    protected void onSelectionChanged() {
        // 默认空实现
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * An out-of-range selection is clamped into the list, so with 5 items a selection of -1 gives
     * item 0 and 7 gives item 4. The result is null only when the list is null or empty.
     */
    public LocationMeta getSelectedLocation() {
        LocationMeta locationMeta = null;
        if(items != null && items.size() > 0){
            int position = getSelectedPosition();
            if(position < 0){
                position = 0;
            }else if(position >= items.size()){
                position = items.size() - 1;
            }
            PoiItem poiItem = (PoiItem) items.get(position);
            locationMeta = new LocationMeta();
            locationMeta.setLocationTitle(poiItem.getTitle());
            locationMeta.setLatitude(poiItem.getLatLonPoint().getLatitude());
            locationMeta.setLongitude(poiItem.getLatLonPoint().getLongitude());
            String content;
            if (poiItem instanceof GetLocationPOIEntity) {
                content = ((GetLocationPOIEntity) poiItem).getLocationContent();
            } else {
                // Plain PoiItems get their address by joining province, city, district and snippet
                // with no separators.
                content = poiItem.getProvinceName() + poiItem.getCityName() + poiItem.getAdName() + poiItem.getSnippet();
            }
            locationMeta.setLocationContent(content);
        }
        return locationMeta;
    }

    public void clearSelection() {
        setSelectedPosition(-1);
        super.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(GetLocationPOIViewHolder holder, int position) {
        // Stored so the click handler knows which row was tapped without holding the holder.
        holder.itemView.setTag(position);

        PoiItem item = (PoiItem) items.get(position);
        // Each selection change rebinds every row, so the check box is set both ways to clear
        // stale state on recycled views.
        if (position == getSelectedPosition()) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }
        holder.titleView.setText(item.getTitle());

        String content;
        if (item instanceof GetLocationPOIEntity) {
            content = ((GetLocationPOIEntity) item).getLocationContent();
        } else {
            content = item.getProvinceName() + item.getCityName() + item.getAdName() + item.getSnippet();
        }
        // Shows the coordinates when no address text is available; getSelectedLocation does not
        // apply this fallback.
        if(StringUtils.isEmpty(content, true)) {
            content = "经度：" + item.getLatLonPoint().getLongitude() + " 纬度：" + item.getLatLonPoint().getLatitude();
        }

        holder.messageView.setText(content);
        holder.itemView.setOnClickListener(v -> {
            onItemClick(v);
        });
    }

    @Override
    public GetLocationPOIViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        GetLocationPOIViewHolder viewHolder = new GetLocationPOIViewHolder(LayoutInflater.from(context).inflate(R.layout.chatting_get_location_pio_item, parent, false));

        return viewHolder;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        // The whole-list refresh moves the check mark, and the subclass hook runs after it, so it
        // sees the new position.
        super.notifyDataSetChanged();
        // 选择变化后回调子类
        onSelectionChanged();
    }

    public GetLocationPOIListAdapter(Context context, List items){
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
