// Stand-in for the outside voice/video-call SDK's event callback (eventID 1 = video call accepted, 2 = voice call accepted).
package com.vc.sdk.iface;

public interface IReceiveEventListener
{
	void onReceiveEvent(int eventID, long fromAccount, byte[] detail);
}
