package com.selsatec.chat.logic.contact.viewholder.head;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.logic.contact.FriendListAdapter;

import listitem.HeaderItem;

/**
 * Base for list header rows; subclasses bind a specific HeaderItem type and can reach the hosting
 * fragment and adapter.
 */
public abstract class HeaderItemViewHolder<T extends HeaderItem> extends RecyclerView.ViewHolder {

    protected Fragment fragment;

    protected FriendListAdapter adapter;

    public HeaderItemViewHolder(Fragment fragment, FriendListAdapter adapter, View itemView) {
        super(itemView);

        this.fragment = fragment;
        this.adapter = adapter;
    }

    public abstract void onBind(T data);
}
