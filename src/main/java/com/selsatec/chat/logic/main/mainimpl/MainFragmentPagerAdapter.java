/*
 * Pager adapter that serves fragments from a caller-supplied list by index, reports zero pages for
 * a null list, and returns null from saveState so no pager state is saved.
 */
package com.selsatec.chat.logic.main.mainimpl;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class MainFragmentPagerAdapter extends FragmentStatePagerAdapter
{
	private List fragments;

	public MainFragmentPagerAdapter(FragmentManager fm, List fragments1)
	{
		super(fm);
		this.fragments = fragments1;
	}

	public int getCount()
	{
		return fragments != null ? fragments.size() : 0;
	}

	public Parcelable saveState()
	{
		return null;
	}

	public Fragment getItem(int i)
	{
		return (Fragment)fragments.get(i);
	}
}
