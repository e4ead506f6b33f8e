package com.taldavik.data.webview;

import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.taldavik.common.AppContext;
import com.taldavik.common.log.DebugLog;
import com.taldavik.wxlib.SafeHandler;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serialises loads: URLs wait in pendingUrls, and the next one starts only after the current
 * document completes or the working flag is cleared.
 */
public abstract class BaseWebView extends WebView
{
	Timer timer;
	String loadingUrl = null;
	private boolean working = false;
	private final ArrayList<String> pendingUrls = new ArrayList<>();
	/**
	 * Timer ticks run on a background thread; this handler moves each tick onto the handler's
	 * thread before calling into the page.
	 */
	private final SafeHandler<BaseWebView> timerHandler = new SafeHandler<>(this,new SafeHandler.HandlerCallback<BaseWebView>(){
		@Override
		public void handleMessage(BaseWebView  owner, Message message)
		{
			owner.loadRawUrl("javascript:timeCallBack();");
		}
	});
	private PageClient viewClient;

	public BaseWebView(Context context)
	{
		super(context);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && AppContext.isDebug())
			WebView.setWebContentsDebuggingEnabled(true);
		viewClient = new PageClient();
		setWebViewClient(viewClient);
		setWebChromeClient(chromeClient);
		WebSettings settings = getSettings();
		settings.setSaveFormData(false);
		// Images load only in debug builds.
		settings.setLoadsImagesAutomatically(AppContext.isDebug());
		settings.setBlockNetworkImage(!AppContext.isDebug());
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setAppCacheEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAppCachePath("");
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
		{
			settings.setSavePassword(false);
			settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
			settings.setAppCacheMaxSize(5 * 1024 * 1024);
		}
		// Page scripts reach JsBridge as window.local_obj; PageClient's injected output() calls
		// showSource through it.
		addJavascriptInterface(new JsBridge(this), "local_obj");
		setInitialScale(100);
	}

	public void reset()
	{
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}
		setWorking(false);
		pendingUrls.clear();
	}

	WebChromeClient chromeClient = new WebChromeClient()
	{
		@Override
		public boolean onConsoleMessage(ConsoleMessage cm)
		{
			String mess = cm.message();
			int lineNumber = cm.lineNumber();
			String sourceID = cm.sourceId();
			DebugLog.write("Webview--ChromeClient--[%s] sourceID: %s lineNumber: %d message: %s", cm.messageLevel(), sourceID, lineNumber, mess);

			// Page scripts signal through console messages prefixed "TB:". Unrecognised TB:
			// messages return early and skip the end-of-load handling below.
			if(mess.startsWith("TB:"))
			{
				if(mess.startsWith("TB:interval"))
				{
					// The suffix is the period in ms, e.g. "TB:interval500" calls timeCallBack at
					// once and then every 500 ms. A non-numeric suffix throws
					// NumberFormatException.
					int startInterval = Integer.parseInt(mess.substring(("TB:interval").length()));
					// Any earlier timer is cancelled so only one ticks at a time.
					if(timer != null)
					{
						timer.cancel();
						timer = null;
					}
					timer = new Timer();
					TimerTask timerTask = new TimerTask()
					{
						@Override
						public void run()
						{
							timerHandler.sendEmptyMessage(0);
						}
					};
					timer.schedule(timerTask, 0, startInterval);
				}
				else if(mess.startsWith("TB:clearInterval") || (mess.contains("ReferenceError") && mess.contains("timeCallBack")))
				{
					// Also reached for a TB: message reporting a ReferenceError on timeCallBack,
					// so a page without that function stops the ticks.
					if(timer != null)
					{
						timer.cancel();
						timer = null;
					}
				}
				else
					return super.onConsoleMessage(cm);
			}
			// A message without a source id ends the current load: its URL leaves the queue and
			// working is cleared.
			if(sourceID == null)
			{
				for(int i =0;i<pendingUrls.size();i++)
					if(pendingUrls.get(i).equals(loadingUrl))
						pendingUrls.remove(i--);
				setWorking(false);
			}
			return super.onConsoleMessage(cm);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			Logger.log("Webview--ChromeClient--progress " + newProgress);
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result)
		{
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result)
		{
			return super.onJsBeforeUnload(view, url, message, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
		{
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
		{
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
	};

	@Override
	public void loadUrl(String url)
	{
		// "fatch_data" is replaced by the bundled extraction script
		String pUrl;
		if(url.equals("fatch_data"))
			pUrl = ScriptSource.getScript();
		else
			pUrl = url;
		// Every request is queued. It starts now only if nothing is loading; otherwise it waits
		// for the current one to complete.
		pendingUrls.add(pUrl);
		if(!isWorking())
			loadNextPending();
	}

	private void loadNextPending()
	{
		// Loads the head without removing it; onDocumentComplete removes it.
		if(pendingUrls.size() > 0)
			loadPage(pendingUrls.get(0));
	}

	public void loadPage(String url)
	{
		// A new load stops any page timer, because its callback belongs to the old page.
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}
		try
		{
			Logger.log("Webview--loadUrl " + url.replace('\n', ' '));
			// loadingUrl and working are set only if this call does not throw. On an exception the
			// URL leaves the queue and loadNextPending tries the next one.
			super.loadUrl(url);
			loadingUrl = url;
			Logger.log("loadUrl:" + loadingUrl);
			setWorking(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			pendingUrls.remove(url);
			loadNextPending();
		}
	}
	/**
	 * Bypasses the queue and the working flag.
	 */
	public void loadRawUrl(String url)
	{
		super.loadUrl(url);
	}

	public void onDocumentComplete(String url,String html)
	{
		// A reset connection reloads after 3000 ms and leaves the queue and working flag
		// untouched.
		if(html.contains("net::ERR_CONNECTION_RESET"))
		{
			postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					reload();
					Logger.log("net::ERR_CONNECTION_RESET is appear, reload the page");

				}
			}, 3000);
		}
		else
		{
			for(int i=0;i<pendingUrls.size();i++)
			{
				// The head is taken if it is a javascript: or action= URL, or if the html is JSON;
				// otherwise the first entry equal to url. With no match handleDocument is skipped,
				// but working is still cleared and the next load starts.
				if(pendingUrls.get(i).equals(url) || pendingUrls.get(0).startsWith("javascript:") || pendingUrls.get(0).contains("action=") || html.startsWith("{"))
				{
					handleDocument(url,html);
					pendingUrls.remove(i);
					break;
				}
				Logger.log("Pending url:" + pendingUrls.get(i));
			}

			Logger.log("handleDocumentComplete " + url);
			setWorking(false);
			loadNextPending();
		}
	}
	abstract void handleDocument(String url,String html);

	@Override
	public void destroy()
	{
		super.destroy();
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}

	public boolean isWorking()
	{
		return working;
	}

	public void setWorking(boolean working)
	{
		this.working = working;
		Logger.log("WebView--working " + working);
	}
}
