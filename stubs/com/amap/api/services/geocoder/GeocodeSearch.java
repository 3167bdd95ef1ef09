/* Stand-in for the AMap (Gaode) Android SDK class of the same name: only the members this app calls. */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

/** Reverse geocoding without a service: the address of a point is its coordinates as text. */
public class GeocodeSearch
{
	public static final String AMAP = "autonavi";
	public static final String GPS = "gps";

	public interface OnGeocodeSearchListener
	{
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) { }

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) { this.listener = listener; }

	public void getFromLocationAsyn(final RegeocodeQuery query)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener == null)
				return;
			String text = String.format(Locale.US, "%.6f, %.6f", query.getPoint().getLatitude(), query.getPoint().getLongitude());
			listener.onRegeocodeSearched(new RegeocodeResult(query, new RegeocodeAddress(text)), 1000);
		});
	}
}
