/*
 * Filter base for the recent-chat source; requestData skips every AlarmItem for which allow
 * returns false.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import alarm.AlarmItem;

/**
 * 最近聊天目标来源过滤器。
 * 用途见抽象类：{@link TargetSourceFilter}说明。<br>
 */
public abstract class TargetSourceFilter4LatestChatting extends TargetSourceFilter<AlarmItem>
{
	@Override
	abstract public boolean allow(AlarmItem target);
}
