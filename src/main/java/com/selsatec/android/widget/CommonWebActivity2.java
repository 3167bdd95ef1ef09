/*
 * Shows one web page in a WebView, with a title-bar "more" button offering reload, copy link and
 * open in browser. onPrepare reads url, title and the safe flag from the intent parameters,
 * onInitData builds the layout and configures the WebView, and initialize then loads the url.
 * WebClient shows errorLayout when the main page fails and hides it when a new page starts, and
 * tapping that layout reloads. Back steps through the WebView history before leaving the screen,
 * and any SSL error cancels the load.
 */
package com.selsatec.android.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import app.ui.helper.ActivityIntents;
import app.util.AppInfoUtils;

import com.selsatec.chat.R;

import widget.BasePopupWindow;

import java.util.ArrayList;

public class CommonWebActivity2 extends ActivityRoot {

	private static final String TAG = "CommonWebActivity2";
	
	protected WebView webView;
	protected ProgressBar progressBar;
	
	/**
	 * Comes from intent parameter 0 and is used by loadUrl, copy and open-with; inside WebClient,
	 * the url parameter of shouldOverrideUrlLoading hides this field.
	 */
	protected String url;
	private String title;
	private boolean safe;  // 是否安全url，安全的进入后不提供“复制”及“用浏览器打开”的功能
	
	/**
	 * Built on the first tap of the more button and reused after that.
	 */
	private MoreDialog moreDialog = null;
	private Button moreButton;
	private View errorLayout;
	
