/*
 * Gives each message type two list view-type indexes for BaseChatAdapter, one for incoming and one
 * for outgoing rows. The constructor reads the constants declared in MsgType by reflection and
 * maps each value to its field's position. getItemViewTypeIndex adds the map size for outgoing
 * rows, and getViewTypeTotal returns twice the size. getInstance creates the shared instance on
 * first call.
 */
package app.chat.adapter;

import android.util.Log;

import com.selvanor.chat.im.dto.MsgType;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * 聊天消息列表itemType计算与获取器.
 */
public class MessageViewTypeManager {
    private static final String LOG_TAG = "l";

    private static MessageViewTypeManager instance = null;
    /**
     * 消息类型常量值到其索引的映射。
     */
    private HashMap typeIndexMap = new HashMap();

    public static MessageViewTypeManager getInstance()
    {
        if(instance == null)
            instance = new MessageViewTypeManager();
        return instance;
    }

    public MessageViewTypeManager()
    {
        try {
            // The holder supplies an object for Field.getInt; interface constants are static, so
            // the object itself is not read.
            MsgTypeHolder holder = new MsgTypeHolder();
            Field f[] = MsgType.class.getDeclaredFields();
            for(int i = 0; i < f.length; i++)
            {
                // The key is the constant value and the value is its position in getDeclaredFields
                // order; if reflection fails midway, the map keeps the entries put so far.
                this.typeIndexMap.put(f[i].getInt(holder), i);
                Log.i(LOG_TAG
                        , "【聊天列表type管理器】>>>> 聊天消息类型常量名=" + f[i].getName()
                                + ", 常量值=" + f[i].getInt(holder)
                                + ", 索引值=" + i);
            }

        } catch(Exception e) {
            Log.e(LOG_TAG, "【聊天列表type管理器】【致命错误！】在自动计算聊天列表itemType和itemCount过程中发生错误，请检查您的 com.selvanor.chat.im.dto.MsgType 接口中定义的常量值！", e);
        }
    }

    /**
     * 获得正确的聊天消息列表itemtype的值.
     * 发送项的itemtype排在所有接收项之后。
     *
     * @param msgType
     * @param isOutgoing
     * @return
     */
    public int getItemViewTypeIndex(int msgType, boolean isOutgoing)
    {
        try
        {
            if(isOutgoing)
                return ((Integer)this.typeIndexMap.get(msgType)).intValue() + this.typeIndexMap.size();// 发送项排在所有接收项之后
            else
                return ((Integer)this.typeIndexMap.get(msgType)).intValue();// 接收项则是原数值
        } catch (Exception e)
        {
            Log.e(LOG_TAG, "【聊天列表type管理器】【致命错误！】getItemViewType()时发生错误，请检查您的 com.selvanor.chat.im.dto.MsgType 接口中定义的常量值！",e);
            return 0;
        }
    }

    /**
     * 获得系统自动计算的itemViewType的个数（发送项和接收项各一套）.
     *
     * @return
     */
    public int getViewTypeTotal()
    {
        return this.typeIndexMap.size() * 2;
    }



    public class MsgTypeHolder implements MsgType {

    }
}
