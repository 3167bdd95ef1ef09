package app.voice2;

import android.view.ViewGroup;

/**
 * Operations a call controller provides: start and end a call, expose its operation panel, and
 * report whether a call is active.
 */
public interface VoiceCallHost
{
	public void startCall(boolean incoming, String peerFullName, int chatType);
	public void endCall(boolean bySelfRquest);
	public ViewGroup getOperationLayout();
	public boolean isCalling();
}
