package com.selsatec.chat.logic.chat_friend.gift;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import com.selsatec.chat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;

import java.util.Observer;

/**
 * The loading side of the gift panel: loads the catalogue, the user's package and score in the
 * background and hands each to the matching on*Loaded hook (on the main thread).
 */
public abstract class BaseGiftView
{
	private final Activity activity;

	public BaseGiftView(Activity activity)
	{
		this.activity = activity;
	}

	/** A view of the panel by id. */
	protected abstract View findView(int id);

	/** Closes the panel's popup. */
	protected abstract void dismissPopup();

	protected abstract void onPackageLoaded(GiftInPackageMeta packageData);

	protected abstract void onGiftsLoaded(GiftsMeta giftsData);

	protected abstract void onGiftCountLoaded(int count);

	/** Called when a tab shows (show true) or hides its page v. */
	protected void applyVisibility(View v, boolean show)
	{
	}

	/** A tab's listener: shows page v while the tab is checked. */
	protected CompoundButton.OnCheckedChangeListener createVisibilityListener(final View v)
	{
		// GONE lets a hidden page take no space. applyVisibility runs after the visibility has
		// changed.
		return (button, checked) -> {
			v.setVisibility(checked ? View.VISIBLE : View.GONE);
			applyVisibility(v, checked);
		};
	}

	/** Loads (if not yet loaded) and shows the package. */
	public void loadGiftsInPackage(GiftInPackageMeta meta)
	{
		// The result arrives as an Object and is cast back to the package type for the hook.
		new GiftDataManager.GiftInPackageLoadTaskImpl(activity).execute(meta,
				(Observer) (o, data) -> onPackageLoaded((GiftInPackageMeta) data));
	}

	/** Loads and shows the user's score. */
	public void loadGiftCount()
	{
		new GiftDataManager.ScoreLoadTaskImpl(activity, (o, data) -> onGiftCountLoaded((Integer) data)).execute();
	}

	/** Loads and shows the catalogue, the package and the score. */
	public void loadAll(GiftsMeta gifts, GiftInPackageMeta packageData)
	{
		// The three loads start one after another without waiting on each other, and each result
		// goes only to its own hook.
		new GiftDataManager.GiftsMetaLoadTaskImpl(activity).execute(gifts,
				(Observer) (o, data) -> onGiftsLoaded((GiftsMeta) data));
		loadGiftsInPackage(packageData);
		loadGiftCount();
	}
}
