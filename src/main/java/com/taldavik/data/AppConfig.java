package com.taldavik.data;

import com.taldavik.data.webview.TravianWebView;

public class AppConfig
{
	private static volatile AppConfig instance;

	private AppConfig(){}

	public int userId;
	public String accountName;
	public String server;
	public TravianWebView webView = null;
	public String packageName;

	/**
	 * Lazily creates the single shared instance; the second null check inside the lock stops two
	 * racing threads from each creating one.
	 */
	public static AppConfig getInstance()
	{
		if(instance == null)
		{
			synchronized (AppConfig.class)
			{
				if(instance == null)
					instance = new AppConfig();
			}
		}
		return instance;
	}
}
