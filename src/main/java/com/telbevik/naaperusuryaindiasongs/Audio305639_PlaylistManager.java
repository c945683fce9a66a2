package com.telbevik.naaperusuryaindiasongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Audio305639_PlaylistManager is an IntentService that loads, expands and saves a Playlist object.
 * Expanding a Playlist object means building it anew from string array resources of the app holding
 * the track file names, titles, descriptions and track types.
 * 
 * Audio305639_PlaylistManager can be called to: 
 * 
 *   (1) load a saved file into a Playlist object
 *   (2) expand the current Playlist object and optionally save it afterwards
 *   (3) save the current Playlist object to a file
 *   (4) cancel any of these actions
 */

public class Audio305639_PlaylistManager extends IntentService {
	
	// Last status set by this service; the status read by other components is kept in the SharedPreferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Written on the worker thread and read by onStartCommand() and onDestroy() on the main
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.Builder playlistExpander;
	
	// The playlist that was last loaded or expanded
	private static Playlist currentPlaylist;
	
	/**
	 * Set on the main thread by a CANCEL intent and checked on the worker thread after loading and
	 * before expanding.
	 */
	private volatile boolean cancelled;
	
	
	/**
	 * Static, so it is shared with other components; null until a load or expand succeeds or
	 * setCurrentPlaylist() is called.
	 */
	static Playlist getCurrentPlaylist(){
		return currentPlaylist; 
	}
	

