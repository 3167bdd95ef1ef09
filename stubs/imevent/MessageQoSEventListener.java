// Stand-in for the outside IM SDK's QoS callback: tells the app which of its QoS packets the server acknowledged.
package imevent;

public interface MessageQoSEventListener
{
	/** The server acknowledged the QoS packet with this fingerprint. */
	void messagesBeReceived(String theFingerPrint);

	/** No acknowledgement came in time for the QoS packet with this fingerprint. */
	void messagesLost(String theFingerPrint);
}
