/*
 * Shows one playlist of audio tracks in a RecyclerView under a music control bar, and drives
 * playback through a bound AudioService using start intents and direct calls. On create, the
 * playlist is either built at once from array resources or, when those resources are expandable,
 * requested from Audio305624_PlaylistManager, which sends the result back as broadcasts. onStart
 * binds the service and registers three receivers, and onStop saves the playlist, unbinds and
 * unregisters, so those steps must stay paired. The shared fields playlist, audioService and the
 * trackInfo strings tie together service callbacks, receivers, dialogs and the track context menu.
 * Shuffle and repeat modes live in shared preferences and are pushed to both the local playlist
 * and the service's copy. Setting a track as a ringtone, notification or alarm sound passes
 * through a write-settings check and then a storage-permission check before SetRingtoneService is
 * started.
 */
package com.telbevik.naaperusuryaindiasongs;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Driver Activity for the Audio305624 activity type.<p>
 * 
 * This activity type displays a list of {@link AudioItem} tracks, with music controls
 * for playback through the {@link AudioService}.
 */
public class Audio305624 extends AndromoActivity
							implements	View.OnClickListener,
										PlaylistAdapter.OnTrackSelectedListener,
										PlaylistAdapter.OnTrackContextListener {
	
	/*****************
	 *	 INTERNAL	 *
	 *****************/

	private static boolean enabled = true;

	/**
	 * Shared by every instance of this activity; it is read in isParentReachable to test whether
	 * the material theme is enabled.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/** Refresh button, when visible; null if not */
	private MenuItem refreshItem;
	
	/** true if the first track should be played once the service has connected */
	private boolean refreshOnConnect;
	
	/** Background color of the music controls */
	private int toolbarColor;
	

	/*****************
	 *		API		 *
	 *****************/

	/** String resource id of the application name */
	int appLabel = -1;

	/** For processing request for storage permission */
	private int pendingRequest = -1;
	/**
	 * Index of the track waiting for a permission result, paired with pendingRequest. Both are -1
	 * when nothing is pending. They are set before a permission or settings prompt and read when
	 * the result returns, which may happen after the activity has been through other callbacks.
	 */
	private int pendingIndex = -1;

	/**
	 * Refreshed from PodcastPreferences at every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set in onCreate. Methods that read its adapter call getAdapter without a null check on the
	 * view, so they rely on onCreate having run first.
	 */
	protected RecyclerView recyclerView;
	/**
	 * The same manager is used to restore the scroll position in bindPlaylistToList and to read
	 * the first visible row in savePositionState.
	 */
	protected LinearLayoutManager layoutManager;


	
	/*****************
	 *	   STATE	 *
	 *****************/

	/** For showing status messages */
	private Toast toast = null;

	/** Color for text and controls on the music controls bar */
	private int textColor = 0xDFFFFFFF;	// White, partly transparent
	/** Color for the inactive shuffle and repeat indicators */
	private int iconTint = 0xDFFFFFFF;
	
	/** Binding to the audio service */
	private boolean serviceBound = false;
	/**
	 * Set just before bindService is called and before onServiceConnected sets serviceBound.
	 * onStop unbinds when either flag is set, so a bind that has not connected yet is still
	 * released, and onStart checks both flags so it does not bind twice.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Taken from the ServiceBinder's reference in onServiceConnected. It is cleared only in
	 * onDestroy, so between onStop and a new connection it can still point at the service while
	 * serviceBound is false. Callers therefore test it for null rather than relying on
	 * serviceBound.
	 */
	private AudioService audioService;
	
	/** Onscreen playback and display controls */
	private SeekBar seekBar;
	/**
	 * These views are looked up lazily by setCurrentTime, setTotalTime and setTrackTitle and then
	 * cached. onStop nulls trackTitleView and seekBar so they are found again on the next start.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/** Receivers for broadcasts */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered. onStart creates
	 * and registers a receiver only when the field is null, and onStop unregisters it and nulls
	 * the field, which prevents double registration and unregistering twice.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/** Selective features */
	private boolean allowRingtone = true;
	/**
	 * These flags gate which entries onCreateTrackContextMenu adds, and whether
	 * onContextItemSelected acts on groups 1 to 4. allowRingtone also needs hasTelephony before
	 * the ringtone entry is offered.
	 */
	private boolean allowNotification = true;
	private boolean allowAlarm = true;
	private boolean allowShare = true;
	private boolean showShareItem = true;
	
	/** Timer to handle blinking current time text */
	private boolean blinkState = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted from task callbacks
	 * run on that thread. It is used to swap the progress and info dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * The runnable toggles the current-time text while playback is paused. blinkState flips on
	 * each tick, so the text alternates between visible and invisible. stopBlinking forces it
	 * visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable() {
            @Override
            public final void run() {
            	// currentTimeView is only looked up by setCurrentTime, so a tick that arrives
            	// before any time has been shown does nothing and leaves blinkState unchanged.
            	if(currentTimeView != null) {
            		if(blinkState) {
            			currentTimeView.setVisibility(View.VISIBLE);
            		}
            		else {
            			currentTimeView.setVisibility(View.INVISIBLE);
            		}
        			blinkState = !blinkState;
            	}
            }
       });
	
	/** Saved title */
	private String statusText;
	
	/** Rotation state of the display */
	private int displayRotation = -1;
	
	/** true if the refresh item in the action bar needs to be shown */
	private boolean needRefresh;
	
	/** true if the playlist is expanded by the playlist manager */
	private boolean playlistExpandable;
	
	/** true if the refresh progress should be shown once the action item exists */
	private boolean startProgressWhenReady;

	/** Progress display during playback */
	private Runnable progressRunnable = new Runnable() {
		
		// Polls the service once a second while our track plays. It reposts itself only while
		// isPlaying is true, so it stops by itself after a pause or stop, and refreshPlaybackUi
		// posts it again when playback resumes. It is posted on the seek bar, so it runs on the UI
		// thread.
		@Override
		public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has no position yet. The bar is given
					// that value and the time label reads 0:00. Otherwise the label shows the
					// formatted position in the same units the bar uses.
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}

	};
	
	/** Bind to the Audio Service */
	private ServiceConnection playerConnection = new ServiceConnection() {
		
		// Runs on connect, including each reconnect after onStart or playTrack. It stores the
		// service, refreshes the controls and, if the service is paused, resumes the blinking
		// time. It then settles which playlist object both sides use.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Save the service
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

			// Active
			serviceBound = true;

			// Update the display
			refreshPlaybackUi();
			// The activity may have been away while playback was paused, so blinking is restarted
			// from the service state rather than from a broadcast.
			if(audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			
			// If the service is playing the same playlist, use its copy, which has the current player state
			if(playlist != null && audioService != null) {
				// If the service already holds a non-empty list that matches ours, the service's
				// copy replaces the local one because it carries the current player state. If the
				// service list is non-empty but does not match, neither side changes and the
				// service keeps playing the other list. If the service has no list or an empty
				// one, it is given ours.
				Playlist serviceList = audioService.getPlaylist();
				if(serviceList != null && serviceList.size() != 0) {
					// After adopting the service copy, the error count is reset and looping is
					// turned off, the same reset done everywhere this activity hands the service a
					// playlist.
					if(playlist.matches(serviceList)) {
						playlist = serviceList;
						audioService.errorCount = 0;
						audioService.setLooping(false);
						
						// Make sure adapter has a good copy of the new playlist
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// The service had nothing to play, so ours becomes its playlist with the same
					// error and looping reset.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setLooping(false);
				}
				// Plays the first track once and then clears the flag, so a later reconnect does
				// not restart playback. bindPlaylistToList makes the same check when the list
				// arrives after the connection.
				if(refreshOnConnect) {
					playTrack(0);
					refreshOnConnect = false;
				}
			}
			// The indicators are redrawn from stored preferences, which can differ from the modes
			// of a playlist adopted from the service.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			
			// Only the bound flag is cleared. audioService keeps its reference, and the code tests
			// it for null rather than this flag.
			serviceBound = false;
		}

	};

	/*********************
	 *	  BACKGROUND	 *
	 *********************/
	
	/** Binding to the cache service */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Connection to the cache service. On connect it loads the cache file that belongs to this
	 * activity, and on disconnect it drops the bound flag and the cache binding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Save the service
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			
			// Active
			cacheBound = true;
			// The file name is specific to this activity, so each audio activity keeps its own
			// cache state.
			audioCacheService.loadCache("Audio305624_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			
			cacheBound = false;
			cacheBinding = null;
		}

	};
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheBinding cacheBinding;
	
	/** Get cache states */
	private CacheStateTask cacheStateTask;
	/**
	 * Background pass that brings cache entries in line with the files on disk and with the player
	 * state, then refreshes the list if anything changed. owner must be set before execute,
	 * because doInBackground reads the owner's playlist and services from a worker thread. onStop
	 * cancels the running task with interruption.
	 */
	final class CacheStateTask extends AsyncTask {

		/** Containing activity */
		Audio305624 owner;
		
		@Override
		protected final Object doInBackground(Object[] params) {
		    boolean changed;
		    // If there is no playlist or no cache service, nothing is checked and the result is
		    // false, so the list is not refreshed.
		    if(owner.playlist != null && owner.audioCacheService != null) {
			    // Both preferences are read once per run, so a change made mid-run takes effect on
			    // the next run.
			    boolean cachingEnabled = CachePrefs.isCacheEnabled();
			    boolean processQueue = CachePrefs.isQueueProcessingEnabled();
			    // With a service, the pass also updates playback states. Without one, only the
			    // file-existence check in the branch below is done.
			    if(owner.audioService != null) {
				    // When the service plays another playlist, currentItem is the empty item.
				    // matches() then finds nothing, and every PLAYING or STREAMING entry is
				    // moved to STOPPED.
				    boolean currentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
				    AudioItem currentItem =
				    	currentPlaylist? owner.audioService.getCurrentItem() : AudioItem.empty();
				    
				    // Update for current playlist (which might be empty)
				    int count = owner.playlist.size();
				    changed = false;
				    // isCancelled is checked for each item, so cancel(true) from onStop ends the
				    // loop before the next item.
				    for(int i = 0; i < count && !isCancelled(); i++) {
				    	AudioItem item = owner.playlist.getItem(i);
				    	if(item == null) {
				    		continue;
				    	}
				    	String fileNameUri = item.uri;
				    	// matches is used here, so a track counts as current when it matches the
				    	// service's current item, as decided by AudioItem.
				    	boolean currentTrack = item.matches(currentItem);
				    	
				    	// Only items that have a cache entry get the cached-flag and state checks.
				    	// The current-track state below is set even for items without an entry.
				    	if(owner.audioCacheService.hasItem(fileNameUri)) {
				    		CacheItem cacheItem = owner.audioCacheService.getItem(fileNameUri);
					    	// Example: with caching disabled, cachedFileExists is not consulted
					    	// and any entry marked cached is reset to uncached. With caching
					    	// enabled, only entries whose file is gone are reset.
					    	if(cacheItem.cached &&
					    		!(cachingEnabled && owner.cachedFileExists(fileNameUri))) {
					    		// The cached file is gone
					    		owner.audioCacheService.setCached(fileNameUri, false);
					    		changed = true;
				    		}
				    		
					    	// Queued items are started
					    	CacheItem.CacheState priorState = cacheItem.state;
					    	// Because of the else-if, a QUEUED entry never reaches the stop
					    	// branch. Queued items start downloading only when queue processing is
					    	// on and the item is cacheable and not a live stream.
					    	if(processQueue && priorState == CacheItem.CacheState.QUEUED) {
					    		if(item.isCacheable() && !item.trackType.isLiveStream()) {
					    			owner.audioCacheService.download(item.uri, false, false);
					    		}
					    	}
					    	
					    	// Items that are no longer the current track are set to STOPPED
					    	else if((priorState == CacheItem.CacheState.PLAYING ||
					    			priorState == CacheItem.CacheState.STREAMING) &&
					    			(!currentPlaylist || !currentTrack)) {
					    		// Example: the previous track left PLAYING when playback moved on
					    		// is set to STOPPED here, and the new current track gets its state
					    		// in the block below.
					    		owner.audioCacheService.setState(fileNameUri, CacheItem.CacheState.STOPPED);
					    		changed = true;
					    	}
				    	}
				    	
				    	// If the item is the current track, set its state
				    	if(currentPlaylist && currentTrack) {
			    			// The current track is given STREAMING, PLAYING or PAUSED from the
			    			// service on every run, and changed is set each time. While something
			    			// plays or is paused, every pass therefore ends with an adapter
			    			// refresh.
			    			if(owner.audioService.isPlaying()) {
			    				if(owner.audioService.isStreaming()) {
			    					owner.audioCacheService.setState(fileNameUri, CacheItem.CacheState.STREAMING);
			    					changed = true;
			    				}
			    				else {
			    					owner.audioCacheService.setState(fileNameUri, CacheItem.CacheState.PLAYING);
			    					changed = true;
			    				}
			    			}
			    			else if(owner.audioService.isPaused()) {
			    				owner.audioCacheService.setState(fileNameUri, CacheItem.CacheState.PAUSED);
			    				changed = true;
			    			}
				    	}
				    }
			    }
			    
			    // No audio service, just use playlist
			    else {
				    // Without a service, the pass only clears cached flags whose files are missing
				    // or whose caching is disabled, and leaves playback states as they are.
				    int count = owner.playlist.size();
				    changed = false;
				    for(int i = 0; i < count && !isCancelled(); i++) {
				    	AudioItem item = owner.playlist.getItem(i);
				    	if(item == null) {
				    		continue;
				    	}
				    	String fileNameUri = item.uri;
				    	if(owner.audioCacheService.hasItem(fileNameUri) &&
				    		owner.audioCacheService.getItem(fileNameUri).cached &&
				    		!(cachingEnabled && owner.cachedFileExists(fileNameUri))) {
				    		owner.audioCacheService.setCached(fileNameUri, false);
				    		changed = true;
				    	}
			    	}
			    }
		    }
		    else {
		    	changed = false;
		    }
		    
		    // The boxed result reaches onPostExecute, which unboxes it.
		    return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			// Runs on the UI thread. The list is refreshed only when the task was not cancelled,
			// something changed and the RecyclerView still exists.
			Boolean b = (Boolean)o;
			if(!isCancelled() && b && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}
	
	/** true while the configuration is being retained */
	private boolean retainingConfig;

	/** Tasks for getting track and stream details */
	AudioItem pendingTrackInfoItem;
	/**
	 * The metadata task currently running for the info dialog. It is cleared when the task
	 * finishes, when its progress dialog is cancelled, or in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Inflated each time dialog 2 is created. onPrepareDialog fills it in, and onSaveInstanceState
	 * reads its scroll position.
	 */
	private View trackInfoView;
	
	/** Track info dialog is showing */
	boolean showingTrackInfo;
	
	/** Scroll position of track info dialog */
	int trackInfoScrollY;

	/** Track info items are preserved during a show-hide-show of the info dialog */
	String trackInfoTitle;
	/**
	 * These strings are saved in onSaveInstanceState and restored in onCreate, so the info dialog
	 * shows the same content after a configuration change. An empty or null value hides that
	 * section in onPrepareDialog.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/** Last stream for which no metadata could be fetched */
	volatile String lastBadHtml;
	
	/**
	 * Null until it is built in onCreate or delivered by a playlist manager broadcast. It is
	 * replaced as a whole by the service's copy in onServiceConnected and by manager broadcasts,
	 * so other code should not keep a reference to an old instance.
	 */
	private Playlist playlist;
	
	/*********************
	 *	ABSTRACT AND	 *
	 *	OVERRIDES		 *
	 *********************/
	
	/**
	 * Returns the names of the parent activities
	 */
	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from an array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// The parent is reported as reachable only when the material theme is enabled.
		return activityHelper.isThemeEnabled(this, "material");
	}
	
	/**
	 * Override default content layout
	 */
	@Override
	protected void setContentView() {
		// The layout must provide the music_controls stub and the recycler, contentAdLayout and
		// control ids that onCreate looks up.
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The toolbar title is set from a string resource right after the base setup.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio305624_activity_title);
		
		// Configure the music controls
	    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
	    // The control bar is inflated from a ViewStub. If the stub is missing, the control lookups
	    // below return null and each listener assignment is skipped.
	    if(viewStub != null) {
		    viewStub.setLayoutResource(R.layout.music_controls);
		    // NO_ID leaves the inflated root with the id from its own layout, which
		    // onToolbarSwatchReady looks up as music_controls.
		    viewStub.setInflatedId(View.NO_ID);
		    if(viewStub.inflate() == null) {
		    	viewStub.setVisibility(View.GONE);
		    }
	    }
	    // The play and pause buttons are kept in fields because updatePlayPauseButtons switches
	    // their visibility. The other buttons only need this activity as their click listener.
	    if(playButton == null) {
		    playButton = (ImageButton)findViewById(R.id.play);
	    }
	    if(playButton != null) {
	    	playButton.setOnClickListener(this);
	    }
	    if(pauseButton == null) {
		    pauseButton = (ImageButton)findViewById(R.id.pause);
	    }
	    if(pauseButton != null) {
	    	pauseButton.setOnClickListener(this);
	    }
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}
	    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
	    if(shuffleButton != null) {
	    	shuffleButton.setOnClickListener(this);
	    }
	    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
	    if(repeatButton != null) {
	    	repeatButton.setOnClickListener(this);
	    }
	    
	    // Configure the RecyclerView
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list's size does not depend on its contents, so RecyclerView can skip re-measuring
		// when items change.
		recyclerView.setHasFixedSize(true);
		
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// App info
		if(appLabel == -1) {
			// Resolved only once. It is used for the fallback share text when no track can be
			// described.
			appLabel = AppInfo.getAppNameResId(this);
		}
		
		// Track information
		boolean showInfo;
		
		// Restore saved state
		if(savedInstanceState != null) {
			// track info
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The bundle keys here must match those written in onSaveInstanceState. A missing key
			// gives null, false or the stated default.
			lastBadHtml =
				savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem =
				(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// Example: an info fetch that was still running when the activity was rebuilt restores
			// pendingTrackInfoItem, so showInfo is true even though the dialog itself was not yet
			// showing.
			showInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle =
				savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
				savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
				savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
				savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
				savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
				savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// Title display
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown again at once, before the service connects and can supply
			// its own now-playing text.
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			
			// Refresh
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			// Restores whether the refresh action belongs in the menu and whether its spinner
			// should start once the menu exists.
			needRefresh =
				savedInstanceState.getBoolean("NeedRefreshAction");
			
			// Restored so onRestart and onStop still know that this playlist is managed by the
			// playlist manager.
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			// On a fresh launch no info dialog is pending.
			showInfo = false;
		}
		
		// Default playlist settings
		refreshOnConnect = false;
		
		// Playlist and playlist manager
		if(!Audio305624_PlaylistManager.isLoadingOrExpanding(this)) {
			// This branch runs only when the playlist manager is idle, so a rotation during a load
			// or expansion does not start a second one. In the else branch the playlist stays null
			// until a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers it.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio305624_track_types,
					R.array.Audio305624_track_files);
			if(playlistExpandable) {
				// Expandable playlists are loaded from the saved JSON file. The maximum age passed
				// is 86400000 ms normally and 0 when the info dialog was showing or being fetched.
				needRefresh = true;
				// Saved playlists are reused for up to one day
				startLoadService((!showingTrackInfo && !showInfo) ?
						86400000L : 0L);
			}
			else {
				// A non-expandable playlist is built at once from the four parallel array
				// resources. The id string is the same one expandPlaylist uses for the expanded
				// list.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio305624/playlist_788377_702461_305624";
				Playlist.Builder trackBuilder = builder.addTracks(this,
						R.array.Audio305624_track_files,
						R.array.Audio305624_track_titles,
						R.array.Audio305624_track_descriptions,
						R.array.Audio305624_track_types);
				// Modes come from the stored preferences, so a rebuilt list keeps the user's
				// shuffle and repeat choices.
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getStoredShuffleMode();
				trackBuilder.repeatMode = getStoredRepeatMode();
				trackBuilder.activityClassName = getClass().getName();
				playlist = trackBuilder.build();

			    // Load the list of items into the recyclerview
				bindPlaylistToList();
			}
		}
		else {
			// When the state is restored, the saved playlistExpandable and needRefresh values are
			// kept. Only a fresh launch recomputes them from the resources.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio305624_track_types,
						R.array.Audio305624_track_files);
				needRefresh = playlistExpandable;
			}
			// While the manager is expanding, the refresh spinner is shown, or deferred until the
			// menu exists.
			if(Audio305624_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
				
		// Set the volume button control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Add advertisements
		AdManager.addAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Initial display rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Remembered at creation time.
		if(display != null) {
			displayRotation = display.getRotation();
		}

		// Set the initial theme color for buttons and text
		applyThemeColors(-1);
	}
	
	/**
	 * Connect to the audio service and register the receivers
	 */
	@Override
	protected void onStart() {
		
		// Super start
		super.onStart();
	
		// Get player type
		playerType = PodcastPreferences.getPlayerType(this);
	
		// Bind to the audio service
		if(!serviceBound && !serviceBindRequested) {
			// The flag is set before bindService, so onStop unbinds even if the connection never
			// completes.
			serviceBindRequested = true;
			Intent playIntent = new Intent("com.telbevik.naaperusuryaindiasongs.audio.action.START",
					null,
					this,
					AudioService.class);
			// The bind intent passes 0 as the player type extra.
			playIntent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Set up the broadcast receivers
		if(audioServiceReceiver == null) {
			// Every service broadcast this activity reacts to is listed in one filter, with the
			// default category added.
			IntentFilter intentFilter = new IntentFilter("com.telbevik.naaperusuryaindiasongs.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.telbevik.naaperusuryaindiasongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.telbevik.naaperusuryaindiasongs.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.telbevik.naaperusuryaindiasongs.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.telbevik.naaperusuryaindiasongs.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		// The ringtone service reports success or error, which this receiver accepts without
		// acting on them.
		if(setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		
		// The playlist manager reports load, save, expand and error results here, and
		// PlaylistManagerReceiver reacts to each one.
		if(playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.telbevik.naaperusuryaindiasongs.Audio305624.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.telbevik.naaperusuryaindiasongs.Audio305624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.telbevik.naaperusuryaindiasongs.Audio305624.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.telbevik.naaperusuryaindiasongs.Audio305624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.telbevik.naaperusuryaindiasongs.Audio305624.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Update the display to reflect the service state
		refreshPlaybackUi();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Save the track info and display state
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the info dialog state, the status title and the refresh flags under the keys that
		// onCreate reads back.
		super.onSaveInstanceState(outState);
		// The in-flight item is saved only when one exists. If it is absent, onCreate reads null
		// and does not treat a fetch as pending.
		if(pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it is showing. Otherwise the
		// last stored value is kept in the field but not written.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Set whether config needs to be retained
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is under way. onPause clears the flag again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Reload or expand the playlist when returning to the activity
	 */
	@Override
	protected void onRestart()	{

		super.onRestart();
		
		// Only manager-backed playlists are refreshed on return. EXPANDED re-expands from the
		// resources, SAVED reloads the file with a one-day limit, and any other status does
		// nothing.
		if(playlistExpandable) {

			// Load any available ads
			AdManager.refresh();
			PlaylistStatus status = Audio305624_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				startLoadService(86400000L);
			}
		}
	}
		
	/**
	 * Remove state and event listeners
	 */
	@Override
	protected void onStop() {
		// The order matters: the playlist is handed to the manager while the field is still set,
		// background work is cancelled, the service is unbound and the receivers are removed
		// before the view references are released.
		super.onStop();

		// Save the current playlist if it is an expandable playlist.
		if(playlistExpandable && !Audio305624_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is already saving or expanding, so the current operation
			// is not overlapped.
			savePlaylistToFile();
		}

		// Stop the task that gets the cached state
		if(cacheStateTask != null) {
			// Cancelled with interruption. The task's loop and onPostExecute both check
			// isCancelled.
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		
		// Unbind the service
		if(serviceBound || serviceBindRequested) {
			// unbindService throws IllegalArgumentException for a connection that was never bound,
			// so it is called only when a bind was requested or completed.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Unregister receivers
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Release references
		trackTitleView = null;
		// These references are dropped so refreshPlaybackUi and setTrackTitle look the views up
		// again after the next start.
		seekBar = null;
		
		// Hide the refresh action
		hideRefreshAction();
	}
	
	/**
	 * Base Activity cleanup
	 */
	@Override
	protected void onDestroy() {
		// Cancelling the task and dropping the pending item keeps its callback from reopening the
		// info dialog, and means no item is saved for it.
		super.onDestroy();
		
		// Cancel any active track info task
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		// Release references
		audioService = null;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Don't call the super method
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Apply the toolbar colors to the music controls
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int defaultColor) {
		// -1 means the swatch has no vibrant color. The bar keeps its background, but text and
		// icon colors are still applied from defaultColor.
		if(vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		
		// Update the theme color
		applyThemeColors(defaultColor);
	}
	
	/** Get the activity name (for analytics) */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio305624_activity_title);
	}
	
	/** Get the activity type (for analytics) */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	/**
	 * Save the current list position and playback state
	 */
	@Override
	protected void onPause() {
		// Each pause stores the list scroll position, the player state and the current track index
		// in the activity's preferences.
		super.onPause();
		
		// Remember the current track
		savePositionState();
		
		// Once we pause, there is no more retaining to be done
		retainingConfig = false;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: id 2 is the track info dialog and id 3 is the progress dialog shown
		// while info is fetched. Each is created once until removeDialog, and onPrepareDialog
		// fills or starts it every time it is shown.
		Dialog dialog;
		switch(id) {
		case 2:
			// Track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// Both OK and cancel clear showingTrackInfo, so the dialog is not reopened after the
			// next configuration change.
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			{
				// Progress while getting the track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				// Indeterminate because the fetch reports no progress.
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch, clears the pending item and
				// removes the dialog so the next request builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each info section follows the same pattern: heading, divider and text are shown when the
		// value is non-empty and set to GONE otherwise. The title always shows, falling back to
		// the no-title string.
		if(id == 2) {
			if(showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						// Restore the scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// Posted so the scroll happens after the dialog has laid out its content.
						// It is restored only when a description section exists.
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == 3) {
			// Preparing dialog 3 starts the fetch for the pending item. Live streams get stream
			// metadata, and files get their tags from assets or a remote URI.
			final AudioItem item = pendingTrackInfoItem;
			if(item != null) {
				if(item.trackType.isLiveStream()) {
					// Live streams: get the stream metadata
					if(canFetchMetadata(item.uri)) {
						// A stream whose URI is the last one that failed is not fetched again, and
						// its info is shown at once from the item alone.
						pendingTrackInfoItem = item;
						StreamMetadataTask metadataTask = new StreamMetadataTask(new Callbacks.LoadListener() {
							@Override
							public void onResult(PlaylistResult metadata) {
								showStreamInfo(item, metadata);
							}
							@Override
							public void onError(String msg, int id) {
								// A page not fetched (-1) or not a status page (-3) is not asked for again.
								if(id == -1 || id == -3) {
									lastBadHtml = msg;
								}
							}
						});
						// Kept so that cancelling the progress dialog, or onDestroy, can cancel
						// it.
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{ item.uri });
					}
					else {
						// No fetch is made, so the dialog shows the item title and description
						// with the stream section hidden.
						showStreamInfo(item, PlaylistResult.empty());
					}
				}
				else {
					// Files: read the tags
					pendingTrackInfoItem = item;
					// The tag callback closes the progress dialog and fills the info fields before
					// showing dialog 2. Example: tags with an empty title fall back to the item
					// title, and a null info leaves album, artist and year null, which hides those
					// sections.
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
							trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
							trackInfoAlbum = info != null ? info.album : null;
							trackInfoArtist = info != null ? info.artist : null;
							trackInfoYear = info != null ? info.year : null;
							// An empty stream summary hides the stream section for file tracks.
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					// Asset tracks are opened from the playlist folder. Example: folder "audio"
					// and uri "a.mp3" open "audio/a.mp3", and an empty or null folder opens
					// "a.mp3".
					if(item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						trackInfoTask = assetTask;
						try {
							String fileName = item.uri;
							String folder = playlist.folder;
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
						}
						catch(IOException e) {
							// If the asset cannot be opened, the dialog still appears with the
							// basic item info. The swap is posted so it runs after onPrepareDialog
							// returns.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if(handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										setStreamInfo(item, PlaylistResult.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					}
					else {
						// Tracks that are not assets have their tags read from the URI by a remote
						// task with the same callback.
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{ item.uri });
					}
				}
			}
			else if(handler != null) {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed on a later turn of the handler.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share and refresh items are decided at creation time. onPrepareOptionsMenu only
		// updates the checked state of the mode items.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is allowed, share is shown as an always-visible action with its icon.
		// Otherwise it is removed from the menu.
		if(showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if(needRefresh) {
			// refreshItem is kept so showRefreshAction and hideRefreshAction can set its action
			// view. A spinner requested before the menu existed is started now.
			refreshItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The mode submenus are checked from stored preferences each time the menu opens, so they
		// agree with the indicator buttons.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getStoredShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null) {
				Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				int checkedId;
				// Any repeat mode other than the three listed is shown as off.
				switch(repeatMode) {
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch(item.getItemId()) {
		// This item only shows the no-current-track message.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The position is saved before re-expanding, so bindPlaylistToList can restore it when
			// the expanded list arrives.
			savePositionState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			// The repeat items count as handled only when a playlist exists. Otherwise they fall
			// through to super.
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share:
			{
				// Share text is chosen in order: the service's now-playing text plus the current
				// item's web URI when the service is prepared, then a description of the
				// playlist's current item, then a listening-to line with the app name. The
				// no_track placeholder is never shared as a title.
				String description = "";
				if(audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if(nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.hasWebUri()) {
						if(description.length() > 0) {
							description = description + " ";
						}
						description = description + currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1) {
					description = describeItem(playlist.getCurrentItem());
				}
				String text = description.length() == 0
						? getString(R.string.listening_to, AppInfo.getAppName(this, appLabel)) : description;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			}
		case R.id.shuffle_mode_off:
			// handled stays false for the shuffle items, so each selection is also passed to super
			// after the mode changes.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			// Stop is sent as an intent to the service class, so it goes through the service's
			// command handling.
			if(audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	/*********************
	 *	INNER CLASSES	 *
	 *********************/
	
	/**
	 * The receiver used to handle player message broadcasts
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	      String action = intent.getAction();
		  
		  // Only handle messages if we are playing our playlist
		  if(!isPlayingPlaylist()) {
			  // Broadcasts about a playlist other than ours are ignored, so the controls of this
			  // activity are not disturbed when the service plays a different list.
			  return;
		  }
		  
	      if("com.telbevik.naaperusuryaindiasongs.broadcast.STATE_CHANGED".equals(action)) {
	    	  String s = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.STATE");
	          // The STATE extra must name a PlaybackState constant, because Enum.valueOf throws
	          // for a null or unknown name.
	          switch(AudioService.PlaybackState.valueOf(s)) {
	          	case Preparing:
	        		if(audioService != null) {
	        			// While preparing, the title takes the service's now-playing text, the
	        			// pause button shows, blinking stops and the time resets to 0:00.
	        			setTrackTitle(audioService.getNowPlayingText());
	        		}
	        		
	          		// Pause button should be visible while preparing
	          		updatePlayPauseButtons(true);
	          		stopBlinking();
	          		
	          		// Reset timing controls
	          		if(seekBar != null) {
	          			seekBar.setProgress(0);
	          		}
	          		setCurrentTime("0:00");
	          		break;
	          	case Stopped:
	          		// Reset timing controls
	          		resetSeekBar();
	
	          		// Show the play button
	          		updatePlayPauseButtons(false);
	          		// On stop the title is cleared, unless it already shows the no_track text.
	          		stopBlinking();
	          		
	          		// Clear the status
	          		if(statusText != null && !statusText.equals(
	          			getString(R.string.no_track))) {
	          			setTrackTitle("");
	          		}
	          		break;
	          	case Playing:
	          		// Update the display
	          		refreshPlaybackUi();
	          		// refreshPlaybackUi reads the new duration and position and restarts the
	          		// once-a-second progress poll.
	          		updatePlayPauseButtons(true);
	          		stopBlinking();
	          		break;
	          	case Paused:
	          		// While paused, the play button shows and the current time blinks.
	          		updatePlayPauseButtons(false);
	          		startBlinking();
	          		break;
	          	default:
	          		break;
	         }

			  // Update the list
			  RecyclerView.Adapter adapter = recyclerView.getAdapter();
			  // Every state change refreshes the list, so row indicators follow the playback
			  // state.
			  if(adapter != null) {
				  adapter.notifyDataSetChanged();
			  }
	      }
	
	      else if("com.telbevik.naaperusuryaindiasongs.broadcast.POSITION_CHANGED".equals(action)) {
	    	  
	    	  // Update the seek bar and display
	          if(seekBar != null) {
	        	  // A missing extra moves the bar and label to 0.
	        	  int newPosition =
	        		  intent.getIntExtra("com.telbevik.naaperusuryaindiasongs.extra.SEEK_POSITION", 0);
	        	  seekBar.setProgress(newPosition);
	        	  setCurrentTime(TimeFormatter.format(newPosition));
	          }
	      }
	      
	      else if("com.telbevik.naaperusuryaindiasongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			  
			  // Check for missing text
			  String nowPlaying = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.NOW_PLAYING_TEXT");
			  // Example: text arrives while the service is stopped and the title shows "Song": the
			  // title is cleared. Empty or missing text shows the no_track string instead.
			  if(nowPlaying != null && nowPlaying.length() != 0) {
				  
				  // If the track is stopped but the status bar did not have the
				  // not-playing string, clear the status bar.
				  if(audioService != null &&
					  audioService.getState() == AudioService.PlaybackState.Stopped &&
					  statusText != null && !statusText.equals(
						getString(R.string.no_track))) {
					  nowPlaying = "";
				  }
			  }
			  else {
				  nowPlaying = getString(R.string.no_track);
			  }
			  setTrackTitle(nowPlaying);
	      }
	
	      else if("com.telbevik.naaperusuryaindiasongs.broadcast.TRACK_CHANGED".equals(action)) {
	    	  // Track changes are handled through state changes
	      }
	      
	      else if("com.telbevik.naaperusuryaindiasongs.broadcast.ERROR".equals(action)) {
	    	  
	    	  // Report the error
	          String error = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.ERROR_MESSAGE");
	          // A missing message leaves the title unchanged.
	          if(error != null) {
	        	  setTrackTitle(error);
	          }
	      }
		}

	}
	
	/**
	 * The receiver used to handle cache service broadcasts
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
		}

	}
	
	/**
	 * The receiver used to handle SET RINGTONE service broadcasts
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	      // Both registered actions are accepted and need no handling here.
	      String action = intent.getAction();
	      if("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
	    	  // nothing to do
	      }
	      else if("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.ERROR".equals(action)) {
	    	  // nothing to do
	      }
		}

	}
	
	/**
	 * The receiver used to handle playlist manager broadcasts
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	      String action = intent.getAction();
		  
	      // A freshly loaded playlist replaces the local one, takes the stored modes, is synced to
	      // the service, bound to the list and saved again.
	      if("com.telbevik.naaperusuryaindiasongs.Audio305624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	    	  
				boolean sameList = true;
				// sameList is computed from the old local playlist before it is replaced. Example:
				// no service gives false, a service with no playlist gives true, and a service
				// list that does not match gives false.
				if(audioService == null ||
					audioService.getPlaylist() != null &&
					!audioService.getPlaylist().matches(playlist)) {
					sameList = false;
				}
				Playlist.RepeatMode currentRepeatMode = getStoredRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getStoredShuffleMode();
				
		    	// The manager passes the list through its static current-playlist holder. If that
		    	// is null, nothing changes.
		    	Playlist list = Audio305624_PlaylistManager.getCurrentPlaylist();
		    	if(list != null) {
		    		
			    	// Configure the playlist with the current preference values
		    		playlist = list;
			    	// Stored preferences override whatever modes were saved with the file.
			    	playlist.repeatMode = currentRepeatMode;
			    	playlist.shuffleMode = currentShuffleMode;
			    	
			    	// Configure the player
			    	syncServicePlaylist(playlist);
					
			    	// Bind the loaded playlist to the list view.
		    		bindPlaylistToList();
		    		updateModeIndicators();
		    		
		    		// Save the playlist in case the source is updated
			    	savePlaylistToFile();
			    	
			    	// If the playlist currently played is the same, update the player
			    	if(sameList) {
			    		// When the service was already on this playlist, it receives the new
			    		// object as well, with its error count reset.
			    		audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
			    	}
			          
			    	// Refresh display
					refreshPlaybackUi();

		    		// Start the blink timer if the track was restored to the paused state
					if(audioService != null &&
						isPlayingPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						// The loaded list may resume a paused track, so blinking is restarted from
						// the service state.
						startBlinking();
					}
		    	}
	      }
	      
	      else if("com.telbevik.naaperusuryaindiasongs.Audio305624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

	    	  // The saved file could not be used, so the playlist is rebuilt from the track
	    	  // resources.
	    	  expandPlaylist();
	      }
	      
	      else if("com.telbevik.naaperusuryaindiasongs.Audio305624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	    	  
				// Same steps as PLAYLIST_LOADED, except no save here, because the expand request
				// already asked the manager to save afterwards. The spinner is hidden even when no
				// list arrived.
				boolean sameList = true;
				if(audioService == null ||
					audioService.getPlaylist() != null &&
					!audioService.getPlaylist().matches(playlist)) {
					sameList = false;
				}
				Playlist.RepeatMode currentRepeatMode = getStoredRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getStoredShuffleMode();
				
		    	Playlist list = Audio305624_PlaylistManager.getCurrentPlaylist();
		    	if(list != null) {
		    		
			    	// Configure the playlist with the current preference values
		    		playlist = list;
			    	playlist.repeatMode = currentRepeatMode;
			    	playlist.shuffleMode = currentShuffleMode;
			    	
			    	// Configure the player
			    	syncServicePlaylist(playlist);
					
			    	// Bind the loaded playlist to the list view.
		    		bindPlaylistToList();
		    		updateModeIndicators();
			    	
			    	// If the playlist currently played is the same, update the player
			    	if(sameList) {
			    		audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
			    	}
		    	}
				hideRefreshAction();
	      }
	      
	      else if("com.telbevik.naaperusuryaindiasongs.Audio305624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	    	  // Nothing to do
	      }
	      
	      else if("com.telbevik.naaperusuryaindiasongs.Audio305624.PlaylistManager.broadcast.ERROR".equals(action)) {
	          String status = intent.getStringExtra(
	        		  "com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.STATUS");
	          if(status != null) {
	        	  // The STATUS extra must name a PlaylistStatus constant. Only an expansion error
	        	  // acts, by hiding the spinner.
	        	  PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
	        	  switch(playlistStatus) {
	        	  case ERROR_EXPANDING:
	    		    hideRefreshAction();
	        		  break;
	        	  default:
	        		  break;
	        	  }
	          }
			}
		}

	}
	
	/*********************
	 *	   CALLBACK		 *
	 *********************/
	
	/**
	 * Handle single clicks based on the view ID
	 */
	@Override
	public void onClick(View view) {
		// The view id picks the control. Play, pause and stop go to the service as intents, prev
		// and next fall back to moving the selection locally, and the indicators cycle the stored
		// modes.
		if(view != null) {
			int id = view.getId();
			
			if(id == R.id.play) {
				
				// Start playback
				if(audioService != null) {
					// Play hands the service this playlist before starting, so pressing play
					// always switches the service to our list at our current index. The index is 0
					// when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent serviceIntent =
						new Intent(audioService.getPlayAction(),
								 null,
								   this,
								 audioService.getClass());
					serviceIntent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
				}
			}
			else if(id == R.id.pause) {
				
				// Pause if already playing, resume if not
				if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
									 null,
									 this,
									 audioService.getClass()));
				}
			}
			else if(id == R.id.stop) {
				// The stop action is sent only when the service is known.
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(),
								   null,
								   this,
								   audioService.getClass()));
				}
			}
			else if(id == R.id.prev) {
				// prev and next go to the service only while it plays our playlist. Otherwise the
				// local selection moves and the list redraws without starting playback.
				if(isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
								   null,
								   this,
								   audioService.getClass()));
				}
				else if(playlist != null) {
					// If there's no player, just move the selected item up
					playlist.previous();
			        RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        if(adapter != null) {
				        adapter.notifyDataSetChanged();
			        }
				}
				else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next) {
				if(isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
								   null,
								   this,
								   audioService.getClass()));
				}
				else if(playlist != null) {
					// If there's no player, just move the selected item down
					playlist.next(Playlist.AdvanceReason.MANUAL);
			        RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        if(adapter != null) {
				        adapter.notifyDataSetChanged();
			        }
				}
				else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between sequential and shuffle and shows a
				// confirming toast.
				if(getStoredShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode =
					getStoredRepeatMode();
				// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
				// again, with a toast for each.
				switch(repeatMode) {
				case OFF:
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Build the context menu for a track
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry stores the track position as its item id and an action code as its group id,
		// so onContextItemSelected recovers both. Invalid positions get no menu.
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the item exists. The other entries depend only
				// on the allow flags and, for ringtones, telephony.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(allowRingtone && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(allowNotification) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(allowAlarm) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(allowShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Handle the track context menu items
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// Check for invalid or missing item
		int index = item.getItemId();
		// An id of -1 means the entry carries no track position, so it is left to the base class.
		if(index == -1) {
			return super.onContextItemSelected(item);
		}
		
		// Groups 1 to 4 and 6 come from this activity's context menu. Groups 11 to 19 act on cache
		// downloads and playback of the given index. Any other group goes to super.
		switch(item.getGroupId()) {
		
		case 1:
			// Ringtone
			if(allowRingtone) {
				// Setting a sound needs two grants in turn: write-settings first, then storage
				// permission. When write-settings is missing, onActivityResult resumes the chain
				// with the same pending request.
				if(canWriteSettings()) {
					requestStoragePermission(1, index);
				} else {
					requestWriteSettings(1, index);
				}
			}
			break;
			
		case 2:
			// Notification sound
			if(allowNotification) {
				if(canWriteSettings()) {
					requestStoragePermission(2, index);
				} else {
					requestWriteSettings(2, index);
				}
			}
			break;
			
		case 3:
			// Alarm sound
			if(allowAlarm) {
				if(canWriteSettings()) {
					requestStoragePermission(3, index);
				} else {
					requestWriteSettings(3, index);
				}
			}
			break;
			
		case 4:
			// Share
			if(allowShare) {
				Intent intIntent;
				if(playlist != null) {
					AudioItem shareItem = playlist.getItem(index);
					if(shareItem != null) {
						// If the item has neither a title nor a URI, the share text names the app
						// instead.
						String description = describeItem(shareItem);
						String text = description.length() == 0
								? getString(R.string.listening_to, AppInfo.getAppName(this, appLabel))
								: description;
						intIntent = new Intent(Intent.ACTION_SEND);
						intIntent.setType("text/plain");
						intIntent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						intIntent = null;
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					intIntent = null;
				}
				if(intIntent != null) {
					startActivity(intIntent);
				}
			}
			break;
			
		case 6:
			// Track info
			if(playlist != null) {
				AudioItem trackInfoItem = playlist.getItem(index);
				if(trackInfoItem != null) {
					trackInfoItem.trackType.isLiveStream();
					// The progress dialog's prepare step starts the fetch for this item.
					pendingTrackInfoItem = trackInfoItem;
					showDialog(3);
				}
			}
			break;
			
		case 11:
			// Download and play
			if(playlist != null) {
				AudioItem downloadItem = playlist.getItem(index);
				// Only cacheable, non-live items are downloaded. The bound cache service is used
				// directly when available, and otherwise the download is requested by intent with
				// AUTOPLAY true.
				if(downloadItem != null && downloadItem.isCacheable() && !downloadItem.trackType.isLiveStream()) {
					if(audioCacheService != null) {
						audioCacheService.download(downloadItem.uri, false, true);
					}
					else {
						Intent downloadIntent = new Intent( 
								"com.telbevik.naaperusuryaindiasongs.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra(
							"com.telbevik.naaperusuryaindiasongs.extra.FROM_URI",
							downloadItem.uri);
						downloadIntent.putExtra(
								"com.telbevik.naaperusuryaindiasongs.extra.AUTOPLAY",
								true);
						startService(downloadIntent);
					}
				}
			}
			break;
			
		case 12:
			// Download
			if(playlist != null) {
				AudioItem downloadItem = playlist.getItem(index);
				// Same as the group above, but with AUTOPLAY false, so the file is only
				// downloaded.
				if(downloadItem != null && downloadItem.isCacheable() && !downloadItem.trackType.isLiveStream()) {
					if(audioCacheService != null) {
						audioCacheService.download(downloadItem.uri, false, false);
					}
					else {
						Intent downloadIntent = new Intent( 
								"com.telbevik.naaperusuryaindiasongs.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra(
							"com.telbevik.naaperusuryaindiasongs.extra.FROM_URI",
							downloadItem.uri);
						downloadIntent.putExtra(
								"com.telbevik.naaperusuryaindiasongs.extra.AUTOPLAY",
								false);
						startService(downloadIntent);
					}
				}
			}
			break;
			
		case 13:
			// Cancel the download
			if(playlist != null && audioCacheService != null) {
				// A download can be cancelled only through a bound cache service.
				AudioItem cancelItem = playlist.getItem(index);
				if(cancelItem != null) {
					audioCacheService.cancelDownload(cancelItem.uri);
				}
			}
			break;
			
		// Both play groups select the track and start it.
		case 14:
		case 15:
			// Play
			playTrack(index);
			break;
			
		case 16:
			// Pause
			if(audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				// Pause and stop act only on the current track of the playlist the service is
				// playing, and are ignored for other rows.
				audioService.errorCount = 0;
				audioService.setLooping(false);
				startService(
					new Intent(audioService.getPauseAction(),
							   null,
							   this,
							   audioService.getClass()));
			}
			break;
			
		case 17:
			// Stop
			if(audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.errorCount = 0;
				audioService.setLooping(false);
				startService(
					new Intent(audioService.getStopAction(),
							   null,
							   this,
							   audioService.getClass()));
			}
			break;
			
		case 18:
			// Restart from the beginning
			if(audioService != null && playlist != null) {
				boolean update;
				// For the playing track, the service seeks to the start and the saved progress is
				// reset. For other tracks, only the saved progress is reset, which needs the cache
				// service. The list redraws only when something was reset.
				if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.errorCount = 0;
					audioService.setLooping(false);
					audioService.seekTo(0);
					if(audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
					}
					update = true;
				}
				else if(audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(index), 0);
					update = true;
				}
				else {
					update = false;
				}
			    if(update) {
			          RecyclerView.Adapter adapter = recyclerView.getAdapter();
			          if(adapter != null) {
			        	  adapter.notifyDataSetChanged();
			          }
			    }
			}
			break;
			
		case 19:
			// Delete from the cache
			if(playlist != null) {
				// The cached file is deleted through the bound service, or by intent when it is
				// not bound.
				AudioItem deleteItem = playlist.getItem(index);
				if(deleteItem != null) {
					if(audioCacheService != null) {
						audioCacheService.deleteCachedFile(deleteItem.uri);
					}
					else {
						Intent deleteIntent = new Intent( 
								"com.telbevik.naaperusuryaindiasongs.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra(
								"com.telbevik.naaperusuryaindiasongs.extra.FROM_URI",
								deleteItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;
			
		default:
			return super.onContextItemSelected(item);
		}
		
		// Every recognised group reports the item as handled, even when a guard skipped the
		// action.
		return true;
	}
	
	/**
	 * Selected via click or tap.  Play track immediately.
	 */
	@Override
	public void onTrackSelected(int index) {
		// Negative indices, such as a tap that resolved to no row, are ignored.
		if(index >= 0) {
			playTrack(index);
		}
	}
		
	/*********************
	 *	PRIVATE METHODS	 *
	 *********************/
	
	/**
	 * Select the indexed item and start playing it.
	 */
	private void playTrack(int index) {
		
		// Select the item
		if(playlist != null) {
			// The selection moves even when the service is not available yet. Playback starts only
			// when the adapter has an item at that index and the service is known.
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			
			// Now start the player service
			audioService.setPlaylist(playlist);
			// Each explicit play resets the service's error count and turns looping off.
			audioService.errorCount = 0;
			audioService.setLooping(false);
			Intent playIntent = new Intent(
				audioService.getPlayAction(),
					  null,
						this,
			  audioService.getClass());
			// The index is passed in the intent, so the service starts that track of the playlist
			// it was just given.
			playIntent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Make sure the title view is looked up again
			trackTitleView = null;
			
			// Bind to it if not already done
			if(!serviceBound) {
				// The play intent doubles as the bind intent, so the service connects and
				// onServiceConnected refreshes the controls. Otherwise they are refreshed now. The
				// title view was nulled above so refreshPlaybackUi reloads the now-playing text.
				serviceBindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}
	
	/**
	 * Request storage permission, needed to write to external storage
	 */
	private void requestStoragePermission(int requestId, int index) {

		// The request and index are stored first, because both the rationale dialog and
		// onRequestPermissionsResult continue from them. requestId doubles as the permission
		// request code, 1 to 3.
		pendingRequest = requestId;
		pendingIndex = index;

	    if(ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the explanation dialog appears first. Its OK button
			// requests the permission with the stored code, and cancel or dismiss clears the
			// pending request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch(which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequest = -1;
								pendingIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio305624.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequest);
								break;
							default:
								pendingRequest = -1;
								pendingIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequest = -1;
							pendingIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestId);
			}
	    }
	    else {
			// With permission already granted, the sound is set at once and the pending request is
			// cleared.
			switch(requestId) {
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequest = -1;
			pendingIndex = -1;
	    }
	}
	
	/**
	 * Ask for the write settings permission, which is needed to set the ringtone
	 */
	private void requestWriteSettings(int requestId, int index) {
		pendingRequest = requestId;
		pendingIndex = index;
		// The system write-settings screen for this package is opened with request code 50, and
		// onActivityResult continues from there. Declining clears the pending request.
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch(which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequest = -1;
						pendingIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.telbevik.naaperusuryaindiasongs"));
							startActivityForResult(intent, 50);
							break;
						}
					default:
						pendingRequest = -1;
						pendingIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequest = -1;
					pendingIndex = -1;
				}
			});
	}
	
	/**
	 * Show the permission explanation dialog
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// One click listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Check write permission, which is needed to set the ringtone
	 */
	private boolean canWriteSettings() {
		// Before Android M there is no separate write-settings grant, so it counts as granted.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * Handle the result of the write settings screen
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// On return from the settings screen, the grant is checked again. If granted and a request
		// is pending, the storage-permission step continues. If not granted, the request is
		// dropped. super is always called.
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if(pendingRequest != -1 && pendingIndex != -1) {
					requestStoragePermission(pendingRequest, pendingIndex);
				}
			}
			else {
				pendingRequest = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Manage permission to set ringtone
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults) {
	
		// Codes 1 to 3 map to ringtone, notification and alarm. The sound is set only when the
		// first result is granted. The pending request is cleared for every code, including those
		// passed to super.
		switch(requestCode) {
		case 1:
		    if((grantResults.length > 0) &&
		    	(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
		    	setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
		    }
			break;
		case 2:
		    if((grantResults.length > 0) &&
		    	(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
		    	setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
		    }
			break;
		case 3:
		    if((grantResults.length > 0) &&
		    	(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
		    	setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
		    }
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequest = -1;
		pendingIndex = -1;
	}
	
	/**
	 * Returns true if the audio service is playing this activity's playlist
	 */
	private boolean isPlayingPlaylist() {
		// True only when the service's playlist matches ours according to Playlist.matches.
		return audioService != null && 
			playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * Return true if it appears there is a telephony component
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports no
		// telephony.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Set the ringtone, notification or alarm sound from the indicated audio file.
	 */
	private void setAsSound(int index, int type) {
		// Checked in order: mounted external storage, a playlist, a valid index, a non-live track
		// and, for ringtones only, telephony. Each failure shows a toast. On success
		// SetRingtoneService gets the item, folder and sound type.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				
				// Get the item
				AudioItem item;
				if(playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				else {
					item = null;
				}
				if(item != null) {
		
					// Cannot set a sound from a live stream
					if(item.trackType.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					}
					
					else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}

					else {
						// Start the service
				    	Intent intent = new Intent(this, SetRingtoneService.class);
						// The playlist folder is sent along so the service can locate asset
						// tracks.
						intent.putExtra("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.RINGTONE_TYPE", type);
				    	startService(intent);
					}
				}
				else {
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Display name of a ringtone type
	 */
	private String getSoundTypeName(int type) {
		String name;
		// Only the three RingtoneManager types are accepted, and any other value throws. Every
		// caller here passes one of the three.
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	
	/**
	 * Build the "listening to" text for an item
	 */
	private String describeItem(AudioItem item) {
		// Builds the share text. For example, title "Song", artist "A" and album "B" give "Song
		// (A, B)", and a web uri is appended after a space. With no title the uri alone is used,
		// and with neither the text is empty. A non-empty result is wrapped in the listening_to
		// string.
		String description;
		if(item != null) {
			description = item.title;
			if(description != null && description.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: album "B" and year "1999" with no artist give "Song (B, 1999)". A year
				// alone gives "Song (1999)".
				if(hasArtist || hasAlbum || hasYear) {
					String s = description + " (";
					if(hasArtist) {
						s = s + artist;
						if(hasAlbum) {
							s = s + ", " + album;
						}
						if(hasYear) {
							s = s + ", " + year;
						}
					}
					else if(hasAlbum) {
						s = s + album;
						if(hasYear) {
							s = s + ", " + year;
						}
					}
					else if(hasYear) {
						s = s + year;
					}
					description = s + ")";
				}
				if(item.hasWebUri()) {
					if(description.length() > 0) {
						description = description + " ";
					}
					description = description + item.uri;
				}
			}
			else {
				String uri = item.uri;
				if(uri != null && uri.length() > 0) {
					description = item.uri;
				}
				else {
					description = "";
				}
			}
		}
		else {
			description = "";
		}
		// The final text is wrapped in the listening_to string. An empty description stays empty,
		// so callers can fall back to the app name.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}
	
	/**
	 * Start loading the saved playlist
	 */
	private void startLoadService(long maxAgeMillis) {
		// Asks the manager to load the saved JSON playlist, accepting a file up to maxAgeMillis
		// old. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.telbevik.naaperusuryaindiasongs.Audio305624.PlaylistManager.action.LOAD",
				null, this, Audio305624_PlaylistManager.class);
		intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILENAME",
				"Audio305624_playlist.json");
		intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Start expanding the playlist from the track resources
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.telbevik.naaperusuryaindiasongs.Audio305624.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio305624_PlaylistManager.class);
		// The manager's current playlist is seeded with an empty list that carries the id, source,
		// stored modes and class name. The intent passes the four array resource ids to expand
		// from, and asks for a save after expanding.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio305624/playlist_788377_702461_305624";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getStoredShuffleMode();
		builder.repeatMode = getStoredRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio305624_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio305624_track_files);
		intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio305624_track_titles);
		intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio305624_track_descriptions);
		intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio305624_track_types);
		intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILENAME",
				"Audio305624_playlist.json");
		intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an expansion error hides it.
		showRefreshAction();
	}
	
	/**
	 * Save the current playlist to its file
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.telbevik.naaperusuryaindiasongs.Audio305624.PlaylistManager.action.SAVE",
				null, this, Audio305624_PlaylistManager.class);
		intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILENAME",
				"Audio305624_playlist.json");
		// The manager saves whatever list is in its static holder, so the current playlist is
		// placed there before the SAVE action starts.
		Audio305624_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Load the playlist into the recycler view
	 */
	private void bindPlaylistToList() {
		if(recyclerView != null) {
			// The adapter is created once with this activity as its selection and context
			// listener. Later calls only swap in the new playlist.
			if(recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio305624));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if(adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// Restore the list position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				// Scrolls back to the row stored by savePositionState, or to row 0 on first use.
				int listIndex = prefs.getInt("listIndex", 0);
				if(layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if(refreshOnConnect && playlist != null && audioService != null) {
				boolean sameList = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so the first track plays when the service is stopped,
				// or when it is paused on a different playlist. A paused service on our list is
				// left alone.
				if(audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
				refreshOnConnect = false;
			}
		}
	}
	
	/**
	 * Remember the list position and the current track
	 */
	private void savePositionState() {
		if(layoutManager != null) {
			// The first fully visible row is stored. When none is fully visible, NO_POSITION
			// becomes row 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", position);
					if(playlist != null) {
						// The player state is stored by enum name, together with the current
						// index, which may be -1.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// can be stopped.
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Stored repeat mode, or the playlist's or service's if none is stored
	 */
	private Playlist.RepeatMode getStoredRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		// The preferences file is shared by name with setRepeatMode and setShuffleMode. A stored
		// name must be a RepeatMode constant, because valueOf throws otherwise. The default is
		// OFF.
		SharedPreferences prefs = getSharedPreferences("com.telbevik.naaperusuryaindiasongs.AudioActivity",
				Context.MODE_PRIVATE);
		if(prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if(audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Stored shuffle mode, or the playlist's or service's if none is stored
	 */
	private Playlist.ShuffleMode getStoredShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.telbevik.naaperusuryaindiasongs.AudioActivity",
				Context.MODE_PRIVATE);
		if(prefs != null) {
			// The key is PLAYLIST_MODE, with SEQUENTIAL as the default. The stored name must be a
			// ShuffleMode constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Set and store the shuffle mode
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Switching to shuffle reshuffles the local list at once. Switching to sequential only
			// changes the mode.
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList;
		if(audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		else {
			serviceList = null;
		}
		if(serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			// The service's list is reshuffled only when there is no local list, or when
			// hasSameOrder reports that its order differs from the local one.
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
				serviceList.shuffle();
			}
		}
		// After the lists change, the indicator is redrawn, the mode is stored for
		// getStoredShuffleMode, and an optional toast confirms it.
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences("com.telbevik.naaperusuryaindiasongs.AudioActivity",
				Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Set and store the repeat mode
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service gets the mode first, then the local playlist, the indicator and the stored
		// preference. A null or empty message shows no toast.
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.telbevik.naaperusuryaindiasongs.AudioActivity",
				Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Shuffle on keeps the current drawable in the full text color. Any other mode resets the
	 * drawable and uses the dimmer inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(button != null) {
			switch(shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Off uses the plain repeat icon with the inactive tint. One track uses the repeat-one icon in
	 * the text color, and all tracks uses the plain icon in the text color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if(view != null) {
			switch(repeatMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Both indicators are drawn from stored preferences rather than from the playlist.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getStoredShuffleMode());
		updateRepeatIndicator(getStoredRepeatMode());
	}
	
	/**
	 * Show the pause button while playing, the play button otherwise
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing is requested and the service is on our playlist. Otherwise
		// play shows. Exactly one of the two buttons is visible.
		boolean showPause = playing && isPlayingPlaylist();
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queuing
	 * behind it.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Apply the text color to the music controls; -1 uses the toolbar theme
	 */
	private void applyThemeColors(int color) {
		// -1 takes the text color from the toolbar theme. Any other value is used as given. The
		// inactive tint is derived from that text color when a toolbar theme exists, and otherwise
		// equals it.
		if(color == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(themeId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			textColor = color;
		}
		iconTint = textColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(themeId != 0) {
			iconTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), textColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if(play != null) {
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if(pause != null) {
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle != null) {
			trackTitle.setTextColor(textColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if(timeCurrent != null) {
			timeCurrent.setTextColor(textColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if(prev != null) {
			prev.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if(next != null) {
			next.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffle != null) {
			shuffle.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeat != null) {
			repeat.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if(timeTotal != null) {
			timeTotal.setTextColor(textColor);
		}
	}
	
	/**
	 * Like setCurrentTime, this looks the view up once and caches it. If the layout has no such
	 * view, the text is dropped.
	 */
	private void setTotalTime(String text) {
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	private void setCurrentTime(String text) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * statusText keeps the text even when the view is missing, so it is saved in the bundle and
	 * compared with no_track by the receiver.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * If the menu has not been created yet, the spinner is deferred, and onCreateOptionsMenu
	 * starts it when the refresh item appears.
	 */
	private void showRefreshAction() {
		if(refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			// Show it once the menu has been created
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Also clears the deferred flag, so a menu created later does not start a spinner.
	 */
	private void hideRefreshAction() {
		if(refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Starting is left to BlinkTimer. The field is never reassigned, so the null check always
	 * passes.
	 */
	private void startBlinking() {
		if(blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	private void stopBlinking() {
		if(blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			// The time is forced visible, so stopping mid-blink does not leave it hidden. Nothing
			// happens before the time view has been looked up.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Moves the bar and time label to the start without touching the service.
	 */
	private void resetSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Update the seek bar, times and title from the service
	 */
	private void refreshPlaybackUi() {
		// The seek bar is looked up fresh each time, because onStop drops the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			// The bar is enabled only while the service plays our playlist. With no service, or
			// with another playlist, it stays disabled.
			if(audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if(audioService.isPrepared()) {
					// The bar's maximum is the track duration, so the service's positions map
					// directly onto progress values.
					seekBar.setMax(audioService.getDuration());
					if(trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// A duration of -1 shows 0:00 as the total time.
					int duration = audioService.getDuration();
					if(duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					// Starts the once-a-second poll only while playing. progressRunnable stops
					// reposting after a pause.
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on every refresh. Only drags by the user seek, and only
				// while our playlist plays, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if(fromUser && audioService != null) {
							if(isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// The seek bar keeps its old progress while disabled.
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Give the loaded playlist to the service, keeping the current track if both lists have it
	 */
	private void syncServicePlaylist(Playlist list) {
		// Hands a newly loaded list to the service and carries over the current track. If the
		// service's list differs from the local playlist and does not match the new list, the
		// method returns early and the service keeps its own list.
		if(audioService != null && list != null) {
			Playlist existingList = audioService.getPlaylist();
			if(existingList != null) {
				Playlist.checkState();
				// existingList is compared with the playlist field, which both receiver callers
				// have already set to list.
				if(!existingList.isEqualTo(playlist)) {
					if(!existingList.matches(list)) {
						return;
					}
					// The service list's current index is reused when it still points at the
					// service's current item. Example: index 4 holding the playing item sets index
					// 4 on the new list.
					int currentIndex = existingList.getCurrentIndex();
					// Otherwise the playing item is searched for in the new list, first as an item
					// and then by its URI. Example: it moved to row 6, so row 6 becomes current.
					// If it is not found, the index is -1 and the list keeps its own current
					// index.
					if(currentIndex == -1 ||
						!AudioItem.areSame(existingList.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							currentIndex = list.indexOf(currentItem);
							if(currentIndex == -1) {
								currentIndex = list.indexOf(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if(list.isValidIndex(currentIndex)) {
						list.setCurrentIndex(currentIndex);
					}
				}
				// The new list inherits the service's playback state, so savePositionState and the
				// rows reflect what is playing.
				list.playerState = audioService.getState();
			}
			// The service always ends up with the new list here, with its error count reset.
			audioService.setPlaylist(list);
			audioService.errorCount = 0;
		}
	}
	
	/**
	 * Returns true if the cached copy of the file exists
	 */
	private boolean cachedFileExists(String fileNameUri) {
		// False for a null or empty URI or with no bound cache service. Otherwise the cache
		// service's file path for the URI is checked on disk.
		return audioCacheService != null && fileNameUri != null && fileNameUri.length() > 0 &&
			new File(audioCacheService.getFilePath(fileNameUri)).exists();
	}
	
	/**
	 * Returns true if metadata has not already failed for this stream
	 */
	private boolean canFetchMetadata(String uri) {
		// Only the single most recent failing URI is remembered. Example: after stream A fails, A
		// is skipped, but once stream B fails A may be fetched again.
		return uri != null && !uri.equals(lastBadHtml);
	}
	
	/**
	 * Fill in the track info fields for a stream
	 */
	private void setStreamInfo(AudioItem item, PlaylistResult metadata) {
		// A result identical to PlaylistResult.empty(), or null, is treated as no metadata. In
		// that case the title is the item title and the stream section is empty.
		if(metadata != null && metadata != PlaylistResult.empty()) {
			String newline = System.getProperty("line.separator");
			// When the stream reports a song, the title shows the item title, a blank line, and
			// then the song.
			if(metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			// The stream summary lists online status, then current and unique listeners, peak,
			// maximum and bitrate, one per line. Any non-zero status counts as online.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.status != 0
						? getString(R.string.metadata_status_online)
						: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
						Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners,
						Integer.valueOf(metadata.peakListeners)))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners,
						Integer.valueOf(metadata.maxListeners)))
					.append(newline)
					.append(getString(R.string.metadata_bitrate,
						Integer.valueOf(metadata.bitrate)))
					.toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Empty strings hide the artist, album and year sections for streams. The description
		// comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Show the track info dialog for a stream
	 */
	private void showStreamInfo(final AudioItem item, final PlaylistResult metadata) {
		// The task is cleared at once. The dialog swap is posted to the handler, so it runs on the
		// activity's thread whatever thread delivered the result.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setStreamInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					canFetchMetadata(item.uri);
				}
			});
		}
	}
	
	/**
	 * Shows the stream info of a finished fetch (package-private for the track-info callbacks).
	 */
	static void showTrackInfo(Audio305624 a, AudioItem item, PlaylistResult result) {
		// Forwards to showStreamInfo for callers outside this class.
		a.showStreamInfo(item, result);
	}
	
	/**
	 * Drops the finished track info task and its pending item.
	 */
	static void clearTrackInfo(Audio305624 a) {
		// Clears the task and pending item without touching any dialog.
		a.trackInfoTask = null;
		a.pendingTrackInfoItem = null;
	}
	
	/**
	 * Nothing to do: onPrepareDialog fills the info dialog's views from the fields.
	 */
	static void updateTrackInfoViews(Audio305624 a) {
	}
	
	/**
	 * The next info dialog opens scrolled to the top.
	 */
	static void resetTrackInfoState(Audio305624 a) {
		// Only the scroll offset is reset. The other info fields keep their values until the next
		// fetch.
		a.trackInfoScrollY = 0;
	}
}
