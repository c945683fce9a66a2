/*
 * Background service that loads, expands and saves a Playlist, one queued intent at a time, on its
 * worker thread. Each step writes a PlaylistStatus both to a field and to SharedPreferences, so
 * other components can poll progress through the static getters without holding the service. LOAD
 * reads a file and checks its age. EXPAND builds a new playlist from the current one plus four
 * string-array resources and can save it. SAVE writes the current playlist, which lives in a
 * static field. CANCEL is handled on the main thread in onStartCommand and stops the loader or
 * expander that the worker thread is using.
 */
package com.telbevik.naaperusuryaindiasongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305624_PlaylistManager
extends IntentService
{
	// Operation actions
	private static final String	ACTION_CANCEL = "com.telbevik.naaperusuryaindiasongs.Audio305624.PlaylistManager.action.CANCEL";
	private static final String	ACTION_LOAD = "com.telbevik.naaperusuryaindiasongs.Audio305624.PlaylistManager.action.LOAD";
	private static final String	ACTION_EXPAND = "com.telbevik.naaperusuryaindiasongs.Audio305624.PlaylistManager.action.EXPAND";
	private static final String	ACTION_SAVE = "com.telbevik.naaperusuryaindiasongs.Audio305624.PlaylistManager.action.SAVE";

	// Action key values
	public static final String	EXTRA_FILENAME = "com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum playlist age in milliseconds; LOAD defaults it to 86400000, one day, and a value of
	 * 0 or less turns the age check off.
	 */
	public static final String	EXTRA_MAX_AGE_MSECS = "com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String	EXTRA_FILES_RESOURCE_ID = "com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILES_RES_ID";
	public static final String	EXTRA_TITLES_RESOURCE_ID = "com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String	EXTRA_TRACK_TYPES_RESOURCE_ID = "com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String	EXTRA_SAVE_AFTER_EXPANDING = "com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String	EXTRA_STATUS = "com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.STATUS";
	public static final String	EXTRA_PLAYLIST_ID = "com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.PLAYLIST_ID";

	// Rebroadcast values
	private static final String	BROADCAST_PLAYLIST_SAVED = "com.telbevik.naaperusuryaindiasongs.Audio305624.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Every broadcast carries CATEGORY_DEFAULT; error and not-loaded broadcasts also carry the
	 * status name under EXTRA_STATUS.
	 */
	public static final String	BROADCAST_PLAYLIST_LOADED = "com.telbevik.naaperusuryaindiasongs.Audio305624.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_EXPANDED = "com.telbevik.naaperusuryaindiasongs.Audio305624.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED = "com.telbevik.naaperusuryaindiasongs.Audio305624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_ERROR = "com.telbevik.naaperusuryaindiasongs.Audio305624.PlaylistManager.broadcast.ERROR";

	// Preference keys
	private static final String	PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it and SAVE reads it.
	 */
	private static Playlist			currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy read or change these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus				status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.Builder	expander;
	/**
	 * Set only by CANCEL and never cleared, so any later LOAD or EXPAND handled by the same
	 * instance reports cancellation.
	 */
	private volatile boolean							cancelled;

	public Audio305624_PlaylistManager()
	{
		super("Audio305624_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return(currentPlaylist);
	}

	/**
	 * Returns a playlist only when it loaded and is fresh. Otherwise returns null with status
	 * STALE, NOT_FOUND or ERROR_LOADING, which a file that is no playlist also gives. A cancelled
	 * load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(final String filePath,
								  final long maxAge
	)
	{
		Playlist	pl;

		pl = null;

		// Kept in a field so that CANCEL or onDestroy can mark it cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long	playlistLoadTime;
	
				// Taken before loading, so the age is measured from the start of the load.
				playlistLoadTime = System.currentTimeMillis();
	
				loader.load(this, filePath);
	
				if (!loader.isCancelled() &&
					!loader.isFailed()
				)
				{
					long	playlistAge;
	
					// A negative age counts as stale, and so does one above maxAge, unless maxAge
					// is 0 or less. Example: maxAge 86400000 and age 90000000 give STALE and null.
					playlistAge = playlistLoadTime - loader.timestamp;
					if ((maxAge <= 0) ||
						((playlistAge >= 0) &&
						 (playlistAge <= maxAge)
						)
					)
					{
						pl = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else
				{
					// A cancelled, non-failed load leaves the status at LOADING, as set by the
					// caller.
					if (loader.isFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (FileNotFoundException	fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException	ioExcep)
			{
				ioExcep.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return(pl);
	}

	/**
	 * Reads the persisted status; a missing key gives UNKNOWN, and a stored name that is no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper w)
	{
		PlaylistStatus	status;
		SharedPreferences	sharedPrefs;

		status = PlaylistStatus.UNKNOWN;

		// The preferences name must match the one setStatus writes to.
		sharedPrefs = w.getSharedPreferences("com.telbevik.naaperusuryaindiasongs.Audio305624.PlaylistManager",
											 Context.MODE_PRIVATE
					  						 );
		if ((sharedPrefs != null) &&
			sharedPrefs.contains(PREF_STATUS)
		)
		{
			status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS,
																 PlaylistStatus.UNKNOWN.name()
			));
		}

		return(status);
	}

	static void setCurrentPlaylist(final Playlist pl)
	{
		currentPlaylist = pl;
	}

	private void savePlaylist(Playlist pl,
							  final String filePath
	)
	{
		// A null or empty path, or no playlist, fails at once with ERROR_SAVING; a null path is
		// then left out of the broadcast.
		if ((pl == null) ||
			(filePath == null) ||
			"".equals(filePath)
		)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// The loader field now wraps the playlist being saved, and onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(pl);

			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, filePath);
			}
			catch (IOException ioExcep1)
			{
				ioExcep1.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filePath, null);
				return;
			}

			setStatus(PlaylistStatus.SAVED);
			Intent intent;
	
			intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filePath);
			sendBroadcast(intent);
		}
	}

	/**
	 * commit writes synchronously, so the worker thread waits until the new status is stored and
	 * readable elsewhere.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		SharedPreferences	sharedPrefs;

		this.status = status;

		sharedPrefs = getSharedPreferences("com.telbevik.naaperusuryaindiasongs.Audio305624.PlaylistManager",
										   Context.MODE_PRIVATE
					  						 );
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor sharedPrefsEdit;
	
			sharedPrefsEdit = sharedPrefs.edit();
			if (sharedPrefsEdit != null)
			{
				sharedPrefsEdit.putString(PREF_STATUS, status.name());
				sharedPrefsEdit.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so every caller sets the failure status just before calling
	 * this.
	 */
	private void broadcastError(final String filePath,
								final String playlistId
	)
	{
		Intent intent;

		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filePath != null)
		{
			intent.putExtra(EXTRA_FILENAME, filePath);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(final ContextWrapper	w)
	{
		PlaylistStatus	status;
		boolean result;

		result = false;

		status = getStatus(w);
		if ((status == PlaylistStatus.EXPANDING))
		{
			result = true;
		}

		return(result);
	}

	/**
	 * These checks read the persisted status, not a service field, so they work from any component
	 * without a running instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper	w)
	{
		PlaylistStatus	status;
		boolean result;

		result = false;

		status = getStatus(w);
		if ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING)
		)
		{
			result = true;
		}

		return(result);
	}

	static boolean isSavingOrExpanding(final ContextWrapper	w)
	{
		PlaylistStatus	status;
		boolean result;

		result = false;

		status = getStatus(w);
		if ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING)
		)
		{
			result = true;
		}

		return(result);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// An interrupted read or parse is marked cancelled, but a save in progress is never
		// interrupted.
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) &&
			(loader.isReading() ||
			 loader.isParsing()
			)
		)
		{
			loader.state = Playlist.PlaylistLoader.StoreAction.CANCELLED;
		}
		if ((expander != null) &&
			(expander.isRunning() ||
			 expander.isPending()
			)
		)
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				String		filePath;
				long		maxAge;
				Playlist	pl;
	
				setStatus(PlaylistStatus.LOADING);
    
   				filePath = intent.getStringExtra(EXTRA_FILENAME);
   				// EXTRA_FILENAME is the file to read; the age limit falls back to one day when it
   				// is absent.
   				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, 86400000L);
   				if ((filePath == null) ||
   					"".equals(filePath)
   				)
   				{
   					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
   				}
   				else
   				{
   					pl = loadPlaylist(filePath, maxAge);
   					// Counts as cancelled if CANCEL arrived, if this load was cancelled, or if an
   					// expander left from an earlier EXPAND in this instance was cancelled.
   					if (!cancelled &&
   						((loader == null) ||
						 !loader.isCancelled()
						) &&
						((expander == null) ||
   						 !expander.isCancelled()
   						)
   					)
   					{
   						// When the load was not cancelled but gave no playlist, the NOT_LOADED
   						// broadcast carries STALE, NOT_FOUND or ERROR_LOADING.
   						if (pl != null)
   						{
   							Intent intent1;
   					
   							intent1 = new Intent();
   							intent1.setAction(BROADCAST_PLAYLIST_LOADED);
   							intent1.addCategory(Intent.CATEGORY_DEFAULT);
   							// Set before the broadcast so that receivers calling
   							// getCurrentPlaylist see the new playlist.
   							currentPlaylist = pl;
   							intent1.putExtra(EXTRA_FILENAME, filePath);
   							sendBroadcast(intent1);
   						}
   						else
   						{
							Intent intent1;
				
							intent1 = new Intent();
							intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							intent1.putExtra(EXTRA_STATUS, status.name());
							intent1.putExtra(EXTRA_FILENAME, filePath);
							sendBroadcast(intent1);
   						}
   					}
   					else
   					{
   						setStatus(PlaylistStatus.CANCELLED_LOADING);
   						broadcastError(filePath, null);
   					}
   				}
			}
			else
			{
    			if (ACTION_EXPAND.equals(action))
    			{
    				int		fileListResourceId;
    				int		titleListResourceId;
    				int		descListResourceId;
    				int 	trackTypeResourceId;
    				Resources	r;
    				String[]	files;
    				String[]	titles;
    				String[]	descriptions;
    				String[]	trackTypes;
    				Playlist	basePlaylist;
    				String		filePath;
    				Playlist	expandedPlaylist;
    				String		baseId;
    				boolean saveAfterExpanding;
    	
    				setStatus(PlaylistStatus.EXPANDING);
    				expandedPlaylist = null;
    				// Expansion needs a current playlist from an earlier LOAD or from
    				// setCurrentPlaylist; without one the error broadcast has no extras.
    				basePlaylist = getCurrentPlaylist();
    				if (basePlaylist != null)
    				{
    					baseId = basePlaylist.id;
	    				// A missing resource id arrives as 0, which getStringArray rejects with
	    				// Resources.NotFoundException.
	    				fileListResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
	    				titleListResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
	    				descListResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
	    				trackTypeResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
	    				filePath = intent.getStringExtra(EXTRA_FILENAME);
	    				// A null path passes this test; savePlaylist then reports ERROR_SAVING.
	    				saveAfterExpanding = (!"".equals(filePath) &&
	    									  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	    				if (cancelled)
	    				{
	    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    					broadcastError(null, basePlaylist.id);
	    					return;
	    				}
	    				else
	    				{
	    					if ((r = getResources()) != null)
	    					{
	    						// Stored in the field so that CANCEL can call cancel while expand
	    						// is running.
	    						expander = new Playlist.Builder(basePlaylist.id,
	    																basePlaylist.name);
	    						if (expander != null)
	    						{
	    							files = r.getStringArray(fileListResourceId);
	            					titles = r.getStringArray(titleListResourceId);
	            					descriptions = r.getStringArray(descListResourceId);
	            					trackTypes = r.getStringArray(trackTypeResourceId);

	    							expander.description = basePlaylist.description;
	    							expander.artist = basePlaylist.artist; 
	    							expander.genre = basePlaylist.genre;
	    							expander.artwork = basePlaylist.artwork;
	            
	            					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
	    															 	.build();
	    						}
	    					}
	    				}
	    
	    				// A cancel during expand is only seen here, after it returns, and it takes
	    				// precedence over any built result.
	    				if ((expander != null) &&
	    					expander.isCancelled()
	    				) // if cancelled
	    				{
	    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    					broadcastError(null, baseId);
	    				}
	    				else
	    				{
	    					if (expandedPlaylist != null)
	    					{
	    						setStatus(PlaylistStatus.EXPANDED);

	    						if (expandedPlaylist != null)
	    						{
	    							Intent intent1;
	    					
	    							intent1 = new Intent();
	    							intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    							intent1.addCategory(Intent.CATEGORY_DEFAULT);
	    							// The current playlist is replaced before broadcasting; this
	    							// broadcast carries the playlist id, not a file name.
	    							currentPlaylist = expandedPlaylist;
	    							intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    							sendBroadcast(intent1);
	    						}

	    						// Saving runs inside the same intent after the EXPANDED broadcast,
	    						// moving the status to SAVING and then SAVED or ERROR_SAVING.
	    						if (saveAfterExpanding)
	    						{
	    							savePlaylist(expandedPlaylist, filePath);
	    						}
	    					}
	    					else // if error expanding
	    					{
	    						setStatus(PlaylistStatus.ERROR_EXPANDING);
	    						broadcastError(null, baseId);
	    					}
	    				}
    				}
    				else
    				{
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null, null);
    				}
    			}
    			else
    			{
    				if (ACTION_SAVE.equals(action))
    				{
    					String	filePath;
    	    
    					// With no current playlist, savePlaylist ends in ERROR_SAVING.
    					setStatus(PlaylistStatus.SAVING);
    					filePath = intent.getStringExtra(EXTRA_FILENAME);
    					savePlaylist(Audio305624_PlaylistManager.getCurrentPlaylist(), filePath);
    				}
    				else
    				{
    					// CANCEL was already handled in onStartCommand; the superclass still
    					// queues the intent, so it arrives here and does nothing.
    					if (ACTION_CANCEL.equals(action))
    					{
    					}
    				}
    			}
			}
		}
	}

	@Override
	public int onStartCommand(	final Intent intent,
								final int		flags,
								final int		startId
	)
	{
		// Runs on the main thread, so a cancel takes effect at once instead of waiting behind the
		// intent being processed.
		if ((intent != null) &&
			ACTION_CANCEL.equals(intent.getAction())
		)
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.StoreAction.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return(super.onStartCommand(intent, flags, startId));
	}
}
