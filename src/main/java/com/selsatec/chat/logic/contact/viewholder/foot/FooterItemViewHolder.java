package com.selsatec.chat.logic.contact.viewholder.foot;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.logic.contact.FriendListAdapter;

import listitem.FooterItem;

/**
 * Base for list footer rows; subclasses bind a specific FooterItem type and can reach the hosting
 * fragment and adapter.
 */
public abstract class FooterItemViewHolder<T extends FooterItem> extends RecyclerView.ViewHolder {

    protected Fragment fragment;
    protected FriendListAdapter adapter;

    public FooterItemViewHolder(Fragment fragment, FriendListAdapter adapter, View itemView) {
        super(itemView);
        this.fragment = fragment;
        this.adapter = adapter;

    }

    /**
     * Called on each bind with the footer's data item.
     */
    public abstract void onBind(T data);
}
