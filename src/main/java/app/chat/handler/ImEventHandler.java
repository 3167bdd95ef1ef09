/*
 * Receives IM channel packets and call events and routes them. onMessageReceived switches on the
 * numeric typeu and hands each packet to a ChatMessageHandler method or to the local notify
 * methods, passing along whichever Observer the UI registered through the setters. onReceiveEvent
 * packs the event id and sender account into an Android Message and posts it to handler, which
 * handles only ids 1 and 2. The Observer fields start as null and are read only at dispatch time,
 * so a setter must run before the matching event arrives for its observer to be used.
 */
package app.chat.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.vc.sdk.iface.IReceiveEventListener;

import imevent.MessageEventListener;

import java.util.Observer;

import app.chat.notify.ChatMsgSender;
import app.ui.helper.NotificationHelper;

/**
 * IM通道数据上的消息收发实时事件本地回调实现类。
 */
public class ImEventHandler implements MessageEventListener, IReceiveEventListener
{
	private static final String TAG = ImEventHandler.class.getSimpleName();
	
	/** 当前上下文对象 */
	private Context context = null;

	/** 收到视频呼叫请求时回调的监听器 */
	private Observer contactObserver = null;
	/** 收到语音呼叫请求时回调的监听器之一 */
	private Observer videoStateObserver = null;
	/** 收到语音呼叫请求时回调的监听器之二 */
	private Observer videoStopObserver = null;
	/** 视频呼叫被对方同意时回调的监听器 */
	private Observer videoCallOutObserver = null;
	/** 视频呼叫被取消时回调的监听器 */
	private Observer voiceHangupObserver = null;
	/** 实时语音呼叫被对方同意时回调的监听器 */
	private Observer realTimeVoiceCallOutObserver = null;
	/** 语音呼叫被取消时回调的监听器 */
	private Observer voiceCallObserver = null;
	/** 点对点聊天消息处理时回调的监听器之一 */
	private Observer groupVoiceObserver = null;
	/** 点对点聊天消息处理时回调的监听器之二 */
	private Observer realTimeVideoObserver = null;
	
	/**
	 * handler is a field initializer using Looper.myLooper(), so it binds to the looper of the
	 * thread that runs this constructor.
	 */
	public ImEventHandler(Context context)
	{
		super();
		this.context = context;
	}

