// Stand-in for the outside IM SDK's connection callback interface (called on the client's reader thread).
package imevent;

import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

public interface ConnectionEventListener
{
	void onDisconnected(int errorCode);

	void onKickout(PKickoutInfo kickoutInfo);

	void onLoginResult(int errorCode);
}
