/* Stand-in for the CameraX (androidx.camera) class of the same name: only the members zxing-lite's CaptureActivity and DefaultCameraScan call. */
package androidx.camera.core;

/** A request to focus and meter on one point. */
public final class FocusMeteringAction
{
	private final MeteringPoint point;

	private FocusMeteringAction(MeteringPoint point)
	{
		this.point = point;
	}

	public static final class Builder
	{
		private final MeteringPoint point;

		public Builder(MeteringPoint point)
		{
			this.point = point;
		}

		public FocusMeteringAction build()
		{
			return new FocusMeteringAction(point);
		}
	}
}
