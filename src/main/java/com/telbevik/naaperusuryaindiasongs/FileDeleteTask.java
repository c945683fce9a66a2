package com.telbevik.naaperusuryaindiasongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then tells the callback on the main
 * thread whether every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	
	public interface DeleteCallback {
		void onDeleted(boolean success);
	}
	
	private final DeleteCallback callback;
	
	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			success &= new File(path).delete();
		}
		return success;
	}
	
	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) callback.onDeleted(success);
	}
}
