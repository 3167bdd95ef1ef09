// Stand-in for the video-call SDK's camera (no device here): remembers which camera is selected.
package com.vc.core;

public class VcCamera
{
	private int cameraId = 0;

	/** Switches between the front and back camera; returns the new camera id. */
	public int switchCamera()
	{
		cameraId = 1 - cameraId;
		return cameraId;
	}

	public int getCameraId()
	{
		return cameraId;
	}
}