	@Override
	protected void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);
		// webView is only assigned in onInitData, so this call needs the views to be built
		// already.
		loadUrl();
	}
	
	private void loadUrl() {
		webView.loadUrl(this.url);
	}
	
	@Override
	protected void onPrepare() {
		// The order is fixed: 0 is the url String, 1 is the title String and 2 is a Boolean that
		// is unboxed into safe. A wrong type throws ClassCastException, a missing entry throws
		// IndexOutOfBoundsException, and a null third entry throws NullPointerException when it is
		// unboxed.
		ArrayList<Object>params=ActivityIntents.parseParams(getIntent());
		
		this.url=(String)params.get(0);
		this.title=(String)params.get(1);
		this.safe=(boolean)params.get(2);
	}
	
	@Override
	protected void onInitViews() {
		// moreButton and errorLayout are looked up in onInitData, so they must exist before these
		// listeners are attached.
		moreButton.setOnClickListener((View v)->{
			onMoreClick(v);
		});
		
		errorLayout.setOnClickListener((View v)->{
			onReloadClick(v);
		});
	}
	
	private void onMoreClick(View v) {
		showMoreDialog();
	}
	
	private void onReloadClick(View v) {
		reload();
	}
	
	private void reload() {
		this.webView.reload();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onInitData(Bundle savedInstanceState) {
		titleBarId=R.id.common_web_view_activity_titleBar;  // 设置标题栏id
		
		setContentView(R.layout.common_web_view_activity);
		setTitle(title);
		
		// Reuses the title bar's right button as an icon-only "more" button: its text is cleared
		// and a drawable is set as its background.
		moreButton=getTitleBar().getRightGeneralButton();
		moreButton.setVisibility(View.VISIBLE);
		moreButton.setText("");
		moreButton.setBackgroundResource(R.drawable.common_title_btn_more);
		
		webView=(WebView)findViewById(R.id.common_web_view2_webview);
		progressBar=(ProgressBar)findViewById(R.id.common_web_view_activity_progressbar);
		errorLayout=findViewById(R.id.common_web_view_activity_errorLL);
		
		WebSettings webSettings=webView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        //如果访问的页面中要与Javascript交互，则webview必须设置支持Javascript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        // Pages use a single-column layout and start zoomed out, and the user can still zoom.
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);  // 设置初始查看的缩放比例：WebSettings.ZoomDensity.FAR
		
		// WebClient handles navigation and the error layout, while the chrome client below only
		// drives the progress bar.
		webView.setWebViewClient(new WebClient());
        webView.setWebChromeClient(new WebChromeClient(){
        	@Override
        	public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden. Any lower value, such as 40, shows the bar and sets it
                // to 40.
                if(newProgress==100){
                	progressBar.setVisibility(View.GONE);
                }
                else{
                	progressBar.setVisibility(View.VISIBLE);
                	progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
        	};
        });
	}
	
	@Override
	public void onBackPressed() {
		// Back goes to the previous page in the WebView first, and only leaves the activity when
		// there is no history left.
		if(webView.canGoBack()) {
			webView.goBack();
		}
		else{
			super.onBackPressed();
		}
	}
	
	private void showMoreDialog() {
		// The shared listener closes the popup before acting, so a later alert or toast appears
		// over the page and not over the popup.
		if(moreDialog==null) {
			View.OnClickListener onClick=new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moreDialog.dismiss();
					try {
						switch(v.getId()) {
						case R.id.common_web_activity_more_dialog_btn_pick_copy:
							// When safe is true, copy and open-with show a hint alert and do not
							// expose the url.
							if(safe) 
								WidgetUtils.showAlert(CommonWebActivity2.this, getResString(R.string.general_prompt), getResString(R.string.common_web_activity_more_choice_safe_hint));
							else {
								AppInfoUtils.copyText(CommonWebActivity2.this, url);
								WidgetUtils.showToast(CommonWebActivity2.this, getResString(R.string.common_web_activity_more_choice_copy_ok_hint), WidgetUtils.ToastType.OK);
							}
							break;
						case R.id.common_web_activity_more_dialog_btn_pick_openwith:
							if(safe) 
								WidgetUtils.showAlert(CommonWebActivity2.this, getResString(R.string.general_prompt), getResString(R.string.common_web_activity_more_choice_safe_hint));
							else
								AppInfoUtils.openWithBrowser(CommonWebActivity2.this, url);
							break;
						case R.id.common_web_activity_more_choice_dialog_btn_reload:
							reload();
							break;
						}
					} catch(Exception e) {
						Log.w(TAG, e);
						WidgetUtils.showAlert(CommonWebActivity2.this, getResString(R.string.general_prompt), getResString(R.string.general_error));
					}
				}
			};
			moreDialog=new MoreDialog(this, onClick);
		}
		// The popup sits at the bottom centre of the window; moreButton is used only to find that
		// window.
		moreDialog.showAtLocation(moreButton, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); 
	}
	
	/**
	 * Showing returns early when the layout is already visible, and hiding always sets it to GONE.
	 */
	private void setErrorVisible(boolean visible) {
		if(visible) {
			if(errorLayout.getVisibility()==View.VISIBLE) 
				return;
			errorLayout.setVisibility(View.VISIBLE);
		}
		else 
			errorLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Reload, copy and open-with all send their clicks to the listener passed in by the activity,
	 * while cancel only closes the popup.
	 */
	private static class MoreDialog extends BasePopupWindow {
		
		private Button reloadButton;
		private Button copyButton;
		private Button openWithButton;
		private Button cancelButton;
		
		public MoreDialog(Activity activity, View.OnClickListener listener) {
			super(activity, listener, 
					R.layout.common_web_activity_more_choice_dialog, 
					R.id.common_web_activity_more_choice_dialog_pop_layout);
			this.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);  // 显示需要输入法
			this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);  // 设置在输入框弹出输入法，同时移除下面的layout，防止被输入法遮挡
		}
		
		@Override
		protected void initContentView(View pop) {
			reloadButton=(Button)pop.findViewById(R.id.common_web_activity_more_choice_dialog_btn_reload);
			copyButton=(Button)pop.findViewById(R.id.common_web_activity_more_dialog_btn_pick_copy);
			openWithButton=(Button)pop.findViewById(R.id.common_web_activity_more_dialog_btn_pick_openwith);
			cancelButton=(Button)pop.findViewById(R.id.common_web_activity_more_dialog_btn_cancel);

			// Cancel is the only button handled here and does not go through the activity's
			// listener.
			cancelButton.setOnClickListener(v -> dismiss());
			reloadButton.setOnClickListener(onClickListener);
			copyButton.setOnClickListener(onClickListener);
			openWithButton.setOnClickListener(onClickListener);
		}
	}
	// end MoreDialog
	
	private class WebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Every link is loaded in this same WebView, and returning true keeps the navigation
        	// in this view instead of handing it to another app.
        	view.loadUrl(url);
            return true;
        };
        
        /**
         * Older error callback; the one taking a WebResourceRequest covers newer platforms, and
         * both show the error layout when the page itself fails.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,  
                String description, String failingUrl) {  
            // This callback has no main-frame check, so any failure it reports shows the error
            // layout.
            Log.e(TAG, "WEB【onReceivedError1】errorCode=" + errorCode  
                    + "， description=" + description);  
            setErrorVisible(true);
            super.onReceivedError(view, errorCode, description, failingUrl);  
        }  
      
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,  
                WebResourceError error) {  
            Log.e(TAG, "WEB【onReceivedError2】getErrorCode="  
                    + error.getErrorCode());  
            // Failures of sub-resources such as images do not hide the page behind the error
            // layout.
            if(request.isForMainFrame())
                setErrorVisible(true);
            super.onReceivedError(view, request, error);  
        }  
      
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.e(TAG, "WEB【onPageFinished】");  
        }
      
        @Override  
        public void onPageStarted(WebView view, String url, Bitmap favicon) {  
            super.onPageStarted(view, url, favicon);  
            Log.e(TAG, "WEB【onPageStarted】" + url);  
            // Clearing the error at each page start means a reload removes it, and the error
            // callbacks show it again if the new load also fails.
            setErrorVisible(false);
        }  
      
        @Override  
        public void onReceivedHttpError(WebView view,  
                WebResourceRequest request, WebResourceResponse errorResponse) {  
            // HTTP error statuses such as 404 are only logged here and do not show the error
            // layout.
            Log.e(TAG, "WEB【onReceivedHttpError】getStatusCode="  
                    + errorResponse.getStatusCode());  
            super.onReceivedHttpError(view, request, errorResponse);  
        }  
      
        @Override  
        public void onReceivedSslError(WebView view, SslErrorHandler handler,  
                SslError error) {  
            // The switch only chooses the log message; the cancel below runs for every SSL error
            // kind, including the default case, so the page is not loaded.
            switch (error.getPrimaryError()) {  
            case SslError.SSL_EXPIRED:  
                Log.w(TAG, "WEB【onReceivedSslError】SslError : The certificate has expired.");  
                break;  
            case SslError.SSL_IDMISMATCH:  
                Log.w(TAG, "WEB【onReceivedSslError】The certificate Hostname mismatch.");  
                break;  
            case SslError.SSL_NOTYETVALID:  
                Log.w(TAG, "WEB【onReceivedSslError】The certificate is not yet valid.");  
                break;  
            case SslError.SSL_UNTRUSTED:  
                Log.w(TAG, "WEB【onReceivedSslError】SslError : The certificate authority is not trusted.");  
                break;  
            default:  
                break;  
            }  
            handler.cancel();  
        }
    }
}
