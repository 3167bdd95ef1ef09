/*
 * Pager over the user's own gift package, showing each gift held with its price and quantity,
 * eight per page, and switching to an empty-state panel when the total is zero. loadGiftPackage
 * turns a GiftInPackageMeta into grid items, splits them into page grids, builds indicators for
 * the pages, hands both to the pager and then refreshes the total. Whenever a page adapter's data
 * changes, that adapter recomputes the total across all pages, and the received-gift observer
 * rebuilds everything from new metadata. Tapping a gift opens the gift screen for the local user;
 * subclasses supply only how the total appears in the title.
 */
package com.selsatec.chat.logic.chat_friend.gift;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.helper.ActivityIntents;

import com.selsatec.android.widget.SimpleViewPager;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftInPackage;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;
import com.selvanor.chat.http.logic.dto.UserEntity;

import util.OrderedMap;
import util.StringUtils;

import widget.SimpleGridView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public abstract class GiftPackageViewPager
    extends SimpleViewPager
{
    /**
     * Set in the constructor. The observer uses it to reload, and item selection uses it to start
     * the gift screen.
     */
    protected Activity activity = null;

    /**
     * Expects data as an array holding a String ident at index 0 and the new GiftInPackageMeta at
     * index 1; any other shape fails the casts. The whole package view is rebuilt from that meta.
     */
    private Observer receivedGiftObserver = new Observer()
    {
        @Override
        public void update(Observable observable, Object data)
        {
            Object[] oo = (Object[])data;
            String giftIdent = (String)oo[0];
            GiftInPackageMeta giftMeta = (GiftInPackageMeta)oo[1];
            //* 强制刷新礼物包界面
            loadGiftPackage(activity, giftMeta);
        }
    };

    protected SimpleGridView.ItemClickListener createPackageClickListener(
        Activity context, Object giftInPauackgeObj)
    {
        // Null or non-GiftInPackage click objects are ignored, so only package gifts trigger
        // selection.
        return new SimpleGridView.ItemClickListener(giftInPauackgeObj)
        {
            @Override
            public void onItemClick(Object obj)
            {
                if(obj != null && (obj instanceof GiftInPackage))
                {
                    GiftInPackage git = (GiftInPackage)obj;
                    onGiftPackageSelected(git);
                }
            }
        };
    }

    protected SimpleGridView createPackageGridView(
        Activity           context
        , ArrayList<SimpleGridView.GridItem> childsData)
    {
        return new SimpleGridView(context
            , R.layout.chatting_gift_package_gridview
            , R.id.chatting_gift_package_gridview_id
            , R.layout.chatting_gift_package_gridview_item
            , R.id.chatting_gift_package_gridview_item_nameView
            , R.id.chatting_gift_package_gridview_item_imageView
            , childsData)
        {
            @Override
            protected SimpleGridView.GridAdapter createAdapter(Activity c
                , int vid
                , int textViewId, int imageViewId
                , ArrayList data)
            {
                GiftPackageGridAdapter b = new GiftPackageGridAdapter(c
                    , vid, textViewId, imageViewId){
                    // Any data change on one page refreshes the title count and the empty state
                    // from the sum over every page, not only this one.
                    @Override public void notifyDataSetChanged()
                    {
                        super.notifyDataSetChanged();
                        //* 刷新礼物数量显示
                        updateGiftCountView(getAllGiftsQuantity());
                    }
                };
                b.setListData(data);
                return b;
            }
        };
    }

    /**
     * Adapter for one page. getTotalQuantity sums the quantities on this page only, and
     * getAllGiftsQuantity adds those sums across all pages.
     */
    private abstract class GiftPackageGridAdapter extends SimpleGridView.GridAdapter
    {
        public int getTotalQuantity()
        {
            ArrayList<SimpleGridView.GridItem> listData = this.listData;
            int giftCount = 0;
            if(listData != null)
            {
                for(SimpleGridView.GridItem a : listData)
                {
                    // Null items are skipped, but each non-null item's data must be a
                    // GiftInPackage or the cast fails. Example: items with quantities 2, 0 and 5
                    // give 7.
                    if(a != null)
                    {
                        GiftInPackage gip = (GiftInPackage)a.getData();
                        giftCount += gip.getQuantity();
                    }
                }
            }
            return giftCount;
        }

        public GiftPackageGridAdapter(Activity context, int resource
            , int textViewResourceId, int imageViewResourceId)
        {
            super(context, resource, textViewResourceId, imageViewResourceId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            boolean newInstance = convertView == null;

            //* 获取对应位置的数据对象
            SimpleGridView.GridItem cur = (SimpleGridView.GridItem)listData.get(position);
            GiftInPackage item = (GiftInPackage)cur.getData();

            // Only a null convertView is inflated; a recycled view has all four fields overwritten
            // below.
            if(newInstance)
                convertView = layoutInflater.inflate(itemResId, null);

            TextView name_tv = (TextView)convertView.findViewById(textViewResId);
            ImageView imageView = (ImageView)convertView.findViewById(imageViewResId);

            TextView price_tv = (TextView)convertView.findViewById(
                R.id.chatting_gift_package_gridview_item_priceView);
            TextView count_tv = (TextView)convertView.findViewById(
                R.id.chatting_gift_package_gridview_item_countView);

            name_tv.setText(item.getGift_name());
            GiftsMeta.showGiftDrawable(context, imageView, item.getRes_drawable_id());
            price_tv.setText(String.valueOf(item
                .getPrice()));
            count_tv.setText(String.valueOf(item
                .getQuantity()));

            return convertView;
        }
    }

    protected void onGiftPackageSelected(GiftInPackage gpackage)
    {
        if(gpackage != null)
        {
            // Nothing happens when there is no local user info, because the intent needs the user
            // uid.
            UserEntity cui = MyApplication.getInstanceFrom(this.activity).getHelper().getLocalUserInfo();
            if(cui != null)
            {
                String userUid = cui.getUser_uid();
                String idName = gpackage.getGift_ident();
                this.activity.startActivity(
                    ActivityIntents.createGiftIntent(this.activity, userUid, idName));
            }
        }
    }

    /**
     * Items follow the OrderedMap's key order, so the grid shows gifts in the order the meta holds
     * them. Each item's click listener carries the GiftInPackage it stands for.
     */
    protected ArrayList<SimpleGridView.GridItem> createPackageItems(Activity activity
        , GiftInPackageMeta giftMeta)
    {
        ArrayList<SimpleGridView.GridItem> items = new ArrayList<SimpleGridView.GridItem>();

        OrderedMap giftMap = giftMeta.getGiftsInPackageData();
        ArrayList<String> giftIdList = giftMap.getKeys();

        for(String id : giftIdList)
        {
            GiftInPackage giftInfo = (GiftInPackage)giftMap.getValue(id);

            SimpleGridView.GridItem _item;
            //* 礼物“项”数据对象
            _item = new SimpleGridView.GridItem(
                createPackageClickListener(activity, giftInfo)
                , giftInfo.getGift_name()
                , null);
            items.add(_item);
        }

        return items;
    }

    protected ArrayList<SimpleViewPager.DefaultPaggerIndicatorImageView> createPackageIndicators(
        Activity activity
        ,int itemCount
        , int perPageSize)
    {
        ArrayList<DefaultPaggerIndicatorImageView> urlViewItems = new ArrayList<DefaultPaggerIndicatorImageView>();
        // loadGiftPackage calls this with the same item count and page size that it passes to
        // splitPackagePages. One indicator is built for each page counted by
        // StringUtils.calcPageCount.
        int pageSize = StringUtils.calcPageCount(itemCount, perPageSize);

        //** 构建indicators
        for(int i = 0; i < pageSize; i++)
        {
            DefaultPaggerIndicatorImageView mImageView = new DefaultPaggerIndicatorImageView(activity){
                @Override
                public void setIndicatorSelected(boolean isSelected)
                {
                    // Each indicator swaps between the selected and unselected icon as
                    // setIndicatorSelected is called.
                    this.setImageResource(isSelected ? R.drawable.chatting_morefunc_pager_indicator_selected_icon : R.drawable.chatting_morefunc_pager_indicator_unselected_icon);
                }
            };

            //* 添加到indicator列表中
            urlViewItems.add(mImageView);
        }

        return urlViewItems;
    }

    protected ArrayList<SimpleGridView> splitPackagePages(Activity activity
        , ArrayList<SimpleGridView.GridItem> items
        , int perPageNum)
    {
        // Splits items into consecutive chunks of perPageNum, each wrapped by
        // createPackageGridView. Example with 19 items and 8 per page: i=8 closes items 0-7, i=16
        // closes items 8-15, and i=18, the last index, closes items 16-18, giving three pages.
        // perPageNum must be positive because the modulo divides by it. An empty list yields no
        // pages.
        ArrayList<SimpleGridView> viewItems = new ArrayList<SimpleGridView>();

        //**拆分gridview：依据规定的每页对象个数，把一个items集合拆分为多个子页
        //* 数据拆包，“子页”数据对象集合
        ArrayList<SimpleGridView.GridItem> childsData = null;

        //* 数据拆包
        for(int i = 0; i < items.size(); i++)
        {
            //**每当到了（perPageNum）的整数位，则表示上一页显示的数据对象封包完成了，则需要新建子页数据集合
            //* 开始拆包之准备工作： 新建一个“子页”数据对象集合
            if(i % perPageNum == 0)
            {
                // childsData is null only at i=0, when there is no earlier page to close.
                if(childsData != null)
                    viewItems.add(this.createPackageGridView(activity, childsData));

                childsData = new ArrayList<SimpleGridView.GridItem>();
            }

            //* “子页”数据对象集合中添加对应的数据对象
            childsData.add(items.get(i));

            //* 如果已经到列表集合的最后一个了，但还未够一页显示规定数目，也算！
            if(i == items.size() - 1)
                viewItems.add(this.createPackageGridView(activity, childsData));
        }

        return viewItems;
    }

    public void updateGiftCountView(int quantity)
    {
        //* 设置礼物总数
        setGiftCountTitle(quantity);

        //* 如果没有礼物，则显示“没有礼物哟”提示
        View rootView = rootLayout.findViewById(R.id.chatting_gift_package_viewpager_rl);
        View nullView = rootLayout.findViewById(R.id.chatting_gift_package_null_ll);

        // A total of zero or less hides the pager and shows the empty-gift panel instead.
        if(quantity > 0)
        {
            rootView.setVisibility(View.VISIBLE);
            nullView.setVisibility(View.GONE);
        }
        else
        {
            rootView.setVisibility(View.GONE);
            nullView.setVisibility(View.VISIBLE);
        }
    }

    protected abstract void setGiftCountTitle(int quantity);

    public void loadGiftPackage(Activity activity
        , GiftInPackageMeta giftMeta)
    {
        // Builds every page afresh from the meta on each call, so the same path serves the first
        // load and the observer's refresh.
        ArrayList<SimpleGridView.GridItem> items = createPackageItems(activity, giftMeta);

        //* 构建N个gridview（每页8个）
        //* N个gridview对象将被添加到这个集合中
        ArrayList<SimpleGridView> viewItems = splitPackagePages(activity, items, 8);

        //** 构建indicators
        ArrayList<DefaultPaggerIndicatorImageView> indicatorItems = createPackageIndicators(activity, items.size(), 8);

        //* 设置所有页数据到ViewPager，让它显示出来！
        setPages(viewItems, indicatorItems);

        //* 刷新礼物数量显示，有两层意思：
        //* 1. 数量的显示；
        //* 2. 缺省的提示信息显示
        updateGiftCountView(getAllGiftsQuantity());
    }

    public GiftPackageViewPager(Activity activity)
    {
        super(activity, R.layout.chatting_gift_package_viewpager, R.id.chatting_gift_package_viewpager_layoutBottom, R.id.chatting_gift_package_viewpager_viewPager);

        // Assigned after super returns, so the field is still null while the superclass
        // constructor runs.
        this.activity = activity;
    }

    /**
     * Casts every pager view to SimpleGridView with a GiftPackageGridAdapter, so it holds only for
     * pages made by createPackageGridView. With no pages the total is 0.
     */
    public int getAllGiftsQuantity()
    {
        int allGiftCount = 0;
        ArrayList<View> views = this.getViews();
        for(View v : views)
        {
            SimpleGridView d = (SimpleGridView)v;
            GiftPackageGridAdapter adapter = (GiftPackageGridAdapter)d.getGridViewAdapter();
            allGiftCount+=adapter.getTotalQuantity();
        }
        return allGiftCount;
    }

    /**
     * 为礼物包监听礼物变更API（GiftToolsUI）
     */
    public Observer getReceivedGiftObserverForGiftToolsUI()
    {
        return receivedGiftObserver;
    }
}
