// Stand-in for the video-call SDK's base call screen (com.vc.sdk.activity.VideoActivity). There is no
// device here: the surfaces are the layout's views, audio "starts" in VcController, and orientation
// and camera calls only keep state, so the app's call screen can run.
package com.vc.sdk.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.vc.core.P2PController;
import com.vc.core.VcCamera;
import com.vc.core.VcController;

public class VideoActivity extends AppCompatActivity
{
	protected VcController myController = null;
	protected P2PController p2pController = null;
	protected VcCamera myCamera = null;
	protected View remoteSurfaceView = null;
	protected View localSurfaceView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		myController = VcController.getInstance();
		myController.init(getApplicationContext());
		p2pController = P2PController.getInstance();
	}

	/** Starts the call's audio; false when it can't. */
	protected boolean audioStart()
	{
		if (myController == null || !myController.initAudio(getApplicationContext(), 0))
			return false;
		myController.startAudio();
		return true;
	}

	/** The view that shows the peer's video. */
	protected void initGLSurfaceView(int viewId)
	{
		remoteSurfaceView = findViewById(viewId);
	}

	/** The view that shows the local camera preview. */
	protected void initLocalSurfaceView(int viewId)
	{
		localSurfaceView = findViewById(viewId);
	}

	/** Frees the media resources of the call. */
	protected void release()
	{
		if (myController != null)
			myController.uninit();
	}

	protected void registerOrientationListener()
	{
	}

	protected void startOrientationListener()
	{
	}

	/** Switches the camera shown in the view viewId. */
	protected class SwitchCameraRunnable implements Runnable
	{
		private final int viewId;

		public SwitchCameraRunnable(int viewId)
		{
			this.viewId = viewId;
		}

		@Override
		public void run()
		{
			if (myCamera != null)
				myCamera.switchCamera();
		}
	}
}
