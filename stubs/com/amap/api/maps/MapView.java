/* Stand-in for the AMap (Gaode) Android SDK class of the same name: only the members this app calls. */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A plain view standing where the map is shown; its AMap keeps the camera and markers. */
public class MapView extends FrameLayout
{
	private final AMap map = new AMap(this);

	public MapView(Context context) { this(context, null); }

	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xE8, 0xF0, 0xE0));
	}

	public AMap getMap() { return map; }
	/**
	 * No-ops here; the real MapView renders through these.
	 */
	public void onCreate(Bundle savedInstanceState) { }
	public void onResume() { }
	public void onPause() { }
	public void onDestroy() { }
	public void onSaveInstanceState(Bundle outState) { }
}
