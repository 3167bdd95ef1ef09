/*
 * Creates filters that decide, item by item, whether a group, friend, group member or recent-chat
 * entry may be offered as a target. Each filter is an anonymous implementation whose allow method
 * captures the factory arguments and returns false to drop an item. Some filters drop the
 * processed entity only under certain scene codes, others drop it in every case, and the member
 * filter drops the logged-in user.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import alarm.AlarmItem;

/**
 * {@link TargetSourceFilter}接口的工厂方法类。
 * <p>
 * 此类中的方法所创建的{@link TargetSourceFilter}都被预定义好了业务过滤逻辑，可
 * 用于一些实用场景。
 * 
 */
public abstract class TargetSourceFilterFactory
{
	private final static String TAG = TargetSourceFilterFactory.class
			.getSimpleName();

	/**
	 * Lets the anonymous filters below log under this class's simple name.
	 */
	static String getTag()
	{
		return TAG;
	}

	/**
	 * 根据指定参数创建用于过滤群的过滤器。
	 * <p>
	 * 当currentPN为2时，过滤掉ID等于processedEntityID的群。
	 * 
	 * @param currentPN 目前应用所属业务场景标识
	 * @param processedEntityID 需要被过滤掉的群ID
	 * @return
	 */
	public static TargetSourceFilter4Group createGroupFilter(
			final int currentPN, final String processedEntityID)
	{
		return new TargetSourceFilter4Group()
		{
			@Override
			public boolean allow(GroupEntity originalData)
			{
				// Only scene code 2 excludes anything; with code 0 and ID g1, a group g1 is still
				// allowed, and a null ID allows every group.
				if (currentPN == 2)
				{
					if (processedEntityID != null)
					{
						if (processedEntityID.equals(originalData.getG_id()))
							return false;
					}
				}
				return true;
			}
		};
	}

	/**
	 * 根据指定参数创建用于过滤好友的过滤器。
	 * <p>
	 * 当currentPN为0或1时，过滤掉ID等于processedEntityID的好友。
	 * 
	 * @param currentPN 目前应用所属业务场景标识
	 * @param processedEntityID 需要被过滤掉的好友ID
	 * @return
	 */
	public static TargetSourceFilter4Friend createFriendFilter(
			final int currentPN, final String processedEntityID)
	{
		return new TargetSourceFilter4Friend()
		{
			@Override
			public boolean allow(UserEntity originalData)
			{
				// Codes 0 and 1 drop the friend whose uid equals the ID; code 2, or a null ID,
				// lets every friend through.
				if (currentPN == 0 || currentPN == 1)
				{
					if (processedEntityID != null)
					{
						if (processedEntityID.equals(originalData.getUser_uid()))
							return false;
					}
				}
				return true;
			}
		};
	}

	/**
	 * 过滤掉指定好友ID。
	 *
	 * @param currentPN
	 * @param processedEntityID
	 * @return
	 */
	public static TargetSourceFilter4Friend createFriendExcludeFilter(
			final int currentPN, final String processedEntityID)
	{
		return new TargetSourceFilter4Friend()
		{
			@Override
			public boolean allow(UserEntity originalData)
			{
				// The comparison starts from the item's uid, so each item needs a non-null uid; a
				// null ID matches nothing and keeps all friends.
				return !originalData.getUser_uid().equals(processedEntityID);
			}
		};
	}


	/**
	 * 过滤掉指定群ID。
	 *
	 * @param currentPN
	 * @param processedEntityID
	 * @return
	 */
	public static TargetSourceFilter4Group createGroupExcludeFilter(
			final int currentPN, final String processedEntityID)
	{
		return new TargetSourceFilter4Group()
		{
			@Override
			public boolean allow(GroupEntity originalData)
			{
				// Logs every checked group at error level, with its ID and the excluded ID.
				Log.e(getTag(), "##################originalData.getG_id()="+originalData.getG_id()+", toId="+processedEntityID);

				// Each item needs a non-null group ID; a null excluded ID keeps all groups.
				return !originalData.getG_id().equals(processedEntityID);
			}
		};
	}


	public static TargetSourceFilter4GroupMember createGroupMemberFilter(
			final Context context)
	{
		return new TargetSourceFilter4GroupMember()
		{
			@Override
			public boolean allow(GroupMemberEntity originalData)
			{
				// Any exception while reading the logged-in user is logged as a warning, and the
				// member is then allowed.
				try
				{
					String cruLoginUID = MyApplication.getInstance().getHelper().getLocalUserInfo().getUser_uid();
					// 过滤掉当前登录用户自己
					if (originalData.getUser_uid().equals(cruLoginUID))
						return false;
				} catch (Exception e)
				{
					Log.w(getTag(), e);
				}
				return true;
			}
		};
	}

	public static TargetSourceFilter4LatestChatting createLatestChattingFilter(
			final int currentPN, final String processed_toid)
	{
		return new TargetSourceFilter4LatestChatting()
		{
			@Override
			public boolean allow(AlarmItem item)
			{
				// 只保留类型为8、4、9的项，并过滤掉指定的目标
				if (item.getAlarmType() != 8
						&& item.getAlarmType() != 4
						&& item.getAlarmType() != 9)
				{
					return false;
				}

				// Among the kept types, only the entry whose data ID equals processed_toid is
				// dropped; each item's data ID must be non-null.
				return !item.getDataId().equals(processed_toid);
			}
		};
	}
}
