/*
 * Hosts the friend list screen. It sets the content layout and title, hides the title bar's back
 * button, places a list fragment with its letter index bar enabled in the content area, and wires
 * a title bar controller to that same fragment.
 */
package com.selsatec.chat.logic.contact;

import android.os.Bundle;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;

import ui.navbar.FriendListTitleBarController;

/**
 * 好友列表界面，内容由{@link FriendListFragment}提供。
 *
 */
public class FriendListActivity extends ActivityRoot
{

	// 好友列表容器fragment
	private FriendListFragment friendListFragment = null;
	
	// 标题栏控制器
	private FriendListTitleBarController contactPresenter = null;

	@Override
	protected void onInitData(Bundle bundle)
	{
		titleBarId = R.id.contact_list_activity_titleBar;
		setContentView(R.layout.contact_list_activity);

		this.setTitle(R.string.portal_activity_partner);

		this.homeOnBack = true;

		// 隐藏title bar的左侧返回按钮
		this.getTitleBar().setLeftBackButtonVisible(false);

		//////////////////////////////////////////////////////////////////////////////////////
		// fragment对象的引用创建与在容器中的加载显示。
		//////////////////////////////////////////////////////////////////////////////////////
		this.friendListFragment = new FriendListFragment().setIndexBarVisible(true);
		// The fragment is committed before the controller is built, and the controller receives
		// the same instance that is shown.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.contentLayout, friendListFragment).commit();

		////////////////////////////////////////////////////////////////////////////
		// 标题栏控制器的创建与初始化。
		////////////////////////////////////////////////////////////////////////////
		contactPresenter = new FriendListTitleBarController(this, this.friendListFragment);
		contactPresenter.setup();
	}

}
