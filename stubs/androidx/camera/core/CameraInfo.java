/* Stand-in for the CameraX (androidx.camera) class of the same name: only the members zxing-lite's CaptureActivity and DefaultCameraScan call. */
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo
{
	/** The torch state: 0 off, 1 on. */
	LiveData<Integer> getTorchState();

	LiveData<ZoomState> getZoomState();

	boolean hasFlashUnit();
}
