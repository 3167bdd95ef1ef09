// Stand-in for the outside IM SDK's message callback interface (called on the client's reader thread).
package imevent;

public interface MessageEventListener
{
	void onMessageReceived(String fingerPrintOfProtocal, String userId, String dataContent, int typeu);

	void onError(int errorCode, String errorMsg);
}
