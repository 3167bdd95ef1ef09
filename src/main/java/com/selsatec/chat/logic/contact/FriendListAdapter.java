/*
 * Lays out one RecyclerView as three consecutive bands: header entries, then friend rows, then
 * footer entries, each indexed from zero within its own band. Adapter positions become band
 * indexes by subtracting the sizes of the bands before them. View types also encode the band, so
 * onCreateViewHolder can choose a layout and holder from the type alone. Header and footer holders
 * are built by reflection from the class and layout stored with each entry, while friend rows use
 * a fixed layout and holder. Row clicks are mapped back to band indexes or friend items and passed
 * to the single registered listener.
 */
package com.selsatec.chat.logic.contact;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.contact.viewholder.FriendItemViewHolder;
import com.selsatec.chat.logic.contact.viewholder.foot.FooterItemViewHolder;
import com.selsatec.chat.logic.contact.viewholder.head.HeaderItemViewHolder;

import listitem.ContactListItem;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * contact list的adapter，用于处理contact列表页面的显示逻辑，通过实现RecyclerView不
 * 同类型的layout，来实现contact与头部，尾部的显示逻辑
 * <p>
 *
 */
public class FriendListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static String TAG = FriendListAdapter.class.getSimpleName();

    //列表项点击监听器
    protected OnItemClickListener listener;
    //头部、尾部view列表
    protected List headerItems;
    /**
     * Both lists are created on the first add, so null means there are no entries and the count
     * methods return zero.
     */
    protected List footerItems;
    //resolve context
    protected Fragment fragment;
    /**
     * Elements are cast to ContactListItem when bound or clicked; setFriends keeps the caller's
     * list object itself.
     */
    protected List friends;

    //接口，用于返回RecyclerView的使用中需要拿到的列表项
    public interface OnItemClickListener {

        /**
         * Header and footer clicks report the index within their own band, starting at zero.
         */
        void onHeaderClick(int index);
        void onFooterClick(int index);
        /**
         * Friend clicks report the list element itself rather than an index.
         */
        void onFriendClick(ContactListItem itemViewModel);
    }


    public FriendListAdapter(Fragment fragment) {
        this.fragment = fragment;
    }


    ////////////////////////////////////////////////////////////////////////////////////////
    // header 头部view
    static class HeaderEntry{
        /**
         * Must be a HeaderItemViewHolder subclass with a public (Fragment, FriendListAdapter,
         * View) constructor, because onCreateViewHolder builds it by reflection.
         */
        Class viewHolderClass; // 定义头部view 容器
        int layoutId;//传入头部view的id值，用于返回layout文件
        listitem.HeaderItem data; // 头部view的数据

        public HeaderEntry(Class viewHolderClass, int layoutId, listitem.HeaderItem data) {
            this.viewHolderClass = viewHolderClass;
            this.layoutId = layoutId;
            this.data = data;
        }
    }
    // 添加头部view
    public void addHeaderItem(Class viewHolderClass, int layoutId, listitem.HeaderItem data) {
        if (headerItems == null) {
            headerItems = new ArrayList();
        }
        //追加到头部末尾
        int addPosition = getHeaderCount();
        // Because headers start at position 0, the count taken before adding is the new header's
        // adapter position; with two headers the new one lands at 2.
        headerItems.add(new HeaderEntry(viewHolderClass, layoutId, data));
        notifyItemInserted(addPosition);
    }
    // 更新指定位置的头部view数据
    public void updateHeaderItem(int position, listitem.HeaderItem viewModel) {
        // The old entry's holder class and layout are kept and only the data changes, so the view
        // type is unchanged and the row is rebound; position must be an existing header index.
        HeaderEntry oldItem = (HeaderEntry) headerItems.get(position);
        headerItems.set(position, new HeaderEntry(oldItem.viewHolderClass, oldItem.layoutId,viewModel ));
        notifyItemChanged(position);
    }
    // 获取头部view 的数量
    public int getHeaderCount() {
        return headerItems == null ? 0 : headerItems.size();
    }




    ////////////////////////////////////////////////////////////////////////////////////////
    // content  主体view
    // 设置好友列表
    public void setFriends(List friends) {
        // A full refresh is used because every row after the headers may shift; passing null
        // empties the friend band.
        this.friends = friends;
        notifyDataSetChanged();
    }
    // 获取好友列表
    public List getFriends() {
        return friends;
    }
    // 获取好友数量
    public int getFriendCount() {
        return getFriendListSize();
    }
    // 获取好友数量
    private int getFriendListSize() {
        return friends == null ? 0 : friends.size();
    }




    /////////////////////////////////////////////////////////////////////////////////////////
    // footer
    static class FooterEntry{
        /**
         * Same contract as HeaderEntry, except the class must extend FooterItemViewHolder.
         */
        Class viewHolderClass;
        int layoutId;
        listitem.FooterItem data;

        public FooterEntry(Class viewHolderClass, int layoutId, listitem.FooterItem data) {
            this.viewHolderClass = viewHolderClass;
            this.layoutId = layoutId;
            this.data = data;
        }
    }
    // 添加底部view
    public void addFooterItem(Class viewHolderClass, int layoutId, listitem.FooterItem data) {
        if (footerItems == null) {
            footerItems = new ArrayList<>();
        }
        //在尾部最后一行
        int addPosition = getHeaderCount() + getFriendListSize() + getFooterCount();
        // The footer goes after all existing rows: with 3 headers, 10 friends and 1 footer, the
        // new one is inserted at position 14.
        footerItems.add(new FooterEntry(viewHolderClass, layoutId, data));
        notifyItemInserted(addPosition);
    }


    // 获取底部view数量
    public int getFooterCount() {
        return footerItems == null ? 0 : footerItems.size();
    }


    //设置点击监听器
    public void setItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }



    //////////////////////////////////////////////////////////////////////////////////////
    // adapter主体实现
    // 返回列表总数
    @Override
    public int getItemCount() {
        return getHeaderCount() + getFooterCount() + getFriendListSize();
    }

    // 获取item 的type，方便判断返回view
    @Override
    public int getItemViewType(int position) {

        //获取页面的item的类型
        if (position < getHeaderCount()) {
            // A header's type is its own index, so each header gets its own type and types 0 to 99
            // are read as headers; the scheme holds only while there are fewer than 100 headers.
            return position;
        } else if (position - getHeaderCount() < getFriendListSize()) {
            // All friend rows share type 100 and a single layout.
            return 100;
        } else {
            // Footer types start at 200: with 3 headers, 10 friends and 2 footers, position 14 is
            // footer 1 and gets type 201.
            return position - getHeaderCount() - getFriendListSize() + 200;
        }

    }

    // 使用view的holder绑定对应的页面与对应的数据
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        //根据holder的类型绑定对应的数据到页面中
        if (holder instanceof FriendItemViewHolder) {
            ((FriendItemViewHolder) holder).onBind((ContactListItem)friends.get(position - getHeaderCount()));
        } else if (holder instanceof HeaderItemViewHolder) {
            // A header's index equals its adapter position; friend and footer indexes subtract the
            // bands before them.
            HeaderEntry headerItem = (HeaderEntry) headerItems.get(position);
            ((HeaderItemViewHolder) holder).onBind(headerItem.data);
        } else if (holder instanceof FooterItemViewHolder) {
            FooterEntry footerItem = (FooterEntry) footerItems.get(position - getHeaderCount() - getFriendListSize());
            ((FooterItemViewHolder) holder).onBind(footerItem.data);
        }
    }

    // 定义列表的view与holder，根据传入的view层级以及id值，判断对应的holder，与list进行对应处理
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //初始化holder
        RecyclerView.ViewHolder viewHolder = null;
        View itemView = null;
        //resolve head view list
        if (viewType < 100) {
            //find layout data
            HeaderEntry headerItem = (HeaderEntry) headerItems.get(viewType);
            //inflater layout
            itemView = LayoutInflater.from(fragment.getActivity()).inflate(headerItem.layoutId, parent, false);

            try {
                //view holder instance
                Constructor constructor = headerItem.viewHolderClass.getConstructor(Fragment.class, FriendListAdapter.class, View.class);
                // Any reflection failure, such as a missing public constructor or a class that is
                // not a header holder, is logged and rethrown as a RuntimeException.
                viewHolder = (HeaderItemViewHolder) constructor.newInstance(fragment, FriendListAdapter.this, itemView);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                throw new RuntimeException("创建 header viewHolder 失败了", e.getCause());
            }
            // The copy is needed because the lambda can only capture an effectively final
            // variable.
            RecyclerView.ViewHolder finalViewHolder = viewHolder;
            itemView.setOnClickListener((view) -> {
                onHeaderItemClick(finalViewHolder, view);
            });

            //resolve contact item
        } else if (viewType == 100) {
            itemView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.contact_item_friend, parent, false);
            viewHolder = new FriendItemViewHolder(fragment, this, itemView);
            RecyclerView.ViewHolder finalViewHolder = viewHolder;
            itemView.setOnClickListener((view) -> {
                onFriendItemClick(finalViewHolder, view);
            });
            //contact footer
        } else {
            // Types from 200 up map back to footer index viewType minus 200.
            FooterEntry footerItem = (FooterEntry) footerItems.get(viewType - 200);
            itemView = LayoutInflater.from(fragment.getActivity()).inflate(footerItem.layoutId, parent, false);

            try {
                Constructor constructor = footerItem.viewHolderClass.getConstructor(Fragment.class, FriendListAdapter.class, View.class);
                viewHolder = (FooterItemViewHolder) constructor.newInstance(fragment, FriendListAdapter.this, itemView);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                throw new RuntimeException("创建 footer viewHolder 失败了", e.getCause());
            }
            RecyclerView.ViewHolder finalViewHolder = viewHolder;

            itemView.setOnClickListener((view) -> {
                onFooterItemClick(finalViewHolder, view);
            });
        }

        return viewHolder;
    }


    //////////////////////////////////////////////////////////////////////////////////////////////
    // adapter的视图实现
    // 实现头部view的点击，调用listener，将头部view指定到holder的位置上
    private void onHeaderItemClick(RecyclerView.ViewHolder holder, View view) {
        if (listener != null) {
            // The position is read at click time, so headers inserted after this holder was
            // created are still counted.
            int headerIndex = holder.getAdapterPosition();
            listener.onHeaderClick(headerIndex);
        }
    }
    // 实现好友view的点击，调用listener，将好友view指定到holder的位置上
    private void onFriendItemClick(RecyclerView.ViewHolder holder, View view) {
        if (listener != null) {
            int adapterPosition = holder.getAdapterPosition();
            // A holder that is being removed or is not laid out yet has no position, so the click
            // is dropped instead of indexing the friend list.
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return;
            }
            // With 3 headers, a click at adapter position 5 reports friend 2.
            int friendIndex = adapterPosition - getHeaderCount();
            listener.onFriendClick((ContactListItem)friends.get(friendIndex));
        }
    }
    // 实现尾部view的点击，调用listener，将尾部view指定到holder的位置上
    private void onFooterItemClick(RecyclerView.ViewHolder holder, View view) {
        if (listener != null) {
            // With 3 headers and 10 friends, position 14 becomes footer 1.
            int footerIndex = holder.getAdapterPosition() - getHeaderCount() - getFriendListSize();
            listener.onFooterClick(footerIndex);
        }
    }


}
