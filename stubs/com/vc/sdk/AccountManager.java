// Stand-in for the video-call SDK's account holder (com.vc.sdk.AccountManager): the P2P account of this device.
package com.vc.sdk;

public class AccountManager
{
	/** this device's P2P account (the user uid once logged in), 0 when not logged in */
	public static long myAccount = 0;
}
