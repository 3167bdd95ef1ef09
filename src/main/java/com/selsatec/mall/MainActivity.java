/*
 * Deprecated mall home screen that shows a MallFragment in its content area under a title bar with
 * the back button hidden.
 */
package com.selsatec.mall;

import android.os.Bundle;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;

import ui.navbar.DefaultTitleBarController;

/**
 * 该activity已废弃。
 */
@Deprecated
public class MainActivity extends ActivityRoot
{
	private DefaultTitleBarController mallService = null;
	
	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		titleBarId = R.id.common_mall_main_activity_titleBar;
		setContentView(R.layout.common_mall_main_activity);
		
		setTitle(R.string.common_mall_main_title);
		// With homeOnBack set and the left back button hidden, this screen acts as a top-level
		// page.
		homeOnBack = true;
		getTitleBar().setLeftBackButtonVisible(false);
		getTitleBar().setLeftBackButtonVisible(false);
		
		MallFragment mallFragment = new MallFragment();
		// The fragment replaces whatever occupies contentLayout, and the title bar controller is
		// set up after the layout exists.
		getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, mallFragment).commit();
		
		mallService = new DefaultTitleBarController(this);
		mallService.setup();
	}
}
