/*
 * Generic RecyclerView adapter base that holds a list of items, reports item clicks and long
 * clicks by position, and calls onDataChanged after every change notification. The constructor
 * stores the context, inflater, layout id and listeners. It then fills items through createItems
 * and registers an observer that maps each observer callback onto onDataChanged. setItems swaps
 * the list and notifies, so onDataChanged runs through that same observer. onBindViewHolder here
 * only attaches the listeners.
 */
package com.selsatec.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerViewAdapter 基类
 */
public class ARecyclerViewAdapter<T> extends RecyclerView.Adapter {
    // 点击事件监听
    protected ItemClickListener clickListener;
    // 长按事件监听
    protected ItemLongClickListener longClickListener;
    // Context
    protected Context context;
    // 外部传入的Layout布局文件
    protected int layoutId;
    // 数据信息
    protected List<T> items = null;

    protected LayoutInflater inflater;

    public ARecyclerViewAdapter(Context context, int layoutId, ItemClickListener itemClickListener){
        this(context, layoutId, itemClickListener, null);
    }

    public ARecyclerViewAdapter(Context context, int layoutId, ItemClickListener itemClickListener, ItemLongClickListener itemLongClickListener){
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
        this.clickListener = itemClickListener;
        this.longClickListener = itemLongClickListener;
        this.items = this.createItems();
        this.registerDataObserver();
    }

    /**
     * Negative indexes are rejected here; an index past the end is left to List.get, which throws
     * IndexOutOfBoundsException.
     */
    public Object getItem(int rowIndex) {
        if(rowIndex < 0){
            throw new IllegalArgumentException("无效的参数,rowIndex=" + rowIndex);
        }
        return items.get(rowIndex);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so a row's id changes when items are inserted or removed
        // above it.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Listeners are attached only when they were supplied. Each lambda captures the position
        // at bind time, so after an insert above this row it reports the old position until the
        // row is rebound.
        if(clickListener != null){
            holder.itemView.setOnClickListener(view -> {
                handleItemClick(position, view);
            });
        }
        if(longClickListener != null){
            holder.itemView.setOnLongClickListener(view -> {
                return handleItemLongClick(position, view);
            });
        }
    }

    private void handleItemClick(int position, View v){
        clickListener.onItemClick(position);
    }

    private boolean handleItemLongClick(int position, View v){
        return longClickListener.onItemLongClick(position);
    }

    public boolean isPositionValid(int position){
        // The valid range is 0 to size-1. With 3 items, positions 0 to 2 pass and 3 fails; with an
        // empty list, size-1 is -1, so every position fails.
        if(position < 0 || position > items.size() - 1){
            return false;
        }
        return true;
    }

    /**
     * 自定义实现创建items方式
     */
    protected List<T> createItems(){
        // Runs from the base constructor, before any subclass constructor body, so an override
        // cannot rely on fields that the subclass constructor sets.
        return new ArrayList<>();
    }
    protected void onDataChanged(){
    }
    public Context getContext() {
        return context;
    }
    public List<T> getItems() {
        return items;
    }
    protected void registerDataObserver(){
        // Every observer callback, whatever range it names, collapses into a single onDataChanged
        // call.
        this.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                onDataChanged();
            }
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                onDataChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                onDataChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onDataChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onDataChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                onDataChanged();
            }

        });
    }

    /**
     * Keeps the given list itself, not a copy. The notify triggers the observer's onChanged and
     * therefore onDataChanged.
     */
    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * 点击事件监听
     */
    public interface ItemClickListener{
        void onItemClick(int position);
    }

    /**
     * 长按事件监听
     */
    public interface ItemLongClickListener{
        boolean onItemLongClick(int position);
    }
}
