package com.telbevik.naaperusuryaindiasongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a file on the network. Execute with its uri. The callback is called on the
 * main thread, unless the task was cancelled, with null when the file could not be read.
 */
final class RemoteMetadataTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {

	private final TrackInfoCallback callback;

	RemoteMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return AssetMetadataTask.readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			AssetMetadataTask.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}

}