	public Audio305639_PlaylistManager() {

		super("Audio305639_PlaylistManager");
	}
	
	
	/**
	 * Returns null when the file is missing, unreadable, cancelled or stale; the reason is left in
	 * the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
		
		Playlist o = null;
		playlistFile = new Playlist.PlaylistLoader();
		if(playlistFile == null){
			return null;
		}
		try {
			// Taken before reading, so the age is measured from the start of the load.
			long systemTime = System.currentTimeMillis();
			playlistFile.load(this, filename);
			// Only create a Playlist if reading was neither cancelled nor failed
			if(!playlistFile.isCancelled() && !playlistFile.isFailed()){
				long ageMillisecs = systemTime - playlistFile.timestamp;  // value from the file
				// A zero or negative maxAgeMillisecs turns the check off. A file timestamp in the
				// future gives a negative age and also counts as stale. Example: with the default
				// of 86400000 ms, a file written 25 hours ago is 90000000 ms old and is rejected.
				if(maxAgeMillisecs <= 0){
					// Checking for stale Playlist objects has been disabled, OK to create Playlist object
					o = playlistFile.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
				} else {
					// OK to create Playlist object if the file is not stale
					if(ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs){
						setStatus(PlaylistStatus.STALE);
					} else {
						o = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} else if(playlistFile.isFailed()){
				// The file was read but holds no playlist
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		} catch (FileNotFoundException ex) {
			// A missing file is not treated as an I/O error, so callers can tell it apart.
			setStatus(PlaylistStatus.NOT_FOUND);
			
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return o;
	}
	
	
	/**
	 * Returns UNKNOWN until a status has been stored. valueOf() requires the stored string to be
	 * the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper parent){
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences p = parent.getSharedPreferences("com.telbevik.naaperusuryaindiasongs.Audio305639.PlaylistManager", Context.MODE_PRIVATE);
		if(p != null && p.contains("STATUS")){
			s = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	

	static void setCurrentPlaylist(Playlist o){
		currentPlaylist = o;
	}
	
	
	private void savePlaylist(Playlist o, String filename){
		// Nothing can be saved without a Playlist object and a file name
		if(o == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(o);
		if(playlistFile == null){
			return;
		}
		
		try {
			playlistFile.save(this, filename);
			// SAVED is stored before the broadcast, so receivers calling getStatus() already see
			// it.
			setStatus(PlaylistStatus.SAVED);	
			
			Intent intent = new Intent();
			intent.setAction("com.telbevik.naaperusuryaindiasongs.Audio305639.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILENAME", filename);
        	sendBroadcast(intent);
        	
		} catch (IOException e){
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	

	/**
	 * commit() writes synchronously, so the new status is readable through getStatus() before any
	 * broadcast that follows.
	 */
	private void setStatus(PlaylistStatus s){
		status = s; 
		// The status is persisted so that other components can read it through getStatus()
		SharedPreferences p = getSharedPreferences("com.telbevik.naaperusuryaindiasongs.Audio305639.PlaylistManager", Context.MODE_PRIVATE);
		if(p != null){
			SharedPreferences.Editor e = p.edit();
			if(e != null){
				e.putString("STATUS", s.name());
				e.commit();
			}
		}
	}
	
	
	private void broadcastError(String filename, String playlistId){
		// Called after the status has been set to the status being reported
		Intent intent = new Intent();
		intent.setAction("com.telbevik.naaperusuryaindiasongs.Audio305639.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.STATUS", status.name());  // reflecting the error status
		if(filename != null){
			intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null){  // only passed for expanding
			intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
    	sendBroadcast(intent);
	}

	
	static boolean isExpanding(ContextWrapper parent){
		return (getStatus(parent) == PlaylistStatus.EXPANDING);		
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper parent){
		PlaylistStatus s = getStatus(parent);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);		
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper parent){
		PlaylistStatus s = getStatus(parent);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);				
	}


	@Override
    public void onCreate()
	{
		super.onCreate();
	}

	
	@Override
    public void onDestroy()
	{
		// Cancel a load or save in progress, unless the last status set is SAVING
		if(status != PlaylistStatus.SAVING){
			if(playlistFile != null){
				if(playlistFile.isReading() || playlistFile.isParsing()){
					// Raising CANCEL here is the only way onDestroy() stops a running load; a save
					// in progress is left to finish.
					playlistFile.state = Playlist.PlaylistLoader.StoreAction.CANCELLED;
				}
			}
		}
		
		// Cancel an expansion in progress
		if(playlistExpander != null){
			if(playlistExpander.isPending() || playlistExpander.isRunning()){
				playlistExpander.cancel();
			}
		}
        
        super.onDestroy();
    }

    
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored.
        if (intent != null)
        {

            final String action = intent.getAction();
    
            // 1. Load a Playlist object from a file 
            
            if ("com.telbevik.naaperusuryaindiasongs.Audio305639.PlaylistManager.action.LOAD".equals(action))
            {
            	// LOADING is stored before the file name is checked, so isLoadingOrExpanding() is
            	// true for the whole request.
            	setStatus(PlaylistStatus.LOADING);

            	String filename = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILENAME");
            	// Maximum age defaults to one day
            	long maxAge = intent.getLongExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	// A MAX_AGE of zero or less disables the staleness check in loadPlaylist().
            	if(filename == null || "".equals(filename)){
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
            		
            	} else {
            		Playlist o = loadPlaylist(filename, maxAge);
            		// The cancelled field may have been set in onStartCommand() while loading
            		if(!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && 
            				(playlistExpander == null || !playlistExpander.isCancelled())){
		            	// Reached only when nothing was cancelled; any cancellation drops the
		            	// loaded playlist and keeps the previous currentPlaylist.
		            	if(o != null){
		                	Intent intent2 = new Intent();
		                	intent2.setAction("com.telbevik.naaperusuryaindiasongs.Audio305639.PlaylistManager.broadcast.PLAYLIST_LOADED");
		                	intent2.addCategory(Intent.CATEGORY_DEFAULT);

		                	// Set before the broadcast, so receivers calling getCurrentPlaylist()
		                	// get the new playlist.
		                	currentPlaylist = o;
		                	intent2.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILENAME", filename);
	                    	sendBroadcast(intent2);
		            	
		            	} else {
		                	Intent intent2 = new Intent();
		                	intent2.setAction("com.telbevik.naaperusuryaindiasongs.Audio305639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		                	intent2.addCategory(Intent.CATEGORY_DEFAULT);

		                	intent2.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.STATUS", status.name()); // why it was not loaded
		                	intent2.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILENAME", filename);
		                	sendBroadcast(intent2);
		            	}
            		
            		} else {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		}
            	}
            }
           
            // 2. Expand a Playlist object
             
            else if ("com.telbevik.naaperusuryaindiasongs.Audio305639.PlaylistManager.action.EXPAND".equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// The static is read once, so the same Playlist is used for the checks and the
            	// build even if setCurrentPlaylist() is called meanwhile.
            	Playlist current = currentPlaylist;
                if(current != null){
                	String playlistId = current.id;
                	// All four array resource ids are expected; 0 is used when an extra is
                	// missing.
                	int filesId = intent.getIntExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILES_RES_ID", 0);
                	int titlesId = intent.getIntExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                	int descriptionsId = intent.getIntExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	int trackTypesId = intent.getIntExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                	
                	String filename = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILENAME");
                	boolean needsSaving = false;
                	// Only an empty file name disables saving; a null one does not, and
                	// savePlaylist() then reports ERROR_SAVING.
                	if(!"".equals(filename)){
                    	needsSaving = intent.getBooleanExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                	}

                	Resources r;
                	Playlist o = null;
                	// A cancel that arrived before expansion started skips building entirely.
                	if(cancelled){
                     	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, current.id);
            			return;
                    
                	} else if(current != null && ((r = getResources()) != null)){
                    	playlistExpander = new Playlist.Builder(current.id, current.name);
                    	if(playlistExpander != null){
	                    	String[] filenames = r.getStringArray(filesId);
	                    	String[] titles = r.getStringArray(titlesId);
	                    	String[] descriptions = r.getStringArray(descriptionsId);
	                    	String[] trackTypes = r.getStringArray(trackTypesId);
	                    	
	                    	Playlist.Builder b = playlistExpander;
	                    	// Carry over the data of the current Playlist
	            			b.artist = current.artist;
	                		b.description = current.description;
	    					b.genre = current.genre;
	    					b.artwork = current.artwork;

	    					o = b.expand(filenames, titles, descriptions, trackTypes).build();
                    	}
                	} 
                	
            		// Cancellation is checked before the result, so a cancelled expansion is
            		// reported as cancelled even if a Playlist was built.
            		if(playlistExpander != null && playlistExpander.isCancelled()){
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            			
            		} else {
                    	if(o != null){
                    		// EXPANDED is stored before the broadcast and before any save, so
                    		// status readers see it first.
                    		setStatus(PlaylistStatus.EXPANDED);
        	            	if(o != null){
        	                	Intent intent2 = new Intent();
        	                	intent2.setAction("com.telbevik.naaperusuryaindiasongs.Audio305639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	                	intent2.addCategory(Intent.CATEGORY_DEFAULT);

        	                	// Replaced before the broadcast, so receivers calling
        	                	// getCurrentPlaylist() get the expanded playlist.
        	                	currentPlaylist = o;  // replace the old version now stored in this service
        	                	intent2.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.PLAYLIST_ID", o.id);
        	                	sendBroadcast(intent2);
        	            	}
        	            	
        	            	if(needsSaving){
        	            		// A failed save does not undo the expansion; currentPlaylist keeps
        	            		// the expanded playlist.
        	            		savePlaylist(o, filename);
        	            	}
        	            	
    	            	} else {
	                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            			broadcastError(null, playlistId);
    	            	}
            		}	
            		
                } else {
                	// With no current playlist there is no id to report, so the error goes out
                	// without one.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
                } 
            }

            // 3. Save the current Playlist object to a file

	        else if ("com.telbevik.naaperusuryaindiasongs.Audio305639.PlaylistManager.action.SAVE".equals(action))
	        {
	        	setStatus(PlaylistStatus.SAVING);
            	
            	String filename = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILENAME");
	            savePlaylist(currentPlaylist, filename);
	        }
            
        	// 4. Cancelling is handled in onStartCommand()

	        else if ("com.telbevik.naaperusuryaindiasongs.Audio305639.PlaylistManager.action.CANCEL".equals(action))
	        {
	        }
        }
        
    }
    
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent != null){
    		String action = intent.getAction();
    		if("com.telbevik.naaperusuryaindiasongs.Audio305639.PlaylistManager.action.CANCEL".equals(action)){
    			
    			// Cancel right away instead of waiting until the intent is handled on the worker thread
    			cancelled = true;
    			if(playlistFile != null){
    				playlistFile.state = Playlist.PlaylistLoader.StoreAction.CANCELLED;
    			}
    			if(playlistExpander != null){
    				playlistExpander.cancel();
    			}
    			
        		// onDestroy() then cancels any load or expansion still running.
        		stopSelf();
                
    		}
    	}
		// The CANCEL intent is queued as well; onHandleIntent() treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

    
}
