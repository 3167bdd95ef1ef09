/*
 * Builds the home screen: a ViewPager of five fragments, a radio-button tab bar and a title bar
 * menu. The position of each id in TAB_IDS matches the order in which the fragments are added. The
 * two listeners use that match to translate between tab ids and page indexes both ways, and the
 * title follows the checked tab's text. The messages tab carries an unread badge fed by
 * AlarmsViewModel.
 */
package com.selsatec.chat.logic.main;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.alarm.AlarmsFragment;
import com.selsatec.chat.logic.alarm.impl.AlarmsViewModel;
import com.selsatec.chat.logic.contact.FriendListFragment;
import com.selsatec.chat.logic.main.mainimpl.AbstractMainActivity;
import com.selsatec.chat.logic.main.mainimpl.MainFragmentPagerAdapter;
import com.selsatec.chat.logic.more.MyFragment;
import com.selsatec.chat.logic.sns_group.GroupsFragment;
import com.selsatec.mall.MainFragment;

import java.util.ArrayList;
import java.util.List;

import ui.navbar.AlarmsTitleBarController;

/**
 * 主界面：标题栏（菜单见{@link AlarmsTitleBarController}），消息（带未读总数）、通讯录（带字母索引）、群组、"我"和商城五个标签页。
 */
public class MainActivity extends AbstractMainActivity
{
	/**
	 * Index i is the tab of page i: alarms, contacts, groups, my and mall, in the order the
	 * fragments are added.
	 */
	private static final int[] TAB_IDS = {R.id.main_tab_alarms, R.id.main_tab_contacts, R.id.main_tab_groups, R.id.main_tab_my, R.id.main_tab_mall};

	private ViewPager pager = null;
	private RadioGroup tabs = null;

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		titleBarId = R.id.main_titleBar;
		setContentView(R.layout.main_activity);
		setTitle(R.string.portal_activity_news);
		homeOnBack = true;
		pager = findViewById(R.id.main_pager);
		tabs = findViewById(R.id.main_tabs);

		List<Fragment> fragments = new ArrayList<>();
		fragments.add(new AlarmsFragment());
		fragments.add(new FriendListFragment().setIndexBarVisible(true));
		fragments.add(new GroupsFragment());
		fragments.add(new MyFragment());
		fragments.add(new MainFragment());
		pager.setAdapter(new MainFragmentPagerAdapter(getSupportFragmentManager(), fragments));
		// Setting the limit to the page count keeps all five fragments alive while switching tabs.
		pager.setOffscreenPageLimit(fragments.size());

		new AlarmsTitleBarController(this).setup();
	}

	@Override
	protected void onInitViews()
	{
		tabs.setOnCheckedChangeListener((group, checkedId) -> {
			setTitle(((RadioButton) findViewById(checkedId)).getText());
			// An id not found in TAB_IDS leaves the page unchanged but still sets the title.
			for (int i = 0; i < TAB_IDS.length; i++)
				if (TAB_IDS[i] == checkedId)
					pager.setCurrentItem(i, false);
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				// Swiping checks the matching tab, which in turn sets the title through the
				// checked listener.
				tabs.check(TAB_IDS[position]);
			}
		});

		// 消息标签上的未读总数：会话列表每次变化后重新统计
		AlarmsViewModel alarms = new ViewModelProvider(this).get(AlarmsViewModel.class);
		TextView badge = findViewById(R.id.main_tab_alarms_unread);
		alarms.getUnreadCount().observe(this, n -> {
			badge.setText(String.valueOf(n));
			// A count of 0 hides the badge; any positive count shows it, for example "3".
			badge.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
		});
		// Each change to the conversation list recounts the unread total. The direct call below
		// gives the badge a value before the first change arrives.
		alarms.getAlarms().observe(this, changed -> alarms.refreshUnreadCount());
		alarms.refreshUnreadCount();
	}
}
