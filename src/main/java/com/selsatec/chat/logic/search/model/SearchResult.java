package com.selsatec.chat.logic.search.model;

import java.util.List;

import searchmodule.SearchModule;

/**
 * <B>功能说明: 搜索结果对象 </B>
 */
public class SearchResult {

    /**
     * 当前搜索的命中结果的真正归属的模块对象
     */
    private SearchModule module;
    /**
     * 当前搜索命中的结果数据: result is a list not a single object.
     */
    private List results;

    /**
     * 构造方法
     *
     * @param module
     * @param results
     */
    public SearchResult(SearchModule module, List results) {
        // results may be null or empty; getResultCount then returns 0, and the adapter skips such
        // results.
        this.module = module;
        this.results = results;
    }

    public SearchModule getModule() {
        return module;
    }

    public List getResults() {
        return results;
    }

    /**
     * 获取搜索命中的结果总记录数.
     *
     * @return 结果数，结果为null时返回0
     */
    public int getResultCount() {
        // A null list counts as 0 rows, so loops bounded by this count never run on it.
        return results != null ? results.size() : 0;
    }
}
