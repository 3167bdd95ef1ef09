package com.selsatec.chat.logic.contact.viewholder.head;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.selsatec.chat.logic.contact.FriendListAdapter;

import listitem.HeaderItem;

/**
 * Header row for adding a friend; it has no per-item data, so binding does nothing.
 */
public class AddFriendItemViewHolder extends HeaderItemViewHolder<HeaderItem> {

    public AddFriendItemViewHolder(Fragment fragment, FriendListAdapter adapter, View itemView) {
        super(fragment, adapter, itemView);
    }

    @Override
    public void onBind(HeaderItem data)
    {
    }
}
