package com.taldavik.data.webview;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class PageClient extends WebViewClient
{
	/**
	 * Set when a navigation starts while no load is working, so the next finished page is not
	 * scraped.
	 */
	boolean redirected = false;
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		Logger.log("Webview--ViewClient--shouldOverrideUrlLoading " + url);
		if(!((BaseWebView)view).isWorking())
			redirected = true;
		return false;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		((BaseWebView)view).setWorking(true);
		Logger.log("Webview--ViewClient--onPageStarted " + url);
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		Logger.log("Webview--ViewClient--onPageFinished " + url);
		// URLs with a fragment are ignored and leave redirected as it is.
		if(url.contains("#"))
			return;
		// Injects the script plus output(r), which sends r, the html element's innerHTML between
		// <TB> tags, and this URL back through showSource.
		if(!redirected)
		{
			Logger.log(ScriptSource.getScript());
			((BaseWebView) view).loadPage(ScriptSource.getScript() + "function output(r){window.local_obj.showSource(r + '<TB>'+ document.getElementsByTagName('html')[0].innerHTML+'</TB>','" + url.replace("\\", "\\\\").replace("'", "\\'") + "');}");
		}
		redirected = false;
		super.onPageFinished(view, url);
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
	{
		Logger.log("Webview--ViewClient--onReceivedError " + error.toString());
		super.onReceivedError(view, request, error);
	}
}
