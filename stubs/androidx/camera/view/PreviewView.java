/* Stand-in for the CameraX (androidx.camera) class of the same name: only the members zxing-lite's CaptureActivity and DefaultCameraScan call. */
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;

/** The view a camera preview is shown in; the stand-in camera delivers no frames, so it stays empty. */
public class PreviewView extends FrameLayout
{
	private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {};

	public PreviewView(Context context)
	{
		this(context, null);
	}

	public PreviewView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public Preview.SurfaceProvider getSurfaceProvider()
	{
		return surfaceProvider;
	}

	/** Points in this view's coordinates, as touched. */
	public MeteringPointFactory getMeteringPointFactory()
	{
		return new MeteringPointFactory(getWidth(), getHeight());
	}
}
