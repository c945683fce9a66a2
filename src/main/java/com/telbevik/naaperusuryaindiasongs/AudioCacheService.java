/*
 * Keeps a map of cached audio entries inside a service and forwards every CacheStore call to it,
 * returning empty defaults when no map is held. Downloads, deletions, and saving and loading of
 * the map run outside this class and report back by broadcast; three inner receivers registered in
 * onCreate turn those replies into store changes and re-broadcast them under AudioCache actions.
 * Store state changes reach clients both as STATUS_CHANGE broadcasts and through the listener
 * given to setListener. Switching cache files runs save-then-load: pendingFile holds the next file
 * while loadedFile is saved, and the saver receiver starts the load once that save ends, whatever
 * its outcome.
 */
package com.telbevik.naaperusuryaindiasongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Set and cleared with savingFile; savingFile alone decides duplicate saves and which saver
	 * replies are handled.
	 */
	private boolean saving;
	/**
	 * Name of the save in flight, or empty; saver broadcasts for any other name are ignored.
	 */
	private String savingFile;
	private boolean loading;
	/**
	 * Name of the load in flight, or empty; loader broadcasts for any other name are ignored, so
	 * replies from an older load cannot replace the store.
	 */
	private String loadingFile;
	private CacheListener listener;
	private CacheStore store;
	/**
	 * Empty until the first LOADED broadcast is handled; setItem and onDestroy read it to decide
	 * what to save.
	 */
	private String loadedFile = "";
	/**
	 * File to load once the current save finishes; empty means no switch is waiting.
	 */
	private String pendingFile = "";

	private final Handler handler = new Handler();
	
	public AudioCacheService() {
		super();
		// Created here so the delegating CacheStore methods have a map before onCreate runs.
		store = new AudioCacheMap();
	}
	
	/**
	 * On platform levels that accept the export flag, the receiver is registered as not exported,
	 * so other apps cannot deliver these actions to it; older levels use the plain registration.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	private void saveCache(String filename) {
		// Skips empty names, a missing store, and a second request for a file already being saved.
		// The store is cast to AudioCacheMap to travel as an Intent extra, so only that
		// implementation can be saved.
		if (filename != null && filename.length() > 0 && store != null && !filename.equals(savingFile)) {
			Intent svrIntent = new Intent(this, AudioCacheSaver.class);
			svrIntent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.AUDIO_CACHE", (AudioCacheMap)store);
			svrIntent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.FILENAME", filename);
			// The in-flight name is recorded before the saver starts, so the reply broadcast can
			// be matched against it.
			saving = true;
			savingFile = filename;
			startService(svrIntent);
		}
	}
	
	/**
	 * Each CacheStore method below delegates to the current store. After onDestroy nulls it, they
	 * return CacheItem.empty(), "", false or NONE, and the setters do nothing.
	 */
	@Override
	public final CacheItem getItem(String uri) {
		return (store != null) ? store.getItem(uri) : CacheItem.empty();
	}
	
	@Override
	public final String getCachePath() {
		return (store != null) ? store.getCachePath() : "";
	}

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(String uri, int progress) {
		if (store != null) store.setProgress(uri, progress);
		
	}

	@Override
	public final void setProgressAndState(String uri, int progress, CacheItem.CacheState state) {
		if (store != null) store.setProgressAndState(uri, progress, state);
	}

	@Override
	public final void setState(String uri, CacheItem.CacheState state) {
		if (store != null) store.setState(uri, state);
		
	}

	@Override
	public final void setFilename(String uri, String filename) {
		if (store != null) store.setFilename(uri, filename);
		
	}

	@Override
	public final void setCached(String uri, boolean cached) {
		if (store != null) store.setCached(uri, cached);
		
	}

	@Override
	public final boolean hasItem(String uri) {
		return (store != null) ? store.hasItem(uri) : false;
	}

	@Override
	public final boolean isCached(String uri) {
		return (store != null) ? store.isCached(uri) : false;
	}

	@Override
	public final CacheItem.CacheState getState(String uri) {
		return (store != null) ? store.getState(uri) : CacheItem.CacheState.NONE;
	}
	
	@Override
	public final String getFilePath(String uri) {
		return (store != null) ? store.getFilePath(uri) : "";
	}
	
	@Override
	public final String getFilename(String uri) {
		return (store != null) ? store.getFilename(uri) : "";
	}
	
	@Override
	public final String createFilename(String uri) {
		return (store != null) ? store.createFilename(uri) : "";
	}
	
	final void loadCache(final String filename) {
		// Same guards as saveCache, with loadingFile blocking a repeated load of the same file.
		if (filename != null && filename.length() > 0 && store != null && !filename.equals(loadingFile)) {
			Intent ldrIntent = new Intent(this, AudioCacheLoader.class);
			ldrIntent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.FILENAME", filename);
			loading = true;
			loadingFile = filename;
			startService(ldrIntent);
			// Starting the pending file's load fulfils the switch, so it is no longer pending.
			if (filename.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}
	
	// Saves the currently loaded cache first when switching to another cache file.
	public final void setItem(String filename) {
		// An empty name is ignored. Example: with loadedFile "a.dat", setItem("b.dat") sets
		// pendingFile to "b.dat" and saves "a.dat"; on SAVED the saver receiver calls
		// loadCache("b.dat"), and LOADED then sets loadedFile to "b.dat".
		if (filename.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				loadCache(filename);
			} else if (!filename.equals(loadedFile)) {
				pendingFile = filename;
				saveCache(loadedFile);
			} else {
				// Asking for the file already loaded drops any switch that was still waiting.
				pendingFile = "";
			}
		}
	}
	
	public final void cancelDownload(final String uri) {
		if (store != null && uri != null && uri.length() > 0) {
			CacheItem.CacheState state = store.getState(uri);
			// A cancel request is sent only when the item is in the DOWNLOADING state; other
			// states leave the downloader alone.
			if (state != CacheItem.CacheState.QUEUED && state == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.telbevik.naaperusuryaindiasongs.FileDownloader.action.CANCEL",
										   null,
										   getApplicationContext(),
										   FileDownloader.class);
				intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.FROM_URI", uri);
				startService(intent);
			}
		}
	}
	
	public final boolean deleteCachedFile(final String uri) {
		// Returns false when nothing is deleted: no store, an empty URI, caching turned off, or an
		// entry not marked cached. Any other case returns true, including an empty path, and
		// including a deletion still running on the task.
		if (store == null || uri == null || uri.length() == 0 || !CachePrefs.isCacheEnabled() || !store.isCached(uri)) return false;
		final String path = store.getFilePath(uri);
		if (path != null && path.length() > 0) {
			File file = new File(path);
			if (file.exists()) {
				// onDestroy nulls the store field, and the deletion may end after it
				final CacheStore itemStore = store;
				FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

					@Override
					public final void onDeleted(boolean success) {
						// On success the entry is marked uncached and READY, then DELETED carries
						// both the URI and the removed path; on failure only an ERROR broadcast is
						// sent, and the entry keeps its cached flag.
						if (success) {
							itemStore.setCached(uri, false);
							itemStore.setState(uri, CacheItem.CacheState.READY);
							Intent intent = new Intent();
							intent.setAction("com.telbevik.naaperusuryaindiasongs.AudioCache.broadcast.DELETED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.FROM_URI", uri);
							intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.TO_PATH", path);
							sendBroadcast(intent);
						} else {
							String message = getString(R.string.unable_to_delete_file, path);
							Intent intent = new Intent();
							intent.setAction("com.telbevik.naaperusuryaindiasongs.AudioCache.broadcast.ERROR");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.ERROR_MESSAGE", message);
							intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.FILE", uri);
							sendBroadcast(intent);
						}
					}

				});
				task.execute(path);
			} else {
				// The file is already gone, so the entry is reset at once without a task or
				// broadcast.
				store.setCached(uri, false);
				store.setState(uri, CacheItem.CacheState.READY);
			}
		}
		return true;
	}

	final void sendCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.telbevik.naaperusuryaindiasongs.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	final void sendError() {
		Intent intent = new Intent();
		intent.setAction("com.telbevik.naaperusuryaindiasongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries an empty FILE extra and no ERROR_MESSAGE, so receivers get no detail.
		intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.FILE", "");
		sendBroadcast(intent);
	}
	final void sendStatusChange(String uri, CacheItem.CacheState state) {
		Intent intent = new Intent();
		intent.setAction("com.telbevik.naaperusuryaindiasongs.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state is sent by its enum name, so receivers must map it back with valueOf.
		intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.STATUS", state.name());
		intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.FILE", uri);
		sendBroadcast(intent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this service, through which clients reach its
		// public methods.
		return new ServiceBinder<AudioCacheService>(this);
		 
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true has the platform call onRebind instead of onBind when clients bind again
		// after all have unbound.
		return true;
	}

	@Override
	public void onCreate() {
		// Replaces a missing map or the shared EMPTY instance, so listeners and writes never land
		// on the shared one.
		if (store == null || store == AudioCacheMap.EMPTY) {
			store = new AudioCacheMap();
		}
		// Each store state change is re-broadcast as STATUS_CHANGE and then passed on to the
		// client listener, if one is set.
		store.setListener(new CacheListener() {

			@Override
			public final void onStateChanged(String id, CacheItem.CacheState state) {
				sendStatusChange(id, state);
				if (listener != null) listener.onStateChanged(id, state);
			}
			
		});
		// Each receiver is registered only while its field is null, so onCreate cannot register
		// one twice; onDestroy nulls the fields when it unregisters them.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telbevik.naaperusuryaindiasongs.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.telbevik.naaperusuryaindiasongs.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.telbevik.naaperusuryaindiasongs.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.telbevik.naaperusuryaindiasongs.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telbevik.naaperusuryaindiasongs.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.telbevik.naaperusuryaindiasongs.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.telbevik.naaperusuryaindiasongs.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// Clears the save state because no reply from an earlier save can reach this new
				// receiver.
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telbevik.naaperusuryaindiasongs.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.telbevik.naaperusuryaindiasongs.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.telbevik.naaperusuryaindiasongs.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The START and SET_ITEM actions do no work here; START only brings the service up. Every
		// other handled action reads its parameters from extras.
		final String action = intent.getAction();
		if (action.equals("com.telbevik.naaperusuryaindiasongs.AudioCache.action.START")) {
		} else if (action.equals("com.telbevik.naaperusuryaindiasongs.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// An absent or empty FILENAME falls back to the default cache file name, for both
				// save and load.
				filename = "com.telbevik.naaperusuryaindiasongs_cache.dat";
			}
			saveCache(filename);
		} else if (action.equals("com.telbevik.naaperusuryaindiasongs.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.telbevik.naaperusuryaindiasongs_cache.dat";
			}
			loadCache(filename);
		} else if (action.equals("com.telbevik.naaperusuryaindiasongs.AudioCache.action.SET_ITEM")) {
			
		} else if (action.equals("com.telbevik.naaperusuryaindiasongs.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.FROM_URI"),
					intent.getBooleanExtra("com.telbevik.naaperusuryaindiasongs.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.telbevik.naaperusuryaindiasongs.extra.AUTOPLAY", false));
		} else if (action.equals("com.telbevik.naaperusuryaindiasongs.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.FROM_URI"));
		}
		// START_NOT_STICKY keeps the platform from recreating the service after it is killed
		// unless undelivered start intents remain.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			// The receivers are unregistered before the final save, so that save's completion
			// broadcast is no longer handled by this instance.
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// Runs after savingFile was reset to empty, so a save in flight cannot block it; nothing
		// is saved when no file was ever loaded.
		saveCache(loadedFile);
		if (store != null) store.setListener(null);
		// From here on every CacheStore method returns its default, and download returns false.
		store = null;
	}

	public final boolean download(String uri, boolean overwrite, boolean autoplay) {
		if (store == null || uri == null || uri.length() <= 0) return false;
		// A cached entry whose file still exists is reported as ALREADY_IN_CACHE and returns true.
		// If the file is missing, the request falls through to a fresh download, the same as with
		// overwrite set.
		if (!overwrite && store.isCached(uri)) {
			String filename = store.getFilePath(uri);
			File file = new File(filename);
			if (file.exists()) {
				store.setState(uri, CacheItem.CacheState.READY);
				Intent intent = new Intent();
				intent.setAction("com.telbevik.naaperusuryaindiasongs.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.FROM_URI", uri);
				intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.TO_PATH", filename);
				intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.AUTOPLAY", autoplay);
				sendBroadcast(intent);
				return true;
			}
		}
		// With caching turned off and no usable cached copy, nothing is queued and false is
		// returned.
		if (CachePrefs.isCacheEnabled()) {
			store.setState(uri, CacheItem.CacheState.QUEUED);
			File dir = new File(store.getCachePath());
			// The cache directory is created before the downloader needs it; an existing directory
			// is left as it is.
			dir.mkdirs();
			String file = store.createFilename(uri);
			store.setFilename(uri, file);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.FROM_URI", uri);
			// Read after setFilename, so the path includes the newly created file name.
			intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.TO_PATH", store.getFilePath(uri));
			intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.AUTOPLAY", autoplay);
			// The downloader is always told not to overwrite, whatever the caller asked.
			intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.OVERWRITE", false);
			ArrayList<String> mimeTypes = new ArrayList<String>();
			mimeTypes.add("text/html");
			// Responses of type text/html are listed as unacceptable to the downloader.
			intent.putStringArrayListExtra("com.telbevik.naaperusuryaindiasongs.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
			startService(intent);
			return true;
		}
		return false;
	}
	
	/**
	 * Maps downloader broadcasts onto store states (DOWNLOADING, cached plus DOWNLOADED,
	 * CANCELLED, ERROR) and re-broadcasts progress and completion under AudioCache actions. URIs
	 * without a store entry are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.telbevik.naaperusuryaindiasongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && store.hasItem(fromUri)) {
					String toPath = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.TO_PATH");
					store.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.telbevik.naaperusuryaindiasongs.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.TO_PATH", toPath);
					sendBroadcast(downloadingIntent);
				}
			}
			if ("com.telbevik.naaperusuryaindiasongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && store.hasItem(fromUri)) {
					String toPath = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.TO_PATH");
					store.setCached(fromUri, true);
					store.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
					// AUTOPLAY comes back from the downloader and is passed through, so the client
					// that asked can start playback on completion.
					boolean autoplay = intent.getBooleanExtra("com.telbevik.naaperusuryaindiasongs.extra.AUTOPLAY", false);
					Intent downloadedIntent = new Intent();
					downloadedIntent.setAction("com.telbevik.naaperusuryaindiasongs.AudioCache.broadcast.DOWNLOADED");
					downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadedIntent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.FROM_URI", fromUri);
					downloadedIntent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.TO_PATH", toPath);
					downloadedIntent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.AUTOPLAY", autoplay);
					sendBroadcast(downloadedIntent);
				}
			} else if ("com.telbevik.naaperusuryaindiasongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && store.hasItem(fromUri)) {
					store.setState(fromUri, CacheItem.CacheState.CANCELLED);
				}
			} else if ("com.telbevik.naaperusuryaindiasongs.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && store.hasItem(fromUri)) {
					store.setState(fromUri, CacheItem.CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.ERROR_MESSAGE");
					// A non-empty downloader message is forwarded in the FILE extra; without one,
					// sendError sends the bare ERROR broadcast.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.telbevik.naaperusuryaindiasongs.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.FILE", errorMessage);
						sendBroadcast(errorIntent);
					} else {
						sendError();
					}
				}
			}
		}
		
	}
	
	/**
	 * A saved, cancelled or failed save all clear the save state and then start any pending load,
	 * so a file switch goes ahead even when saving the old file fails.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@SuppressWarnings("unused")
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.telbevik.naaperusuryaindiasongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
					String filename = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.FILENAME");
					if (filename != null && filename.equals(savingFile)) {
						Intent savedIntent = new Intent();
						savedIntent.setAction("com.telbevik.naaperusuryaindiasongs.AudioCache.broadcast.SAVED");
						savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						savedIntent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.FILENAME", filename);
						sendBroadcast(savedIntent);
						saving = false;
						savingFile = "";
						if (pendingFile != null && pendingFile.length() > 0) {
							loadCache(pendingFile);
							pendingFile = "";
						}
					}
			} else if ("com.telbevik.naaperusuryaindiasongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
					String filename = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.FILENAME");
					if (filename != null && filename.equals(savingFile)) {
						sendCancelled(filename);
						saving = false;
						savingFile = "";
						if (pendingFile != null && pendingFile.length() > 0) {
							loadCache(pendingFile);
							pendingFile = "";
						}
					}
			} else if ("com.telbevik.naaperusuryaindiasongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
					String filename = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.FILENAME");
					if (filename != null && filename.equals(savingFile)) {
						sendError();
						saving = false;
						savingFile = "";
						if (pendingFile != null && pendingFile.length() > 0) {
							loadCache(pendingFile);
							pendingFile = "";
						}
					}
			}
		}
		
	}
	
	/**
	 * Handles replies only for the file named in loadingFile. A successful load replaces the whole
	 * store with the map carried in the broadcast.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@SuppressWarnings("unused")
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.telbevik.naaperusuryaindiasongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
					String filename = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.FILENAME");
					if (filename != null && filename.equals(loadingFile)) {
						loadedFile = filename;
						// The store is replaced by the map decoded from the broadcast, so entries
						// held before the load are dropped.
						store = (AudioCacheMap) intent.getParcelableExtra(
								"com.telbevik.naaperusuryaindiasongs.extra.AUDIO_CACHE");
						if (filename.equals(pendingFile)) {
							pendingFile = "";
						}
						// The decoded map carries no listener, so forwarding is attached again
						// here. Without it, state changes would reach neither the STATUS_CHANGE
						// broadcasts nor the client listener.
						store.setListener(new CacheListener() {

							@Override
							public final void onStateChanged(String id, CacheItem.CacheState state) {
								sendStatusChange(id, state);
								if (listener != null) listener.onStateChanged(id, state);
							}
							
						});
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.telbevik.naaperusuryaindiasongs.AudioCache.broadcast.LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedIntent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.FILENAME", filename);
						sendBroadcast(loadedIntent);
						loading = false;
						loadingFile = "";
					}
			} else if ("com.telbevik.naaperusuryaindiasongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
					String filename = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.FILENAME");
					if (filename != null && filename.equals(loadingFile)) {
						// A cancelled or failed load leaves loadedFile and the current store as
						// they were.
						sendCancelled(filename);
						loading = false;
						loadingFile = "";
					}
			} else if ("com.telbevik.naaperusuryaindiasongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
					String filename = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.FILENAME");
					if (filename != null && filename.equals(loadingFile)) {
						sendError();
						loading = false;
						loadingFile = "";
					}
			}
		}
		
	}

}
