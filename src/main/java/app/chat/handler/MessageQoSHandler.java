package app.chat.handler;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.MessageCache;
import com.selsatec.chat.logic.chat_root.model.Message;

import f0.AuthSession;
import imevent.MessageQoSEventListener;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's acknowledgements of the QoS packets the app sent: a chat message becomes "received"
 * (or "failed" when no acknowledgement came) and the open chat screen redraws its list, and an
 * acknowledged revoke command completes the revoke. An acknowledgement that comes before its
 * message is stored (the send's result can come after it) is kept until the message is stored.
 */
public class MessageQoSHandler implements MessageQoSEventListener
{
	/**
	 * Fingerprints acknowledged before their message reached a ghost list. The set is static and
	 * shared by every instance and thread, hence a concurrent set.
	 */
	private static final Set<String> earlyAcks = ConcurrentHashMap.newKeySet();

	/** A message was just stored awaiting its acknowledgement: one that came first marks it received now. */
	public static void onMessageStored(String theFingerPrint)
	{
		// remove() is true only once per fingerprint, so an early acknowledgement is applied at
		// most once.
		if (earlyAcks.remove(theFingerPrint))
			new MessageQoSHandler().messagesBeReceived(theFingerPrint);
	}

	@Override
	public void messagesBeReceived(String theFingerPrint)
	{
		AuthSession session = MyApplication.getInstance().getHelper();
		// Runs for every acknowledgement, before the ghost lookup, whether or not the fingerprint
		// belongs to a revoke command.
		session.getTrackerCache().revokeCmdReceived(theFingerPrint);
		boolean stored = false;
		for (MessageCache cache : new MessageCache[]{session.getMessagesProvider(), session.getGroupMessagesProvider()})
		{
			Message m = (Message) cache.getGhostMessages().get(theFingerPrint);
			if (m != null)
			{
				stored = true;
				m.setSendStatus(Message.SendStatus.beReceived);
				cache.removeGhost(theFingerPrint);
				session.getChatEventNotifier().notifyRefresh(theFingerPrint);
			}
		}
		// Matched in neither cache: kept so that onMessageStored can apply it when the message is
		// stored.
		if (!stored)
			earlyAcks.add(theFingerPrint);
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
				// A loss for a message that is not yet stored is not remembered, unlike an early
				// acknowledgement.
				cache.onAckTimeout(theFingerPrint);
				session.getChatEventNotifier().notifyRefresh(theFingerPrint);
			}
		}
	}
}
