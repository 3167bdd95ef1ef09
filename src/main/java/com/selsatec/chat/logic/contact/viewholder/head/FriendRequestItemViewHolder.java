package com.selsatec.chat.logic.contact.viewholder.head;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.AppInfoUtils;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.contact.FriendListAdapter;

import listitem.FriendRequestItem;

/**
 * Header row for friend requests that shows the unread request count badge.
 */
public class FriendRequestItemViewHolder extends HeaderItemViewHolder<FriendRequestItem> {

    private FriendRequestItem value;

    private TextView unreadRequestCountTextView;

    public FriendRequestItemViewHolder(Fragment fragment, FriendListAdapter adapter, View itemView) {
        super(fragment, adapter, itemView);

        unreadRequestCountTextView = (TextView)itemView.findViewById(R.id.unreadFriendRequestCountTextView); // 显示新朋友申请数的TextView控件
    }

    @Override
    public void onBind(FriendRequestItem data)
    {
        this.value = data;

        int unreadCount = this.value.getUnreadCount();

        // The text is formatted even when zero, but the badge is hidden unless the count is above
        // 0.
        String newCountStr = AppInfoUtils.formatCount(unreadCount);
        unreadRequestCountTextView.setText(newCountStr);
        unreadRequestCountTextView.setVisibility(unreadCount>0?View.VISIBLE:View.GONE);
    }
}
