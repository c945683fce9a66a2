/*
 * Plays a track list through a bound audio service and keeps the list, seek bar, play and pause
 * buttons and mode indicators in step with it. The playlist is either built from resource arrays
 * or comes from the playlist manager service, whose broadcasts replace the playlist field, push it
 * to the audio service and redraw the list. Commands go out as start-service intents, and state,
 * position, title and error changes come back as broadcasts to receivers that are paired with the
 * binding in onStart and onStop. Ringtone actions and the track info dialog carry their state
 * between callbacks in the pending and trackInfo fields.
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

import com.telbevik.naaperusuryaindiasongs.AudioService.PlaybackState;
import com.telbevik.naaperusuryaindiasongs.Playlist.RepeatMode;
import com.telbevik.naaperusuryaindiasongs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/** 
 * Plays a list of audio tracks with playback controls, shuffle and repeat modes,
 * and per-track actions such as sharing or setting a ringtone.
 */
public class Audio305639 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackContextListener {

	/**
	 * Captured from the dialog's scroll view in onSaveInstanceState and restored by a scrollTo
	 * posted from onPrepareDialog. Every path that fills the dialog with new info resets it to 0,
	 * so a newly shown track starts at the top.
	 */
	int trackInfoScrollY;  // scroll offset in the track info dialog
	/**
	 * The trackInfo strings are filled before showDialog(DIALOG_TRACK_INFO) and read by
	 * onPrepareDialog. A null or empty artist, album, year, stream status or description hides
	 * that section, while an empty title is replaced by the track_has_no_title string. They are
	 * saved with the instance state, so a recreated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Holds several stream status lines that showTrackInfo joins with the system line separator;
	 * it is set to "" for tracks that are not live streams, which hides its section.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog is up; context menu group 6 sets
	 * it and onPrepareDialog reads it. It is cleared when a result arrives or the fetch is
	 * cancelled, and it is saved as a parcelable so onCreate can tell that a fetch was in
	 * progress.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Task that fetches the current info. It is cancelled with interruption in onDestroy and when
	 * the progress dialog is cancelled, and set to null once a result has been handed over.
	 */
	TrackInfoTask infoTask;
	/**
	 * Error message of the last stream info fetch that failed with error id -1 or -3; a live
	 * stream whose uri equals it gets an empty info dialog instead of a new fetch. volatile makes
	 * a write from any thread visible to later reads. Saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is on screen; the OK button and cancelling both clear it.
	 * onPrepareDialog fills the views only while it is set, and onCreate loads the saved playlist
	 * with a max age of 0 when it was set before recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 marks a value not looked up yet. onCreate resolves it once through AppInfo, and the share
	 * actions use it to name the app when there is no track text.
	 */
	int appNameResId = -1;

	/**
	 * Shared preferences file for the shuffle and repeat modes. The list index and player state go
	 * to getPreferences instead, a file private to this activity.
	 */
	private static final String PREFS_NAME = "com.telbevik.naaperusuryaindiasongs.AudioActivity";
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * File that the playlist manager is told to save the expanded playlist to and load it from.
	 */
	private static final String PLAYLIST_FILENAME = "Audio305639_playlist.json";
	/**
	 * Cache file that the audio cache service loads as soon as cacheConnection connects.
	 */
	private static final String CACHE_FILENAME = "Audio305639_cache.dat";
	/**
	 * Id set on every playlist built here, both the one built from resources in onCreate and the
	 * shell handed to the playlist manager in expandPlaylist.
	 */
	private static final String PLAYLIST_ID = "Audio305639/playlist_788377_702461_305639";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It is passed as the maximum age of a saved
	 * playlist when onCreate or onRestart loads it.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
	// Dialog ids.
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs. The first showDialog with one of them calls onCreateDialog,
	 * every showDialog calls onPrepareDialog, and removeDialog discards the dialog so the next
	 * show builds it anew.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	private int toolbarColor;
	/**
	 * ARGB value with alpha 0xDF and every color channel at 0xFF. applyThemeColors replaces it
	 * with the toolbar theme's text color or with the color that the toolbar swatch supplies.
	 */
	private int controlColor = 0xDFFFFFFF;
	/**
	 * applyThemeColors turns this into the theme's inactive shade of controlColor. Indicators in
	 * their off state use it, and active states use controlColor.
	 */
	private int iconColor = controlColor;  // match controls, unless instructed otherwise
	// Request codes for permissions requests.
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	/**
	 * Codes 1 to 3 are both the value stored in pendingPermissionRequest and the request code of
	 * the storage permission prompt, so each answer maps back to the sound type to set.
	 */
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;
	/**
	 * Request code of the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult matches it and then resumes the stored storage request.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
	/**
	 * Both are -1 when no request is pending. They are set together when a ringtone action starts
	 * and reset together when a dialog is declined, the prompt answers or the action runs.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingIndex = -1;
	/**
	 * Set in onServiceConnected and nulled in onDestroy, so it is null before the first
	 * connection. Callers that can run earlier check it for null first.
	 */
	private AudioService audioService;
	/**
	 * Turns true on connection and false on disconnect. onStop unbinds when either this flag or
	 * serviceStarted is set, so a bind that has not connected yet is still undone.
	 */
	private boolean serviceBound = false;
	/**
	 * Set by cacheConnection. A null check on audioCacheService decides between calling the cache
	 * service directly and sending it a start-service intent.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService; 
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private static boolean sFirstRun = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" theme is enabled.
	 */
	private static AndromoActivity.ActivityHelper sHelper = new AndromoActivity.ActivityHelper();
	/**
	 * onStop cancels and drops it so its loop ends early.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its
	 * sections and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	// Indicates which type of player is being used.
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created by the first showToast call and reused afterwards, with each call replacing its
	 * text.
	 */
	private Toast toast = null;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * with the instance state and compared with the no_track string to decide whether to blank the
	 * title.
	 */
	private String statusText;
	/**
	 * These views are looked up lazily and cached. onStop drops trackTitleView and seekBar, and
	 * playTrackAt drops trackTitleView so that the next updateSeekBar sets the title from the
	 * service again.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;

    /**
     * Created in onCreate and then used without null checks by playTrackAt, onClick and the
     * receivers.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	private SetRingtoneReceiver setRingtoneReceiver;
    // Flag indicating a track should start playing after a playlist is refreshed. 
    private boolean pendingRefresh;

	/**
	 * Stays -1 if the default display lookup in onCreate returns null.
	 */
	private int lastRotation = -1;  // last rotation value of the default display
	/**
	 * onRetainCustomNonConfigurationInstance sets it and onPause clears it.
	 */
	private boolean retainingConfig;  // preparing to end activity due to config change (rotation)
	// Playlist with available tracks
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheBinding cacheService;
	// True if the playlist is expanded and loaded by the playlist manager.
	private boolean playlistExpandable;
	/**
	 * Created while the activity is constructed, so it posts to the main thread's looper, where
	 * dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();  // handler for posting track info updates
	// Refresh item of the options menu, if it is shown.
	private MenuItem refreshMenuItem;
	// True if the refresh spinner should start as soon as the refresh item is available.
	private boolean refreshInProgress;
	// True if the options menu needs the refresh action.
	private boolean refreshAvailable;

	/**
	 * Feature switches. onCreateTrackContextMenu adds a group only for an enabled feature, the
	 * ringtone entry also needs telephony, and onContextItemSelected checks the same switch again.
	 * shareActionEnabled governs the share item of the options menu instead.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareTrackEnabled = true;
	private boolean shareActionEnabled = true;

	// Set to true while a bind request to the audio service is pending or active.
	private boolean serviceStarted = false;

	/**
	 * Flipped by blinkFunction after each run.
	 */
	private boolean blinkVisible = false;

