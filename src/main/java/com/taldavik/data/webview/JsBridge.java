package com.taldavik.data.webview;

import android.os.Message;
import android.webkit.JavascriptInterface;

import com.taldavik.wxlib.SafeHandler;

class JsBridge
{
	private final BaseWebView webView;
	private final SafeHandler<JsBridge> handler = new SafeHandler<>(this,new SafeHandler.HandlerCallback<JsBridge>(){
		@Override
		public void handleMessage(JsBridge  owner, Message message)
		{
			String[] page = (String[]) message.obj;
			owner.webView.onDocumentComplete(page[0],page[1]);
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
		handler.obtainMessage(1, new String[]{url, html}).sendToTarget();
	}
}
