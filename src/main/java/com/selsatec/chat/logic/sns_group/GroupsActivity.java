/*
 * Hosts the group list. It reads from the intent whether to hide the back button, places a
 * GroupsFragment in the content area, and hands that fragment to a title bar controller.
 */
package com.selsatec.chat.logic.sns_group;

import android.os.Bundle;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;

import app.ui.helper.ActivityIntents;

import ui.navbar.GroupsTitleBarController;

import java.util.ArrayList;

/**
 * 群聊主界面（群列表界面）。
 *
 */
public class GroupsActivity extends ActivityRoot {
	
	/** 是否隐藏标题栏的back按钮（默认为true）*/
	private boolean hideBackButton = true;
	/** 群聊主界面：群列表fragment */
	private GroupsFragment groupsFragment = null;
	
	/** 标题栏控制器 */
	private GroupsTitleBarController qrHelper = null;

	@Override
	protected void onPrepare()
	{
		ArrayList params = ActivityIntents.parseGroupsIntent(getIntent());
		// When the intent supplies no values, hideBackButton keeps its default of true.
		if(params.size() > 0)
			hideBackButton = (Boolean)params.get(0);
	}

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		// 设置顶部title
		this.titleBarId = R.id.groupchat_groups_list_view_titleBar;
		setContentView(R.layout.groupchat_groups_activity);

		// homeOnBack将影响是否显示标题栏的back按钮，home按钮
		this.setTitle("群聊");
		// The two settings are opposite: with params [false], homeOnBack is false and the back
		// button is shown.
		this.homeOnBack = hideBackButton;
		this.getTitleBar().setLeftBackButtonVisible(!hideBackButton);

		groupsFragment = new GroupsFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, groupsFragment).commit();

		qrHelper = new GroupsTitleBarController(this, groupsFragment) {
			// Left empty so the controller leaves unchanged the back button visibility set above.
			@Override
			protected void resetLeftBack() {
			}
		};
		qrHelper.setup();
	}
}