	/**
	 * Each run shows the time text if blinkVisible is true and hides it otherwise, then flips the
	 * flag, so two runs make one on-off blink.
	 */
	private Runnable blinkFunction = new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	};

	/**
	 * Started when the service reports Paused; stopBlinking stops it on Preparing, Playing or
	 * Stopped.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(blinkFunction);  // blinks the time text while paused

    @Override
    protected void onDestroy() {
    	super.onDestroy();
		// Cancelling infoTask stops a running fetch, and clearing it and pendingInfoItem leaves no
		// fetch state behind. The binding itself is undone in onStop, so only the service
		// reference is dropped here.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
	    audioService = null;
    }

	@Override
	protected void onStart() {
		super.onStart();
		// Read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only when no bind is pending or active. onStop clears both flags, so each start
		// after a stop binds again. BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound && !serviceStarted) {
			Intent intent;

			serviceStarted = true;
			intent = new Intent("com.telbevik.naaperusuryaindiasongs.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null. onStop unregisters and nulls
		// all three, so registrations stay paired across start and stop cycles.
		if (audioServiceReceiver == null) {
			IntentFilter filter;

			// The playback broadcasts that AudioServiceReceiver handles. It ignores them all
			// unless the service is playing this activity's playlist.
			filter = new IntentFilter("com.telbevik.naaperusuryaindiasongs.broadcast.STATE_CHANGED");
			filter.addAction("com.telbevik.naaperusuryaindiasongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.telbevik.naaperusuryaindiasongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.telbevik.naaperusuryaindiasongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.telbevik.naaperusuryaindiasongs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter;

			// Result broadcasts of the ringtone service that setRingtoneFromItem starts.
			filter = new IntentFilter("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter;

			// Answers to the LOAD, EXPAND and SAVE requests sent by loadPlaylist, expandPlaylist
			// and savePlaylist.
			filter = new IntentFilter("com.telbevik.naaperusuryaindiasongs.Audio305639.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.telbevik.naaperusuryaindiasongs.Audio305639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.telbevik.naaperusuryaindiasongs.Audio305639.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.telbevik.naaperusuryaindiasongs.Audio305639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.telbevik.naaperusuryaindiasongs.Audio305639.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// On the first start audioService is still null, so this only disables the seek bar.
		// onServiceConnected calls it again once the service is known.
		updateSeekBar();
	}

    /**
     * Starts expanding a playlist.
     * The playlist will be populated and saved to the specified file when expanding is complete.
     */
    private void expandPlaylist() {
    	Intent intent;
 		Playlist.Builder builder;

    	intent = new Intent("com.telbevik.naaperusuryaindiasongs.Audio305639.PlaylistManager.action.EXPAND",
    			null, getApplicationContext(), Audio305639_PlaylistManager.class);
 		// The builder makes a shell that carries the id, the stored modes and the activity class.
 		// It is handed over through setCurrentPlaylist before startService, and the
 		// PLAYLIST_EXPANDED handler reads the playlist back through getCurrentPlaylist.
 		builder = new Playlist.Builder(this);
 		builder.id = PLAYLIST_ID;
 		builder.source = Playlist.PlaylistSource.AUTOMATIC;
 		builder.shuffleMode = getShuffleMode();
 		builder.repeatMode = getRepeatMode();
 		builder.activityClassName = getClass().getName();
 		Audio305639_PlaylistManager.setCurrentPlaylist(builder.build());
 		// The four track arrays are passed by resource id, together with the file to save to once
 		// expanding is done.
 		intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILES_RES_ID",
 				R.array.Audio305639_track_files);
		intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio305639_track_titles);
		intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio305639_track_descriptions);
		intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio305639_track_types);
    	intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Starts the refresh spinner now, or marks it to start once the options menu exists.
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it again.
		showRefreshAction();
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillis maximum age of a saved playlist that may still be used
     */
    private void loadPlaylist(long maxAgeMillis) {
    	Intent intent;

    	// The manager answers with PLAYLIST_LOADED, whose handler adopts the playlist, or with
    	// PLAYLIST_NOT_LOADED, whose handler falls back to expandPlaylist.
    	intent = new Intent("com.telbevik.naaperusuryaindiasongs.Audio305639.PlaylistManager.action.LOAD",
    			null, this, Audio305639_PlaylistManager.class);
    	intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    	intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    	startService(intent);
    }

    /**
     * Sets up the tracklist adapter and populates it with track items.
     */
    private void refreshTrackList() {
		// Does nothing until onCreate has set up recyclerView.
		if (recyclerView != null) {
	    	// The adapter is created once, with this activity as context and as both listeners;
	    	// later calls only give it the new playlist.
	    	if (recyclerView.getAdapter() == null) {
	            PlaylistAdapter adapter = new PlaylistAdapter(
                        this, 
                        this,
                        this,
                        playlist,
						com.telbevik.naaperusuryaindiasongs.R.layout.audio_list_row_audio305639
                );

	            recyclerView.setAdapter(adapter);
	    	} else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
	    	}
	    	// Scrolls back to the first fully visible row that saveListPosition stored, or to row
	    	// 0 when nothing was stored.
	    	SharedPreferences preferences = getPreferences(MODE_PRIVATE);
	    	if (preferences != null) {
	    		int savedIndex;

	    		savedIndex = preferences.getInt("listIndex", 0);
	    		if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedIndex);
	    		}
	    	}
			// A pending refresh starts the first track only if the service is stopped, or is
			// paused on a different playlist. For example, a service paused on this playlist keeps
			// its place, while one paused on another playlist gets playTrackAt(0). The flag is
			// cleared either way once a playlist and a service exist.
			if (pendingRefresh &&
                	(playlist != null) &&
                	(audioService != null)) {
				boolean samePlaylist;

				samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);  // play first item afterwards
				}
				pendingRefresh = false;
			}
		}
    }

    /**
     * The stored preference wins, and its default is OFF's name, so a missing key yields OFF.
     * valueOf throws IllegalArgumentException when the stored string names no constant. Without a
     * preferences object, the mode comes from the activity's playlist, then from the service, then
     * OFF.
     */
    private RepeatMode getRepeatMode() {
    	SharedPreferences prefs;
		RepeatMode repeatMode;

		if ((prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)) != null) {
			repeatMode = RepeatMode.valueOf(
                    prefs.getString(KEY_REPEAT_MODE, RepeatMode.OFF.name())
            );
			if (repeatMode == null) {
				if (playlist != null) {
					repeatMode = playlist.repeatMode;
				} else if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = RepeatMode.OFF;
				}
			}
		} else {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
    }

    /**
     * Works like getRepeatMode, under KEY_PLAYLIST_MODE and with SEQUENTIAL as the default and
     * last fallback.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs;
        ShuffleMode shuffleMode;

        if ((prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)) != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString(
                    KEY_PLAYLIST_MODE,
                    ShuffleMode.SEQUENTIAL.name()
            ));
			if (shuffleMode == null) {
				if (playlist != null) {
					shuffleMode = playlist.shuffleMode;
				} else if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
        } else {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
		return shuffleMode;
    }

    /**
     * Saves the first visible list item and the playlist state to the preferences.
     */
    private void saveListPosition() {
        int firstVisibleIndex;

		// Nothing is saved before onCreate has made the layout manager.
		if (layoutManager != null) {
			// NO_POSITION (-1) comes back when no row is completely visible, for example in an
			// empty list; 0 is stored then, so refreshTrackList never scrolls to -1.
			firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == RecyclerView.NO_POSITION) {
				firstVisibleIndex = 0;
			}
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor;

                editor = preferences.edit();
				if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
					// The player state name and current index are stored only when a playlist
					// exists.
					if (playlist != null) {
					    editor.putString("playerState", playlist.playerState.name());
					    editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
			        // commit writes synchronously, so the values are stored before onPause or the
			        // refresh action continues.
			        editor.commit();
				}
            }
		}
    }

    /**
     * True only when both exist and the service's playlist matches this one. Controls and
     * receivers use it to tell this activity's playback apart from another playlist's.
     */
    private boolean isPlayingPlaylist() {
        if ((audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks for permission to write system settings.  Settings can be written on versions
     * before Android 6.0, but on newer versions this permission must be granted separately.
     *
     * @return true if settings can be written, false otherwise
     */
    private boolean canWriteSettings() {
        boolean result;

        // Settings.System.canWrite exists from API 23 (M); before that there is no separate grant
        // to check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Checks if a telephony service is available for the device.
     *
     * @return false if the device has no phone radio, true otherwise
     */
    private boolean isTelephonyAvailable() {
        boolean result;
        TelephonyManager tm;

        tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available, so only a manager reporting
        // PHONE_TYPE_NONE rules out ringtones.
        if (tm != null) {
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            result = true;
        }
        return result;
    }

    /** Sets the refresh icon to a spinner state. */
    private void showRefreshAction() {
        // Before onCreateOptionsMenu has run, the item is null; the request is then remembered in
        // refreshInProgress and replayed when the menu is built.
        if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
	        refreshInProgress = false;
        } else {
        	refreshInProgress = true;
        }
    }

    /** Restores the refresh action icon to its normal (non-spinning) state. */
    private void hideRefreshAction() {
        // The pending flag is cleared even without a menu item, so a spinner requested earlier
        // does not start later.
        if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
        refreshInProgress = false;
    }

    /** Starts blinking the current time text. */
    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /** Stops blinking the current time text and leaves it visible. */
    private void stopBlinking() {
        // The blink may have left the text hidden, so it is made visible after stopping.
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used when playback stops. It looks the seek bar up again if onStop dropped it, then shows
     * position 0 and "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Updates seek bar to be in sync with the current track.  Call it when the service
     * is bound or the playback state changes.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this activity's playlist; otherwise
            // it is disabled and its values are left as they are.
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Before the service is prepared, neither duration nor position is asked for, and
                // the bar sits at 0.
                if (audioService.isPrepared()) {
                    int currentPosition;
                    int totalDuration;

                    // Max and progress both take the service's own position values, so the
                    // listener below can pass progress straight to seekTo.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    currentPosition = audioService.getCurrentPosition();
                    // -1 from the service means no position, which is shown as 0 and "0:00"; a
                    // duration of -1 likewise shows "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {  // -1 = no duration available
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progressUpdater only while playing; the updater
                    // stops rescheduling itself when playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {  // not started yet
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while the service is still on this
                // playlist; the time text follows the thumb in either case. setProgress calls from
                // progressUpdater arrive with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Hands the current playlist to the playlist manager and asks it to save the playlist.
    private void savePlaylist() {
    	Intent saveIntent;

 		// The playlist is handed over through the static setCurrentPlaylist before startService.
 		// PlaylistManagerReceiver ignores the PLAYLIST_SAVED answer.
 		saveIntent = new Intent("com.telbevik.naaperusuryaindiasongs.Audio305639.PlaylistManager.action.SAVE",
 				null, this, Audio305639_PlaylistManager.class);
 		saveIntent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILENAME",
 				PLAYLIST_FILENAME);
 		Audio305639_PlaylistManager.setCurrentPlaylist(playlist);
 		startService(saveIntent);
    }

    /**
     * Passes a newly loaded playlist to the audio service, keeping the track that the
     * service is currently on if the new playlist replaces the service's playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both receivers assign the field before calling, so newPlaylist and playlist are the same
        // object here. When the service holds a different playlist that still matches the new one,
        // the new one takes over the service's current track. A different playlist that does not
        // match stays in the service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.checkState();
                if (!activePlaylist.isEqualTo(playlist)) {
                    if (!activePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The active playlist's index is trusted only if it points at the item the
                    // service is actually on. Otherwise the service's current item is looked up in
                    // the new playlist, first as an item and then by uri. Example: active index 3
                    // holds item A but the service plays B, which sits at 5 in the new playlist,
                    // so 5 becomes the current index.
                    int index = activePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new playlist, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Player state is copied from the service whenever the service holds any playlist,
                // even when the index was left alone.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton indicator;

        indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SEQUENTIAL and any other mode show the shuffle icon tinted iconColor. SHUFFLE only
            // tints the drawable that is already there with controlColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setPlaylistMode(ShuffleMode shuffleMode, String status) {
        SharedPreferences prefs;
        Playlist activePlaylist;

        // The activity's playlist is reshuffled whenever SHUFFLE is chosen.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        } else {
            activePlaylist = null;
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Don't shuffle the active playlist again if it already has the order of the
                // playlist shuffled above.
                if ((playlist == null) || !activePlaylist.hasSameOrder(playlist)) {
                    activePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is persisted so getShuffleMode returns it next time. A null or empty status,
        // which the options menu passes, shows no toast.
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEdit;

            prefEdit = prefs.edit();
            if (prefEdit != null) {
                prefEdit.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                prefEdit.commit();
            }
        }
        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicator;

        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF and unknown modes use the plain repeat icon in iconColor. ONE_TRACK switches to
            // the repeat-one icon, and ALL_TRACKS to the plain icon, both in controlColor.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String status) {
        SharedPreferences prefs;

        // The service is updated first, then the activity's playlist, so both copies agree. The
        // preference makes the mode survive restarts and is what getRepeatMode reads first.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEdit;

            prefEdit = prefs.edit();
            if (prefEdit != null) {
                prefEdit.putString(KEY_REPEAT_MODE, repeatMode.name());
                prefEdit.commit();
            }
        }
        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * Shows a toast message.  Intended for feedback about interactions that have no other
     * visual response.
     *
     * @param message the text to show
     */
    private void showToast(String message) {
    	// null and empty messages are ignored.
    	if ((message != null) && (message.length() > 0)) {
	    	if (toast == null) {
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
	    		toast.setText(message);
	    		toast.show();
			}
    	}
    }

    /**
     * Applies the control and icon colors to the music controls.
     *
	 * @param color color to use for controls, or -1 to infer from toolbar theme
     */
	private void applyThemeColors(int color) {
        ImageView indicator;
        TextView text;
		int themeId;

		// -1 means the color is derived: the toolbar theme's text color becomes the control color.
		// Without a toolbar theme (id 0), the previous controlColor stays.
		if (color == -1) {
			themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			controlColor = color;
		}
		iconColor = controlColor;
		// iconColor starts equal to controlColor and becomes the theme's inactive shade of it when
		// a toolbar theme exists.
		themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
		}
	    // Play, pause, previous, next and the three texts use controlColor. The two mode
	    // indicators use iconColor until updateShuffleIndicator or updateRepeatIndicator tints
	    // them for an active mode.
	    indicator = (ImageView) findViewById(R.id.play);
	    if (indicator != null) {
			indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
	    }
	    indicator = (ImageView) findViewById(R.id.pause);
	    if (indicator != null) {
			indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
	    }
	    text = (TextView) findViewById(R.id.track_title);
	    if (text != null) {
			text.setTextColor(controlColor);
		}
	    text = (TextView) findViewById(R.id.time_current);
	    if (text != null) {
			text.setTextColor(controlColor);
		}
	    indicator = (ImageView) findViewById(R.id.prev);
	    if (indicator != null) {
			indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
	    }
	    indicator = (ImageView) findViewById(R.id.next);
	    if (indicator != null) {
			indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
	    }
	    indicator = (ImageView) findViewById(R.id.indicator_shuffle);
	    if (indicator != null) {
			indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	    }
	    indicator = (ImageView) findViewById(R.id.indicator_repeat);
	    if (indicator != null) {
			indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	    }
	    text = (TextView) findViewById(R.id.time_total);
	    if (text != null) {
	    	text.setTextColor(controlColor);
	    }
    }
    
    private String getTypeName(int type) {
    	String typeName;
    	
    	// Maps the three RingtoneManager types to their display strings. Any other value throws,
    	// and setRingtoneFromItem passes the exception on to its caller.
    	switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    	}
    	return typeName;
    }

    /**
     * Asks the ringtone service to set an item of the current playlist as a ringtone,
     * notification sound or alarm sound.
     *
     * <p>Live streams can't be used, and ringtones can't be set on devices without
     * telephony; an error message is shown in these cases.
     *
     * @param trackIndex index of the item to use
     * @param type the type of ringtone to set
     * @throws IllegalArgumentException if the type is invalid and an error message is shown
     */
	private void setRingtoneFromItem(int trackIndex, int type) {
    	// Mounted external storage is checked first. The error text for every branch calls
    	// getTypeName, so an invalid type throws even when nothing else fails.
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	    	if (playlist != null) {
	    		AudioItem item;
	    		
	    		item = null;
				// An index outside the playlist leaves item null and ends in the
				// could-not-get-item message.
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
	    		if (item != null) {
	    			// Live streams are refused with a message that names the requested sound type.
	    			if (item.trackType.isLiveStream()) {
	    				Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
	    						getTypeName(type)),
	    						Toast.LENGTH_LONG).show();
				    } else if (isTelephonyAvailable() || (type != RingtoneManager.TYPE_RINGTONE)) {
				    	Intent setRingtoneIntent;

				    	// The item, the playlist folder and the type go as extras. The service
				    	// answers with RINGTONE_SET or ERROR, which SetRingtoneReceiver receives.
				    	setRingtoneIntent = new Intent(this, SetRingtoneService.class);
				    	setRingtoneIntent.putExtra("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	    				setRingtoneIntent.putExtra("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.RINGTONE_TYPE", type);
				    	startService(setRingtoneIntent);
	    			} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
	    		} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
	    	} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
    	} else {
    		Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
    				getTypeName(type)),
					Toast.LENGTH_LONG).show();
    	}
    }

    /** Builds the share text for a track: title, details in parentheses and, if allowed, the uri. */
    private String getShareText(AudioItem item) {
        String text;

        // Builds "title (artist, album, year)", leaving out empty parts and the parentheses when
        // all three are empty, then appends the uri only for web uris. Example: title T, artist A,
        // no album, year Y and web uri U give "T (A, Y) U"; a title alone gives "T".
        if (item != null) {
            text = item.title;
            if ((text != null) && (text.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.hasWebUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // Without a title, the uri is shared on its own, web or not. With neither, the
                // result is empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // A result is wrapped in the listening_to string; an empty one stays empty, so callers
        // share the app name instead.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /** Displays a dialog describing the current track with stream metadata. */
    private void showTrackInfo(final AudioItem item, final PlaylistResult info) {
		// Cleared at once, before the posted work runs, so a state save in between records no
		// fetch that has already finished.
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			// Posted to handler so the dialog work runs on the main thread, whichever thread
			// delivers the result.
			handler.post(new Runnable() {
				public void run() {
    				// The progress dialog is removed rather than dismissed, so the next request
    				// builds and prepares a new one.
    				removeDialog(DIALOG_GETTING_TRACK_INFO);
    				// Only a non-null result other than PlaylistResult.empty(), compared by
    				// reference, adds status lines. Otherwise the dialog shows just the title and
    				// description.
    				if ((info != null) && (info != PlaylistResult.empty())) {
	    				String lineSep;

	    				lineSep = System.getProperty("line.separator");
	    				// Example: item title T and song title S give T, two line separators, then
	    				// S. An empty song title leaves T alone.
	    				if (info.getSongTitle().length() > 0) {
	    					trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
	    				} else {
	    					trackInfoTitle = item.title;
	    				}
	        			// status 0 reads as offline and any other value as online. The listener
	        			// counts, peak, maximum and bitrate follow, one per line.
	        			trackInfoShoutcast = (info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
	        			trackInfoShoutcast += lineSep;
	        			trackInfoShoutcast += getString(
	        					R.string.metadata_current_listeners,
	        					info.currentListeners,
	        					info.uniqueListeners
	        			);
	        			trackInfoShoutcast += lineSep;
	        			trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
	        			trackInfoShoutcast += lineSep;
	        			trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
	        			trackInfoShoutcast += lineSep;
	        			trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
    				} else {
    					trackInfoTitle = item.title;
    					trackInfoShoutcast = "";
    				}
    				// Artist, album and year are emptied, which hides their sections.
    				trackInfoArtist = "";
    				trackInfoAlbum = "";
    				trackInfoYear = "";
    				trackInfoDescription = item.description;
    				trackInfoScrollY = 0;
    				showingTrackInfo = true;                
    				showDialog(DIALOG_TRACK_INFO);
    				hasChangedHtml(item.uri);
                }
			});
		}
    }

	/**
	 * True only for a non-null uri that differs from the last failing one; null counts as
	 * unchanged.
	 */
	private boolean hasChangedHtml(String html) {
		boolean result;

		if ((html != null) && !html.equals(lastBadHtml)) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/** Shows the stream info of item; called by the stream listener. */
	static void showTrackInfo(Audio305639 a, AudioItem item, PlaylistResult r) {
		a.showTrackInfo(item, r);
	}

	/** Forgets the finished task and its item. */
	static void clearTrackInfo(Audio305639 a) {
		a.infoTask = null;
		a.pendingInfoItem = null;
	}

	/** Nothing to do: onPrepareDialog fills the dialog's views. */
	static void updateTrackInfoViews(Audio305639 a) {}

	/** Scrolls the next track info dialog to its top. */
	static void resetTrackInfoState(Audio305639 a) {
		a.trackInfoScrollY = 0;
	}

	/**
	 * False without a bound cache service or with a null or empty uri. Otherwise it asks the cache
	 * service for the uri's local path and checks that the file exists. CacheSyncTask calls it
	 * from its background loop.
	 */
	private boolean cachedFileExists(String uri) {
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

    /**
     * Shows a dialog with a Yes button and a No button.
     *
     * @param message the message to show inside the dialog
     * @param callback the listener that handles the user's button click answer
     * @param cancelCallback the listener that handles cancelling the dialog
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener callback,
            DialogInterface.OnCancelListener cancelCallback
    ) {
        AlertDialog.Builder dlgBuilder;

        // Both buttons share one callback, which tells them apart by its which argument.
        // Cancelling the dialog goes to cancelCallback instead.
        dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean isActivePlaylist;

        // Pause is shown only while playing this activity's playlist; in every other case play is
        // shown. Example: playing is true but the service is on another playlist, so
        // isActivePlaylist is false and play stays visible.
        isActivePlaylist = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActivePlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActivePlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the request so that the rationale dialog, the system prompt or onActivityResult can
     * resume it. The index is the list position from the context menu. When the permission is
     * already granted, the request runs at once and the pending state is cleared.
     */
    private void requestStoragePermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears when the system says an explanation is due. OK sends
            // the prompt with the stored request code, and Cancel, any other button or cancelling
            // clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener callback;
                DialogInterface.OnCancelListener cancelCallback;

                callback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio305639.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through
                            default:
                                pendingPermissionRequest = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                cancelCallback = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), callback, cancelCallback);
            } else {  // Ask for permission without explaining why.
                // The answer arrives in onRequestPermissionsResult, which reads the position from
                // pendingIndex.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Already granted: the action runs at once with the given index. An unknown code does
            // nothing but still clears the state.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Explains first, then on OK opens the system write-settings screen for this package with code
     * 50. onActivityResult checks canWriteSettings and continues with requestStoragePermission,
     * using the stored code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        DialogInterface.OnClickListener callback;
        DialogInterface.OnCancelListener cancelCallback;

        pendingPermissionRequest = requestCode;
        pendingIndex = index;
        callback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.telbevik.naaperusuryaindiasongs"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        cancelCallback = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), callback, cancelCallback);
    }

    /**
     * Looks the view up lazily; if it is missing, this does nothing.
     */
    private void setCurrentTimeText(String text) {
    	if (timeCurrentView == null) {
    		timeCurrentView = (TextView)findViewById(R.id.time_current);
    	}
    	if (timeCurrentView != null) {
    		timeCurrentView.setText(text);
    	}
    }

    private void setTrackTitle(String title) {
    	// statusText is set before the view lookup, so the text is kept for saving even when the
    	// view is missing.
    	statusText = title;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(title);
    	}
    }

    /**
     * Runs through seekBar.postDelayed and reschedules itself every 1000 ms only while the service
     * is playing, so a pause or stop ends the loop until updateSeekBar starts it again. A null
     * seekBar or service also ends it.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			int currentPosition;

			if (audioService != null) {
				if (seekBar != null) {
					currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
    };

    private void playTrackAt(int index) {
        AudioItem nextItem;
        PlaylistAdapter listAdapter;

        // The index is set on the playlist before it is handed over, and it is also sent as
        // TRACK_INDEX.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is read from the adapter only to check that the index exists; without an item
        // or a service, nothing plays.
        listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        nextItem = (listAdapter != null) ? listAdapter.getItem(index) : null;
        if (nextItem != null && audioService != null) {
            Intent audioServiceIntent;

            // Before the play intent is sent, the service takes this playlist, with errorCount
            // reset and looping off.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setLooping(false);
            audioServiceIntent = new Intent(
            		audioService.getPlayAction(), 
                    null, 
            		this, 
            		audioService.getClass());
            audioServiceIntent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.TRACK_INDEX", index);
            startService(audioServiceIntent);
            // Dropping the cached title view makes the next updateSeekBar set the title from the
            // service.
            trackTitleView = null;
            // Without a binding yet, the play intent also binds, and onServiceConnected then
            // brings the views up to date. With a binding, the seek bar is updated now.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(audioServiceIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setTotalTimeText(String text) {
    	if (timeTotalView == null) {
    		timeTotalView = (TextView) findViewById(R.id.time_total);
    	}
    	if (timeTotalView != null) {
    		timeTotalView.setText(text);
    	}
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id carries the list position, which
        // onContextItemSelected reads back. Track info is offered only when the item exists.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305639_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True only when the "material" theme is enabled.
     */
    @Override
    protected boolean isParentReachable() {
        return sHelper.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's result matters; the result code and data are not used
        // because canWriteSettings is asked directly. If writing is now allowed and a request is
        // pending, the storage permission step follows. Otherwise the pending state is dropped.
        // super runs in every case.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's playlist to the service and starts at its current index,
            // or at 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    Intent intent;

                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service as intents; before the service is connected
                // they are dropped.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist. Otherwise
                // only the activity's playlist index moves and the list is redrawn to mark the new
                // current row, without starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, with a toast for each.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its
                // toast.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the list position and the group id is the action. An item id of -1 goes
        // straight to super.
        int itemId = menuItem.getItemId();
        boolean handled;

        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 set a sound. Without write-settings access, the chain starts with
                // the settings screen; either way it ends in requestStoragePermission with the
                // matching request code.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, itemId);
                        }
                    }
                    break;
                // Group 4 shares the track's text, or "listening to" plus the app name when
                // getShareText returns "".
                case 4:
                    if (shareTrackEnabled) {
                        Intent intent;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String shareText = getShareText(item);
                                String text = shareText.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
                                        : shareText;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Group 6 stores the item and shows the progress dialog; onPrepareDialog then
                // starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            item.trackType.isLiveStream();
                            pendingInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Groups 11 and 12 download a cacheable item that is not a live stream, 11 with
                // autoplay and 12 without. Without a bound cache service, the same request goes to
                // AudioCacheService as an intent.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.telbevik.naaperusuryaindiasongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.FROM_URI", item.uri);
                                intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.telbevik.naaperusuryaindiasongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.FROM_URI", item.uri);
                                intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without one nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback at the position.
                case 14:
                    playTrackAt(itemId);
                    break;
                case 15:
                    playTrackAt(itemId);
                    break;
                // Pause (16) and stop (17) act only when the position is the current track of the
                // playlist the service is playing.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setLooping(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setLooping(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Restart (18) seeks to 0 when the position is the current track of the playing
                // playlist, and it resets the stored progress through the cache service. The list
                // is redrawn only when something changed; for another track with no cache service,
                // updated stays false.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.errorCount = 0;
                            audioService.setLooping(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete (19) removes the item's cached file, through the bound service or by
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.telbevik.naaperusuryaindiasongs.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups return super's answer directly, without setting handled to true.
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoringTrackInfo;

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio305639_activity_title);
        // The controls layout is inflated into the stub. View.NO_ID lets the inflated root keep
        // the id from its own layout instead of a replacement id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control that exists gets this activity as its click listener, and onClick tells
        // them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the list that item changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        // Restores what onSaveInstanceState stored; the keys must match the ones written there.
        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as being restored when a fetch was pending or the dialog was up.
            restoringTrackInfo = pendingInfoItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        pendingRefresh = false;
        // While the manager is idle, an expandable playlist is loaded from its saved file;
        // otherwise the playlist is built here at once from the four resource arrays.
        if (!Audio305639_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305639_track_types,
                    R.array.Audio305639_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // Uses the one-day limit normally, and 0 while track info is shown or being
                // restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                // The built playlist takes the stored modes and is shown at once, with no
                // broadcast involved.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = PLAYLIST_ID;
                Playlist.Builder resourceBuilder = builder.addTracks(this, R.array.Audio305639_track_files,
                        R.array.Audio305639_track_titles,
                        R.array.Audio305639_track_descriptions,
                        R.array.Audio305639_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // The manager is busy, so its result arrives later as a broadcast to the receiver
            // registered in onStart. On a fresh start the flags are computed here; after
            // recreation the saved ones are kept.
            if (savedInstanceState == null) {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio305639_track_types, R.array.Audio305639_track_files);
            }
            // The spinner is shown only for an expansion, not for a load or save.
            if (Audio305639_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.addAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes the colors follow the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The info dialog keeps its content view in trackInfoView for onPrepareDialog and
            // onSaveInstanceState. OK and cancelling both clear showingTrackInfo.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                {
                    // Cancelling aborts a running task, clears pendingInfoItem and removes the
                    // dialog. Without a running task, cancelling only closes it.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share is pinned to the action bar; otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only when refresh is available, and a spinner requested before
        // the menu existed starts now.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;

        switch (menuItem.getItemId()) {
            // Always answers with the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first, so refreshTrackList can restore it after the new
            // playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            // The three repeat items take effect only with a playlist; without one they fall
            // through to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share prefers the service's now-playing text when the service is prepared, except
            // the no_track placeholder, and adds the current item's web uri. Example: now-playing
            // N and web uri U give "listening to N" followed by " U". Without a prepared service,
            // the activity's current item is used, and an empty result falls back to the app name.
            case R.id.share:
                {
                    String shareText = "";
                    if (audioService != null && audioService.isPrepared()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasWebUri()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = getShareText(playlist.getCurrentItem());
                    }
                    String text = shareText.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
                            : shareText;
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            // handled stays false, so super also sees these items after the mode is set.
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Sends stop when the service is known and counts as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position each time the activity leaves the foreground.
        saveListPosition();
        retainingConfig = false;
    }

    /** Shows or hides a heading, line and text of the track info dialog. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Views are filled only while showingTrackInfo is set and the dialog's content exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // Every section after the title follows one rule: non-empty text shows
                    // heading, line and text, and null or empty text hides all three.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll offset once the dialog is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Runs each time the progress dialog is prepared and starts the fetch for
            // pendingInfoItem.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                // Live streams get a status fetch unless their uri failed before; in that case the
                // info dialog opens at once without status lines.
                if (item.trackType.isLiveStream()) {
                    if (hasChangedHtml(item.uri)) {
                        pendingInfoItem = item;
                        Callbacks.LoadListener metadataListener = new Callbacks.LoadListener() {
                            @Override
                            public void onResult(PlaylistResult metadata) {
                                showTrackInfo(item, metadata);
                            }
                            @Override
                            public void onError(String errorMessage, int errorId) {
                                // Pages not fetched (-1) or not a status page (-3) are not fetched again.
                                if (errorId == -1 || errorId == -3) {
                                    lastBadHtml = errorMessage;
                                }
                            }
                        };
                        // The task is kept in infoTask so that cancelling the progress dialog, or
                        // onDestroy, can stop it.
                        StreamMetadataTask shoutcastTask = new StreamMetadataTask(metadataListener);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, PlaylistResult.empty());
                    }
                } else {
                    // Other tracks are read for tags. The callback clears the fetch state, removes
                    // the progress dialog and fills the fields, using the item's own title when
                    // the tags have none.
                    pendingInfoItem = item;
                    TrackInfoCallback tagListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : item.title;
                            trackInfoArtist = info != null ? info.artist : null;
                            trackInfoAlbum = info != null ? info.album : null;
                            trackInfoYear = info != null ? info.year : null;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Bundled assets are opened under the playlist folder when one is set.
                    // Example: folder F and file a.mp3 give "F/a.mp3"; a null or empty folder
                    // gives "a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                        infoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other uri is read by RemoteMetadataTask.
                        RemoteMetadataTask streamTask = new RemoteMetadataTask(tagListener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes; an unknown repeat mode checks
        // off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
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
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults or a denial does nothing, and the pending state is cleared in every
        // case.
        switch (requestCode) {
            // Each granted answer sets the sound for the position stored in pendingIndex when the
            // prompt was sent.
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Acts only for expandable playlists. Status EXPANDED runs the expansion again, SAVED
        // reloads the file with the one-day limit, and any other status leaves the playlist alone.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio305639_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs when the activity is recreated for a configuration change; the flag set here is cleared
     * by onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys here must match the ones onCreate reads, including "LastBad7Html".
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is up; otherwise it
        // is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the playlist unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio305639_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling makes the sync loop stop at its next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds once, whether the service connected or was only requested, then clears both
        // flags so onStart binds again.
        if (serviceBound || serviceStarted) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        // Receivers are unregistered and nulled so onStart registers fresh ones; no broadcasts
        // reach the activity while it is stopped.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped, and updateSeekBar and setTrackTitle look them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the control bar's color alone. The foreground color goes to
        // applyThemeColors, where -1 means the color is derived from the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both results are received but change nothing on screen.
            String action = intent.getAction();
            if ("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
	}

	/**
	 * Monitors playlist changes to update the corresponding data in the activity.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stays true unless the checks below find that the service must keep its own playlist.
            boolean updateService = true;
            String action = intent.getAction();

            if ("com.telbevik.naaperusuryaindiasongs.Audio305639.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the field is replaced: the new playlist is pushed to the service
                // only when a service exists and its playlist is absent or matches the current
                // one. A service playing another playlist keeps it.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // The stored modes override whatever modes the loaded playlist carries.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio305639_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncs the service, redraws the list and indicators, then saves the playlist
                    // to its file.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateSeekBar();
                    // A paused service on this playlist restarts the time blink.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.telbevik.naaperusuryaindiasongs.Audio305639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist: expand from the resource arrays instead.
                expandPlaylist();
            } else if ("com.telbevik.naaperusuryaindiasongs.Audio305639.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled like a load, except there is no save here, since expandPlaylist asked
                // the manager to save after expanding. The spinner is hidden in every case.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio305639_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.telbevik.naaperusuryaindiasongs.Audio305639.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.telbevik.naaperusuryaindiasongs.Audio305639.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Reached only for ERROR, because an ERROR action is never PLAYLIST_SAVED;
                // PLAYLIST_SAVED itself is ignored. An ERROR_EXPANDING status hides the spinner,
                // and valueOf throws on a status name that is not a PlaylistStatus constant.
                String status = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored entirely unless the service is playing this activity's
            // playlist.
            if (isPlayingPlaylist()) {
                if ("com.telbevik.naaperusuryaindiasongs.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.STATE");
                    // valueOf throws if the state extra is missing or names no PlaybackState
                    // constant.
                    switch (PlaybackState.valueOf(state)) {
                        // Preparing takes the title from the service, shows pause, stops the blink
                        // and resets the position.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped blanks a real title but keeps the no_track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows play and makes the time text blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // After any state change, the list is redrawn so its rows reflect the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.telbevik.naaperusuryaindiasongs.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the bar and time text without asking the service.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.telbevik.naaperusuryaindiasongs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.telbevik.naaperusuryaindiasongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track. A real text is blanked when the
                    // service is stopped and a real title is already showing.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getState() == PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.telbevik.naaperusuryaindiasongs.broadcast.TRACK_CHANGED".equals(action)
                        && "com.telbevik.naaperusuryaindiasongs.broadcast.ERROR".equals(action)) {
                    // Reached only for ERROR; TRACK_CHANGED is ignored. A missing message leaves
                    // the title unchanged.
                    String errorMessage = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
	}

    /** Allows access to methods and properties that are specific to the audio service. */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service object is taken from the binder's serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist newList;

				// A non-empty service playlist that matches this one is adopted as the activity's
				// own object, so both sides share one current index, and the adapter shows it. A
				// non-matching one is left alone, and an empty or missing one is replaced by this
				// activity's playlist.
				newList = audioService.getPlaylist();
				if ((newList != null) && (newList.size() != 0)) {
					if (playlist.matches(newList)) {
						playlist = newList;
						audioService.errorCount = 0;
						audioService.setLooping(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
							adapter.setPlaylist(newList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setLooping(false);
				}
				// A pending refresh starts the first track once the service is known.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /** Connection to the audio cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache file is loaded as soon as the cache service is known.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.loadCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clears cacheService, not audioCacheService.
            cacheBound = false;
            cacheService = null;
        }
    };

	/**
	 * Brings the cache states of the playlist items in line with the cached files
	 * and the playback state of the audio service.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The task reads the playlist, both services and the list through this field rather than
		 * through the outer instance.
		 */
		Audio305639 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;

			// Needs the playlist and the cache service; without either it reports no change.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CachePrefs.isCacheEnabled();
				boolean downloadAllowed = CachePrefs.isQueueProcessingEnabled();

				if (activity.audioService != null) {
					// The service's current item is compared only on the active playlist;
					// otherwise each item is compared with AudioItem.empty().
					boolean isActivePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					changed = false;
					// The loop checks isCancelled on each step, so the cancel in onStop ends it
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);

							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A cached flag is dropped when caching is off or the file is
								// gone. Example: cached true, caching enabled, file missing gives
								// setCached false and changed true.
								if (cacheItem.cached && !(storageAvailable && activity.cachedFileExists(uri))) {
									activity.audioCacheService.setCached(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded when queue processing is allowed and
								// the item is cacheable and not a live stream. A PLAYING or
								// STREAMING state on any item other than the active playlist's
								// current item is reset to STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.trackType.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isActivePlaylist || !isCurrentItem)) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item then takes STREAMING, PLAYING or PAUSED from the
							// service; a stopped service leaves its state as it is.
							if (isActivePlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the cached flags are checked against the
					// files.
					int count = activity.playlist.size();

					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)
									&& activity.audioCacheService.getItem(uri).cached
									&& !(storageAvailable && activity.cachedFileExists(uri))) {
								activity.audioCacheService.setCached(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			// onPostExecute reads this flag to decide whether to redraw.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			// Redraws only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
