/*
 * Handles one download per intent, in order, on the service's worker thread. It sends DOWNLOADING,
 * checks the response code and Content-Type before writing anything, and streams the body to the
 * file in 8 KB chunks with throttled PROGRESS reports. DOWNLOADED goes out only after both streams
 * are closed and the connection is released. Every event copies the three identifying extras
 * through broadcast(), so receivers can match it to their request.
 */
package com.soltazo.alkahf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP, asking with ACCEPT_HEADER, into TO_PATH. Reports DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED (with AUTOPLAY and AUTOPLAY_INTENT) or ERROR
 * (ERROR_MESSAGE) as local broadcasts, each with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME as
 * given. An HTTP error or a Content-Type listed in UNACCEPTABLE_MIME_TYPES is an ERROR and leaves
 * no file behind.
 */
public class FileDownloader
extends IntentService
{
	/**
	 * Least time between two PROGRESS broadcasts; the last one is always sent.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	private static Intent broadcast(Intent intent, String event)
	{
		Intent broadcast = new Intent("com.soltazo.alkahf.FileDownloader.broadcast." + event);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.soltazo.alkahf.extra.FROM_URI", intent.getStringExtra("com.soltazo.alkahf.extra.FROM_URI"));
		broadcast.putExtra("com.soltazo.alkahf.extra.TO_PATH", intent.getStringExtra("com.soltazo.alkahf.extra.TO_PATH"));
		broadcast.putExtra("com.soltazo.alkahf.extra.AUDIO_CACHE_FILENAME", intent.getStringExtra("com.soltazo.alkahf.extra.AUDIO_CACHE_FILENAME"));
		return broadcast;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		// TO_PATH must be present: new File(null) throws NullPointerException, which the
		// IOException handler below does not catch.
		File file = new File(intent.getStringExtra("com.soltazo.alkahf.extra.TO_PATH"));
		broadcastManager.sendBroadcast(broadcast(intent, "DOWNLOADING"));
		try {
			// FROM_URI must be an http or https URL, since the connection is cast to
			// HttpURLConnection. A malformed one throws MalformedURLException and ends as ERROR.
			HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("com.soltazo.alkahf.extra.FROM_URI")).openConnection();
			try {
				String accept = intent.getStringExtra("com.soltazo.alkahf.extra.ACCEPT_HEADER");
				if ( accept != null ) {
					connection.setRequestProperty("Accept", accept);
				}
				// getResponseCode sends the request, so the Accept header has to be set before
				// this call.
				int code = connection.getResponseCode();
				if ( code >= 400 ) {
					throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
				}
				String contentType = connection.getContentType();
				ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.soltazo.alkahf.extra.UNACCEPTABLE_MIME_TYPES");
				if ( contentType != null && unacceptableMimeTypes != null &&
					 unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase()) ) {
					throw new IOException("Unacceptable content type " + contentType);
				}
				// This is -1 when the server sends no length, and that -1 is passed on as
				// TOTAL_BYTES.
				long total = connection.getContentLength();
				long partial = 0;
				// Starting at 0 means the first chunk always sends a PROGRESS.
				long lastProgressTime = 0;
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					for ( int count = in.read(buffer); count >= 0; count = in.read(buffer) ) {
						out.write(buffer, 0, count);
						partial += count;
						long now = System.currentTimeMillis();
						// Example: chunks arriving 0, 200, 600 and 1100 ms after the first one
						// send reports at 0, 600 and 1100.
						if ( now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS ) {
							lastProgressTime = now;
							sendProgress(broadcastManager, intent, partial, total);
						}
					}
				} finally {
					out.close();
					in.close();
				}
				// A final report after the loop, so receivers always see the full byte count even
				// when the last chunk fell inside the interval.
				sendProgress(broadcastManager, intent, partial, total);
			} finally {
				connection.disconnect();
			}
			Intent downloaded = broadcast(intent, "DOWNLOADED");
			downloaded.putExtra("com.soltazo.alkahf.extra.AUTOPLAY", intent.getBooleanExtra("com.soltazo.alkahf.extra.AUTOPLAY", false));
			downloaded.putExtra("com.soltazo.alkahf.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.soltazo.alkahf.extra.AUTOPLAY_INTENT"));
			broadcastManager.sendBroadcast(downloaded);
		} catch (IOException e) {
			// A partial file left by a failed transfer is removed. When nothing was written there
			// is no file and nothing happens.
			file.delete();
			Intent error = broadcast(intent, "ERROR");
			// String.valueOf turns a null message into the text "null" rather than leaving the
			// extra out.
			error.putExtra("com.soltazo.alkahf.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
			broadcastManager.sendBroadcast(error);
		}
	}

	private static void sendProgress(LocalBroadcastManager broadcastManager, Intent intent, long partial, long total)
	{
		Intent progress = broadcast(intent, "PROGRESS");
		progress.putExtra("com.soltazo.alkahf.extra.PROGRESS_BYTES", partial);
		progress.putExtra("com.soltazo.alkahf.extra.TOTAL_BYTES", total);
		broadcastManager.sendBroadcast(progress);
	}
}