	@Override
	public void onMessageReceived(String fingerPrintOfProtocal, String userId, String dataContent, int typeu)
	{
		// An exception from any branch is caught and logged at the end, so it never propagates
		// back to whoever delivered the packet.
		try {
            Log.d(TAG, "[typeu=" + typeu + "] IM通道收到来自对象" + userId
                    + "的数据dataContent=" + dataContent + "，fingerPrintOfProtocal=" + fingerPrintOfProtocal);
            // 上线通知
            if (typeu == 1) {
                ChatMessageHandler.setUserOnline(context, dataContent);
            }
            // 下线通知
            else if (typeu == 2) {
                ChatMessageHandler.setUserOffline(dataContent);
            }
            //------------------------------------------------------------面向陌生人消息处理
            else if (typeu == 43) {
                ChatMessageHandler.handleGuestMessage(context, fingerPrintOfProtocal, dataContent);
            }
            //------------------------------------------------------------群聊相关消息处理
            else if (typeu == 45) {
                ChatMessageHandler.handleGroupChatMessage(context, fingerPrintOfProtocal, dataContent);
            }
            // 被邀请加入了一个新的群
            else if (typeu == 46) {
                ChatMessageHandler.onInvitedToGroup(context, dataContent);
            }
            else if (typeu == 47) {
                ChatMessageHandler.handleGroupSystemMt47(context, userId, dataContent);
            }
            else if (typeu == 48) {
                ChatMessageHandler.handleGroupSystemMt48(context, userId, dataContent);
            }
            else if (typeu == 49) {
                ChatMessageHandler.handleGroupSystemMt49(context, userId, dataContent);
            }
            else if (typeu == 50) {
                ChatMessageHandler.handleGroupSystemMt50(context, userId, dataContent);
            }
            // 群的名称被修改
            else if (typeu == 51) {
                ChatMessageHandler.onGroupNameChanged(context, dataContent);
            }
            // 服务器出错
            else if (typeu == 6) {
                // passThroughText runs twice on the same payload, once for the log and once for
                // the notification.
                Log.e(TAG, ChatMsgSender.passThroughText(dataContent));
                NotificationHelper.showServerError(context, ChatMsgSender.passThroughText(dataContent));
            }
            //------------------------------------------------------------好友相关消息
            // 好友请求消息
            else if (typeu == 7) {
                ChatMessageHandler.onFriendRequest(context, dataContent);
            }
            // 好友被添加消息
            else if (typeu == 10) {
                ChatMessageHandler.onFriendAdded(context, dataContent);
            }
            // 好友请求被拒绝消息
            else if (typeu == 12) {
                ChatMessageHandler.onFriendRequestRejected(context, dataContent);
            }
            //------------------------------------------------------------视频(VIDEO)聊天相关消息处理
            // 视频聊天结束消息
            else if (typeu == 14) {
                ChatMessageHandler.onVideoChatEnd(context, dataContent);
            }
            // 从视频切换为语音
            else if (typeu == 15) {
                ChatMessageHandler.onVideoSwitchToAudio(context, dataContent);
            }
            // 从语音切换为视频
            else if (typeu == 16) {
                ChatMessageHandler.onVideoSwitchToVideo(context, dataContent);
            }
            // 视频呼叫响应
            else if (typeu == 19) {
                // Unlike typeu 20, this path extracts the payload with passThroughContent and
                // calls only videoCallOutObserver. A null extraction makes notifyVideoAgree return
                // early.
                notifyVideoAgree(ChatMsgSender.passThroughContent(dataContent));
            }
            // 视频呼叫同意
            else if (typeu == 20) {
                ChatMessageHandler.onVideoCallAgreed(context, dataContent, videoCallOutObserver);
            }
            // 视频呼叫过来
            else if (typeu == 17) {
                // contactObserver is passed here; setContactObserver must have run beforehand or
                // null is handed on.
                ChatMessageHandler.onVideoCallRequest(context, dataContent, contactObserver);
            }
            // 视频呼叫取消
            else if (typeu == 18) {
                ChatMessageHandler.onVideoCallCancel(context, dataContent, voiceHangupObserver);
            }
            //------------------------------------------------------------语聊(VOICE)相关消息处理
            // 语音通话结束消息
            else if (typeu == 35) {
                ChatMessageHandler.onVoiceChatEnd(context, dataContent);
            }
            // 语音呼叫同<意
            else if (typeu == 34) {
                ChatMessageHandler.onVoiceCallAgreed(context, dataContent, realTimeVoiceCallOutObserver);
            }
            // 语音呼叫请求
            else if (typeu == 31) {
                // videoStopObserver may hold the observer set through setChatOpenObserver, since
                // both setters write that field.
                ChatMessageHandler.onVoiceCallRequest(context, dataContent, videoStateObserver, videoStopObserver);
            }
            // 语音呼叫取消
            else if (typeu == 32) {
                ChatMessageHandler.onVoiceCallCancel(context, dataContent, voiceCallObserver);
            }
            //------------------------------------------------------------点对点(ONE TO ONE)聊天相关消息处理
            // 点对点聊天消息
            else if (typeu == 3) {
                // Only this branch gets the sender's userId and the fingerprint together, along
                // with two observers.
                ChatMessageHandler.handleOneToOneChat(context, userId,
                        fingerPrintOfProtocal, dataContent, groupVoiceObserver, realTimeVideoObserver);
            } else {
                // Unknown typeu values are logged and dropped; nothing is thrown.
                Log.e(TAG, "【非法】来自" + userId + "的未定义typeu=" + typeu + "数据包，无法继续处理，请核实协议定义！！！");
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
	
	@Override
	public void onError(int errorCode, String errorMsg)
	{
		// Errors are only logged; no observer is notified.
		Log.e(TAG, "收到了服务端返回的错误信息：errorCode="+errorCode+", errorMsg="+errorMsg);
	}

	/**
	 * 处理由onReceiveEvent转来的事件（1：视频呼叫被同意，2：语音呼叫被同意）.
	 */
	private Handler handler = new Handler(Looper.myLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Falls back to 0 when the bundle has no such key, and 0 is treated below as having no
			// sender.
			long fromAccount = msg.getData().getLong("fromAccount", 0);
			// Only what values 1 and 2 are handled; any other event id posted by onReceiveEvent is
			// ignored silently.
			switch(msg.what)
			{
				//* 实时视频呼叫对方后，对方同意了
				case 1:
				{
				    System.out.println("NTMD:2同意了！！！！！！！！！！！！！！！！！！！！！！");
					Log.d(TAG, "《VV》《VEDEO》收到来自" + fromAccount + "的实时视频聊天\"同意\"指令。。。");
					
					if(fromAccount != 0)
					{
						// The numeric account becomes a uid string; e.g. 10086 gives "10086",
						// which is only non-null-checked and logged downstream.
						String videoRequestFriendUid = String.valueOf(fromAccount);
						notifyVideoAgree(videoRequestFriendUid);
					}
					else
					{
						Log.e(TAG, "《VV》《VEDEO》收到来自" + fromAccount + "的实时视频聊天\"同意\"指令，可是fromAccount=0！");
					}
					break;
				}
				
				//* 实时语音呼叫对方后，对方同意了
				case 2:
				{
					Log.d(TAG, "《VV》《VOICE》收到来自" + fromAccount + "的实时语音聊天\"同意\"指令。。。");
					
					if(fromAccount != 0)
					{
						String voiceRequestFriendUid = String.valueOf(fromAccount);
						// Uses the same fromAccount check as case 1 but notifies
						// realTimeVoiceCallOutObserver instead.
						notifyRealTimeVoiceAgree(voiceRequestFriendUid);
					}
					else
					{
						Log.e(TAG, "《VV》《VOICE》收到来自" + fromAccount + "的实时语音聊天\"同意\"指令，可是fromAccount=0！");
					}
					break;
				}
			}
		}
	};
	
	/**
	 * 实时语音聊天请求被同意后的处理逻辑。
	 * 
	 * @param voiceRequestFriendUid 同意语音聊天请求的回应者id
	 */
	private void notifyRealTimeVoiceAgree(String voiceRequestFriendUid)
	{
		// The uid only gates the call and appears in the log line; the observer receives a null
		// Observable and the value 1.
		if(voiceRequestFriendUid == null)
			return;

		// 回调被观察者
		if(realTimeVoiceCallOutObserver != null)
			realTimeVoiceCallOutObserver.update(null, 1);
		else
			Log.d(TAG, "收到了来自"+voiceRequestFriendUid+"的同意实时语音聊天请求，但realTimeVoiceCallOutObserver==null，无法进入实时语音聊天!");
	}
	
	/**
	 * 实时视频聊天请求被同意后的处理逻辑。
	 * 
	 * @param videoRequestFriendUid 同意视频聊天请求的回应者id
	 */
	private void notifyVideoAgree(String videoRequestFriendUid)
	{
		// Same pattern as notifyRealTimeVoiceAgree, reached from typeu 19 and from handler event
		// 1.
		if(videoRequestFriendUid == null)
			return;

		// 回调被观察者
		if(videoCallOutObserver != null)
			videoCallOutObserver.update(null, 1);
		else
			Log.d(TAG, "收到了来自"+videoRequestFriendUid+"的同意视频聊天请求，但videoCallOutObserver==null，无法进入视频聊天!");
	}

	/**
	 * Used only for the typeu 32 dispatch.
	 */
	public void setVoiceCallObserver(Observer voiceCallObserver) {
		this.voiceCallObserver = voiceCallObserver;
	}

	/**
	 * Read both when typeu 34 arrives and when handler event 2 arrives.
	 */
	public void setRealTimeVoiceCallOutObserver(
			Observer realTimeVoiceCallOutObserver) {
		this.realTimeVoiceCallOutObserver = realTimeVoiceCallOutObserver;
	}

	/**
	 * Shares its field with setChatOpenObserver, so whichever setter runs last wins; the value is
	 * passed for typeu 31.
	 */
	public void setVideoStopObserver(Observer videoStopObserver) {
		this.videoStopObserver = videoStopObserver;
	}

	/**
	 * Passed together with videoStopObserver for typeu 31.
	 */
	public void setVideoStateObserver(Observer videoStateObserver) {
		this.videoStateObserver = videoStateObserver;
	}

	/**
	 * Passed as the last argument to handleOneToOneChat for typeu 3.
	 */
	public void setRealTimeVideoObserver(Observer realTimeVideoObserver) {
		this.realTimeVideoObserver = realTimeVideoObserver;
	}

	/**
	 * Passed before realTimeVideoObserver to handleOneToOneChat for typeu 3.
	 */
	public void setGroupVoiceObserver(Observer groupVoiceObserver) {
		this.groupVoiceObserver = groupVoiceObserver;
	}

	/**
	 * Passed to onVideoCallCancel for typeu 18.
	 */
	public void setVoiceHangupObserver(Observer voiceHangupObserver) {
		this.voiceHangupObserver = voiceHangupObserver;
	}

	/**
	 * Read by notifyVideoAgree (typeu 19 and handler event 1) and passed to onVideoCallAgreed for
	 * typeu 20.
	 */
	public void setVideoCallOutObserver(Observer videoCallOutObserver) {
		this.videoCallOutObserver = videoCallOutObserver;
	}
	
	/** 主界面的ChatOpenObserver：即收到语音呼叫请求时回调的监听器之二（打开与对方的聊天界面） */
	public void setChatOpenObserver(Observer chatOpenObserver) {
		// Writes videoStopObserver rather than a field of its own.
		this.videoStopObserver = chatOpenObserver;
	}

	/**
	 * Passed to onVideoCallRequest for typeu 17.
	 */
	public void setContactObserver(Observer contactObserver) {
		this.contactObserver = contactObserver;
	}

	@Override
	public void onReceiveEvent(int eventID, long fromAccount, byte[] detail) {
		// A new Message is built for each event; eventID becomes what, so only 1 or 2 leads to any
		// action.
		Message msg = new Message();
		msg.what = eventID;
		
		Bundle bundle = new Bundle();
		bundle.putLong("fromAccount", fromAccount);
		bundle.putByteArray("detail", detail);  
		// Handing the Message to handler moves processing onto the looper thread captured at
		// construction, so this method returns without waiting for the observers.
		msg.setData(bundle);
		
		// 交给handler处理
		handler.sendMessage(msg);
	}
}
