/*
 * One row of the search result list. viewType names the owning module's viewType, or 1 for a "see
 * more" row. For such a row, parentType (0 until set) holds the owning module's viewType. first
 * marks a module's first row. data holds the module's raw result object, and is null for "see
 * more" rows.
 */
package com.selsatec.chat.logic.search.model;

/**
 * 搜索结果中数据项
 */
public class ListItem{

    /**
     * 标识自已属于哪个视图类型，值为1时表示“查看更多”条目
     */
    private int viewType;
    /**
     * 标识自已属于哪个父视图类型
     */
    private int parentType = 0;

    /**
     * 标识自已是不是第一条搜索结果
     */
    private boolean first ;
    /**
     * 数据项对象
     */
    private Object data;


    public Object getData() {
        return data;
    }

    public int getParentType() {
        return parentType;
    }

    public int getViewType() {
        return viewType;
    }

    public boolean isFirst() {
        return first;
    }

    public void setParentType(int parentType) {
        this.parentType = parentType;
    }

    /**
     * 构造方法
     *
     * @param viewType
     * @param first
     * @param data
     */
    public ListItem(int viewType, boolean first, Object data) {
        this.viewType = viewType;
        this.first = first;
        this.data = data;
    }
}
