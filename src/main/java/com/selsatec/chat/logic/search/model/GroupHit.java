/*
 * Pairs a matched GroupEntity with an int index. Both are set once in the constructor and only
 * read through getters.
 */
package com.selsatec.chat.logic.search.model;

import com.selvanor.chat.http.logic.dto.GroupEntity;

/**
 * 群组搜索命中结果数据Bean对象.
 */
public class GroupHit {
    /**
     * 被命中的群组对象
     */
    private GroupEntity group;

    private int index;


    public GroupEntity getGroup() {
        return group;
    }

    public int getIndex() {
        return index;
    }

    /**
     * 构造方法
     *
     * @param group
     * @param index
     */
    public GroupHit(GroupEntity group, int index) {
        this.group = group;
        this.index = index;
    }
}
