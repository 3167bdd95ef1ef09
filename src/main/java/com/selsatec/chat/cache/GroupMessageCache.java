/*
 * Specializes MessageCache for group chat. Each gid's in-memory message list is capped by trimming
 * its oldest entries, and messages are saved to and deleted from the local database through
 * GroupChatMessageDao, always scoped by the logged-in user's uid. Each of the four database
 * methods opens the DAO, performs its operation and closes it in a finally block, logging failures
 * instead of throwing them. loadHistory fills a list from stored messages after purging expired
 * rows, and saveMessage skips the world channel so only real groups are stored.
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.chat.db.GroupChatMessageDao;

import java.util.ArrayList;

import util.ReflectUtils;

public class GroupMessageCache extends MessageCache
{
    private static String logTag = "e";

    /**
     * 是否溢出指定聊天key的聊天消息缓存区（每页10行，最多5页）。
     *
     * @param key 群聊gid
     * @return true表示指定聊天key的聊天消息缓存区已经超出最大页数、否则未超出
     */
    private boolean isOverflowing(Context ctx, String key)
    {
        // Integer division makes this test size >= 60: 59 / 10 is 5 and does not overflow, while
        // 60 / 10 is 6 and does, so a list grows to 60 before any trimming.
        return (this.getObservable(ctx, key).getDataList().size()
                / 10) > 5;
    }

    /**
     * 裁剪消息缓存，只保留最新的50条消息。调用前应先用
     * <code>isOverflowing(ctx, key)</code>方法确保有需要裁剪操作时才执行！
     *
     * @param key 群聊gid
     * @see #isOverflowing(Context, String)
     */
    private void trimMessages(Context ctx, String key)
    {
        ArrayListObservable aSet = this.getObservable(ctx, key);

        Log.d(logTag, "【群聊】trim前的消息总数="+this.getObservable(ctx, key).getDataList().size()+"[1]");

        //拟保留消息列表的记录数上限值（最大页数 * 每页行数）
        int shouldLastPageRows = 5 * 10;
        //删除掉不该保留的最老的消息
        int shouldDelCount = aSet.getDataList().size() - shouldLastPageRows;
        // With 60 messages shouldDelCount is 10, and removeRange(0, 10) drops indices 0 to 9,
        // leaving the last 50; with 50 or fewer nothing is removed.
        if (shouldDelCount > 0)
        {
            //ArrayList.removeRange是protected方法，因而通过反射调用
            ReflectUtils.invokeMethod(
                              ArrayList.class, aSet.getDataList()
                    , "removeRange"
                    , new Class[]{Integer.TYPE, Integer.TYPE}
                    , new Object[]{new Integer(0), new Integer(shouldDelCount)}
                    , true);
        }

        Log.d(logTag, "【群聊】trim后的消息总数="+this.getObservable(ctx, key).getDataList().size()+"[2]");
    }

    @Override
    protected void deleteLocalMessages(Context ctx, String key)
    {
        //本地当前用户登陆信息
        UserEntity _local = MyApplication.getInstanceFrom(ctx).getHelper().getLocalUserInfo();
        // Without a logged-in user or a key there is nothing to scope the delete by, so the method
        // returns silently.
        if (_local == null || key == null)
            return;

        // 数据访问类实例
        GroupChatMessageDao dao = null;
        try
        {
            dao = GroupChatMessageDao.getInstance(ctx);
            // 打开数据库连接
            dao.openDatabase();
            //从数据库中删除消息
            dao.deleteMessagesByGid(_local.getUser_uid(), key);
        }
        catch (Exception e)
        {
            Log.w(logTag, e);
        }
        finally
        {
            if (dao != null)
            {
                try
                {
                    // Closing is attempted whenever an instance was obtained, even if opening or
                    // deleting failed, and any error from close is swallowed.
                    dao.close();
                }
                catch (Exception es){}
            }
        }
    }

    @Override
    protected void deleteLocalMessage(Context ctx, String fingerPrintOfProtocal)
    {
        //本地当前用户登陆信息
        UserEntity _local = MyApplication.getInstanceFrom(ctx).getHelper().getLocalUserInfo();
        if (_local == null || fingerPrintOfProtocal == null)
            return;

        // 数据访问类实例
        GroupChatMessageDao dao = null;
        try
        {
            dao = GroupChatMessageDao.getInstance(ctx);
            // 打开数据库连接
            dao.openDatabase();
            //从数据库中删除聊天记录
            dao.deleteMessagesByFingerPrint(_local.getUser_uid(), fingerPrintOfProtocal);
        }
        catch (Exception e)
        {
            Log.w(logTag, e);
        }
        finally
        {
            if (dao != null)
            {
                try
                {
                    dao.close();
                }
                catch (Exception es){}
            }
        }
    }

    @Override
    protected void loadHistory(Context ctx, ArrayListObservable targetData, String key)
    {
        if (targetData == null)
            return;

        //本地当前用户登陆信息
        UserEntity _local = MyApplication.getInstanceFrom(ctx).getHelper().getLocalUserInfo();
        if (_local == null)
            return;

        // 数据访问类实例
        GroupChatMessageDao dao = null;
        try
        {
            dao = GroupChatMessageDao.getInstance(ctx);
            // 打开数据库连接
            dao.openDatabase();
            // Expired rows for this group are deleted before loading, so they never enter the
            // list.
            dao.deleteExpiredByGid(_local.getUser_uid(), key);
            ArrayList<Message> hisms = dao.loadRecentMessages(_local.getUser_uid(), key);
            // After the time marking, each loaded message is inserted at position 0 without
            // notification, which reverses the order: hisms [m0, m1, m2] ends up as [m2, m1, m0]
            // ahead of anything already in targetData.
            if(hisms != null && hisms.size()>0) {
                // Walks from the end toward the front and gives markTopTime each message paired
                // with the one after it in hisms; the last message is paired with null.
                for (int index = hisms.size() - 1; index >= 0; index--) {
                    Message me = hisms.get(index);
                    Message old = index == hisms.size()-1 ? null : hisms.get(index + 1);
                    //结合相邻的消息标记时间显示
                    MessageCache.markTopTime(me, old);
                }

                // 缓存到结果数据集中
                for(Message m : hisms)
                    targetData.insert(0, m, false);
            }
        }
        catch (Exception e)
        {
            Log.w(logTag, e);
        }
        finally
        {
            if (dao != null)
            {
                try
                {
                    dao.close();
                }
                catch (Exception es){}
            }
        }
    }

    @Override
    public void addMessage(Context ctx, String key, Message chatMsg)
    {
        // Trimming happens before the parent adds the message, so at 60 messages the list is cut
        // to 50 and then becomes 51.
        boolean b = isOverflowing(ctx, key);
        Log.d(logTag, "【群聊】当前消息总数="+this.getObservable(ctx, key).getDataList().size()+", 允许的每页行数=10, 最大页数=5, 是否溢出？"+b);
        if(b)
        {
            //删除掉不该保留的消息列表
            trimMessages(ctx, key);
        }

        //调用父类方法保存消息对象
        super.addMessage(ctx, key, chatMsg);
    }

    @Override
    protected void saveMessage(Context ctx, String key, Message message)
    {
        //「世界聊天」不需要保存本地聊天记录！
        if(GroupEntity.isWorldChat(key))
            return;

        //本地当前用户登陆信息
        UserEntity _local = MyApplication.getInstanceFrom(ctx).getHelper().getLocalUserInfo();
        if (_local == null)
            return;

        // 数据访问类实例
        GroupChatMessageDao dao = null;
        try
        {
            dao = GroupChatMessageDao.getInstance(ctx);
            // 打开数据库连接
            dao.openDatabase();
            // 保存消息
            dao.saveMessage(_local.getUser_uid(),
                    key, message);
        }
        catch (Exception e)
        {
            Log.w(logTag, e);
        }
        finally
        {
            if (dao != null)
            {
                try
                {
                    dao.close();
                }
                catch (Exception es){}
            }
        }
    }

    /**
     * 通过父消息指纹查找本地缓存消息中的某条消息对象。
     * @param gName 聊天key（群id）
     * @param fp 父消息指纹
     * @return 如果找到则返回实例，否则返回null
     */
    public Message findMessageByParentFingerprint(String gName, String fp)
    {
        // A null fingerprint returns null at once; otherwise fp.equals is used, so messages with
        // no parent fingerprint are simply skipped.
        if (fp == null) {
            return null;
        }

        // Reads the parent's observables map directly by key, so a gid with no entry there returns
        // null.
        ArrayListObservable as = (ArrayListObservable) observables.get(gName);
        if (as != null && as.getDataList().size() > 0)
        {
            for (Message msg : (ArrayList<Message>)as.getDataList())
            {
                if(fp.equals(msg.getFingerPrintOfParent()))
                    return msg;
            }
        }

        return null;
    }
}
