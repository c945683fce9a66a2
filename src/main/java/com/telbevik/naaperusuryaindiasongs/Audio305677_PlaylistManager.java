/*
 * Runs playlist loading, expanding and saving as queued jobs, one at a time on the worker thread
 * of an IntentService, and reports each outcome by broadcast. LOAD reads a file into the static
 * current playlist unless the file is missing, fails to load or is older than a maximum age.
 * EXPAND rebuilds the current playlist from four string-array resources and may then save it, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static helpers can check progress from
 * any context. A CANCEL intent is caught in onStartCommand on the main thread, which flags the
 * loader and builder the worker is using.
 */
package com.telbevik.naaperusuryaindiasongs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305677_PlaylistManager extends IntentService {

    /**
     * Written by writeStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile; the ERROR and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread when CANCEL arrives and read by the worker thread before and after a
     * LOAD or EXPAND job.
     */
    private volatile boolean cancelRequested;

    /**
     * The loader or builder of the job in progress, kept in fields so that CANCEL and onDestroy on
     * the main thread can flag it while the worker thread runs it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.Builder playlistExpander;

    /**
     * Shared by all instances in the process; LOAD and EXPAND replace it before broadcasting, and
     * EXPAND and SAVE work on whatever it holds.
     */
    static private Playlist currentPlaylist = null;
    static final String PLAYLIST_MANAGER_PREFS = "com.telbevik.naaperusuryaindiasongs.Audio305677.PlaylistManager";
    
    public Audio305677_PlaylistManager() {
        super("Audio305677_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return Audio305677_PlaylistManager.currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
		Audio305677_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Reads the status last written by writeStatus, so callers outside the service can check
	 * progress; gives UNKNOWN when the key was never written.
	 */
	static PlaylistStatus readStatus(ContextWrapper aContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pm = aContext.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (pm != null && pm.contains("STATUS")) {
			status = PlaylistStatus.valueOf(pm.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    static boolean isExpanding(ContextWrapper aContext) {
		return readStatus(aContext) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper aContext) {
		PlaylistStatus status = readStatus(aContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper aContext) {
		PlaylistStatus status = readStatus(aContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Carries the current status name, so receivers can tell which failure or cancel occurred; a
	 * null file name or id is left out of the extras.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.telbevik.naaperusuryaindiasongs.Audio305677.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.STATUS", status.name());
		if (playlistFileName != null) {
			broadcast.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILENAME", playlistFileName);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Sets the field first, then persists the name with commit, which writes synchronously, so a
	 * readStatus right afterwards sees the new value.
	 */
	private void writeStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences pm = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (pm != null) {
			SharedPreferences.Editor pmEdit = pm.edit();
			if (pmEdit != null) {
				pmEdit.putString("STATUS", newStatus.name());
				pmEdit.commit();
			}
		}
	}

	/**
	 * Returns null on cancel, failure, missing file, I/O error or stale data. Cancel leaves the
	 * status unchanged; a failure, a file that holds no playlist, gives ERROR_LOADING. A maxAge
	 * of 0 or less turns the age check off. A timestamp in
	 * the future gives a negative age and counts as stale. Example: maxAge 86400000 and a file
	 * saved 25 hours ago gives an age of 90000000, so STALE.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAge) {
		Playlist loadedPlaylist = null;
    	// Stored in the field before loading, so a CANCEL or onDestroy on the main thread can mark
    	// this loader CANCELLED while load runs.
    	playlistStore = new Playlist.PlaylistLoader();
    	if (playlistStore != null) {
    		try {
    			// Taken before load, so the age is measured from the start of loading against the
    			// stored timestamp read after load.
    			long timeNow = System.currentTimeMillis();
				playlistStore.load(this, playlistFileName);
    	    	// A cancelled load leaves the status as LOADING, and onHandleIntent then replaces
    	    	// it with CANCELLED_LOADING.
    	    	if (playlistStore.isCancelled() || playlistStore.isFailed()) {
    		    	loadedPlaylist = null;
    		    	if (playlistStore.isFailed()) {
    		    		writeStatus(PlaylistStatus.ERROR_LOADING);
    		    	}
    	    	} else {
    	    		long playlistAge = timeNow - playlistStore.timestamp;
    	    		if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
    		    		loadedPlaylist = null;
    		    		writeStatus(PlaylistStatus.STALE);
    	    		} else {
    	    			loadedPlaylist = playlistStore.createPlaylist(this);
    		    		writeStatus(PlaylistStatus.FRESH);
    	    		}
    	    	}
    		} catch (FileNotFoundException e) {
    			writeStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    	    	e.printStackTrace();
    			writeStatus(PlaylistStatus.ERROR_LOADING);
			} 
    	}
		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist currentPlaylist, String fileName) {
    	// A null playlist or a null or empty name skips the save and falls through to ERROR_SAVING
    	// below.
    	if (currentPlaylist != null && fileName != null && ! "".equals(fileName)) {
    		writeStatus(PlaylistStatus.SAVING);
        	playlistStore = new Playlist.PlaylistLoader(currentPlaylist);
        	if (playlistStore != null) {
    			try {
    	    		playlistStore.save(this, fileName);
		    		writeStatus(PlaylistStatus.SAVED);
		    		Intent broadcast = new Intent();
					broadcast.setAction("com.telbevik.naaperusuryaindiasongs.Audio305677.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcast);
    				// Returns so that a successful save skips the error status and broadcast
    				// below; an IOException falls through to them.
    				return;
				} catch (IOException e) {
	    	    	e.printStackTrace();
				} 
        	}
    	}
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	// While a save runs, its loader is left alone; otherwise a loader that is still reading or
    	// parsing is marked CANCELLED, the same flag that CANCEL sets.
    	if (status != PlaylistStatus.SAVING) {
    		if (playlistStore != null) {
    			if (playlistStore.isReading() || playlistStore.isParsing()) {
    				playlistStore.state = Playlist.PlaylistLoader.StoreAction.CANCELLED;
    			}
    		}
    	}
    	// A builder that is pending or running is cancelled, as CANCEL does.
    	if (playlistExpander != null) {
    		if (playlistExpander.isPending() || playlistExpander.isRunning()) {
    			playlistExpander.cancel();
    		}
    	}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	String action = intent.getAction();
    		// Handled here because onStartCommand runs on the main thread as soon as the intent
    		// arrives, while onHandleIntent would only see CANCEL after the running job finishes.
    		if ("com.telbevik.naaperusuryaindiasongs.Audio305677.PlaylistManager.action.CANCEL".equals(action)) {
    			cancelRequested = true;
    			if (playlistStore != null) {
    				playlistStore.state = Playlist.PlaylistLoader.StoreAction.CANCELLED;
    			}
    			if (playlistExpander != null) {
    				playlistExpander.cancel();
    			}
    			stopSelf();
    		}
    	}
    	// Still passed on, so CANCEL is also queued and reaches onHandleIntent, which ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.telbevik.naaperusuryaindiasongs.Audio305677.PlaylistManager.action.LOAD".equals(action)) {
            	writeStatus(PlaylistStatus.LOADING);
            	String playlistFileName = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILENAME");
            	// defaults to one day
            	final long maxAge = intent.getLongExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	// A missing or empty name skips loading and reports ERROR_LOADING with the ERROR
            	// broadcast.
            	if (playlistFileName != null && ! "".equals(playlistFileName)) {
	            	Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxAge);
	            	// Cancel is tested first, so a CANCEL that arrives after the playlist has
	            	// loaded still gives CANCELLED_LOADING, and the current playlist is left as it
	            	// was.
	            	if (cancelRequested 
            			|| (playlistStore != null && playlistStore.isCancelled()) 
                		|| (playlistExpander != null && playlistExpander.isCancelled())) {
	            		writeStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(playlistFileName, null);
	            	} else if (loadedPlaylist != null) {
		            	if (loadedPlaylist != null) {
			            	Intent broadcast = new Intent();
							broadcast.setAction("com.telbevik.naaperusuryaindiasongs.Audio305677.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			            	// Assigned before sendBroadcast, so receivers that call
			            	// getCurrentPlaylist already get the new playlist.
			            	Audio305677_PlaylistManager.currentPlaylist = loadedPlaylist;
							broadcast.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILENAME", playlistFileName);
							sendBroadcast(broadcast);
			            }
					} else {
						// STATUS is STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction("com.telbevik.naaperusuryaindiasongs.Audio305677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist wrote, so receivers can tell a
						// stale file from a missing one or a read failure.
						broadcast.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILENAME", playlistFileName);
						sendBroadcast(broadcast);
					}
            	} else {
            		writeStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(playlistFileName, null);
            	}
            } else if ("com.telbevik.naaperusuryaindiasongs.Audio305677.PlaylistManager.action.EXPAND".equals(action)) {
            	writeStatus(PlaylistStatus.EXPANDING);
            	// EXPAND works on the current playlist, so a LOAD or setCurrentPlaylist must come
            	// first; without one it reports ERROR_EXPANDING with no id.
            	final Playlist aPlaylist = Audio305677_PlaylistManager.currentPlaylist;
            	if (aPlaylist != null) {
            		String playlistId = aPlaylist.id;
					final int sourceFilesResId = intent.getIntExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILES_RES_ID", 0);
					final int itemTitlesResId = intent.getIntExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int itemDescriptionsResId = intent.getIntExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String playlistSaveFileName = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILENAME");
					// An empty save name turns saving off whatever the flag says; otherwise the
					// flag decides, and it is false by default.
					final boolean savePlaylistAfterExpansion = "".equals(playlistSaveFileName) ? false : intent.getBooleanExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
	            	// A CANCEL that arrived before the job began ends the job here without
	            	// building anything.
	            	if (cancelRequested) {
	            		writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, aPlaylist.id);
	            		return;
	            	} else {
	            		if (aPlaylist != null) {
	            			final Resources resources = getResources();
	            			if (resources != null) {
				            	// Stored in the field before expanding, so CANCEL or onDestroy can
				            	// cancel it mid-run; it starts from the old id and name and copies
				            	// the other metadata below.
				            	playlistExpander = new Playlist.Builder(aPlaylist.id, aPlaylist.name);
				            	if (playlistExpander != null) {
				            		final String[] sourceFileNames = resources.getStringArray(sourceFilesResId);
		    			        	final String[] itemTitlesString = resources.getStringArray(itemTitlesResId);
		    			        	final String[] itemDescriptionsString = resources.getStringArray(itemDescriptionsResId);
		    			        	final String[] trackTypesString = resources.getStringArray(trackTypesResId);
				            		playlistExpander.genre = aPlaylist.genre;
				            		playlistExpander.description = aPlaylist.description;
				            		playlistExpander.artist = aPlaylist.artist;
				            		playlistExpander.artwork = aPlaylist.artwork;
				                	// Each resource id names a string array; expand takes the four
				                	// arrays and build returns the new playlist.
				                	expandedPlaylist = playlistExpander
				                			.expand(sourceFileNames, itemTitlesString, itemDescriptionsString, trackTypesString)
				                			.build();
				            	}
	            			}
	            		}
	            	}
	            	// Checked before the result, so a cancelled builder reports
	            	// CANCELLED_EXPANDING whatever build returned.
	            	if (playlistExpander != null && playlistExpander.isCancelled()) {
	            		writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            	} else if (expandedPlaylist != null) {
	            		writeStatus(PlaylistStatus.EXPANDED);
		            	if (expandedPlaylist != null) {
			            	final Intent broadcast = new Intent();
							broadcast.setAction("com.telbevik.naaperusuryaindiasongs.Audio305677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			            	// Replaced before the broadcast, as in LOAD, so receivers see the
			            	// expanded playlist.
			            	Audio305677_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcast);
			            }
		            	// Saving follows the broadcast, so the status runs EXPANDED, then SAVING,
		            	// then SAVED or ERROR_SAVING, and the save sends a PLAYLIST_SAVED or ERROR
		            	// broadcast of its own.
		            	if (savePlaylistAfterExpansion) {
		            		savePlaylist(expandedPlaylist, playlistSaveFileName);
		            	}
	            	} else {
	            		writeStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
            	} else {
            		writeStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if ("com.telbevik.naaperusuryaindiasongs.Audio305677.PlaylistManager.action.SAVE".equals(action)) {
            	writeStatus(PlaylistStatus.SAVING);
            	String playlistFileName = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILENAME");
            	// Saves the static current playlist; when there is none, savePlaylist reports
            	// ERROR_SAVING.
            	savePlaylist(Audio305677_PlaylistManager.currentPlaylist, playlistFileName);
            } else if ("com.telbevik.naaperusuryaindiasongs.Audio305677.PlaylistManager.action.CANCEL".equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
    
}
