/*
 * About screen that shows the app version and opens the terms or privacy page in a web-view
 * screen. onInitData sets the layout, finds the two link buttons and the version label and fills
 * the label; onInitViews then attaches the click handlers, so it relies on onInitData having run
 * first. The page address is chosen by locale, Chinese or English.
 */
package com.selsatec.chat.logic.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;

import app.ui.helper.ActivityIntents;
import app.ui.helper.AppUtils;
import version.AppVersion;

public class AboutActivity extends ActivityRoot
{
	private Button termsButton = null;
	private Button privacyButton = null;
	private TextView versionView = null;


	@Override
	protected void onInitViews()
	{
		// The buttons are looked up in onInitData; if this runs before that, they are still null.
		termsButton.setOnClickListener(view -> openTerms(view));
		privacyButton.setOnClickListener(view -> openPrivacy(view));

		View.OnClickListener sa = (view -> shareApp(view));

	}


	private void openTerms(View view)
	{
		// 根据语言选择中文或英文页面
		boolean isC = AppUtils.isChineseLocale();
		// A Chinese locale picks the Chinese page; every other locale gets the English one.
		String uri =  isC ? "https://www.chat-vendor.example/clause/agreement_cn.html" : "https://www.chat-vendor.example/clause/agreement.html";
		String title = getResString(R.string.main_about_terms_conditions);
		// true is passed as showInToolbar, together with the localized title.
		openWebPage(uri,title, true);
	}

	private void openPrivacy(View view)
	{
		// 根据语言选择中文或英文页面
		boolean isC = AppUtils.isChineseLocale();
		String uri =  isC ? "https://www.chat-vendor.example/clause/privacy_cn.html" : "https://www.chat-vendor.example/clause/privacy.html";
		String title = getResString(R.string.main_about_privacy_policy);
		openWebPage(uri,title, true);
	}


	private void shareApp(View view)
	{
		// Sends a plain-text extra through the system chooser so the user picks the target app.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, "The email subject text");
		shareIntent.setType("text/plain");
		startActivity(Intent.createChooser(shareIntent, "Choose Share Client"));
	}

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		titleBarId = R.id.main_about_titleBar;
		this.setContentView(R.layout.main_about);

		termsButton = this.findViewById(R.id.main_about_terms_conditions);
		privacyButton = this.findViewById(R.id.main_about_privacy_policy);

		versionView = this.findViewById(R.id.main_about_versionView);
		// The label joins name and code, e.g. name 1.2 with code 5 shows "1.2(5)".
		versionView.setText(AppVersion.getVersionName()+"("+AppVersion.getVersionCode()+")");

		setTitle(R.string.main_about_title);
	}

	private void openWebPage(String url, String title, boolean showInToolbar)
	{
		Intent intent = ActivityIntents.createWebViewIntent(this, url, title, showInToolbar);
		startActivity(intent);
	}
}
