package com.selsatec.chat.logic.contact.viewholder.head;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.selsatec.chat.logic.contact.FriendListAdapter;

import listitem.HeaderItem;

/**
 * Group header row with no per-item data; binding does nothing.
 */
public class GroupItemViewHolder extends HeaderItemViewHolder<HeaderItem> {

    public GroupItemViewHolder(Fragment fragment, FriendListAdapter adapter, View itemView) {
        super(fragment, adapter, itemView);
    }

    @Override
    public void onBind(HeaderItem data)
    {
    }
}
