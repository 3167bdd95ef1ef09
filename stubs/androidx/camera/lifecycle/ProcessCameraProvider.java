/* Stand-in for the CameraX (androidx.camera) class of the same name: only the members zxing-lite's CaptureActivity and DefaultCameraScan call. */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.UseCase;
import androidx.camera.core.ZoomState;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The process's camera provider. There is no camera device: binding opens a camera that delivers
 * no frames to the bound use cases; its torch and zoom keep the state they are set to until all
 * is unbound (the camera closes).
 */
public final class ProcessCameraProvider
{
	private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

	private final List<UseCase> bound = new ArrayList<>();
	private DeviceCamera camera;

	private ProcessCameraProvider()
	{
	}

	public static ListenableFuture<ProcessCameraProvider> getInstance(Context context)
	{
		return Futures.immediateFuture(INSTANCE);
	}

	/**
	 * The owner and selector are ignored: use cases stay bound until unbindAll, unlike CameraX,
	 * which unbinds them when the lifecycle is destroyed.
	 */
	public synchronized Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases)
	{
		if (camera == null)
			camera = new DeviceCamera();
		bound.addAll(Arrays.asList(useCases));
		return camera;
	}

	public synchronized void unbindAll()
	{
		bound.clear();
		camera = null;
	}

	/** A camera without a device: the torch (0 off, 1 on) and the zoom keep what they are set to. */
	private static final class DeviceCamera implements Camera, CameraControl, CameraInfo
	{
		private static final float MIN_ZOOM = 1f, MAX_ZOOM = 4f;

		private final MutableLiveData<Integer> torchState = new MutableLiveData<>(0);
		private final MutableLiveData<ZoomState> zoomState = new MutableLiveData<>(new Zoom(MIN_ZOOM));

		@Override public CameraControl getCameraControl() { return this; }
		@Override public CameraInfo getCameraInfo() { return this; }
		@Override public LiveData<Integer> getTorchState() { return torchState; }
		@Override public LiveData<ZoomState> getZoomState() { return zoomState; }
		@Override public boolean hasFlashUnit() { return true; }

		@Override
		public ListenableFuture<Void> enableTorch(boolean torch)
		{
			torchState.setValue(torch ? 1 : 0);
			return Futures.immediateVoidFuture();
		}

		@Override
		public ListenableFuture<Void> setZoomRatio(float ratio)
		{
			// Out-of-range ratios are clamped here; CameraX fails the future instead.
			zoomState.setValue(new Zoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, ratio))));
			return Futures.immediateVoidFuture();
		}

		@Override
		public ListenableFuture<Void> setLinearZoom(float linearZoom)
		{
			return setZoomRatio(MIN_ZOOM + linearZoom * (MAX_ZOOM - MIN_ZOOM));
		}

		@Override
		public ListenableFuture<Void> startFocusAndMetering(FocusMeteringAction action)
		{
			// nothing to focus: done at once
			return Futures.immediateVoidFuture();
		}

		private static final class Zoom implements ZoomState
		{
			private final float ratio;

			Zoom(float ratio)
			{
				this.ratio = ratio;
			}

			@Override public float getZoomRatio() { return ratio; }
			@Override public float getMaxZoomRatio() { return MAX_ZOOM; }
			@Override public float getMinZoomRatio() { return MIN_ZOOM; }
			@Override public float getLinearZoom() { return (ratio - MIN_ZOOM) / (MAX_ZOOM - MIN_ZOOM); }
		}
	}
}
