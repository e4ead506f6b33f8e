/*
 * Downloads a server's map.sql into a local .dat file on a background thread, then passes the file
 * to XWorldDao.saveWorldData. If that fails, run downloads once more, over https if the first
 * reply pointed there, and finally stamps the current date. The MapUpdateInfo passed in is shared
 * state that this thread changes: its https flag and its date.
 */
package com.taldavik.trbuilder.map;

import android.content.Context;

import com.taldavik.trbuilder.datahandler.AccountMgr;
import com.taldavik.trbuilder.util.AppUtils;
import com.taldavik.wxlib.FileLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class MapDownloadThread extends Thread {
	private AccountMgr.MapUpdateInfo updateInfo = null;
	private final FileLogger storage;
	/**
	 * Limits run to a single retry.
	 */
	private boolean retried = false;

	public MapDownloadThread(Context context, AccountMgr.MapUpdateInfo updateInfo) {
		this.updateInfo = updateInfo;
		this.storage = new FileLogger(context);
	}

	@Override
	public void run() {
		downloadMap(this.updateInfo.srv);
		// The second download may switch to https, because downloadMap sets the flag when a short
		// reply mentions it. The result of the second check is not used.
		if((!isLocalCopyValid()) && (!retried)) {
			retried = true;
			downloadMap(this.updateInfo.srv);
			isLocalCopyValid();
		}
		this.updateInfo.date = new Date();
		AppUtils.logMessage(null, "GetDataThread:"
				+ this.updateInfo.srv + " update date:"
				+ this.updateInfo.date.toString());
	}

	private boolean isLocalCopyValid() {
		XWorldDao dao = new XWorldDao(this.updateInfo.srv);
		// Builds the same path downloadMap writes to; server "ts1.x" maps to "ts1_x.dat".
		return dao.saveWorldData(this.storage.getDirPath() + "//" + this.updateInfo.srv.replace('.', '_') + ".dat");
	}

	private void downloadMap(String serverName) {
		String saveName = serverName.replace('.', '_');
		saveName += ".dat";
		this.storage.createFile(saveName);
		try {
			File file = this.storage.getFile(saveName);
			// The scheme follows isHttps(), which a short reply below can switch on for the next
			// attempt.
			String mapUrl = (this.updateInfo.isHttps() ? "https://" : "http://") + serverName + "/map.sql";
			// try-with-resources closes the writer and the stream even when reading fails. Any
			// exception then reaches the outer catch, which only prints it.
			try (FileWriter writer = new FileWriter(file)) {
				URL url = new URL(mapUrl);
				URLConnection connection = url.openConnection();
				try (InputStream inputStream = connection.getInputStream()) {
					// Characters are decoded across the buffer's bounds, so none is split.
					InputStreamReader reader = new InputStreamReader(new BufferedInputStream(inputStream));
					char[] buffer = new char[10240];
					int bytesRead;
					while ((bytesRead = reader.read(buffer, 0, buffer.length)) != -1) {
						writer.write(buffer, 0, bytesRead);
					}
				}
				writer.flush();
			}
			try {
				if(file.exists()) {
					int length;
					try (FileInputStream in = new FileInputStream(file)) {
						// For a local file, available() gives its remaining byte count, which here
						// serves as the downloaded size.
						length = in.available();
					}
					AppUtils.logMessage(null, "GetDataThread:" + mapUrl + " size:" + length);
					// a tiny reply that mentions https means the server wants https
					if(length < 1000) {
						String content = AppUtils.readLog(saveName);
						if(content.contains("https://")) {
							this.updateInfo.setHttps(true);
						}
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
