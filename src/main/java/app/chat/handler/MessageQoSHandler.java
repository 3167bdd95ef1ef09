package app.chat.handler;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.MessageCache;
import com.selsatec.chat.logic.chat_root.model.Message;

import f0.AuthSession;
import imevent.MessageQoSEventListener;

/**
 * The server's acknowledgements of the QoS packets the app sent: a chat message becomes "received"
 * (or "failed" when no acknowledgement came) and the open chat screen redraws its list, and an
 * acknowledged revoke command completes the revoke.
 */
public class MessageQoSHandler implements MessageQoSEventListener
{
	@Override
	public void messagesBeReceived(String theFingerPrint)
	{
		AuthSession session = MyApplication.getInstance().getHelper();
		session.getTrackerCache().revokeCmdReceived(theFingerPrint);
		for (MessageCache cache : new MessageCache[]{session.getMessagesProvider(), session.getGroupMessagesProvider()})
		{
			Message m = (Message) cache.getGhostMessages().get(theFingerPrint);
			if (m != null)
			{
				m.setSendStatus(Message.SendStatus.beReceived);
				cache.removeGhost(theFingerPrint);
				session.getChatEventNotifier().notifyRefresh(theFingerPrint);
			}
		}
	}

	@Override
	public void messagesLost(String theFingerPrint)
	{
		AuthSession session = MyApplication.getInstance().getHelper();
		for (MessageCache cache : new MessageCache[]{session.getMessagesProvider(), session.getGroupMessagesProvider()})
		{
			Message m = (Message) cache.getGhostMessages().get(theFingerPrint);
			if (m != null)
			{
				m.setSendStatus(Message.SendStatus.sendFaild);
				cache.onAckTimeout(theFingerPrint);
				session.getChatEventNotifier().notifyRefresh(theFingerPrint);
			}
		}
	}
}
