package com.taldavik.data.webview;

import android.os.Message;
import android.webkit.JavascriptInterface;

import com.taldavik.wxlib.SafeHandler;

class JsBridge
{
	private String html,url;
	private final BaseWebView webView;
	private final SafeHandler<JsBridge> handler = new SafeHandler<>(this,new SafeHandler.HandlerCallback<JsBridge>(){
		@Override
		public void handleMessage(JsBridge  owner, Message message)
		{
			owner.webView.onDocumentComplete(url,html);
		}
	});
	JsBridge(BaseWebView webView)
	{
		this.webView = webView;
	}

	@JavascriptInterface
	public void showSource(String html, String url)
	{
		Logger.writeLog(url,html);
		this.html = html;
		this.url = url;
		handler.sendEmptyMessage(1);
	}
}
