package com.taldavik.trbuilder.account;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taldavik.trbuilder.SampleApplication;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;

/**
 * The current account's game page: the address its agent reported last, else the server's start
 * page.
 */
public class WebViewActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((SampleApplication) getApplication()).addActivity(this);

		AccountController controller = AppManager.getCurrentController();
		if (controller == null){
			finish();
			return;
		}
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open in this view, not in a browser.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(controller.statusText != null ? controller.statusText : controller.account.getBaseUrl());
	}

	@Override
	protected void onDestroy() {
		((SampleApplication) getApplication()).removeActivity(this);
		super.onDestroy();
	}
}
