/*
 * Holds the current user's group list in one observable list and offers static helpers for the
 * local user's identity and group nicknames. The list is filled from the server by loadGroups
 * (synchronous) or by reloadGroupsAsync, and both end in setGroups. addGroupAt, updateGroup and
 * the remove methods then change it in place, finding groups by a linear scan on g_id.
 * getImageVersion and markImageUpdated together supply the per-group timestamp that
 * GroupAvatarLoader uses as its Glide signature. The static lookups read the logged-in user and
 * the group provider through MyApplication's helper.
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.util.Log;

import chat.GroupListLoadTask;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import app.ui.helper.AppUtils;

import java.util.ArrayList;

import util.StringUtils;

public class GroupCache
{
    private static final String logTag = "f";


    /**
     * 创建「世界频道」公群对象。
     *
     * @return 「世界频道」群对象
     */
    public static GroupEntity createWorldGroup()
    {
        // The world channel has the fixed g_id "-1" and only a name; every other field keeps
        // GroupEntity's defaults.
        GroupEntity g = new GroupEntity();
        g.setG_id("-1");
        g.setG_name("世界频道");
        return g;
    }

    /**
     * 从网络远程获取群组数据。
     *
     * @return HTTP服务器端获取群组信息返回码
     */
    public static DataFromServer fetchGroups(Context context)
    {
        //本地当前用户登陆信息
        UserEntity _local = MyApplication.getInstanceFrom(context).getHelper().getLocalUserInfo();
        // No logged-in user means a fatal error is shown and a failed result is returned without
        // contacting the server.
        if (_local == null)
        {
            AppUtils.showFatalError(context);
            return DataFromServer.createDefaultFailed();
        }

        DataFromServer dfs = HttpRestHelper.queryGroupList(
                _local.getUser_uid());
        return dfs;
    }

    /**
     * 返回当前用户在群里的昵称，如果为空则返回该用户的用户昵称，
     * 如果当前用户信息也不存在则返回空串。
     *
     * @return 当前用户在群里的昵称，如果为空则返回该用户的昵称（不是群昵称）
     */
    public static String getDisplayNickname(Context ctx, String nickname_ingroup)
    {
        boolean i = StringUtils
                .isEmpty(nickname_ingroup, true);
        if (!i)
            return nickname_ingroup;

        //本地当前用户登陆信息
        UserEntity u = MyApplication.getInstanceFrom(ctx).getHelper()
                .getLocalUserInfo();
        if (u != null)
            return u.getNickname();

        return "";
    }

    /**
     * 取出当前用户在指定群的群昵称。
     *
     * @param ctx 上下文对象
     * @param key 群id
     * @return 当前用户在指定群的群昵称，如果为空则返回该用户的用户昵称（不是群昵称），
     * 出错时返回null。
     */
    public static String getGroupNickname(Context ctx, String key)
    {
        try
        {
            // Any exception during the lookup, such as a NullPointerException when the provider is
            // null, is logged and null is returned. A group that is not cached still yields the
            // user's own nickname through getDisplayNickname(ctx, null).
            GroupEntity g = MyApplication.getInstance().getHelper().getGroupsProvider().findGroup(key);
            return g != null ?
                    getDisplayNickname(ctx, g.getNickname_ingroup()) :
                    getDisplayNickname(ctx, null);
        }
        catch (Exception e) {Log.w(logTag, e);}
        return null;
    }

    /**
     * 取群或好友名称：第2个参数过滤后不为空时用第2个参数，否则用第1个参数。
     * @param name 第2个参数为空时使用的名称
     * @param secondName 优先使用的名称
     * @return 选中的名称
     */
    public static String pickName(String name, String secondName)
    {
        // Uses the same emptiness test as getDisplayNickname, so whatever that test treats as
        // empty falls back to name.
        if (StringUtils.isEmpty(secondName, true))
            return name;

        return secondName;
    }

    /**
     * 判断指定用户uid是否是你自已。
     *
     * @param uid 指定用户uid
     * @return true表示uid就是你自已
     */
    public static boolean isSelf(String uid)
    {
        UserEntity u = MyApplication.getInstance().getHelper().getLocalUserInfo();
        // Equality is tested on the local uid, so a null uid argument gives false.
        return u.getUser_uid().equals(uid);
    }

    /**
     * 判断当前用户是否是群主。
     * @param gid 群id
     * @return true表示你是群主
     */
    public static boolean isGroupOwner(String gid)
    {
        GroupEntity g = MyApplication.getInstance().getHelper().getGroupsProvider().findGroup(gid);
        // An unknown gid returns false without calling isSelf.
        if(g != null)
            return isSelf(g.getG_owner_user_uid());
        return false;
    }

    /**
     * 判断索引是否在群列表的有效范围内。
     *
     * @param position 索引
     * @return true表示索引有效
     */
    public boolean isValidIndex(int position)
    {
        // Valid positions run from 0 to size-1: with 3 groups that is 0, 1 and 2, and with an
        // empty list size-1 is -1, so no position passes. This check is what makes removeGroupAt
        // return false for the -1 that indexOfGroup gives for an unknown gid.
        if (position >= 0
                && position <= this.groups.getDataList().size() - 1)
            return true;
        return false;
    }

    //==本地缓存数据结构
    private ArrayListObservable groups = new ArrayListObservable();


    /**
     * 获取指定群的头像最后更新时间戳，用作Glide加载群头像时的签名。
     * @param gid 群id
     * @return 时间戳字符串，没有时返回null
     */
    public String getImageVersion(String gid) {
        GroupEntity g = findGroup(gid);
        // A timestamp of 0 or less counts as never updated and gives a null signature, so Glide
        // keys the group avatar by its URL only.
        if(g != null && g.getGroupImageUpdateTimestamp() > 0)
            return String.valueOf(g.getGroupImageUpdateTimestamp());
        
        return null;
    }

    /**
     * 获取指定的群对象。如果找不到则返回null。
     *
     * @param gid 群id
     * @return 群对象或null
     */
    public GroupEntity findGroup(String gid) {
        ArrayListObservable as = groups;

        if (as != null)
        {
            // Linear scan in list order where the first equal g_id wins; getImageVersion,
            // isGroupOwner, updateGroup and getGroupNickname all depend on it.
            for(GroupEntity e : (ArrayList<GroupEntity>) as.getDataList()) {
                if(e.getG_id().equals(gid))
                    return e;
            }
        }

        return null;
    }

    /**
     * 获取群列表数据对象。
     * <p>
     * 当第二个参数为<code>true</code>时，会通过本类中的{@link #loadGroups(Context)}
     * 方法同步请求服务器获得最新群列表数据，因此此时不能在主线程中调用。
     *
     * @param ctx           上下文对象
     * @param fetchFromServer 是否请求服务器获得最新远程数据
     * @return 群列表数据对象
     */
    public ArrayListObservable getGroups(Context ctx, boolean fetchFromServer)
    {
        if(fetchFromServer) {
            //加载从服务器远程获取的最新群列表数据
            loadGroups(ctx);
        }

        return groups;
    }

    /**
     * 指定群的索引位置。
     *
     * @param gid 指定群的gid
     * @return 指定群的的索引位置，如果找不到则返回-1
     */
    public int indexOfGroup(String gid)
    {
        if (groups == null)
            return -1;

        // Returns the first matching position; addGroupAt and removeGroupEntry use it.
        for (int index = 0; index < groups.getDataList().size(); index++)
        {
            GroupEntity e = (GroupEntity)groups.get(index);
            if (e.getG_id().equals(gid))
                return index;
        }

        return -1;
    }

    /**
     * 判断指定群是否已经存在于当前缓存中。
     *
     * @param gid 指定群的gid
     * @return true表示指定的群已在群列表中，否则不存在
     */
    public boolean containsGroup(String gid)
    {
        ArrayListObservable as = groups;

        if (as != null)
        {
            for(GroupEntity e : (ArrayList<GroupEntity>) as.getDataList()) {
                if(e.getG_id().equals(gid))
                    return true;
            }
        }

        return false;
    }

    /**
     * 在群列表中的指定位置插入一个群；如该群已存在，则插入到已有群的位置上。
     *
     * @param index 群列表中要添加的群的位置
     * @param e 要加入的群
     */
    public void addGroupAt(int index, GroupEntity e)
    {
        String gid = e.getG_id();

        // For an existing gid the new object replaces the cached one at that group's current
        // position, and the index argument is ignored.
        if(this.containsGroup(gid))
        {
            //获得它的索引位置
            int i = this.indexOfGroup(gid);
            // The removal passes false, so it sends no notification itself, and the new object
            // goes back into the same slot.
            this.groups.remove(i, false);
            this.groups.add(i, e);
            return;
        }

        // For a gid not yet cached the index is used as given, so addGroup puts the group at the
        // front.
        groups.add(index , e);
    }

    /**
     * 在群列表的最前面添加一个群。
     *
     * @param e 要加入的群
     */
    public void addGroup(GroupEntity e)
    {
        this.addGroupAt(0, e);
    }

    /**
     * 将一个从服务器端远程加载的群列表信息集合设置到本群缓存中。
     *
     * @param all 要设置的群列表信息集合对象实例
     */
    public void setGroups(ArrayList all)
    {
        // The list is replaced without notification, then observers get one update of type add
        // carrying the last group; an empty list sends none.
        this.groups.putData(all, false);
        if(this.groups.getDataList().size() > 0)
        {
            GroupEntity e = (GroupEntity)groups.get(groups.getDataList().size() - 1);
            ArrayListObservable.UpdateDataToObserver updateOb = new ArrayListObservable.UpdateDataToObserver(
                    ArrayListObservable.UpdateTypeToObserver.add
                    , e);
            groups.notifyObservers(updateOb);
        }
    }

    /**
     * 当群头像被更改时，用本方法把群头像更新时间戳记为当前时间，
     * 该时间戳会作为Glide加载群头像时的签名，从而使Glide不再使用已缓存的原群头像。
     * 群对象为null时不做任何处理。
     * @param g 群对象实例
     */
    public void markImageUpdated(GroupEntity g) {
        if(g != null) {
            //注：此参数被赋为当前的系统时间（毫秒数）
            g.setGroupImageUpdateTimestamp(System.currentTimeMillis());
            Log.v(logTag, "注意：正在刷新群id="+g.getG_id()+", gname="+g.getG_name()+" 的GroupImageUpdateTimestamp！");
        }
    }

    /**
     * 异步重新加载从服务器远程获取的最新群列表数据。
     *
     * @param context 上下文对象
     */
    public void reloadGroupsAsync(Context context)
    {
        new GroupListLoadTask(context)
        {
            // Replaces the cache with the list the task loaded, through setGroups.
            @Override
            protected void onGroupsLoaded(ArrayList uList)
            {
                // 用本次重新加载后的最新数据集合替换缓存数据
                GroupCache.this.setGroups(uList);
            }
        }.execute();
    }

    /**
     * 从服务器端刷新群列表，注意：本方法会同步发起网络请求，<b>不能</b>在主线程中调用。
     *
     * @param ctx 上下文对象
     * @return true表示刷新及加载群数据成功，否则失败
     * @see #setGroups(ArrayList)
     */
    public boolean loadGroups(Context ctx)
    {
        boolean r = true;
        // 通过HTTP服务器获取最新群列表
        DataFromServer dfs = GroupCache.fetchGroups(ctx);
        // A null result and an unsuccessful one both set r false, so getReturnValue is never read
        // from a failed response and the cached list stays as it was.
        if (dfs == null || !dfs.isSuccess())
        {
            r = false;
        }

        if (r)
        {
            String ret = (String) dfs.getReturnValue();

            ArrayList<GroupEntity> _list = HttpRestHelper.parseGroupList(ret);
            this.setGroups(_list);
        }

        return r;
    }

    /**
     * 从群列表中删除指定位置的群。
     * @param index 要删除的群所在的索引位置
     * @param notify 是否立即通知数据观察者
     * @return true表示删除成功，否则失败
     */
    public boolean removeGroupAt(int index, boolean notify)
    {
        // An out-of-range index, including the -1 that removeGroupEntry gets for an unknown gid,
        // returns false without touching the list.
        if(!this.isValidIndex(index))
            return false;

        boolean r = false;

        // A non-null removed element marks success; notify is passed through so the caller decides
        // whether observers hear of the removal.
        Object e = groups.remove(index, notify);
        if(e != null) {
            r = true;
        }
        return r;
    }

    /**
     * 从群列表中删除指定gid对应的的群。
     * @param gid 要删除的群的gid
     * @return true表示删除成功，否则失败
     */
    public boolean removeGroup(String gid)
    {
        //删除后会立即通知观察者数据变化
        return this.removeGroupEntry(gid, true);
    }

    /**
     * Looks up the group's position and hands it to removeGroupAt with the caller's notify flag;
     * removeGroup always passes true.
     */
    public boolean removeGroupEntry(String gid, boolean notify)
    {
        int i = this.indexOfGroup(gid);
        return this.removeGroupAt(i, notify);
    }

    /**
     * 获得当前群总数。
     * @return 群总数
     */
    public int groupCount()
    {
        return groups.getDataList().size();
    }

    /**
     * 用新的群信息更新缓存中同gid的群对象，缓存中没有该群时不做处理。
     * @param newUpdateInfo   新的群信息对象
     */
    public void updateGroup(final GroupEntity newUpdateInfo)
    {
        if(newUpdateInfo!=null)
        {
            // The cached object is changed in place through GroupEntity.update, so the list keeps
            // the same instance and this method sends no observer notification.
            GroupEntity oldGInfo = findGroup(newUpdateInfo.getG_id());
            if(oldGInfo != null) {
                oldGInfo.update(newUpdateInfo);
            }
        }
    }
}
