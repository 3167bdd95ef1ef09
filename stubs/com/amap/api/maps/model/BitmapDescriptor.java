/* Stand-in for the AMap (Gaode) Android SDK class of the same name: only the members this app calls. */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor
{
	private final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) { this.bitmap = bitmap; }

	public Bitmap getBitmap() { return bitmap; }
}
