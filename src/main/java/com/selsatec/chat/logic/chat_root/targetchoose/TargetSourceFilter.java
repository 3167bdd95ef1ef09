package com.selsatec.chat.logic.chat_root.targetchoose;

import java.io.Serializable;

/**
 * Decides which items of a target source (recent chats, friends, groups, group members) the
 * target chooser lists. Filters travel to TargetChooseActivity inside the Intent, hence Serializable.
 */
public abstract class TargetSourceFilter<T> implements Serializable
{
	/** Returns true to list the item as a target, false to leave it out. */
	public abstract boolean allow(T target);
}
