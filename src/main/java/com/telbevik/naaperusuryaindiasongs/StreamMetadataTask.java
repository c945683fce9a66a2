package com.telbevik.naaperusuryaindiasongs;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page (SHOUTcast's 7.html on the stream's host and port) and hands
 * its figures to the listener. Execute with the stream's uri. The listener is called on the main
 * thread, unless the task was cancelled: onError(uri, code) on failure, then always onResult,
 * with PlaylistResult.empty() on failure.
 */
final class StreamMetadataTask extends AsyncTask<String, Void, PlaylistResult> implements TrackInfoTask {

	private static final int TIMEOUT_MILLIS = 10000;
	// The page is one short line; reading stops here in case the server sends the stream instead.
	private static final int MAX_CHARS = 8192;
	// Without a browser agent a SHOUTcast server answers with the audio stream instead of the page.
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

	private final Callbacks.LoadListener listener;
	private String uri;
	private int errorId;

	StreamMetadataTask(Callbacks.LoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected PlaylistResult doInBackground(String... uris) {
		uri = uris[0];
		String page;
		try {
			page = fetch(uri);
		} catch (InterruptedIOException e) {
			errorId = -2;
			return PlaylistResult.empty();
		} catch (IOException e) {
			errorId = -1;
			return PlaylistResult.empty();
		}
		// The body is one line: currentlisteners,streamstatus,peaklisteners,maxlisteners,
		// uniquelisteners,bitrate,songtitle (the title may hold commas).
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		try {
			if (fields.length == 7) {
				return new PlaylistResult(number(fields[1]), number(fields[0]), number(fields[4]),
						number(fields[2]), number(fields[3]), number(fields[5]), fields[6].trim());
			}
		} catch (NumberFormatException e) {
			// not a status page
		}
		errorId = -3;
		return PlaylistResult.empty();
	}

	private static int number(String field) {
		return Integer.parseInt(field.trim());
	}

	/** Returns the start of the status page's body; any answer but 200 throws. */
	private static String fetch(String streamUri) throws IOException {
		URL stream = new URL(streamUri);
		URL url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			StringBuilder page = new StringBuilder();
			char[] buffer = new char[1024];
			int count;
			while (page.length() < MAX_CHARS && (count = reader.read(buffer)) != -1) {
				page.append(buffer, 0, count);
			}
			reader.close();
			return page.toString();
		} finally {
			connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(PlaylistResult result) {
		if (errorId != 0) {
			listener.onError(uri, errorId);
		}
		listener.onResult(result);
	}

}
