package com.telbevik.naaperusuryaindiasongs;

/**
 * Receives the tags read by an AssetMetadataTask or a RemoteMetadataTask, on the main thread.
 */
interface TrackInfoCallback {

	/**
	 * @param info the tags, each null when the file lacks it; null when the file could not be read
	 */
	void onTrackInfo(TrackInfo info);

}
