/* Stand-in for the CameraX (androidx.camera) class of the same name: only the members zxing-lite's CaptureActivity and DefaultCameraScan call. */
package androidx.camera.core;

/** Turns a touch on a view of the given size into a metering point. */
public class MeteringPointFactory
{
	private final float width, height;

	public MeteringPointFactory(float width, float height)
	{
		this.width = width;
		this.height = height;
	}

	public final MeteringPoint createPoint(float x, float y)
	{
		return new MeteringPoint(width > 0 ? x / width : 0, height > 0 ? y / height : 0);
	}
}
