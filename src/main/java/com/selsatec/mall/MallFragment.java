/*
 * Inflates the mall main layout into its container without attaching it, and adds no behaviour of
 * its own.
 */
package com.selsatec.mall;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsatec.android.widget.BaseFragment;
import com.selsatec.chat.R;

@Deprecated
public class MallFragment extends BaseFragment {

	@Override
	protected View inflateView(LayoutInflater inflater, ViewGroup viewGroup) {
		return inflater
				.inflate(R.layout.common_mall_main_fragment, viewGroup, false);
	}

}
