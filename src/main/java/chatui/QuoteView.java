/*
 * Holds the one message the user is quoting and mirrors it into an optional banner. setQuote and
 * clearQuote change the stored message and call refresh, which shows or hides the layout and
 * writes "sender: preview" into the text view. buildQuoteMeta turns the stored message into a
 * QuoteMeta without clearing it, so the caller clears it after sending. Views missing from the
 * activity's layout stay null, and each refresh step skips them.
 */
package chatui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.QuoteMeta;

/**
 * 聊天输入框上方的"引用"条：setQuote记下要引用的消息（并显示其摘要），发送时buildQuoteMeta给出引用信息，
 * 发送后或点关闭时清除。界面中没有引用条的视图（R.id.chatting_quote_*）时只记状态。
 */
public class QuoteView
{
	private final Activity activity;
	private final View layout;
	private final TextView textView;
	/**
	 * Null means no quote; the banner is hidden whenever this is null.
	 */
	private Message quoted = null;

	public QuoteView(Activity activity)
	{
		this.activity = activity;
		this.layout = activity.findViewById(R.id.chatting_quote_layout);
		this.textView = activity.findViewById(R.id.chatting_quote_text);
		View close = activity.findViewById(R.id.chatting_quote_close);
		if (close != null)
			close.setOnClickListener(v -> clearQuote());
		// Runs once with no quote, so the banner starts hidden.
		refresh(0, null);
	}

	/** 引用message（chatType、targetId为当前会话） */
	public void setQuote(int chatType, String targetId, Message message)
	{
		quoted = message;
		refresh(chatType, targetId);
	}

	public Message getQuote()
	{
		return quoted;
	}

	public void clearQuote()
	{
		quoted = null;
		refresh(0, null);
	}

	public void clear()
	{
		clearQuote();
	}

	/** 当前引用的消息作为引用信息；没有引用时为null。群聊消息以其parent指纹标识。 */
	public QuoteMeta buildQuoteMeta(int chatType, String targetId)
	{
		Message m = quoted;
		if (m == null)
			return null;
		QuoteMeta q = new QuoteMeta();
		// With chatType 2 the quote is keyed by the parent fingerprint; for any other chatType it
		// is keyed by the message's protocol fingerprint.
		q.setQuote_fp(chatType == 2 ? m.getFingerPrintOfParent() : m.getFingerPrintOfProtocal());
		// Outgoing messages use our own uid. With chatType 2 the message's sender id is taken as
		// is. Otherwise the sender id is used, falling back to the conversation's targetId when
		// the message carries none.
		String senderUid = m.isOutgoing() ? myUid() : (chatType == 2 ? m.getSenderId() : (m.getSenderId() != null ? m.getSenderId() : targetId));
		q.setQuote_sender_uid(senderUid);
		q.setQuote_sender_nick(m.getSenderDisplayName());
		q.setQuote_content(m.getText());
		q.setQuote_type(m.getMsgType());
		q.setQuote_status(0);
		return q;
	}

	/**
	 * 引用中显示的发送者名字（myUid为自己的uid）：自己发的为自己的昵称，好友为带备注的昵称，其它人为消息里带的昵称。
	 */
	public static String resolveSenderName(Context context, int chatType, String myUid, String senderUid, String senderNick)
	{
		// Without a uid no lookup is possible, so the nickname carried in the message is used.
		if (senderUid == null)
			return senderNick;
		MyApplication app = MyApplication.getInstanceFrom(context);
		UserEntity me = app.getHelper().getLocalUserInfo();
		// Own messages show the local nickname; a null local nickname falls back to senderNick.
		if (me != null && senderUid.equals(myUid))
			return me.getNickname() != null ? me.getNickname() : senderNick;
		UserEntity friend = app.getHelper().getFriendsListProvider().getFriend(senderUid);
		return friend != null ? friend.getNickNameWithRemark() : senderNick;
	}

	public static String myUid()
	{
		UserEntity me = MyApplication.getInstance().getHelper().getLocalUserInfo();
		return me == null ? null : me.getUser_uid();
	}

	private void refresh(int chatType, String targetId)
	{
		if (layout != null)
			layout.setVisibility(quoted == null ? View.GONE : View.VISIBLE);
		if (textView != null && quoted != null)
		{
			String name = resolveSenderName(activity, chatType, myUid(), quoted.getSenderId(), quoted.getSenderDisplayName());
			String preview = MessageExt.parseMessageContentPreview(activity, quoted.getText(), quoted.getMsgType());
			// A null name drops the "name: " prefix, leaving only the content preview.
			textView.setText((name == null ? "" : name + ": ") + preview);
		}
	}
}
