/*
 * Shows location search results as rows with the search keyword highlighted in the title and
 * address text. updateData swaps in a new result list and keyword and redraws every row. A row
 * click reports its position to the ItemClickListener. Unlike the POI list adapter, it keeps no
 * selection and hides the check box of the shared row layout.
 */
package com.selsatec.chat.logic.chat_root.sendlocation.impl;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.core.PoiItem;
import com.selsatec.chat.R;

import java.util.List;

import location.ItemClickListener;

public class SearchLocationListAdapter extends RecyclerView.Adapter<SearchLocationListAdapter.SearchLocationViewHolder> {

    private static final String TAG = "SearchLocationListAdapter";

    private Context context;
    private List items;
    private ItemClickListener listener;
    /**
     * An empty keyword turns title highlighting off.
     */
    private String keyword = "";

    static class SearchLocationViewHolder extends RecyclerView.ViewHolder {
        TextView titleView, messageView;
        CheckBox checkBox;

        public SearchLocationViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.chatting_get_location_pio_item_tv_title);
            messageView = itemView.findViewById(R.id.chatting_get_location_pio_item_tv_message);
            checkBox = itemView.findViewById(R.id.chatting_get_location_pio_item_checkBox);
        }
    }

    /**
     * Colors only the first match. For text "ABCD" and key "BC", start is 1 and end is 3, giving
     * "A<font color=#ff6432>BC</font>D", which Html.fromHtml turns into styled text. Any exception
     * is logged and the plain text returned, as it is for null or unmatched text.
     */
    private static CharSequence highlightKeyword(String text, String key) {
        try {
            if (text != null && text.contains(key)) {
                int start = text.indexOf(key);
                int end = start + key.length();
                return Html.fromHtml(text.substring(0, start) + "<font color=#ff6432>" + text.substring(start, end) + "</font>" + text.substring(end, text.length()));
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return text;
    }

    @Override
    public void onBindViewHolder(SearchLocationViewHolder holder, int position) {
        holder.itemView.setTag(position);

        PoiItem item = (PoiItem) items.get(position);
        // Search results cannot be selected, so the check box from the shared layout stays hidden.
        holder.checkBox.setVisibility(View.GONE);
        String strTitle = item.getTitle();
        holder.titleView.setText(TextUtils.isEmpty(keyword) ? strTitle : highlightKeyword(strTitle, keyword));

        // The address line joins province, city, district and snippet without separators.
        String strMessage = item.getProvinceName() + item.getCityName() + item.getAdName() + item.getSnippet();
        holder.messageView.setText(highlightKeyword(strMessage, keyword));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads back the position tag set at the start of binding.
                int position = (int) v.getTag();
                if(listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
    }

    @Override
    public SearchLocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SearchLocationViewHolder viewHolder = new SearchLocationViewHolder(LayoutInflater.from(context).inflate(R.layout.chatting_get_location_pio_item, parent, false));
        return viewHolder;
    }

    /**
     * Replaces the list reference rather than copying into it, then refreshes every row.
     */
    public void updateData(List data, String keyword) {
        this.keyword = keyword;
        items = data;
        notifyDataSetChanged();
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public SearchLocationListAdapter(Context context, List items){
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
