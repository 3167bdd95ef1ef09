/*
 * Keeps the current user's friend list in memory twice: as an observable list that views watch,
 * and as a ConcurrentHashMap from user_uid to the same entity for direct lookups. Friends come
 * from the server through fetchFriends. That happens synchronously in loadFriends (also reached
 * through getFriends(ctx, true)) or in the background through reloadFriendsAsync, and both paths
 * end in setFriends, which replaces the list and rebuilds the map. addFriendAt and
 * removeFriendEntry change both structures together so they stay in step. getFriend and
 * containsFriend scan the list, while getCachedFriend and hasCachedFriend consult only the map.
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.util.Log;

import chat.FriendListLoadTask;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import app.ui.helper.AppUtils;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class FriendCache
{
    private static final String logTag = "c";
    /**
     * The field is final, so every reload goes through this one instance, and callers of
     * getFriends keep holding the object that setFriends later refills.
     */
    protected final ArrayListObservable friends = new ArrayListObservable();
    /**
     * 好友uid到好友对象的索引，用于按uid快速查找缓存中的好友。
     */
    protected ConcurrentHashMap friendMap = new ConcurrentHashMap();

    /**
     * 从网络远程获取当前用户的好友列表数据。
     *
     * @return HTTP服务器端获取好友信息返回码
     */
    public static DataFromServer fetchFriends(Context context)
    {
        //本地当前用户登陆信息
        UserEntity _local = MyApplication.getInstanceFrom(context).getHelper().getLocalUserInfo();

        // With no logged-in user there is no uid to query, so a fatal error is shown and a failed
        // result is returned instead of calling the server.
        if (_local == null)
        {
            AppUtils.showFatalError(context);
            return DataFromServer.createDefaultFailed();
        }

        DataFromServer dfs = HttpRestHelper.queryFriendList(
                MyApplication.getInstanceFrom(context).getHelper()
                        .getLocalUserInfo()
                        .getUser_uid());

        return dfs;
    }

    /**
     * 删除指定索引位置的好友。
     *
     * @param index 要删除的好友在集合中的索引号
     * @param uid   要删除的好友的user_uid，该uid在好友map中的数据也会一并被删除
     * @param notify 是否立即通知数据观察者
     * @return true表示删除此好友成功，否则失败
     */
    private boolean removeFriendEntry(int index, String uid, boolean notify)
    {
        boolean r = false;
        // The list's remove reports the removed element, and only a non-null value makes this
        // return true; the map entry for uid is dropped whether or not the list removal found
        // anything.
        Object rs = friends.remove(index, notify);
        if (rs != null)
        {
            r = true;
        }
        friendMap.remove(uid);

        return r;
    }

    /**
     * 根据fuid好友uid从本地缓存列表中获取指定好友的信息。
     *
     * @param fuid 指定好友的user_uid
     * @return 指定fuid的好友的本地缓存信息，找不到则返回null
     * @see #getCachedFriend(String)
     */
    public UserEntity getFriend(String fuid) {
        ArrayListObservable as = friends;

        if (as != null)
        {
            // Linear scan of the list in order, so the first entry with a matching uid wins;
            // unlike getCachedFriend, this reflects the list and not the map.
            for(UserEntity e : (ArrayList<UserEntity>) as.getDataList()) {
                if(e.getUser_uid().equals(fuid))
                    return e;
            }
        }

        return null;
    }

    /**
     * 从好友map中获取指定friend的缓存数据，中途不会从服务器端获取。
     * 如果找不到该friend的缓存，将返回null。
     *
     * @param fuid 指定好友的user_uid
     * @return 指定fuid的好友的本地缓存信息
     */
    public UserEntity getCachedFriend(String fuid)
    {
        return (UserEntity)friendMap.get(fuid);
    }

    /**
     * 指定好友的索引位置。
     *
     * @param fuid 指定好友的user_uid
     * @return 指定好友的在集合中的索引位置，如果找不到则返回-1
     */
    public int indexOfFriend(String fuid)
    {
        if (friends == null)
            return -1;

        // Returns the first matching position; addFriendAt and removeFriend use it to locate an
        // existing entry.
        for (int index = 0; index < friends.getDataList().size(); index++)
        {
            UserEntity _u = (UserEntity)friends.get(index);
            if (_u.getUser_uid().equals(fuid))
                return index;
        }

        return -1;
    }

    /**
     * 获取好友列表数据对象。
     * <p>
     * 当第二个参数为<code>true</code>时，会通过本类中的{@link #loadFriends(Context)}
     * 方法同步请求服务器获得最新好友列表数据，因此此时不能在主线程中调用。
     *
     * @param ctx            上下文对象
     * @param fetchFromServer 是否请求服务器获得最新远程数据
     * @return 好友列表数据对象
     */
    public ArrayListObservable getFriends(Context ctx, boolean fetchFromServer)
    {
        if(fetchFromServer) {
            //加载从服务器远程获取的最新好友列表数据
            loadFriends(ctx);
        }

        return friends;
    }

    /**
     * 判断指定好友是否已经存在于当前缓存列表中。
     *
     * @param fuid 指定好友的user_uid
     * @return true表示指定的好友已在好友列表中，否则不存在
     */
    public boolean containsFriend(String fuid)
    {
        ArrayListObservable as = friends;

        if (as != null)
        {
            for(UserEntity e : (ArrayList<UserEntity>) as.getDataList()) {
                if(e.getUser_uid().equals(fuid))
                    return true;
            }
        }

        return false;
    }

    /**
     * 判断指定好友是否已经存在于好友map中。
     *
     * @param fuid 指定好友的user_uid
     * @return true表示指定的好友已在好友map中，否则不存在
     */
    public boolean hasCachedFriend(String fuid)
    {
        return friendMap.containsKey(fuid);
    }

    /**
     * 设置所有好友的状态为离线状态。
     */
    public void setAllOffline()
    {
        ArrayListObservable as = friends;
        if (as != null)
        {
            // Only the cached entities are changed; nothing here notifies observers, so views
            // refresh only when some other call sends a notification.
            for(UserEntity e : (ArrayList<UserEntity>) as.getDataList()) {
                e.offline();
            }
        }

    }

    /**
     * 在好友列表中的指定位置添加一个好友，如该好友已存在则先删除老的数据。
     *
     * @param index  好友表中要添加的好友的位置
     * @param friend 要加入的好友
     */
    public void addFriendAt(int index, UserEntity friend)
    {
        String uid = friend.getUser_uid();

        // Removing the old entry first keeps a uid from appearing twice in the list, and that
        // removal notifies observers. The index then applies to the shortened list: with [A, B,
        // C], addFriendAt(0, B2) removes B at 1, leaving [A, C], and inserts B2 at 0 to give [B2,
        // A, C].
        if(this.containsFriend(uid))
        {
            //获得它的索引位置
            int i = this.indexOfFriend(uid);
            if(i != -1)
                //从数据模型中删除
                this.removeFriendAt(i, uid);
            Log.d(logTag, uid+"已存在好友列表中，本次将先将老的从数据模型中删除后，再继续正常逻辑。");
        }

        friends.add(index , friend);
        // The put comes after the list insert, so the map now points to the new object rather than
        // the one just removed.
        friendMap.put(uid, friend);
    }

    /**
     * 在好友列表的最前面添加一个好友。
     *
     * @param friend 要加入的好友
     */
    public void addFriend(UserEntity friend)
    {
        this.addFriendAt(0, friend);
    }

    /**
     * 将一个从服务器端远程加载的好友列表信息集合设置到本好友缓存中。
     *
     * @param all 要设置的好友列表信息集合对象实例
     */
    public void setFriends(ArrayList all)
    {
        // The data is placed without notification, and observers then get a single update of type
        // unknow carrying the last element; an empty list produces no notification at all.
        this.friends.putData(all, false);
        if(this.friends.getDataList().size() > 0)
        {
            ArrayListObservable as = friends;
            ArrayListObservable.UpdateDataToObserver updateOb = new ArrayListObservable.UpdateDataToObserver(
                    ArrayListObservable.UpdateTypeToObserver.unknow
                    , as.get(as.getDataList().size() - 1));
            friends.notifyObservers(updateOb);
        }

        // Null elements are skipped for the map but stay in the observable list.
        friendMap.clear();
        for(UserEntity e : (ArrayList<UserEntity>)all) {
            if(e != null)
                friendMap.put(e.getUser_uid(), e);
        }
    }

    /**
     * 异步重新加载从服务器远程获取的最新好友列表数据。
     *
     * @param context 上下文对象
     */
    public void reloadFriendsAsync(Context context)
    {
        new FriendListLoadTask(context)
        {
            // The task hands over the list it loaded, and it goes through setFriends, the same
            // replacement path that loadFriends uses.
            @Override
            protected void onFriendsLoaded(ArrayList uList)
            {
                // 用本次重新加载后的最新数据集合替换缓存数据
                FriendCache.this.setFriends(uList);
            }
        }.execute();
    }

    /**
     * 从服务器端刷新好友列表，注意：本方法会同步发起网络请求，<b>不能</b>在主线程中调用。
     *
     * @param ctx 上下文对象
     * @return true表示刷新及加载好友数据成功，否则失败
     * @see #setFriends(ArrayList)
     */
    public boolean loadFriends(Context ctx)
    {
        // 通过HTTP服务器获取最新好友列表
        DataFromServer dfs = FriendCache.fetchFriends(ctx);
        // A null result and an unsuccessful one both count as failure, which leaves the cached
        // list and map untouched.
        boolean r = (dfs != null && dfs.isSuccess());

        if (r)
        {
            // On success the return value is the raw response string, which is parsed into
            // entities before it replaces the cache.
            String ret = (String)dfs.getReturnValue();

            ArrayList<UserEntity> _list = HttpRestHelper.parseFriendList(ret);
            this.setFriends(_list);
        }

        return r;
    }

    /**
     * 从好友列表中删除指定位置的好友。
     * @param index 要删除的好友所在的索引位置
     * @param fuid 要删除的好友的user_uid
     * @return true表示删除成功，否则失败
     */
    public boolean removeFriendAt(int index, String fuid)
    {
        //删除后会立即通知观察者数据变化
        return this.removeFriendEntry(index, fuid, true);
    }

    /**
     * 从好友列表中删除指定的fuid好友uid所对应的好友。
     * @param fuid 要删除的好友的user_uid
     * @return true表示删除成功，否则失败
     */
    public boolean removeFriend(String fuid)
    {
        // indexOfFriend gives -1 for a uid that is not in the list, and that index goes to
        // removeFriendAt as it is.
        int i = this.indexOfFriend(fuid);
        return this.removeFriendAt(i, fuid);
    }

    /**
     * 获得当前好友总数。
     * @return 好友总数
     */
    public int friendCount()
    {
        // Counts list entries; the map can hold fewer when the loaded list contained nulls.
        return friends.getDataList().size();
    }
}
