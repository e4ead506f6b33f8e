package com.taldavik.data;

import android.content.Context;
import android.content.res.AssetManager;

import com.taldavik.common.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetReader
{
	public AssetReader()
	{
	}


	public String readT01()
	{
		return readAsset(AppContext.getContext(), "t01.dat");
	}

	/**
	 * Unlike readT01 and readT02, these bytes are decoded as UTF-8 without the 222 transform.
	 * Returns null on any exception.
	 */
	public String readTroopJson()
	{
		String data = null;
		try (InputStream is = AppContext.getContext().getAssets().open("troop_data.json"))
		{
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			data = new String(buffer, "utf8");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return data;
	}

	public String readT02()
	{
		return readAsset(AppContext.getContext(), "t02.dat");
	}

	/**
	 * Returns null if the asset cannot be opened.
	 */
	private String readAsset(Context context, String assetPath)
	{
		AssetManager am = context.getAssets();
		try
		{
			return readStream(am.open(assetPath));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads byte by byte to end of stream. A read failure returns the literal "Error", not null.
	 */
	private String readStream(InputStream inputStream)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;
			while ((b = inputStream.read()) != -1)
			{
				bytes.write(b);
			}
			byte[] buffer = bytes.toByteArray();
			// asset bytes are stored as (222 - original byte)
			for (int i = 0; i < buffer.length; i++)
			{
				// Arithmetic is on the signed byte and then truncated, e.g. stored 22 gives 200,
				// kept as byte 0xC8.
				buffer[i] = (byte) (222 - buffer[i]);
			}
			// Decoded with the platform default charset.
			return new String(buffer);
		}
		catch (IOException e)
		{
			return "Error";
		}
	}
}
