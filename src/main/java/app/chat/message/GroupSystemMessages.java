/*
 * Records incoming group messages locally and turns local group events into system notices in the
 * chat. receiveGroupMessage is the single sink. It applies revoke commands, stores other messages
 * through the group messages provider, plays a sound, raises a notification and updates the unread
 * alarm list. The notice builders compose Chinese text, wrap it with
 * MsgBody4Group.constructGroupSystenMsgBody and push it through that same path with alerts and
 * sound off. GroupChatSender uses storeParentedMessage for its own outgoing records.
 */
package app.chat.message;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.im.dto.MsgBody4Group;
import com.selvanor.chat.im.dto.QuoteMeta;

import java.util.ArrayList;

import app.ui.helper.AppPrefs;
import app.ui.helper.AppUtils;
import app.ui.helper.NotificationHelper;
import app.ui.helper.SoundPlayer;
import util.StringUtils;
import chatui.GroupOperationLogger;

public abstract class GroupSystemMessages
{
    /**
     * Tag for the revoke trace log.
     */
    private static final String logTag = "a";
    
	/**
	 * serverMessageId becomes the stored record's protocol fingerprint and is null for local
	 * notices. withAlert gates the system notification and ringing gates the sound; both also need
	 * AppPrefs.isMsgNotify for this group.
	 */
	public static void receiveGroupMessage(Context context, String serverMessageId, String chattingGroup, String GroupMemberUserId, MsgBody4Group messageBody, long serverTimestamp, boolean withAlert
            , boolean ringing, QuoteMeta quote)
	{
		
		int messageType = messageBody.getTy();
		
		boolean _hasItAtMe = false;
		
		int unreadCountDelta = 0;
		
        // 91 为消息撤回指令
        if(91 == messageType)
        {
            Log.i(logTag, "【这是消息撤回指令，马上处理撤回逻辑】 ==> msgType="+messageType+"，fingerPrint = "+serverMessageId+"，messageContent="+messageBody.getM());
            
            // A revoke creates no chat record. The revoke is applied, the alarm entry is refreshed
            // with zero unread increment and no @-mention, and the method returns.
            GroupOperationLogger.processRevokeMessage(2, serverMessageId, chattingGroup, messageBody.getM());

			if (GroupEntity.isWorldChat(chattingGroup))
				MyApplication.getInstanceFrom(context).getHelper().getAlarmCache().notifyGuestMessage(messageBody, unreadCountDelta);
			else
				MyApplication.getInstanceFrom(context).getHelper().getAlarmCache().upsertGroupAlarm(messageBody.getTy(), chattingGroup, GroupMemberUserId, messageBody.getNickName(), messageBody.getM(), serverTimestamp, unreadCountDelta
                        , _hasItAtMe);
            return;
        }
        
        //sqlite存储消息记录
        Message message = MessageExt.prepareChatMessageData_incoming(messageBody.getF(), messageBody.getNickName(), messageBody.getM(), context, serverTimestamp > 0 ? serverTimestamp : AppUtils.getCurrentTimeMillis(), messageBody.getTy());
        
        // A null result skips storage, but the sound, notification and alarm steps below still
        // run.
        if(message != null)
        {
            message.setFingerPrintOfProtocal(serverMessageId);
            message.setFingerPrintOfParent(messageBody.getParentFp());
            message.setQuoteMeta(quote);
            
            MyApplication.getInstanceFrom(context).getHelper().getGroupMessagesProvider().addMessage(context, chattingGroup, message);
        }
        

        if ((ringing) && (AppPrefs.isMsgNotify(context, chattingGroup)))
            SoundPlayer.playMessageSound(context);
		
		// Example: if the group open on screen is this message's group, no notification is shown,
		// the unread delta stays 0 and hasItAtMe stays false. For any other group, or with none
		// open, the @-list is checked and the delta becomes 1.
		boolean isRefreshChattingUI_forMine = (MyApplication.getInstanceFrom(context).getHelper().getCurrentChattingGroupId() != null) && (MyApplication.getInstanceFrom(context).getHelper().getCurrentChattingGroupId().equals(chattingGroup));
		if (!isRefreshChattingUI_forMine)
		{
            _hasItAtMe = AppUtils.isUserInList(messageBody.getAt());
			if ((withAlert) && (AppPrefs.isMsgNotify(context, chattingGroup)))
				NotificationHelper.showGroupChatMessage(context,  GroupEntity.isWorldChat(chattingGroup),messageBody.getTy(), messageBody.getM(), messageBody.getNickName(), chattingGroup, GroupMemberUserId);
			unreadCountDelta = 1;
		}
		
		// World-channel alarms go through notifyGuestMessage. Other groups upsert an alarm row
		// with the raw serverTimestamp, which may be 0, plus the delta and the @ flag.
		if (GroupEntity.isWorldChat(chattingGroup))
			MyApplication.getInstanceFrom(context).getHelper().getAlarmCache().notifyGuestMessage(messageBody, unreadCountDelta);
		else
			MyApplication.getInstanceFrom(context).getHelper().getAlarmCache().upsertGroupAlarm(messageBody.getTy(), chattingGroup, GroupMemberUserId, messageBody.getNickName(), messageBody.getM(), serverTimestamp, unreadCountDelta
                    , _hasItAtMe);
	}

