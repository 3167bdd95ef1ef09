package com.selsatec.chat.logic.main;

import android.os.Bundle;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.alarm.AlarmsFragment;
import com.selsatec.chat.logic.contact.FriendListFragment;
import com.selsatec.chat.logic.main.mainimpl.AbstractMainActivity;
import com.selsatec.chat.logic.main.mainimpl.MainFragmentPagerAdapter;
import com.selsatec.chat.logic.more.MyFragment;
import com.selsatec.chat.logic.sns_group.GroupsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：消息、通讯录、群组和"我"四个标签页。
 */
public class MainActivity extends AbstractMainActivity
{
	private static final int[] TAB_IDS = {R.id.main_tab_alarms, R.id.main_tab_contacts, R.id.main_tab_groups, R.id.main_tab_my};

	private ViewPager pager = null;
	private RadioGroup tabs = null;

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		setContentView(R.layout.main_activity);
		homeOnBack = true;
		pager = findViewById(R.id.main_pager);
		tabs = findViewById(R.id.main_tabs);

		List<Fragment> fragments = new ArrayList<>();
		fragments.add(new AlarmsFragment());
		fragments.add(new FriendListFragment());
		fragments.add(new GroupsFragment());
		fragments.add(new MyFragment());
		pager.setAdapter(new MainFragmentPagerAdapter(getSupportFragmentManager(), fragments));
		pager.setOffscreenPageLimit(fragments.size());
	}

	@Override
	protected void onInitViews()
	{
		tabs.setOnCheckedChangeListener((group, checkedId) -> {
			for (int i = 0; i < TAB_IDS.length; i++)
				if (TAB_IDS[i] == checkedId)
					pager.setCurrentItem(i, false);
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				tabs.check(TAB_IDS[position]);
			}
		});
	}
}
