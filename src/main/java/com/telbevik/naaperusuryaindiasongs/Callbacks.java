package com.telbevik.naaperusuryaindiasongs;

final class Callbacks {

	private Callbacks() {
	}

	/**
	 * Receives the result of a StreamMetadataTask on the main thread. On failure onError comes
	 * first, then onResult with PlaylistResult.empty(), so onResult always ends the fetch.
	 */
	interface LoadListener {

		void onResult(PlaylistResult r);

		/**
		 * @param errorMessage the stream's uri
		 * @param errorId -1 status page not fetched, -2 timed out, -3 the answer is no status page
		 */
		void onError(String errorMessage, int errorId);

	}

}
