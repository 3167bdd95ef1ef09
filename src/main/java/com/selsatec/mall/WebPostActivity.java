/*
 * Loads a page by POSTing form data in a WebView and shows a progress bar until loading is mostly
 * done. The URL and the post body come from the launching intent. Back navigation walks the page
 * history and finishes with RESULT_OK once the current URL reports completion.
 */
package com.selsatec.mall;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.selsatec.android.widget.BaseActivity;
import com.selsatec.chat.R;

import app.shop.IntentFactory;

import java.util.ArrayList;

public class WebPostActivity extends BaseActivity {
	private LinearLayout progressLayout;
	private byte[] postData;
	private WebView webView;
	private Handler handler = new Handler();
	private ProgressBar progressBar;
	private String url;

	/**
	 * The extras list holds the URL first and the post body second; the body is sent as its UTF-8
	 * bytes.
	 */
	private void parseIntent() {
		ArrayList arrlist = IntentFactory.getWebPostExtras(getIntent());
		this.url = (String) arrlist.get(0);
		this.postData = 
				((String) arrlist.get(1)).getBytes(java.nio.charset.StandardCharsets.UTF_8);

	}

	private void findViews() {
		this.webView = (WebView) findViewById(R.id.view_web_webview);
		this.progressBar = (ProgressBar) findViewById(R.id.web_view_progressBar);
		this.progressLayout = (LinearLayout) findViewById(R.id.web_view_progressBarLL);
	}

	@Override
	protected void onCreate(Bundle savebundle) {
		super.onCreate(savebundle);
		setContentView(R.layout.common_payment_web_view);
		// The intent must be parsed and the views found before the WebView is set up and the POST
		// is issued at the end.
		parseIntent();
		findViews();
		WebSettings settings = this.webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		this.webView.setWebViewClient(new PostWebViewClient());
		this.webView.addJavascriptInterface(new BackJsInterface(), "mBack");
		this.webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView webview, int process) {

				progressBar.setProgress(process);
				System.out.println((new StringBuilder())
						.append("==========").append(process).toString());
				// Hides the progress area once progress passes 80 of 100.
				if (process > 80)
					progressLayout.setVisibility(View.GONE);
				super.onProgressChanged(webview, process);

			}

		});
		System.out.println(this.url);
		System.out.println(this.postData);
		this.webView.postUrl(this.url, this.postData);
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		// Back is intercepted only while the page has history. A URL containing "st=completed", in
		// any letter case, ends the activity with RESULT_OK; otherwise the page steps back.
		// Without history, the default back handling applies.
		if (keycode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
			if (this.webView.getUrl().toLowerCase().contains("st=completed")) {
				setResult(Activity.RESULT_OK);
				finish();
			} else {
				this.webView.goBack();
			}
			return true;
		}
		return super.onKeyDown(keycode, event);
	}

	final class BackJsInterface {
	}

	/**
	 * Loads every requested link in this same WebView.
	 */
	private class PostWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView webview, String s) {
			webview.loadUrl(s);
			return true;
		}

	}
}
