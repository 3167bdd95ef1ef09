package com.selsatec.chat.logic.chat_friend.gift.model;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;

import util.OrderedMap;

/**
 * The gifts the logged-in user owns (ident -&gt; GiftInPackage), loaded from the server.
 */
public class GiftInPackageMeta
{
	private final OrderedMap giftsInPackageData = new OrderedMap();
	/**
	 * Volatile, because loadDatas runs off the main thread while isHasLoaded is read on it.
	 */
	private volatile boolean hasLoaded = false;
	/** the user whose package this is */
	private volatile String loadedUid = null;

	/** True when the package of the logged-in user has been loaded. */
	public boolean isHasLoaded()
	{
		MyApplication app = MyApplication.getInstance();
		UserEntity me = app == null ? null : app.getHelper().getLocalUserInfo();
		// A package loaded for a different user (or with nobody logged in) counts as not loaded.
		return hasLoaded && me != null && me.getUser_uid().equals(loadedUid);
	}

	/** Loads the package of the logged-in user from the server (blocks: call it off the main thread). */
	public void loadDatas(Context context)
	{
		UserEntity me = MyApplication.getInstanceFrom(context).getHelper().getLocalUserInfo();
		DataFromServer dfs = me == null ? null : HttpRestHelper.queryGiftsInPackage(me.getUser_uid());
		// On failure the old contents and flags stay as they were.
		if (dfs == null || !dfs.isSuccess())
		{
			Log.w("GiftInPackageMeta", "loading the gift package failed");
			return;
		}
		ArrayList<GiftInPackage> gifts = new Gson().fromJson((String) dfs.getReturnValue(),
				new TypeToken<ArrayList<GiftInPackage>>(){}.getType());
		// Cleared only after a successful reply. A null list still leaves an empty package that
		// counts as loaded.
		giftsInPackageData.clear();
		if (gifts != null)
			for (GiftInPackage g : gifts)
				giftsInPackageData.put(g.getGift_ident(), g);
		// loadedUid is written before hasLoaded, so a reader that sees hasLoaded true also sees
		// the matching uid.
		loadedUid = me.getUser_uid();
		hasLoaded = true;
	}

	public OrderedMap getGiftsInPackageData()
	{
		return giftsInPackageData;
	}

	/** Adds one piece of a gift just received. */
	public void receivedNewGift(Gift g)
	{
		if (g == null)
			return;
		// An existing entry gains one piece; an unknown gift gets a new entry of one.
		GiftInPackage p = (GiftInPackage) giftsInPackageData.getValue(g.getGift_ident());
		if (p != null)
			p.setQuantity(p.getQuantity() + 1);
		else
			giftsInPackageData.put(g.getGift_ident(), GiftInPackage.of(g));
	}

	/** Empties the package (after exchanging it for score); returns this. */
	public GiftInPackageMeta clearAll()
	{
		// hasLoaded stays set, so the emptied package still counts as loaded.
		giftsInPackageData.clear();
		return this;
	}
}
