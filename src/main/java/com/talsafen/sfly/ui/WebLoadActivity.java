/*
 * Shows a web page whose title and URL come from the launching Intent's extras, with a loading
 * dialog until the page reports full progress. Links whose URL contains "#comment-" are reloaded
 * in the same WebView without the fragment; any other link is handed to the system with
 * ACTION_VIEW.
 */
package com.talsafen.sfly.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talsafen.sfly.R;
import com.talsafen.sfly.utils.DialogManager;

/**
 * 加载网页
 * 
 */
public class WebLoadActivity extends BaseActivity {

	private String title = "";
	private String url = "";
	private WebView webView;

	@Override
	protected int getLayoutId() {

		// Extras are read here because getLayoutId runs before showTitleName and initViews; either
		// may be null if the extras are absent.
		Intent intent = getIntent();
		title = intent.getStringExtra("key_web_load_title");
		url = intent.getStringExtra("key_web_load_url");
		return R.layout.activity_app_recommend;
	}

	@Override
	public String showTitleName() {
		return title;
	}

	@Override
	protected void initViews() {

		webView = findViewById(R.id.webView);

		Log.v("WebLoadTrace", "start load url");

		webView.loadUrl(url);

		// Closed by onProgressChanged only at 100, so a page that never reaches 100 leaves the
		// dialog up.
		DialogManager.getInstance().showDialog(WebLoadActivity.this);

		webView.setWebViewClient(new WebViewClient() {
			// Example: a link ending in "#comment-7" loads everything before its first '#'.
			// Returning true for other links stops the WebView from loading them itself.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean consume = false;
				if (url.indexOf("#comment-") != -1) {
					String newurl = url.split("#")[0];
					view.loadUrl(newurl);
				} else {
					Intent in = new Intent();
					in.setAction(Intent.ACTION_VIEW);
					in.setData(Uri.parse(url));
					startActivity(in);
					consume = true;
				}
				return consume;
			}

			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// trustSslErrors starts false and is not set anywhere in this class, so
				// certificate errors cancel the load.
				if (trustSslErrors) {
					handler.proceed();
				} else {
					handler.cancel();
				}
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				if (progress == 100) {
					// 关闭进度对话框
					DialogManager.getInstance().dismissDialog();
					Log.v("WebLoadTrace", "load url done.");
				}
			}
		});

	}

	private boolean trustSslErrors = false;

	@Override
	protected void loadArguments(Bundle savedInstanceState) {
	}

	@Override
	protected boolean needsReceiver() {
		return false;
	}

	@Override
	protected void configureReceiverFilter(IntentFilter filter) {
	}

}
