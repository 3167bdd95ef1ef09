package com.selsatec.chat.logic.chat_root.targetchoose;

import com.selvanor.chat.http.logic.dto.GroupMemberEntity;

/**
 * 群成员目标来源过滤器。
 * 用途见抽象类：{@link TargetSourceFilter}说明。
 */
public abstract class TargetSourceFilter4GroupMember extends TargetSourceFilter<GroupMemberEntity>
{
}
