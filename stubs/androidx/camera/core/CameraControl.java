/* Stand-in for the CameraX (androidx.camera) class of the same name: only the members zxing-lite's CaptureActivity and DefaultCameraScan call. */
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl
{
	ListenableFuture<Void> enableTorch(boolean torch);

	ListenableFuture<Void> setZoomRatio(float ratio);

	ListenableFuture<Void> setLinearZoom(float linearZoom);

	ListenableFuture<Void> startFocusAndMetering(FocusMeteringAction action);
}
