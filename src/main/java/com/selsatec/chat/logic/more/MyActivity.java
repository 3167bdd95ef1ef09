/*
 * Screen that hosts MyFragment in its content layout under a title bar with the back button
 * hidden, sets homeOnBack, and sets up a DefaultTitleBarController for the bar.
 */
package com.selsatec.chat.logic.more;

import android.os.Bundle;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;

import ui.navbar.DefaultTitleBarController;

/**
 * 更多页面.
 */
public class MyActivity extends ActivityRoot
{
	private MyFragment myFragment = null;
	private DefaultTitleBarController presenter = null;
	
	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		titleBarId = R.id.main_my_titleBar;
		this.setContentView(R.layout.main_my_activity);
		this.setTitle(R.string.portal_activity_more);
		this.homeOnBack = true;

		// 隐藏左上角的回退按钮
		this.getTitleBar().setLeftBackButtonVisible(false);
		
		
		// 加载界面主体Fragment
		myFragment = new MyFragment();
		// replace swaps out any fragment already in contentLayout rather than stacking another on
		// top.
		this.getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.contentLayout, myFragment)
				.commit();
		
		presenter = new DefaultTitleBarController(this);
		presenter.setup();

	}
}
