/*
 * Turns per-module search results into one RecyclerView list. submitResult() adds rows for each
 * module: up to three rows unless the module shows all, plus a "see more" row (viewType 1) when
 * rows were cut. It also maps the module's viewType to the module. Creating, binding and clicking
 * a row look up the owning module by viewType, or for "see more" rows by parentType. The module
 * then builds the ViewHolder, renders the data or handles the click. clearAll() empties both the
 * rows and the map, so a module must be submitted again before its rows can be shown.
 */
package com.selsatec.chat.logic.search.impl;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.search.model.ListItem;
import com.selsatec.chat.logic.search.model.SearchResult;
import com.selsatec.chat.logic.search.viewholder.SeeMoreViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import searchmodule.SearchModule;

/**
 * 将最新查询结果集合展现到列表上.
 */
public class SearchResultListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = "SearchResultListAdapter";
    // search modules, key is view type.
    // 检索结果子模块集合，key是实现子模块各自定义的viewType
    private final HashMap moduleByViewType = new HashMap<>();
    // list to render result.
    // 用于最终在列表中列出UI的列表数据集合
    private final List items = new ArrayList<>();
    /**
     * Not used by the adapter itself. It is passed to every module callback (create, bind, item
     * click, more click).
     */
    private final Fragment fragment; //搜索结果所在的Fragment

    /**
     * True for 0 to size-1; with 4 rows, 0 to 3 pass. This rejects -1, the value
     * getAdapterPosition() gives when the holder is not bound to a row.
     */
    private boolean isValidPosition(int position) {
        return position >= 0 && position <= items.size() - 1;
    }

    /**
     * Returns null when no result with this viewType was submitted since the last clearAll().
     */
    private SearchModule getModule(int viewType) {
        return (SearchModule) moduleByViewType.get(viewType);
    }

    /**
     * The row's position is read when the click happens, not when the row was bound. This way a
     * reused holder acts on the row it shows now.
     */
    private void processOnClick(RecyclerView.ViewHolder viewHolder, View view) {
        // 获取点击item所对应的数据索引

        int position = viewHolder.getAdapterPosition();
        if (!isValidPosition(position)) { //验证position是否合法
            Log.w(TAG,"processOnClick\u65f6\uff0c\u65e0\u6548\u7684position="+position);
            return;
        }
        // 取到本次点击对应的数据对象
        ListItem dataItem = (ListItem) items.get(position);
        if(dataItem==null) {
            Log.w(TAG,"processOnClick\u65f6\uff0c\u65e0\u6548\u7684dataItem="+dataItem);
            return;
        }

        // A "see more" row carries no data. Its owning module is found through the parentType set
        // in submitResult(), and that module handles the more click.
        if(viewHolder instanceof SeeMoreViewHolder) {//判断当前点击所在的item是 “查看更多”
            int parentViewType = dataItem.getParentType();
            SearchModule module = getModule(parentViewType);
            if(module !=null) {
                module.onMoreClick(fragment,view);   //查看更多响应事件

            } else

                Log.w(TAG,"processOnClick\u65f6\uff0c\u65e0\u6548\u7684parentViewType="+ parentViewType +"\uff0c\u901a\u8fc7\u5b83\u83b7\u53d6\u5230\u7684module=null!");

        } else {//非“查看更多”，则执行的是搜索结果RecyclerView单击处理事件
            // 获取点击的数据对象类型，以便从从检索子模块集合中获得本对象所对应的实现子模块对象
            int viewType = dataItem.getViewType();
            // A content row's own viewType is the module's viewType, so the module handles the
            // click with the row's data object.
            SearchModule module = getModule(viewType);
            if(module != null) {
                // 调用实现子模块的点击响应事件方法，在子模块中实现进一步处理
                // 传参：fragment,viewHolder,被点击的View，单击的数据对象dataItem
                module.onItemClick(fragment, viewHolder, view,dataItem.getData());
            } else
                Log.w(TAG,"processOnClick\u65f6\uff0c\u65e0\u6548\u7684viewType="+viewType+"\uff0c\u901a\u8fc7\u5b83\u83b7\u53d6\u5230\u7684module=null!");
        }
    }

    /**
     * The click listener keeps a reference to the holder. processOnClick can then look up its
     * current position each time.
     */
    private void bindClickListener(final RecyclerView.ViewHolder viewHolder, View v) {

        // 把RecyclerView中每一个子项的点击事件，统一设置为绑定processOnClick()内部处理
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                processOnClick(viewHolder, v);

            }
        });
    }

    /**
     * submit result to list ui.
     * 提交最新的一次搜索结果给列表展现层。每次调用此方法时，都是一个检索子模块的检索结果，
     * 一个实现子模块执行一次，就notify一次。 （详见DataSourceViewModel中的代码）
     *
     * @param result 最新查询的子模块查询结果
     */
    public void submitResult(SearchResult result) {
        // Nothing is added or announced for an empty result, so the list is left as it was.
        if (result.getResults() == null || result.getResults().isEmpty()) {
            Log.d(TAG,"submitSearResult\u65f6\uff0c\u67e5\u8be2\u7ed3\u679c\u662f\u7a7a\u7684\uff0cresult.result="+result.getResults());
            return;
        }
        // 本次实际加入列表的Item数
        int addCount = 0;
        // 插入前的数据总量（本方法每次只提交一部分新结果，但结果会被累加到列表的数据集合中去）
        int startIndex = items.size();
        // 子模块的搜索结果viewType类型值
        int contentViewType = result.getModule().getViewType();

        // 把结果对象写到“数据源”集合中（非展示全部时最多3条）
        for (int i = 0; i < result.getResultCount() && (result.getModule().isShowAll() || i < 3); i++) {
            // Marks only the first row of each module's block. For example, a module with 2
            // results gives rows (first=true) then (first=false).
            boolean first = i == 0; //是否第一项
            Object dataObject = result.getResults().get(i); //数据对象
            //contentViewType:子模块viewType值；first：结果是否第一个；dataObject：数据对象
            items.add(new ListItem(contentViewType, first, dataObject));
            addCount++;
        }
        // For example, 5 results without show-all add rows 0 to 2 plus a "see more" row, so
        // addCount is 4. If 7 rows were already in the list, notifyItemRangeInserted(7, 4)
        // follows.
        if (!result.getModule().isShowAll() && result.getResultCount() > 3) {
            // 非展示全部且结果多于3条时，追加“查看更多”条目（viewType为1）
            ListItem seeMoreDataItem = new ListItem(1, false, null);
            // used save the content view type.
            // 使用parentType变量来存放从哪个子模块跳过来的
            seeMoreDataItem.setParentType(contentViewType);

            // The "see more" row always comes last in its module's block.
            items.add(seeMoreDataItem);
            addCount++;
        }
        // 以viewType为key保存结果子模块的实际对象
        moduleByViewType.put(contentViewType, result.getModule()); //子模块存Map
        // notify ui.
        notifyItemRangeInserted(startIndex, addCount);
    }

    /**
     * 清空全局搜索结果界面中所有的查询结果（但注意：此方法并不清空Adapter对象哦），包括下面这些动作：
     *     <ul>
     *         <li> 清空：结果的“数据源”集合</li>
     *         <li> 清空：结果对象的“子模块-引用”集合</li>
     *         <li> 清空：结果界面中的所有数据，就是调用notifyDataSetChanged()刷新以显示为空</li>
     *     </ul>
     */
    public void clearAll() {
        // Clears the module map together with the rows. Otherwise stale modules would still answer
        // for their viewTypes.
        items.clear();
        moduleByViewType.clear();
        // notify ui.
        notifyDataSetChanged();  //让界面更新为空
    }

    /**
     * 构造方法：检索结果对象适配器。
     *
     * @param fragment 搜索结果所在的Fragment（【关注】它用于透传给具体的搜索子模块实现）
     */
    public SearchResultListAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Counts every row, "see more" rows included.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Return the view type of the item at position for the purposes of view recycling.
     *
     * @param position position to query
     * @return the view type of the item, or -1 if the position or its item is invalid
     */
    @Override
    public int getItemViewType(int position) {
        // An out-of-range position or a null row gives -1.
        if(isValidPosition(position)) {
            // 取得本position对应的数据对象，如果有效则返回其对应的viewType。
            ListItem dataItem = (ListItem) items.get(position);
            if(dataItem != null)
                return dataItem.getViewType();
            else
                return -1;
        } else {
            Log.w(TAG,"getItemViewType\u65f6\uff0c\u65e0\u6548\u7684position="+position);
            return -1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // bind item's view with data.
        // 取本position对应的dataItem，以便于viewType中得到子模块的实际对象，并最终交给子模块对象渲染
        ListItem dataItem = (ListItem) items.get(position);
        if(dataItem != null) {
            // "See more" rows show the description text of the owning module.
            if(dataItem.getViewType() == 1) { //渲染成“查看更多”
                int parentViewType = dataItem.getParentType();
                SearchModule parentModule = getModule(parentViewType);
                if(parentModule != null) {
                    // The cast holds because onCreateViewHolder builds a SeeMoreViewHolder for
                    // viewType 1.
                    SeeMoreViewHolder seeMoreVH = (SeeMoreViewHolder) viewHolder;
                    // render "see more" layout item.
                    // 渲染：“查看更多”Item
                    seeMoreVH.setDescription(parentModule.getMoreDescription());
                } else {
                    Log.w(TAG,"onBindViewHolder\u65f6\uff0c\u65e0\u6548\u7684parentViewType="+parentViewType+"\uff0c\u901a\u8fc7\u5b83\u83b7\u53d6\u5230\u7684parentModule=null!");
                }
            } else {//渲染具体检索结果的dataItem对应的对象
                // Any other viewType is treated as a module's viewType, and that module renders
                // the data and the first flag.
                int viewType = dataItem.getViewType();
                SearchModule module = getModule(viewType);
                if(module != null) {
                    // render content.
                    // 直接交给具体的子模块去实现渲染
                    module.onBindViewHolder(fragment, viewHolder, dataItem.getData(), dataItem.isFirst());
                } else {
                    Log.w(TAG,"onBindViewHolder\u65f6\uff0c\u65e0\u6548\u7684viewType="+viewType+"\uff0c\u901a\u8fc7\u5b83\u83b7\u53d6\u5230\u7684module=null!");
                }
            }
        } else {
            Log.w(TAG,"onBindViewHolder\u65f6\uff0c\u65e0\u6548\u7684position="+position+"\uff0c\u901a\u8fc7\u5b83\u83b7\u53d6\u5230\u7684dataItem=null!");
        }
    }

    /**
     * 检索结果中一个条目被呈现，所使用的ViewHolder构造过程。
     *
     * @param viewGroup ViewHolder父容器
     * @param viewType 构造所使用的界面类型（区别主要是，检索结果界面和“查看更多”所显示的界面是不同的）
     * @return 使用SearchModule.onCreateViewHolder()方法返回的实现子模块实际使用的ViewHolder（也就是说，统一在子模块中实现）
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // 如果是“查看更多”item（viewType为1）
        if(viewType == 1) {
            // create "see more" layout item.
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.search_result_item_see_more, viewGroup, false);
            // For viewType 1 the adapter inflates the "see more" layout itself. Every other
            // viewType's holder is created by the module registered for that viewType.
            SeeMoreViewHolder seeMoreViewHolder = new SeeMoreViewHolder(view);
            // 设置点击监听：点击时通过本VH获取所展现的位置并进一步获取到本次点击所对应的数据
            bindClickListener(seeMoreViewHolder, view);
            return seeMoreViewHolder;
        } else {//否则：使用某子模块内实现的“检索结果界面对应的UI”所在的viewholder
            // create content layout item with data type id.
            SearchModule module = (SearchModule) moduleByViewType.get(viewType);
            // 这里返回的是子模块实现的ViewHolder对象，然后通过bindClickListener设置点击监听
            RecyclerView.ViewHolder createdViewHolder = module.onCreateViewHolder(fragment,viewGroup, viewType);
            // Module holders get the same click routing on their root itemView.
            bindClickListener(createdViewHolder, createdViewHolder.itemView);
            return createdViewHolder;
        }
    }

}
