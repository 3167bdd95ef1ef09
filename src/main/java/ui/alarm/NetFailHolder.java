package ui.alarm;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.selsatec.chat.R;

import imclient.ImClient;

/**
 * The "network unavailable" banner at the top of the conversations list: shown while the IM
 * connection is down.
 */
public class NetFailHolder
{
	private final Fragment fragment;
	private final View banner;

	public NetFailHolder(Fragment fragment, View rootView)
	{
		this.fragment = fragment;
		this.banner = rootView.findViewById(R.id.main_alarms_list_netFailView);
		// The banner is set once here. Later changes to the connection need updateVisibility to be
		// called again.
		updateVisibility();
	}

	public void updateVisibility()
	{
		// The banner follows the IM login state, not the network itself.
		if (banner != null)
			banner.setVisibility(ImClient.getInstance().isLoggedIn() ? View.GONE : View.VISIBLE);
	}
}
