package com.taldavik.data.webview;

import com.taldavik.data.AssetReader;

public class ScriptSource
{
	private static String  cachedScript;
	public static String getScript()
	{
		if(cachedScript == null)
		{
			cachedScript = new AssetReader().readT02();
			// The first two decoded characters are dropped. A null from readT02 makes this throw.
			cachedScript = cachedScript.substring(2);
		}
		return cachedScript;
	}
}
