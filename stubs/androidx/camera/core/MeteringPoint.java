/* Stand-in for the CameraX (androidx.camera) class of the same name: only the members zxing-lite's CaptureActivity and DefaultCameraScan call. */
package androidx.camera.core;

/** A point to focus and meter on, in 0..1 of the preview's width and height. */
public final class MeteringPoint
{
	final float x, y;

	MeteringPoint(float x, float y)
	{
		this.x = x;
		this.y = y;
	}
}
