/* Stand-in for the AMap (Gaode) Android SDK class of the same name: only the members this app calls. */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

/** POI search without a service: every search succeeds (code 1000) with no places found. */
public class PoiSearch
{
	public interface OnPoiSearchListener
	{
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemSearched(PoiItem item, int rCode);
	}

	public static class Query
	{
		private final String keyword, type, city;
		private int pageSize = 20, pageNum = 0;

		public Query(String keyword, String type, String city)
		{
			this.keyword = keyword;
			this.type = type;
			this.city = city;
		}

		public void setPageSize(int pageSize) { this.pageSize = pageSize; }
		public void setPageNum(int pageNum) { this.pageNum = pageNum; }
		public String getQueryString() { return keyword; }
	}

	public static class SearchBound
	{
		public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) { }
	}

	private final Query query;
	private OnPoiSearchListener listener;

	public PoiSearch(Context context, Query query) { this.query = query; }

	public void setOnPoiSearchListener(OnPoiSearchListener listener) { this.listener = listener; }

	/**
	 * Ignored here; the real PoiSearch limits results to this bound.
	 */
	public void setBound(SearchBound bound) { }

	public void searchPOIAsyn()
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null)
				listener.onPoiSearched(new PoiResult(query, new ArrayList<>()), 1000);
		});
	}
}
