/* Stand-in for the CameraX (androidx.camera) class of the same name: only the members zxing-lite's CaptureActivity and DefaultCameraScan call. */
package androidx.camera.core;

public interface Camera
{
	CameraControl getCameraControl();

	CameraInfo getCameraInfo();
}
