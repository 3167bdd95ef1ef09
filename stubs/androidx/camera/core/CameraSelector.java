/* Stand-in for the CameraX (androidx.camera) class of the same name: only the members zxing-lite's CaptureActivity and DefaultCameraScan call. */
package androidx.camera.core;

/** Selects the camera to bind; the stand-in has one camera, so there is nothing to choose. */
public final class CameraSelector
{
	private CameraSelector()
	{
	}

	public static final class Builder
	{
		public CameraSelector build()
		{
			return new CameraSelector();
		}
	}
}
