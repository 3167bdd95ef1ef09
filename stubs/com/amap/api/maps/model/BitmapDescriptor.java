package com.amap.api.maps.model;

import android.graphics.Bitmap;

/* Stand-in for the AMap (Gaode) Android SDK class of the same name: only the members this app calls. */
public class BitmapDescriptor
{
	private final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) { this.bitmap = bitmap; }

	public Bitmap getBitmap() { return bitmap; }
}
