// Stand-in for the video-call SDK's constants (com.vc.core.VcConstants): only the P2P server address the app sets.
package com.vc.core;

public class VcConstants
{
	/** P2P server host */
	public static String SERVER_IP = null;
}
