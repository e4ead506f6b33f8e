package com.taldavik.data.webview;

import android.content.Context;
import android.content.Intent;

import com.taldavik.data.AppConfig;
import com.taldavik.wxlib.HtmlCompressor;

import java.io.IOException;
import java.util.zip.CRC32;

public class TravianWebView extends BaseWebView
{

	private Context context = null;

	public TravianWebView(Context context)
	{
		super(context);
		this.context = context;
	}

	@Override
	void handleDocument(String url, String html)
	{
		// Forwards only documents that answer the current load: the same URL, an action= or
		// javascript: load, or JSON. Others are only logged.
		if((loadingUrl != null && (url.equals(loadingUrl) || loadingUrl.contains("action=") ||(loadingUrl.contains("javascript:") && loadingUrl.endsWith(url + "');")))) || ( html.length() > 0 &&  html.startsWith("{")) ||(loadingUrl != null && loadingUrl.contains("javascript:") && !loadingUrl.startsWith("javascript:window.local_obj")))
		{
			AppConfig account = AppConfig.getInstance();
			Intent intent = new Intent();
			// Targets TravianService in the package named by AppConfig.packageName.
			intent.setClassName(account.packageName, "com.taldavik.trbuilder.TravianService");
			intent.putExtra("url", url);
			try
			{
				String zip = HtmlCompressor.compress(html);
				// Compressed pages of 524288 (512*1024) characters or more are dropped without
				// notice, and no service starts.
				if(zip.length()< 512*1024)
				{
					intent.putExtra("html", zip);
					intent.putExtra("server", account.server);
					intent.putExtra("name", account.accountName);
					intent.putExtra("id", account.userId);
					// CRC32 over the compressed string's default-charset bytes, sent as a long
					// under "crc".
					CRC32 crc32 = new CRC32();
					crc32.update(zip.getBytes());
					intent.putExtra("crc", crc32.getValue());
					context.startService(intent);
				}
			}
			catch (IOException e)
			{
				Logger.log(e.getMessage());
			}
		}
		else
			Logger.log("abnormal url");
		Logger.log("OnDocumentComplete url:"+url+" loadingUrl:"+loadingUrl);
	}
}
