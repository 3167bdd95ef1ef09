// Stand-in for the outside IM SDK's protocol class: only the fingerprint generator the app uses.
package net.x52im.mobileimsdk.server.protocal;

import java.util.UUID;

public final class Protocal
{
	private Protocal() {}

	/** A fresh unique packet id (a random UUID string). */
	public static String genFingerPrint()
	{
		return UUID.randomUUID().toString();
	}
}
