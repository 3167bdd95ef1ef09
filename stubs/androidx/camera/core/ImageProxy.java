/* Stand-in for the CameraX (androidx.camera) class of the same name: only the members zxing-lite's CaptureActivity and DefaultCameraScan call. */
package androidx.camera.core;

import java.nio.ByteBuffer;

/** One camera frame as handed to an analyzer. */
public interface ImageProxy extends AutoCloseable
{
	interface PlaneProxy
	{
		ByteBuffer getBuffer();
	}

	@Override
	void close();

	int getFormat();

	int getWidth();

	int getHeight();

	PlaneProxy[] getPlanes();
}
