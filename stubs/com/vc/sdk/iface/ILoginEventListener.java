// Stand-in for the video-call SDK's login callback (com.vc.sdk.iface.ILoginEventListener).
package com.vc.sdk.iface;

public interface ILoginEventListener
{
	void onLoginFail(long userId, byte[] data);

	void onLoginSucc(long userId, byte[] data);
}
