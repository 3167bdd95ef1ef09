package com.selsatec.chat.logic.contact.viewholder.foot;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.contact.FriendListAdapter;

import listitem.FooterItem;

/**
 * Footer row that shows the adapter's friend count rather than anything carried by the bound item.
 */
public class FriendCountItemViewHolder extends FooterItemViewHolder<FooterItem> {
    private FriendListAdapter adapter;

    private TextView countTextView;

    public FriendCountItemViewHolder(Fragment fragment, FriendListAdapter adapter, View itemView) {
        super(fragment, adapter, itemView);

        this.adapter = adapter;
        countTextView = (TextView)itemView.findViewById(R.id.countTextView); // 好友数量显示TextView
    }

    @Override
    public void onBind(FooterItem data)
    {
        // The count comes from the adapter at bind time, so the footer must be rebound when the
        // friend list changes.
        int friendsCount = adapter.getFriendCount();
        if(friendsCount == 0) {
            countTextView.setText("暂无好友");
        } else {
            countTextView.setText(friendsCount + "个好友");
        }
    }
}
