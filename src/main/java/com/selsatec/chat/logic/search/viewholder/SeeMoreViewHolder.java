/*
 * Holds a row whose only content is a text view that shows "查看更多" followed by the given word,
 * built on the plain RecyclerView holder.
 */
package com.selsatec.chat.logic.search.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.R;

public class SeeMoreViewHolder extends RecyclerView.ViewHolder {
    private TextView descView = null;

    public SeeMoreViewHolder(View _itemView){
        super(_itemView);

        descView = (TextView)_itemView.findViewById(R.id.search_result_item_see_more_descView);
    }

    public void setDescription(String seekWord) {
        // The argument is appended directly, so a null word shows as "null".
        descView.setText("查看更多"+seekWord);
    }
}
