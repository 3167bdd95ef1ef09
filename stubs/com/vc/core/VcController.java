// Stand-in for the video-call SDK's media controller (com.vc.core.VcController). There is no device
// here: audio, video and camera calls only keep their state, so the app's call screens can run.
package com.vc.core;

import android.content.Context;

public class VcController
{
	private static VcController instance = null;

	/** microphone / loudspeaker on */
	public boolean mMicphone = false;
	public boolean mSound = false;
	private boolean audioStarted = false;
	/** 1 voice only, 2 video, 0 none */
	private int chatType = 0;
	private VcCamera camera = null;

	public static synchronized VcController getInstance()
	{
		if (instance == null)
			instance = new VcController();
		return instance;
	}

	public void init(Context context)
	{
		camera = new VcCamera();
	}

	public void uninit()
	{
		audioStarted = false;
		chatType = 0;
	}

	public boolean initAudio(Context context, int mode)
	{
		return true;
	}

	public void startAudio()
	{
		audioStarted = true;
	}

	public boolean isAudioStarted()
	{
		return audioStarted;
	}

	public void switchVideoChat(long peerAccount)
	{
		chatType = 2;
	}

	public void switchAudioChat(long peerAccount)
	{
		chatType = 1;
	}

	public int getChatType()
	{
		return chatType;
	}

	/** The camera, or null before init. */
	public VcCamera getVcCamera()
	{
		return camera;
	}
}
