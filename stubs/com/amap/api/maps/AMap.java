/* Stand-in for the AMap (Gaode) Android SDK class of the same name: only the members this app calls. */
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

/** The map of a MapView: camera position, markers and listeners (no tiles are drawn). */
public class AMap
{
	public interface OnCameraChangeListener
	{
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public interface OnMapClickListener
	{
		void onMapClick(LatLng latLng);
	}

	public interface OnMapScreenShotListener
	{
		void onMapScreenShot(Bitmap bitmap);

		void onMapScreenShot(Bitmap bitmap, int status);
	}

	private final View view;
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 15f);
	private OnCameraChangeListener cameraListener;
	private OnMapClickListener clickListener;

	AMap(View view) { this.view = view; }

	public UiSettings getUiSettings() { return uiSettings; }

	/**
	 * Ignored here; the real AMap shows the location layer.
	 */
	public void setMyLocationEnabled(boolean enabled) { }

	public void setOnCameraChangeListener(OnCameraChangeListener listener) { this.cameraListener = listener; }

	public void setOnMapClickListener(OnMapClickListener listener) { this.clickListener = listener; }

	public CameraPosition getCameraPosition() { return camera; }

	/** Moves the camera and reports the change, then its end, on the main thread. */
	public void animateCamera(CameraUpdate update)
	{
		// Jumps at once, unlike the real AMap, which animates the move.
		camera = update.position;
		final CameraPosition moved = camera;
		view.post(() -> {
			if (cameraListener != null)
			{
				cameraListener.onCameraChange(moved);
				cameraListener.onCameraChangeFinish(moved);
			}
		});
	}

	/** A tap on the map at latLng (the stand-in has no touch handling of its own). */
	public void performClick(LatLng latLng)
	{
		if (clickListener != null)
			clickListener.onMapClick(latLng);
	}

	public Marker addMarker(MarkerOptions options) { return new Marker(options); }

	/** Draws the map view into a bitmap; status 1 means the map was fully rendered. */
	public void getMapScreenShot(OnMapScreenShotListener listener)
	{
		int w = Math.max(1, view.getWidth()), h = Math.max(1, view.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		listener.onMapScreenShot(bitmap);
		listener.onMapScreenShot(bitmap, 1);
	}
}
