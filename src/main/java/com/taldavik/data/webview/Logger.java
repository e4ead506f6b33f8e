package com.taldavik.data.webview;

import android.util.Log;

import com.taldavik.common.AppContext;
import com.taldavik.data.AppConfig;
import com.taldavik.wxlib.FileLogger;

import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Locale;

public final class Logger
{
	private static OutputStreamWriter writer;
	private static boolean enabled = true;
	public static void writeLog(String url, String html)
	{
		// File logging happens only in debug builds.
		if(!AppContext.isDebug())
			return;
		AppConfig account = AppConfig.getInstance();
		String logPath = "log.txt";
		// One file per account, e.g. server a.b.c and account x give a_b_c_x.log. Before server is
		// set, log.txt is used.
		if(account.server != null)
			logPath = String.format(Locale.ENGLISH, "%s_%s.log", account.server.replace('.', '_'), account.accountName);
		FileLogger logger = new FileLogger(AppContext.getContext());
		logger.write(logPath,url + " " + html);
	}

	public static void log(String msg)
	{
		if(AppContext.isDebug())
			Log.i("TravianBuilder", "TB--" + msg);
		// Every message also goes to the account file, with "TravianBuilder" in the url slot.
		writeLog("TravianBuilder", "TB--" + new Date().toLocaleString() + " " + msg);
	}
}
