package com.telbevik.naaperusuryaindiasongs;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, each request on a thread of its own, sending ACCEPT_HEADER
 * as Accept. An answer typed as one of UNACCEPTABLE_MIME_TYPES, or not a success, is refused.
 * Broadcasts (CATEGORY_DEFAULT, this package, with FROM_URI and TO_PATH):
 * x.FileDownloader.broadcast.DOWNLOADING once the answer is accepted, then DOWNLOADED (with
 * AUTOPLAY as asked), CANCELLED, or ERROR (with ERROR_MESSAGE). The bytes go to TO_PATH.part,
 * renamed to TO_PATH once complete. A request for a uri already downloading is dropped.<p>
 * 
 * x.FileDownloader.action.CANCEL with FROM_URI cancels that running download at once. The
 * service stops itself when no download is left.
 */
public class FileDownloader extends Service {
	
	private static final int TIMEOUT_MS = 30000;
	
	/** Running downloads by uri; main thread only */
	private final HashMap<String, Download> downloads = new HashMap<String, Download>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int lastStartId;
	
	@Override
	public void onCreate() {
		super.onCreate();
		CachePrefs.init(this);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		String uri = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.FROM_URI");
		if ("com.telbevik.naaperusuryaindiasongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			Download download = downloads.get(uri);
			if (download != null) download.cancel();
		} else if (uri != null && uri.length() > 0 && !downloads.containsKey(uri)) {
			Download download = new Download(uri,
					intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.TO_PATH"),
					intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.ACCEPT_HEADER"),
					intent.getBooleanExtra("com.telbevik.naaperusuryaindiasongs.extra.AUTOPLAY", false),
					intent.getStringArrayListExtra("com.telbevik.naaperusuryaindiasongs.extra.UNACCEPTABLE_MIME_TYPES"));
			downloads.put(uri, download);
			download.start();
		}
		if (downloads.isEmpty()) stopSelf(startId);
		return START_NOT_STICKY;
	}
	
	private void sendResult(String action, Download download, String errorMessage) {
		Intent intent = new Intent("com.telbevik.naaperusuryaindiasongs.FileDownloader.broadcast." + action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.FROM_URI", download.uri);
		intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.TO_PATH", download.path);
		if ("DOWNLOADED".equals(action)) {
			intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.AUTOPLAY", download.autoplay);
		} else if (errorMessage != null) {
			intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.ERROR_MESSAGE", errorMessage);
		}
		sendBroadcast(intent);
	}
	
	private void finished(final Download download) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				downloads.remove(download.uri);
				if (downloads.isEmpty()) stopSelf(lastStartId);
			}
		});
	}
	
	private final class Download extends Thread {
		
		final String uri;
		final String path;
		final String accept;
		final boolean autoplay;
		final ArrayList<String> unacceptableTypes;
		private volatile boolean cancelled;
		private volatile HttpURLConnection connection;
		
		Download(String uri, String path, String accept, boolean autoplay, ArrayList<String> unacceptableTypes) {
			super("FileDownloader");
			this.uri = uri;
			this.path = path;
			this.accept = accept;
			this.autoplay = autoplay;
			this.unacceptableTypes = unacceptableTypes;
		}
		
		void cancel() {
			cancelled = true;
			final HttpURLConnection running = connection;
			if (running != null) {
				// Closing the connection ends a read that waits for a stalled server. Some HTTP
				// stacks make disconnect() wait for that read, so it runs on a thread of its own.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						running.disconnect();
					}
				}).start();
			}
		}
		
		@Override
		public void run() {
			File part = new File(path + ".part");
			String error = null;
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
				connection = conn;
				conn.setConnectTimeout(TIMEOUT_MS);
				conn.setReadTimeout(TIMEOUT_MS);
				if (accept != null) conn.setRequestProperty("Accept", accept);
				int code = conn.getResponseCode();
				String type = conn.getContentType();
				String mimeType = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
				if (code / 100 != 2) {
					error = uri + ": HTTP " + code;
				} else if (unacceptableTypes != null && unacceptableTypes.contains(mimeType)) {
					error = uri + ": unacceptable type " + mimeType;
				} else if (!cancelled) {
					sendResult("DOWNLOADING", this, null);
					copy(conn.getInputStream(), part);
				}
				conn.disconnect();
			} catch (IOException e) {
				error = uri + ": " + e;
			}
			if (cancelled) {
				part.delete();
				sendResult("CANCELLED", this, null);
			} else if (error != null) {
				part.delete();
				sendResult("ERROR", this, error);
			} else if (part.renameTo(new File(path))) {
				sendResult("DOWNLOADED", this, null);
			} else {
				part.delete();
				sendResult("ERROR", this, path + ": not written");
			}
			finished(this);
		}
		
		private void copy(InputStream in, File part) throws IOException {
			part.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while (!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
		}
	}
}