    /**
     * Makes the message its own parent by copying its protocol fingerprint, then stores it under
     * groupId and returns the same instance.
     */
    public static Message storeParentedMessage(Context context, String groupId, Message message)
    {
        message.setFingerPrintOfParent(message.getFingerPrintOfProtocal());

        //sqlite存储消息记录
        MyApplication.getInstanceFrom(context).getHelper().getGroupMessagesProvider().addMessage(context, groupId, message);

        return message;
    }
    
    /**
     * Builds a system-type body and feeds it into receiveGroupMessage as if it had arrived, with
     * no server id and no quote; nothing is transmitted from here.
     */
    public static void sendSystemMessage(Context context, String groupId, String GroupMemberUserId, String text, long serverTimestamp, boolean withAlert
            , boolean ringing)
    {
        MsgBody4Group msgBody = MsgBody4Group.constructGroupSystenMsgBody(groupId, text);

        receiveGroupMessage(context, null, groupId, GroupMemberUserId, msgBody, serverTimestamp, withAlert, ringing, null);
    }

    public static void sendGroupRenamedNotice(Context context, String groupId, String newName)
    {
        // Example: newName "Team" gives 你已将群名修改为"Team". newName is also passed on as the member
        // user id argument.
        String text = "你已将群名修改为\""+newName+"\"";
        
        sendSystemMessage(context, groupId, newName, text, 0, false, false);
    }
    
    public static void sendJoinGroupNotice(Context context, int join_type, String share_nickname, String groupId, String GroupMemberUserId, int member_num)
    {
    	// join_type 0 selects the QR-code wording and any other value the group-card wording.
    	// Example: 0, "Ann", 5 gives 你通过扫描"Ann"分享的二维码加入群聊，当前群聊参与者共5人。
    	if(join_type == 0){
	    	StringBuilder sb = new StringBuilder();
	    	sb.append("你通过扫描");
	    	// An empty nickname drops both the quoted name and 分享的.
	    	if(!StringUtils.isEmpty(share_nickname, true)){
	    		sb.append("\""+share_nickname+"\"");
				sb.append("分享的");
	    	}
	    	sb.append("二维码加入群聊");

	    	// member_num of 0 or below drops the count clause.
	    	if(member_num > 0)
	    	{
				sb.append("，当前群聊参与者共" + member_num + "人");
	    	}
	    	sb.append("。");
	    	sendSystemMessage(context, groupId, GroupMemberUserId, sb.toString(), 0, false, false);
    	}
    	else{
	    	StringBuilder sb = new StringBuilder();
	    	sb.append("你通过");
	    	if(!StringUtils.isEmpty(share_nickname, true)){
	    		sb.append("\""+share_nickname+"\"");
	    		sb.append("分享的");
	    	}
	    	sb.append("群名片加入群聊");

	    	if(member_num > 0)
	    	{
				sb.append("，当前群聊参与者共" + member_num + "人");
	    	}
	    	sb.append("。");
	    	sendSystemMessage(context, groupId, GroupMemberUserId, sb.toString(), 0, false, false);
    	}
    }
    public static void sendMembersInvitedNotice(Context context, ArrayList<GroupMemberEntity> members, String groupId, String invitor)
    {
    	// An empty list produces no notice, and a null list throws NullPointerException here. Only
    	// the first nickname is named: three members, first "Bob", give 你邀请"Bob 等" 3人加入了群聊.
    	int size = members.size();
    	if(size > 0)
    	{
	    	StringBuilder sb = new StringBuilder();
	    	
	    	if(size>1)
	    		sb.append("你邀请\"").append(members.get(0).getNickname()).append(" 等\" ").append(size).append("人");
	    	else
	    		sb.append("你邀请\"").append(members.get(0).getNickname()).append("\"");
	    	
	    	sb.append("加入了群聊");
	    	
	    	sendSystemMessage(context, groupId, invitor, sb.toString(), 0, false, false);
    	}
    }
    public static void sendMembersRemovedNotice(Context context, ArrayList<GroupMemberEntity> members, String groupId, String operator)
    {
    	// Same shape as the invite notice: two members, first "Bob", give 你将"Bob 等" 2人移出了本群; an
    	// empty list gives nothing.
    	int size = members.size();
    	if(size > 0)
    	{
	    	StringBuilder sb = new StringBuilder();
	    	
	    	if(size>1)
	    		sb.append("你将\"").append(members.get(0).getNickname()).append(" 等\" ").append(size).append("人");
	    	else
	    		sb.append("你将\"").append(members.get(0).getNickname()).append("\"");
	    	
	    	sb.append("移出了本群");
	    	
	    	sendSystemMessage(context, groupId, operator, sb.toString(), 0, false, false);
    	}
    }

    public static void sendOwnerTransferNotice(Context context, String newOwnerName, String groupId, String previousOwnerName)
    {
    	// A null new owner name produces no notice; previousOwnerName is passed as the member user
    	// id.
    	if(newOwnerName != null)
    	{
	    	StringBuilder sb = new StringBuilder();
	    	
    		sb.append("你已将群主权限转让给\"").append(newOwnerName).append("\"");
	    	
	    	sendSystemMessage(context, groupId, previousOwnerName, sb.toString(), 0, false, false);
    	}
    }
}
