package com.telbevik.naaperusuryaindiasongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a bundled asset's tags. Execute with the asset's descriptor (AssetManager.openFd), which
 * the task closes. The callback is called on the main thread, unless the task was cancelled, with
 * null when the file could not be read.
 */
final class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask {

	private final TrackInfoCallback callback;

	AssetMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
			try {
				descriptor.close();
			} catch (IOException e) {
				// nothing left to do with it
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}

	/** Title, artist, album and year from a retriever whose source is set. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// released anyway
		}
	}

}
