/*
 * Shows a friend-search form where the exact-search field accepts a numeric uid or an email
 * address. onInitData binds the views, turns off loading on create and fills a hint with the local
 * user's friend limit. onSearchClick checks the input and either opens the local user's own page
 * or starts a FindUserTask. The DataLoadableActivity hooks are left empty, because the search runs
 * through FindUserTask instead.
 */
package com.selsatec.chat.logic.sns_friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import app.util.AppInfoUtils;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.more.UserActivity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import util.StringUtils;

import chat.FindUserTask;

import java.text.MessageFormat;

/**
 * 添加好友表单页
 */
public class FindFriendFormActivity extends DataLoadableActivity
{
	private ViewGroup strictSearchLayout = null;
	private RadioButton strictSearchRadio = null;
	private EditText uidEdit = null;
	private Button searchBtn = null;

	/**
	 * Only shows the exact-search fields and focuses the input; unchecking never hides them again.
	 */
	private void onStrictSearchChecked(CompoundButton button, boolean isChecked)
	{
		if (isChecked)
		{
			strictSearchLayout.setVisibility(View.VISIBLE);
			uidEdit.requestFocus();
		}
	}

	private void onSearchClick(View view)
	{
		boolean isSearchMail = false;
		String searchKey = "";
		if (strictSearchRadio.isChecked())// 精确查找
		{
			String uidStr = String.valueOf(uidEdit.getText()).trim();
			if (StringUtils.isBlank(uidStr, true))
			{
				uidEdit.setError(getResString(R.string.sns_find_firend_form_check_text_empty));
				return;
			}
			if (!uidStr.matches("^[0-9_]+$") && !AppInfoUtils.isValidEmail(uidStr))
			{
				uidEdit.setError(getResString(R.string.sns_find_firend_form_check_mail_format));
				return;
			}

			isSearchMail = AppInfoUtils.isValidEmail(uidStr);
			searchKey = uidStr;
			if (MyApplication.getInstance().getHelper().isLocalUser(uidStr))
			{
				Intent grintent = new Intent(getActivity(), UserActivity.class);
				getActivity().startActivityForResult(grintent, 1);
				return;
			}

			new FindUserTask(this).execute(isSearchMail
					, isSearchMail ? searchKey : ""
					, isSearchMail ? "" : searchKey
			);
		}
	}

	/**
	 * Returns null because setLoadOnCreate(false) is set and the search goes through FindUserTask,
	 * not this loader.
	 */
	@Override
	protected DataFromServer requestData(String... params)
	{
		return null;
	}

	@Override
	protected void onDataLoaded(Object data)
	{

	}

	@Override
	protected void onInitViews()
	{
		strictSearchRadio.setOnCheckedChangeListener((view, isChecked)
				->onStrictSearchChecked(view, isChecked));

		searchBtn.setOnClickListener(view->onSearchClick(view));
	}

	@Override
	protected void onInitData(final Bundle savedInstanceState)
	{
		titleBarId = R.id.sns_add_friend_form_random_titleBar;
		setContentView(R.layout.sns_find_friend_form_all_v9);// 绑定layout布局文件

		strictSearchLayout = findViewById(R.id.sns_add_friend_form_strict_search_LL);
		strictSearchRadio = findViewById(R.id.sns_add_friend_form_strict_search_radio);

		uidEdit = findViewById(R.id.sns_add_friend_form_strict_uidEdit);
		searchBtn = findViewById(R.id.sns_add_friend_form_search_btn);

		setTitle(R.string.sns_find_firend_form_title);

		setLoadOnCreate(false);

		// When no local user is available, the hint shows "1" as the friend limit.
		final UserEntity currentUser = MyApplication.getInstanceFrom(this).getHelper()
				.getLocalUserInfo();

		final TextView hintView = findViewById(R.id.sns_add_friend_form_random_hintView);
		hintView.setText(MessageFormat.format(getResString(R.string.sns_find_firend_form_random_search_hint),
				null == currentUser ? "1" : currentUser.getMaxFriend()));
	}
}
