/*
 * Fetches messages the server stored while the user was offline and feeds each one into the
 * receive handlers. The background step queries messages for the logged-in user, optionally
 * limited to one sender. The result step parses the list and routes each entry by chat type. Type
 * 2 goes to the group handler, and senders found in the friend cache go to the friend dispatcher.
 * All other messages go to the stranger handler after being wrapped in a guest message body.
 * Messages are handled in the order the server returned them.
 */
package chat;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.chat.message.GroupSystemMessages;
import app.chat.notify.ChatMsgDispatcher;
import app.chat.send.ChatSender;
import app.chat.send.IncomingMessageHandler;
import util.StringUtils;
import f0.AuthSession;
import app.ui.helper.AppUtils;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.OfflineMsgDTO;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBody4Group;
import com.selvanor.chat.im.dto.MsgBody4Guest;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;

public class OfflineMessageLoadTask extends AsyncTask{
	private static final String TAG = "e";
	private Context context;

	public OfflineMessageLoadTask(Context context) {
		this.context = context;
	}

	/**
	 * An optional first param is a sender uid (a user who just came online): only that user's
	 * offline messages are fetched; without it all are.
	 */
	protected DataFromServer fetchOfflineMessages(String... params) {
		AuthSession authSession = MyApplication.getInstance().getHelper();
		String fromUid = (params != null && params.length > 0) ? params[0] : null;
		// 当前登录用户
		UserEntity fromServerU = authSession.getLocalUserInfo();
		if (fromServerU != null) {
			return HttpRestHelper.queryOfflineMessages(fromServerU.getUser_uid(), fromUid);
		}
		// With no logged-in user, the error is shown and a default failure is returned, which the
		// result step only logs.
		AppUtils.showFatalError(context);
		return DataFromServer.createDefaultFailed();
	}

	protected void dispatchOfflineMessages(DataFromServer s) {
		// A null result is ignored without logging, while an unsuccessful one is logged.
		if (s != null) {
			if (s.isSuccess()) {
				AuthSession authSession = MyApplication.getInstance().getHelper();
				String jsonString = (String)s.getReturnValue();

				// 2.1、根据服务器返回的json，解析成此对象列表
				ArrayList<OfflineMsgDTO> msgList = HttpRestHelper.parseOfflineMessages(jsonString);
				if (msgList != null && msgList.size() > 0) {
					Log.d(TAG, "离线消息读取成功，共有消息条数：" + msgList.size());
					// 3、处理此离线消息列表
					for (OfflineMsgDTO aMsg : msgList) {
						Log.i(TAG, "正在处理离线消息数据DTO->" + aMsg);
						int mtype = StringUtils.getIntValue(aMsg.getChat_type(), -1);
						// Any type other than 2, including the -1 default, takes the one-to-one
						// path below.
						if (mtype == 2) {
							//=================================================
							// 3.4a、构造完整的"群聊消息数据包"对象
							MsgBody4Group rootUserMb =
									MsgBody4Group.constructGroupChatMsgBody(aMsg.getMsg_type(), aMsg.getUser_uid(),
											aMsg.getNickName(), aMsg.getGroup_id(), aMsg.getMsg_content(), aMsg.getParent_fp(),
											aMsg.getBe_at());
							// 3.5a、调用统一处理接口
							GroupSystemMessages.receiveGroupMessage(context, aMsg.getMsg_content2(), aMsg.getGroup_id(),
									aMsg.getGroup_name(), rootUserMb,
									StringUtils.getLongValue(aMsg.getHistory_time2()),
									false, false, aMsg);
							//=================================================
						} else {
							//=================================================
							// 3.4b、优先从本地缓存中中取出好友信息，如果存在则尝试执行"正常的聊天信息"接收统一处理过程
							FriendCache fc = authSession.getFriendsListProvider();
							// A missing friend cache counts as not a friend, so the message takes
							// the stranger route.
							boolean isFriend = fc != null && fc.containsFriend(aMsg.getUser_uid());
							if (isFriend) {
								// 3.5b、调用统一处理接口
								ChatMsgDispatcher.dispatchIncoming(context, aMsg.getMsg_content2(),
										fc.getFriend(aMsg.getUser_uid()),
										aMsg.getMsg_content(),
										StringUtils.getLongValue(aMsg.getHistory_time2()),
										false, false, aMsg.getMsg_type(), aMsg);
							} else {
								// 3.8、如果聊天双方还不是好友关系，按陌生人消息处理
								// 构造完整的"聊天消息数据包"对象
								MsgBody4Guest rootUserMb =
										ChatSender.newGuestBody(
												aMsg.getMsg_type(),
												aMsg.getUser_uid(),
												aMsg.getNickName(),
												aMsg.getFriend_user_uid(),
												aMsg.getMsg_content());
								// 3.9、调用统一处理接口
								IncomingMessageHandler.dispatchIncoming(context,
										aMsg.getMsg_content2(), rootUserMb,
										StringUtils.getLongValue(aMsg.getHistory_time2()),
										false, false, aMsg);
							}
							//=================================================
						}

					}
				}

			} else {
				Log.e(TAG, "离线消息从服务端获取失败.");
			}
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return fetchOfflineMessages(java.util.Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
	protected void onPostExecute(Object success) {
		dispatchOfflineMessages((DataFromServer) success);
	}
}
