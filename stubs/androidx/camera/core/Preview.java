/* Stand-in for the CameraX (androidx.camera) class of the same name: only the members zxing-lite's CaptureActivity and DefaultCameraScan call. */
package androidx.camera.core;

/** The preview use case: it hands frames to its surface provider (the stand-in camera has none). */
public final class Preview extends UseCase
{
	/** Where the preview is shown (a PreviewView's). */
	public interface SurfaceProvider
	{
	}

	private SurfaceProvider surfaceProvider;

	private Preview()
	{
	}

	/**
	 * Stored only; CameraX streams frames here.
	 */
	public void setSurfaceProvider(SurfaceProvider surfaceProvider)
	{
		this.surfaceProvider = surfaceProvider;
	}

	public static final class Builder
	{
		public Preview build()
		{
			return new Preview();
		}
	}
}
