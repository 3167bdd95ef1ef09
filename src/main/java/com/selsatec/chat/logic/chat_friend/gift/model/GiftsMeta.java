package com.selsatec.chat.logic.chat_friend.gift.model;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;

import util.OrderedMap;

/**
 * The gift catalogue (ident -&gt; Gift, in the server's order), loaded from the server once.
 */
public class GiftsMeta
{
	private final OrderedMap giftsData = new OrderedMap();
	private volatile boolean hasLoaded = false;

	public boolean isHasLoaded()
	{
		return hasLoaded;
	}

	/** Loads the catalogue from the server (blocks: call it off the main thread). */
	public void loadDatas()
	{
		DataFromServer dfs = HttpRestHelper.queryGiftsMeta();
		// On failure the previous catalogue stays, and isHasLoaded stays false if nothing has
		// loaded yet.
		if (dfs == null || !dfs.isSuccess())
		{
			Log.w("GiftsMeta", "loading the gift catalogue failed");
			return;
		}
		ArrayList<Gift> gifts = new Gson().fromJson((String) dfs.getReturnValue(), new TypeToken<ArrayList<Gift>>(){}.getType());
		giftsData.clear();
		if (gifts != null)
			for (Gift g : gifts)
				giftsData.put(g.getGift_ident(), g);
		// Set only after the map has been refilled.
		hasLoaded = true;
	}

	public OrderedMap getGiftsData()
	{
		return giftsData;
	}

	public Gift getGift(String giftIdent)
	{
		// A null ident gives null without a lookup.
		return giftIdent == null ? null : (Gift) giftsData.getValue(giftIdent);
	}

	/** Shows the gift's drawable (by its resource name) in view; a placeholder when it is unknown. */
	public static void showGiftDrawable(Context context, ImageView view, String resDrawableName)
	{
		// getIdentifier gives 0 when no drawable has that name; a null name skips the lookup. Both
		// cases fall back to the placeholder.
		int id = resDrawableName == null ? 0
				: context.getResources().getIdentifier(resDrawableName, "drawable", context.getPackageName());
		view.setImageResource(id != 0 ? id : R.drawable.chatting_gift_default);
	}
}
