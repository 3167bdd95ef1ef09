package com.selsatec.android.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A tab/list fragment whose data is loaded through a ViewModel: the view model is set up in
 * onCreate, the view is inflated from {@link #getLayoutResId()} and its events are bound right after.
 */
public abstract class DataLoadableFragment extends BaseFragment
{
	/** The layout inflated by {@link #createContentView}. */
	protected abstract int getLayoutResId();

	/** Sets up the view model(s); called once in onCreate, before the view exists. */
	public void initViewModel() { }

	/** Binds the listeners of the views found in createContentView. */
	protected void bindEvents() { }

	/** Called by subclasses when a load has finished (hook for a loading indicator). */
	protected void onLoadComplete() { }

	/** Inflates the layout; subclasses call super and then look their views up. */
	protected View createContentView(LayoutInflater inflater, ViewGroup container)
	{
		// Not attached here; the fragment's container attaches it. rootView is set before
		// bindEvents runs.
		rootView = inflater.inflate(getLayoutResId(), container, false);
		return rootView;
	}

	/** The view inflated by {@link #createContentView}. */
	protected View rootView;

	@Override
	protected void onInitialize()
	{
		// Runs from BaseFragment's onInitialize, before any view is inflated.
		initViewModel();
	}

	@Override
	protected final View inflateView(LayoutInflater inflater, ViewGroup container)
	{
		View v = createContentView(inflater, container);
		bindEvents();
		return v;
	}
}
