package com.telbevik.naaperusuryaindiasongs;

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
 * The activity is its own listener for transport button clicks, for track taps and for row context
 * menus; refreshPlaylistAdapter passes this object to the PlaylistAdapter constructor, which ties
 * the row events to onTrackSelected and onCreateTrackContextMenu.
 */
public class Audio305813 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackContextListener {
    /**
     * Stays -1 until onCreate resolves it through AppInfo; the resolved id is used only to build
     * the app-name fallback text when there is nothing else to share.
     */
    int appNameResId = -1;
    /**
     * Ids handed to showDialog: onCreateDialog builds each dialog and onPrepareDialog fills it,
     * and preparing DIALOG_BUSY is what starts the metadata lookup.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_BUSY = 3;
    /**
     * Codes 1 to 3 serve both as the storage permission request codes and as the selector of the
     * sound kind in requestStorageAndSetAudio and onRequestPermissionsResult, so each must stay
     * distinct from the others and from the settings screen code.
     */
    private static final int PERMISSION_REQUEST_WRITE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to
     * continue the ringtone flow.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Keys in the activity-private getPreferences store written by savePlaylistPosition;
     * refreshPlaylistAdapter reads back only the scroll position key.
     */
    private static final String PREF_LAST_HIGHLIGHTED_POSITION = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * The playlist file name goes to every load and save request sent to the playlist manager, and
     * the cache file name is passed to loadCache when the cache service connects.
     */
    private static final String savingFileName = "Audio305813_playlist.json";
    private static final String cacheFileName = "Audio305813_cache.dat";

    /**
     * Shared preferences file that holds the shuffle and repeat modes; getShuffleMode and
     * getRepeatMode read it before looking at any playlist.
     */
    public static final String PREFS_KEY = "com.telbevik.naaperusuryaindiasongs.AudioActivity";
    /**
     * Every playlist this activity builds, both from resources in onCreate and as the template in
     * expandPlaylist, gets this same id.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Audio305813/playlist_788377_702461_305813";

    // prefs/bundle keys
    private static final String STATUS_TEXT_KEY = "StatusText";

    // track info
    String trackInfoTitle;
    /**
     * These strings back the track info dialog: showTrackInfoDialog fills them, onPrepareDialog
     * copies the non-empty ones into the dialog views, and onSaveInstanceState keeps them across
     * recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;

    /**
     * Bundle keys for the track info dialog state saved in onSaveInstanceState and read in
     * onCreate.
     */
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * Bundle key for lastErrorHtml, so the comparison in hasNewErrorHtml survives recreation.
     */
    private static final String LAST_ERROR_HTML_KEY = "LastBad7Html";
    // prefs key for repeat mode
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    // prefs key for shuffle mode
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    // maximum age of a saved playlist before it is expanded again
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Bundle keys for refreshPending, needRefreshAction and playlistExpandable, which decide the
     * refresh menu item and its spinner after recreation.
     */
    private static final String START_PROGRESS_BAR_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

    // context menu groups
    private static final int RINGTONE_GROUP_ID = 1;
    /**
     * Each menu entry's item id holds the track index, so in onContextItemSelected the group id
     * alone chooses the action.
     */
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int DOWNLOAD_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int PLAY_GROUP_ID = 14;
    private static final int RESUME_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int RESTART_GROUP_ID = 18;
    private static final int REMOVE_FROM_CACHE_GROUP_ID = 19;

    private static boolean isFirstRun = true;
    /**
     * True while the track info dialog is up; its OK and cancel handlers clear it, and
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; it is set before showDialog(DIALOG_BUSY) so
     * onPrepareDialog can start the lookup, and it is saved as a parcelable so the lookup can
     * restart after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task; cancelled when the busy dialog is cancelled and in onDestroy, and
     * cleared when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track uri in hasNewErrorHtml and saved and restored with the instance state.
     */
    volatile String lastErrorHtml;
    /**
     * Scroll offset of the track info dialog, read from its ScrollView when state is saved and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    private boolean retainingInstance;
    /**
     * Last text passed to setTrackTitle; the receiver compares it with the no_track string to
     * decide whether a stopped player's title is blanked.
     */
    private String statusText;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it is true whenever the playlist
     * comes from the expandable path.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner once the item is found.
     */
    private boolean refreshPending;
    /**
     * Whether the resource tracks need expansion through the playlist manager; it also decides
     * whether onStop saves and onRestart reloads the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Static, so a single helper instance is shared by every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Null when the menu has not been built yet or the refresh item was removed; the spinner
     * methods check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist; the service connection may replace it with the service's own copy
     * when the two match.
     */
    private Playlist playlist;
    /**
     * When true, the first track starts once the service connects or the adapter is refreshed with
     * a service present; onCreate resets it to false.
     */
    private boolean pendingPlaylistLoad;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheCheckTask cacheCheckTask;

    /**
     * Set from PodcastPreferences each time onStart runs.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * View references looked up on first use; onStop nulls seekBar and titleView, so they are
     * looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Tint values for the controls; the initial values stand until applyTheme, called from
     * onCreate and from onToolbarSwatchReady, replaces them.
     */
    private int toolbarColor;
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Switches that gate which context menu entries are added and whether their actions run, and
     * whether the share action stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * serviceBinding stops onStart from binding again while a bind is in flight. onStop unbinds
     * and resets it, whether or not the bind has completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set from the binder when the playback service connects and nulled only in onDestroy; onStop
     * unbinds but keeps the reference.
     */
    private AudioService audioService;
    /**
     * Receivers are created and registered in onStart only when null, and onStop unregisters and
     * nulls them, so each start registers exactly one of each.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Cache service state, filled by cacheConnection when the cache service connects.
     */
    private boolean cacheBound;
    private CacheBinding cacheBinding;
    private AudioCacheService cacheService;

    /**
     * Sound kind and track index of a ringtone request that is waiting for a permission answer; -1
     * in both means no request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * One Toast is created on first use and reused, so a new message replaces the text of the one
     * already on screen.
     */
    private Toast toast = null;

    /**
     * Inflated by onCreateDialog for the track info dialog; onPrepareDialog and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * On connect the service object is read from the binder's serviceReference and its cache file
     * is loaded, so later hasItem and getItem calls see the stored entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            ServiceBinder sb = (ServiceBinder) service;
            cacheService = (AudioCacheService) sb.serviceReference.get();
            cacheBound = true;
            // make sure the cache is loaded
            cacheService.loadCache(cacheFileName);
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag and cacheBinding are cleared; cacheService keeps its last reference.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * On connect, the controls are synced and the activity and service playlists are reconciled
     * before any pending first-track play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar, time texts and play/pause buttons from the newly bound
            // service.
            updateSeekBar();
            // A paused service stops the blink timer, so the time view stops toggling.
            if ((audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            // An empty or missing service playlist takes the activity's playlist; a matching one
            // is adopted instead, with the adapter pointed at it; a different non-empty playlist
            // is left playing and nothing is changed.
            if (playlist != null && audioService != null) {
                // make sure they're not playing something else
                Playlist existingPlaylist = audioService.getPlaylist();

                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setLooping(false);
                } else if (playlist.matches(existingPlaylist)) {
                    // use the service's copy of the playlist
                    playlist = existingPlaylist;
                    audioService.errorCount = 0;
                    audioService.setLooping(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(existingPlaylist);
                    }
                }

                // Honoured only after the playlists are reconciled, so playTrack(0) hands the
                // service the settled playlist.
                if (pendingPlaylistLoad) {
                    playTrack(0);
                    pendingPlaylistLoad = false;
                }
            }

            // sync up the playlist mode options
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService still points at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Background pass that reconciles cache entries with files on disk and with the service's
     * playback state, returning whether anything changed so onPostExecute can redraw the list. The
     * audio field has no constructor and must be set before execute, since doInBackground reads
     * it.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio305813 audio;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Becomes true whenever any cache entry is changed; only then does onPostExecute
            // redraw the list.
            boolean statusChanged = false;
            if (audio.playlist != null && audio.cacheService != null) {
                // When this first flag is false, every entry marked cached is unmarked, because
                // the file check below is skipped; for example cached=true and onWifi=false gives
                // !(false && ...) = true, so setCached(uri, false) runs.
                boolean onWifi = CachePrefs.isCacheEnabled();
                // Queued downloads are started only while this second flag is true.
                boolean connected = CachePrefs.isQueueProcessingEnabled();

                if (audio.audioService != null) {
                    // find the current track so we can make sure it is marked
                    // playing/streaming
                    boolean playingPlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
                    AudioItem current = null;
                    if (playingPlaylist) {
                        current = audio.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }

                    int audioCount = audio.playlist.size();
                    for (int i = 0; i < audioCount; i++) {
                        // Checked on each item so cancel(true) from onStop ends the loop between
                        // items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = (item.matches(current));

                            if (audio.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = audio.cacheService.getItem(uri);

                                // if it is marked as downloaded, check that it
                                // still exists, and unmark it if not
                                if (cacheItem.cached && !(onWifi && audio.fileExistsInCache(uri))) {
                                    audio.cacheService.setCached(uri, false);
                                    statusChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // if the track is queued and we are connected,
                                // start the download
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.trackType.isLiveStream()) {
                                            audio.cacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // make sure the state is correct for the current track
                                    if (!playingPlaylist || !isCurrent) {
                                        audio.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        statusChanged = true;
                                    }
                                }
                            }

                            // The current track's mark follows the service: playing and streaming
                            // gives STREAMING, playing otherwise gives PLAYING, paused gives
                            // PAUSED, and any other state leaves the mark as it was.
                            if (playingPlaylist && isCurrent) {
                                // make sure the current item is marked as
                                // streaming, playing or paused
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        statusChanged = true;
                                    } else {
                                        audio.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        statusChanged = true;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    audio.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    statusChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // go through the playlist and unmark any entries whose
                    // cached file is gone
                    int count = audio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audio.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = audio.cacheService.getItem(uri);

                                if (cacheItem.cached && !(onWifi && audio.fileExistsInCache(uri))) {
                                    audio.cacheService.setCached(uri, false);
                                    statusChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because the raw AsyncTask passes its result as Object.
            return (new Boolean(statusChanged));
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean statusChanged = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list alone.
            if (!isCancelled() && statusChanged && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // nothing to do
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Maps playback service broadcasts onto the transport controls. Every action is ignored unless
     * the service is playing this activity's playlist, so broadcasts about another playlist leave
     * the screen as it is.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // get the action
            String action = intent.getAction();

            // if this is a broadcast for a different playlist, ignore it
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.telbevik.naaperusuryaindiasongs.broadcast.STATE_CHANGED".equals(action)) {
                // get the new state
                String audioState = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.STATE");

                // The STATE extra must hold a PlaybackState constant name, because valueOf throws
                // for any other string, and a null extra throws as well.
                switch (AudioService.PlaybackState.valueOf(audioState)) {
                    case Preparing:
                        // Preparing shows the service's now-playing text, switches to the pause
                        // button, starts the blinking time and resets position to 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        // start the blink timer
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing re-reads duration and position from the service, which also
                        // restarts the periodic progress updater.
                        updateSeekBar();
                        // show the pause button
                        // hide the play button
                        updatePlayPauseButtons(true);

                        // start the blink timer
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // hide the pause button
                        // show the play button
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;

                    // seekBar may have been nulled by onStop, so it is looked up again before
                    // being reset to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        // hide the pause button
                        // show the play button
                        updatePlayPauseButtons(false);

                        // start the blink timer
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked, unless it already reads no_track, in which
                        // case that text is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // update the adapter to reflect the change
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.telbevik.naaperusuryaindiasongs.broadcast.POSITION_CHANGED".equals(action)) {
                // update progress bar
                if (seekBar != null) {
                    // get the new position
                    int position = intent.getIntExtra("com.telbevik.naaperusuryaindiasongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.telbevik.naaperusuryaindiasongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // get the new text
                String trackTitle = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.NOW_PLAYING_TEXT");
                // A blank or missing title becomes no_track; a non-blank one is replaced by an
                // empty string when the service is stopped and the title does not already read
                // no_track, so a stopped player does not show a stale track name.
                if (trackTitle == null || trackTitle.length() == 0) {
                    // new title is blank or missing
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);
            } else if ("com.telbevik.naaperusuryaindiasongs.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.telbevik.naaperusuryaindiasongs.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title in place.
                String message = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService results; neither outcome changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // get the action
            String action = intent.getAction();

            if ("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Applies playlist manager results: loaded and expanded playlists replace the activity's
     * playlist with the shuffle and repeat modes kept, a load miss triggers expansion, and errors
     * while expanding stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // get the action
            String action = intent.getAction();

            if ("com.telbevik.naaperusuryaindiasongs.Audio305813.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // should the audio service take the new playlist?
                boolean playlistLoading = false;
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    playlistLoading = (playlist == null ||
                                       playlist.matches(Audio305813.this.playlist));
                }

                // The modes are captured before the swap and copied onto the new playlist, so
                // loading does not reset the user's shuffle and repeat choice.
                Playlist.RepeatMode previousRepeat = getRepeatMode();
                Playlist.ShuffleMode previousShuffle = getShuffleMode();
                Playlist newPlaylist = Audio305813_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeat;
                    playlist.shuffleMode = previousShuffle;

                    // Lets the service carry its current track and state over to the new playlist
                    // before the adapter and indicators are refreshed.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the just-loaded playlist back through the manager.
                    savePlaylist();

                    // let the audio service load the new playlist even if it doesn't start playing
                    if (playlistLoading) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // Re-syncs the seek bar and buttons now that the service may hold the new
                    // playlist.
                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                        }
                    }
                }
            } else if ("com.telbevik.naaperusuryaindiasongs.Audio305813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so the tracks are expanded from the resource
                // arrays; the result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.telbevik.naaperusuryaindiasongs.Audio305813.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // should the audio service take the new playlist?
                boolean play = false;
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    play = (playlist == null ||
                            playlist.matches(Audio305813.this.playlist));
                }

                // use the recently expanded playlist
                Playlist.RepeatMode previousRepeat = getRepeatMode();
                Playlist.ShuffleMode previousShuffle = getShuffleMode();
                Playlist newPlaylist = Audio305813_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeat;
                    playlist.shuffleMode = previousShuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // stop the refresh animation
                stopRefreshAnimation();
            } else if ("com.telbevik.naaperusuryaindiasongs.Audio305813.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.telbevik.naaperusuryaindiasongs.Audio305813.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant for valueOf; only
                // ERROR_EXPANDING changes anything, by stopping the spinner.
                String status = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Called when a metadata lookup finishes; it drops the task references at once and then posts
     * the dialog work to the handler, which was created on the thread that built the activity, so
     * the dialogs are touched from that thread.
     */
    private void showTrackInfoDialog(final AudioItem item, final PlaylistResult result) {
        // task completed
        trackInfoTask = null;
        pendingTrackItem = null;

        // dismiss the progress dialog
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The busy dialog is removed rather than dismissed, so the next lookup builds
                    // a fresh one and onPrepareDialog runs again.
                    Audio305813.this.removeDialog(Audio305813.DIALOG_BUSY);

                    // A null result, or the very object PlaylistResult.empty() returns, is treated
                    // as no stream data: the title is the item title and the stream section is
                    // left blank.
                    if (result != null && result != PlaylistResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title the dialog title stacks both: item "Radio" and song
                        // "Tune" give "Radio", a blank line, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status selects the online text. Five lines are joined
                        // with the platform line separator.
                        trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for every lookup shown here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // reset the scroll position
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * False when either side is missing; otherwise it is the playlist match between the activity
     * and the service.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }

        return (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * A request to show the pause button is downgraded when the service is playing some other
     * playlist, so that case shows the play button; when both buttons exist, exactly one of them
     * is visible.
     */
    private void updatePlayPauseButtons(boolean show) {
        if (show) {
            show = isPlayingCurrentPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null string that differs from lastErrorHtml; for example, with
     * lastErrorHtml null, any non-null uri gives true, and a null argument always gives false.
     */
    private boolean hasNewErrorHtml(String html) {
        if (html != null && !html.equals(lastErrorHtml)) {
            // different from last error
            return true;
        } else {
            return false;
        }
    }

    /**
     * Needs the cache service to resolve the file path; a null or empty uri gives false without
     * touching the file system.
     */
    private boolean fileExistsInCache(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Hands newPlaylist to the service, first carrying over the service's current track and
     * playback state. When the service holds a playlist other than the activity's and it does not
     * match newPlaylist, the method returns without changing the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or one past the end is not applied, so newPlaylist keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // preserve the state of the audio service
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Stores the pending request first, because the answer comes back later through
     * onActivityResult rather than through a return value.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;

        // show an explanation to the user before asking for permission
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // request the modify-system-settings permission
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.telbevik.naaperusuryaindiasongs"));
                    startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                    break;

                // A negative button or any other choice forgets the pending request, as cancelling
                // the dialog does.
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // cancelled
                    pendingRequestCode = -1;
                    pendingIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                // cancelled
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Re-finds the seek bar on every call and enables it only while the service is playing this
     * playlist; a prepared player sets the maximum to the duration and the texts to the current
     * and total times, and -1 from the service shows 0:00.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null titleView means the title has not been shown since onStop or
                    // playTrack cleared it, so the service's now-playing text is applied.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // update the total time text view
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // if the audio service is playing, start the progress updater
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // set the seek bar change listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                // only seek if we aren't playing something else
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                        // nothing to do
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                        // nothing to do
                    }
                });

                // The buttons follow isPlaying, so a prepared but paused track shows the play
                // button.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // disable seeking
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // create the toast if we have not yet done so
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            // show the message
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means take the text colour from the themed toolbar context; any other value is used
     * directly. The inactive tint starts as the active one and is derived from it only when the
     * toolbar theme attribute resolves.
     */
    private void applyTheme(final int themeColor) {
        if (themeColor == -1) {
            // use the color from our theme
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            activeColor = themeColor;
        }

        inactiveColor = activeColor;
        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), activeColor);
        }

        // set the theme color on the views in the controls
        ImageView view;

        // Transport buttons and time texts get the active tint, while the shuffle and repeat
        // indicators start with the inactive tint until their update methods pick a tint per mode.
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Before Android M the write-settings check is not made and the answer is always true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                android.provider.Settings.System.canWrite(this) :
                true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports no telephony.
     */
    private boolean hasTelephony() {
        // if a phone is attached, assume it can be used as a phone
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets the mode on the activity playlist and on the service playlist, saves it to the
     * preferences and shows the message if one is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            // if shuffling, shuffle the playlist
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = newMode;
            // shuffle the service's playlist unless it is the one shuffled above
            if ((newMode == Playlist.ShuffleMode.SHUFFLE) &&
                (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(newMode);

        // store the preference
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, which getShuffleMode reads back with valueOf.
                editor.putString(PLAYLIST_MODE_KEY, newMode.name());
                editor.commit();
            }
        }

        // let the user know
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode newMode) {
        // change the shuffle icon & color for the current mode
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (newMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE changes only the tint and keeps whatever drawable the button already
                // has.
                case SHUFFLE:
                    // use our active tint
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to the activity playlist, then saves it and updates the
     * indicator; either side may be missing.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String message) {
        if (audioService != null) {
            // set the audio service's repeat mode
            audioService.setRepeatMode(newMode);
        }

        // set the activity's repeat mode
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        // store the preference
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, newMode.name());
                editor.commit();
            }
        }

        // let the user know
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode newMode) {
        // change the repeat icon & color for the current mode
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (newMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                // ALL_TRACKS and OFF use the same drawable and differ only in tint, while
                // ONE_TRACK has its own drawable.
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * touch-outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder;

        dialogBuilder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

    /**
     * requestCode picks the sound kind: 1 is ringtone, 2 is notification, 3 is alarm. The
     * index is the track index from the context menu item id. With permission already granted,
     * the sound is set at once and the pending values are cleared. Otherwise they stay set,
     * because onRequestPermissionsResult reads pendingIndex later.
     */
    private void requestStorageAndSetAudio(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;

        // check for permission to write to external storage
        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, the explanation dialog comes first and the
            // permission is requested only from its positive button, with pendingRequestCode as
            // the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain to the user why we need to write to storage
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // request the storage access permission
                            ActivityCompat.requestPermissions(
                                    Audio305813.this,
                                    new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // cancelled
                            pendingRequestCode = -1;
                            pendingIndex = -1;
                            break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // cancelled
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // Without a rationale the request goes out at once; the sound kind travels as the
                // request code to onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission already granted: the request code picks the ringtone type and the sound
            // is set straight away.
            switch (requestCode) {
                case PERMISSION_REQUEST_WRITE_RINGTONE:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_WRITE_NOTIFICATION:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_ALARM:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Checks mounted external storage, a playlist, a valid index and a non-stream track before
     * asking SetRingtoneService to set the sound; each failure shows its own long toast.
     */
    private void setRingtoneFromItem(final int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    // if the track is a stream, we can't set it as the ringtone
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // make sure we are actually allowed to set ringtones
                        if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {

                            // update the ring to the selected track
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                            intent.putExtra("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // failed to get the selected item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // no playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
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
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Marks the track current, reads the item back through the adapter, and if the service exists
     * hands it the playlist and sends a play intent with the index. The adapter lookup needs
     * recyclerView, which onCreate sets.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            // update the current track
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);

        // No adapter or no item at that index leaves the service untouched, although the
        // playlist's current index has already been changed.
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setLooping(false);

            // start playing the new track
            String playAction = audioService.getPlayAction();
            Intent intent = new Intent(playAction, null, this, audioService.getClass());
            intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing titleView makes the next updateSeekBar copy the service's now-playing text
            // into the title.
            titleView = null;

            // if we were not previously bound, bind now
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Sends the manager an empty playlist template with the fixed id, current modes and activity
     * class, plus the ids of the four track resource arrays, and asks it to save after expanding.
     * The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, which stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        // expand the playlist
        Intent intent = new Intent("com.telbevik.naaperusuryaindiasongs.Audio305813.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio305813_PlaylistManager.class);

        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.id = PLAYLIST_STORAGE_KEY;
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();

        // The template passes through a static setter on the manager rather than inside the
        // intent.
        Audio305813_PlaylistManager.setPlaylist(playlistBuilder.build());
        intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305813_track_files);
        intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305813_track_titles);
        intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305813_track_descriptions);
        intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305813_track_types);
        intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILENAME", savingFileName);

        intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * statusText is stored even when the view is missing, so the text is saved with the instance
     * state and used by the stop handling.
     */
    private void setTrackTitle(final String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void setTotalTimeText(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTimeText(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Asks the manager for the stored playlist with the given maximum age in milliseconds; the
     * answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long ageInMillisecondsRequired) {
        Intent intent = new Intent("com.telbevik.naaperusuryaindiasongs.Audio305813.PlaylistManager.action.LOAD",
                null, this, Audio305813_PlaylistManager.class);
        intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILENAME", savingFileName);
        intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillisecondsRequired);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static setter before the save intent
     * starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.telbevik.naaperusuryaindiasongs.Audio305813.PlaylistManager.action.SAVE",
                null, this, Audio305813_PlaylistManager.class);
        intent.putExtra("com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILENAME", savingFileName);
        Audio305813_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative indices are ignored.
        if (index >= 0) {
            playTrack(index);

        }
    }

    /**
     * Adds the enabled sound and share entries for a valid index, with the track title as the
     * header and a track info entry when the item exists; the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(TRACK_INFO_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(RINGTONE_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(NOTIFICATION_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(ALARM_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                contextMenu.add(SHARE_GROUP_ID, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The settings screen can grant the permission without returning a result, so canWriteSettings
     * is checked instead of resultCode; on success the pending request continues to the storage
     * step.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS:
                // the user can grant this permission without a result intent
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingIndex != -1) {
                        requestStorageAndSetAudio(pendingRequestCode, pendingIndex);
                    }
                } else {
                    // cancelled
                    pendingRequestCode = -1;
                    pendingIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // start playing
                    if (audioService != null) {
                        // The service takes the activity's playlist first, then plays its current
                        // index, or 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        String playAction = audioService.getPlayAction();
                        Intent intent = new Intent(playAction, null, this, audioService.getClass());
                        intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.TRACK_INDEX",
                                        playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.PLAYER_TYPE", 0);
                        startService(intent);

                    }
                    break;

                case R.id.pause:
                    // pause playing
                    if (audioService != null) {
                        String pauseAction = audioService.getPauseAction();
                        Intent intent = new Intent(pauseAction, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    // stop playing
                    if (audioService != null) {
                        String stopAction = audioService.getStopAction();
                        Intent intent = new Intent(stopAction, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // When the service is on another playlist, previous and next only move the
                // activity playlist's current track and redraw the list, without starting
                // playback.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        String previousAction = audioService.getPreviousAction();
                        Intent intent = new Intent(previousAction, null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        String nextAction = audioService.getNextAction();
                        Intent intent = new Intent(nextAction, null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS and
                    // back to OFF, with a toast naming the new mode.
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    // toggle repeat of 1, all, off, 1, all, etc.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The item id is the track index, set in onCreateTrackContextMenu, and -1 defers to the
     * superclass; every group handled here reports the item as handled even when nothing could be
     * done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        AudioItem audioItem = null;

        if (index != -1) {
            switch (item.getGroupId()) {
                case RINGTONE_GROUP_ID:
                    if (ringtoneMenuEnabled) {
                        // Sound entries need the write-settings permission first; once it is held,
                        // the storage permission step decides whether the sound is set now or
                        // after a prompt.
                        if (canWriteSettings()) {
                            requestStorageAndSetAudio(PERMISSION_REQUEST_WRITE_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_RINGTONE, index);
                        }
                    }
                    handled = true;
                    break;

                case NOTIFICATION_GROUP_ID:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetAudio(PERMISSION_REQUEST_WRITE_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_NOTIFICATION, index);
                        }
                    }
                    handled = true;
                    break;

                case ALARM_GROUP_ID:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetAudio(PERMISSION_REQUEST_WRITE_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_ALARM, index);
                        }
                    }
                    handled = true;
                    break;

                case SHARE_GROUP_ID:
                    Intent intent = null;

                    if (shareContextEnabled) {
                        // get the selected item from the playlist
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // The shared text is the built track description, or the
                                // listening_to line with the app name when the track has neither a
                                // title nor a uri.
                                String shareText = buildTrackDescription(audioItem);
                                if (shareText.length() == 0) {
                                    // no description of the track; share the theme label
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            // open the sharing dialog
                            startActivity(intent);
                        }
                    }

                    handled = true;
                    break;

                // Showing the busy dialog is what starts the lookup, because onPrepareDialog for
                // DIALOG_BUSY reads pendingTrackItem and launches the task.
                case TRACK_INFO_GROUP_ID:
                    // get the selected item from the playlist
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            pendingTrackItem = audioItem;

                            // start the metadata task
                            showDialog(DIALOG_BUSY);
                        }
                    }
                    handled = true;
                    break;

                // Live streams and items that are not cacheable are skipped; a bound cache service
                // downloads directly, otherwise an intent with AUTOPLAY true starts the cache
                // service.
                case DOWNLOAD_AND_PLAY_GROUP_ID:
                    // download the file and play it when done
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                String filename = audioItem.uri;
                                Intent serviceIntent = new Intent("com.telbevik.naaperusuryaindiasongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.FROM_URI", filename);
                                serviceIntent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }

                        }
                    }
                    handled = true;
                    break;

                // Same routing as download-and-play, with autoplay false on both paths.
                case DOWNLOAD_GROUP_ID:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            // download the indicated item
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                String filename = audioItem.uri;
                                Intent serviceIntent = new Intent("com.telbevik.naaperusuryaindiasongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.FROM_URI", filename);
                                serviceIntent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling needs a bound cache service; there is no intent fallback.
                case CANCEL_DOWNLOAD_GROUP_ID:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // cancel the download
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;

                case PLAY_GROUP_ID:
                case RESUME_GROUP_ID:
                    // start playing the selected track
                    playTrack(index);

                    handled = true;
                    break;

                // Pause and stop act only when the service is on this playlist and the chosen row
                // is its current track.
                case PAUSE_GROUP_ID:
                    // pause playing the selected track
                    if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setLooping(false);
                        // pause
                        String pauseAction = audioService.getPauseAction();
                        Intent pauseIntent = new Intent(pauseAction, null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    handled = true;
                    break;

                case STOP_GROUP_ID:
                    // stop playing immediately
                    if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setLooping(false);
                        // stop
                        String stopAction = audioService.getStopAction();
                        Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    handled = true;
                    break;

                // When the service plays this playlist, the track seeks to 0 and its cached
                // progress is reset. Otherwise only the progress is reset, and only with a bound
                // cache service. The list redraws only if one of these happened.
                case RESTART_GROUP_ID:
                    // restart the selected track from the beginning
                    if (audioService != null && playlist != null) {
                        boolean changedAudio = false;
                        if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setLooping(false);
                            // start at the beginning
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changedAudio = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            changedAudio = true;
                        }

                        if (changedAudio) {
                            // redraw if there is an audio change
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                // A bound cache service deletes the cached file directly; otherwise a DELETE
                // intent carries the uri to the cache service.
                case REMOVE_FROM_CACHE_GROUP_ID:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                String cachePath = audioItem.uri;
                                Intent serviceIntent = new Intent("com.telbevik.naaperusuryaindiasongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.FROM_URI", cachePath);
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    return super.onContextItemSelected(item);
                }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the controls and list, restores saved dialog and refresh state, then either builds
     * the playlist from resources or asks the playlist manager for one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio305813_activity_title);

        // The inflated controls keep the id from their own layout because the inflated id is set
        // to NO_ID; if inflation yields no view the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                // if we failed to inflate controls, hide the viewstub
                viewStub.setVisibility(View.GONE);
            }
        }

        // set click listeners for the transport controls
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // set up the recyclerview
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastErrorHtml = savedInstanceState.getString(LAST_ERROR_HTML_KEY);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A lookup in progress or a dialog on screen both count as pending track info, which
            // changes the age limit used to load the playlist.
            trackInfoPending = (pendingTrackItem != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(START_PROGRESS_BAR_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        } else {
            trackInfoPending = false;
        }

        // Reset on every create, so a first-track play request does not survive recreation.
        pendingPlaylistLoad = false;
        // When the manager is idle, expandability is decided from the track type and file arrays;
        // fixed tracks are built into a playlist right here.
        if (!Audio305813_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305813_track_types, R.array.Audio305813_track_files);
            if (!playlistExpandable) {
                // make a playlist from the resource items
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.id = PLAYLIST_STORAGE_KEY;
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio305813_track_files, R.array.Audio305813_track_titles, R.array.Audio305813_track_descriptions, R.array.Audio305813_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.activityClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistAdapter();
            } else {
                // Expandable tracks always show the refresh item, and the saved playlist is
                // requested with a 24 hour limit (86400000 ms = 24 × 60 × 60 × 1000), or with 0
                // while track info is pending.
                needRefreshAction = true;
                long ageInMillisecondsRequired = 0L;
                // don't require a fresh playlist while track info is pending
                if (!showingTrackInfo &&
                    !trackInfoPending) {
                    ageInMillisecondsRequired = PLAYLIST_MAX_AGE_MILLIS;
                }

                loadPlaylist(ageInMillisecondsRequired);
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start; after
            // recreation the restored bundle values stand, and a running expansion gets its
            // spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio305813_track_types, R.array.Audio305813_track_files);
                needRefreshAction = playlistExpandable;
            }

            // if already expanding, add a refresh spinner
            if (Audio305813_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.addAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // use the theme color by default
        applyTheme(-1);
    }

    /**
     * The framework caches each dialog by id; the busy dialog is removed after each use, so it is
     * rebuilt, and the track info dialog is built once and refilled by onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                dialog = alertBuilder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialog, int which) {
                         showingTrackInfo = false;
                     }
                 }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialog) {
                         showingTrackInfo = false;
                     }
                  }).create();
                break;

            case DIALOG_BUSY:
                // display dialog with message
                ProgressDialog bdialog = new ProgressDialog(this);
                dialog = bdialog;
                bdialog.setMessage(getString(R.string.getting_track_info));
                bdialog.setIndeterminate(true);
                // Cancelling the busy dialog cancels a running lookup and removes the dialog;
                // without a task the cancel only closes it.
                bdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;

                            removeDialog(Audio305813.DIALOG_BUSY);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share action is forced onto the toolbar when enabled, and the refresh item is kept only
     * when the playlist needs it, starting any spinner requested before it existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // start a pending refresh animation now that the item exists
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * The lookup task is cancelled so its callback does not reach a destroyed activity; the
     * service reference is dropped here and not in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // stop any async tasks
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        Intent intent = null;

        switch (item.getItemId()) {
            // The scroll position is saved before the refresh, so it can be restored when the
            // expanded playlist reaches the adapter.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast toast = null;
                toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;

            // Repeat items from the menu change the mode silently, without a toast, and only when
            // a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    String message = null;
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    String message = null;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    String message = null;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    // stop playing
                    String stopAction = audioService.getStopAction();
                    intent = new Intent(stopAction, null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                String shareText = "";
                if (audioService != null &&
                    audioService.isPrepared()) {
                    // we are playing a track, so share it
                    String trackDescription = audioService.getNowPlayingText();
                    if (trackDescription != null &&
                        trackDescription.length() > 0 &&
                        !trackDescription.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackDescription);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // we are not playing but have selected a track, so share the current selection
                    shareText = buildTrackDescription(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    // no description of the track; share the theme label
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
        }

        // if not handled, let our parent handle it
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * With title "Song", artist "Band" and album "Live", this gives "Song (Band, Live)". A stream
     * appends a space and its URL. Without a title the URL alone is used. A non-empty result is
     * wrapped in the listening_to string.
     */
    private String buildTrackDescription(AudioItem selectedItem) {
        String trackDescription = "";

        if (selectedItem != null && selectedItem.title != null && selectedItem.title.length() > 0) {
            // do we have at least one of the following: artist, album, year?
            String artist = selectedItem.artist;
            String album = selectedItem.album;
            String year = selectedItem.year;

            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            // With at least one of artist, album and year the parts go in parentheses, separated
            // by commas and in that order, skipping the missing ones; for example title "Song"
            // with only year "1999" gives "Song (1999)".
            if (hasArtist || hasAlbum || hasYear) {
                // build trackDescription with all values found
                trackDescription = selectedItem.title + " (";
                if (hasArtist) {
                    trackDescription += artist;
                    if (hasAlbum) {
                        trackDescription += ", " + album;
                    }
                    if (hasYear) {
                        trackDescription += ", " + year;
                    }
                } else if (hasAlbum) {
                    trackDescription += album;
                    if (hasYear) {
                        trackDescription += ", " + year;
                    }
                } else if (hasYear) {
                    trackDescription += year;
                }
                trackDescription += ")";
            } else {
                // we have no artist, album or year
                trackDescription = selectedItem.title;
            }
            // A web uri is appended after a space, so "Song (Band)" from a stream becomes "Song
            // (Band) " followed by the uri.
            if (selectedItem.hasWebUri()) {
                if (trackDescription.length() > 0) {
                    trackDescription += " ";
                }
                trackDescription += selectedItem.uri;
            }
        } else if (selectedItem != null && (selectedItem.uri != null && selectedItem.uri.length() > 0)) {
            // no title string, but we do have a URL
            trackDescription = selectedItem.uri;
        }

        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * Saves the list scroll position, player state and current index each time the screen leaves
     * the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // save the current playlist scroll position
        savePlaylistPosition();

        retainingInstance = false;
    }

    /**
     * For the info dialog, each section and its heading and divider are shown only when the
     * matching field is non-empty; for the busy dialog, the metadata lookup is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // update and display the track info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title shows the track_has_no_title text instead of
                        // leaving the field blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView v = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setText(trackInfoArtist);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    v = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setText(trackInfoAlbum);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    v = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setText(trackInfoYear);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setText(trackInfoShoutcast);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    v = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setText(trackInfoDescription);
                            v.setVisibility(View.VISIBLE);

                            // restore scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Live streams are looked up only when hasNewErrorHtml reports the uri as new,
            // otherwise the dialog opens with no stream data; other tracks are read as an asset
            // when they are assets and fetched remotely when they are not.
            case DIALOG_BUSY:
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        if (hasNewErrorHtml(item.uri)) {
                            // start the metadata task
                            pendingTrackItem = item;

                            TrackInfoLookupCallback lookupCallback = new TrackInfoLookupCallback(this, item);
                            StreamMetadataTask streamTask = new StreamMetadataTask(lookupCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoDialog(item, PlaylistResult.empty());
                        }
                    } else {
                        // start the metadata task
                        pendingTrackItem = item;
                        TrackInfoFetchCallback callbacks = new TrackInfoFetchCallback(this, item);

                        // check if this is an asset or a remote file
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callbacks);
                            trackInfoTask = task;

                            try {
                                String trackFilename = item.uri;
                                // Assets are opened from the playlist folder when one is set, for
                                // example folder "music" and file "a.mp3" give "music/a.mp3", and
                                // from the bare file name otherwise.
                                String folderName = playlist.folder;
                                String filePath = trackFilename;
                                if (folderName != null && !"".equals(folderName)) {
                                    filePath = folderName + "/" + trackFilename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // task could not be started
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(
                                        new TrackInfoErrorPoster(this, item));
                                }
                            }
                        } else {
                            // create the task to perform the metadata request
                            RemoteMetadataTask task = new RemoteMetadataTask(callbacks);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item, for example after a restore that saved none, a
                    // no-track poster is queued instead.
                    if (handler != null) {
                        handler.post(new NoTrackPoster(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu item for the current shuffle mode and for the current repeat mode, with
     * OFF as the fallback.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu optionsMenu) {
        // let the shuffle item reflect the current shuffle mode
        MenuItem shuffleItem = optionsMenu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem modeItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // let the repeat item reflect the current repeat mode
        MenuItem repeatItem = optionsMenu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeItem = repeatMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(optionsMenu);
    }

    /**
     * The sound kind comes from the request code and the track from pendingIndex; an empty grant
     * array means the request was cancelled, and the pending values are cleared whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_RINGTONE:
                // if the request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_WRITE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_WRITE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // reset the pending permission values
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    /**
     * On return to an expandable playlist, an EXPANDED status triggers a new expansion and a SAVED
     * status reloads the stored playlist with the 24 hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // check the status of the playlist
            PlaylistStatus playlistStatus = Audio305813_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // try to load the stored playlist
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
     * Flags that the instance is being retained across a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // remember that we are retaining the instance
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is saved only while the info dialog is showing and has a scroll view; the
     * other dialog fields and flags are saved every time.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }

        savedInstanceState.putString(LAST_ERROR_HTML_KEY, lastErrorHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_BAR_KEY, refreshPending);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds to the playback service unless a bind is done or in flight, registers the three
     * receivers, and syncs the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // bind to the service so we can talk with it
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The bind intent carries a START action and player type 0, the same player type the
            // play button sends.
            Intent intent = new Intent("com.telbevik.naaperusuryaindiasongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // create the broadcast receiver for now playing info
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.telbevik.naaperusuryaindiasongs.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.telbevik.naaperusuryaindiasongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.telbevik.naaperusuryaindiasongs.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.telbevik.naaperusuryaindiasongs.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.telbevik.naaperusuryaindiasongs.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        // create the broadcast receiver for playlist loading, expansion and saving
        if (playlistManagerReceiver == null) {
            IntentFilter pmFilter = new IntentFilter("com.telbevik.naaperusuryaindiasongs.Audio305813.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pmFilter.addAction("com.telbevik.naaperusuryaindiasongs.Audio305813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pmFilter.addAction("com.telbevik.naaperusuryaindiasongs.Audio305813.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pmFilter.addAction("com.telbevik.naaperusuryaindiasongs.Audio305813.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pmFilter.addAction("com.telbevik.naaperusuryaindiasongs.Audio305813.PlaylistManager.broadcast.ERROR");
            pmFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, pmFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves the expandable playlist unless the manager is already saving or expanding, then
     * cancels the cache check, unbinds, unregisters the receivers and clears cached views so they
     * are found again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio305813_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // A bind still in flight is also unbound, so the connection is not left registered when
        // the screen stops.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch colour of -1 leaves the controls background as it is; the text colour always goes
     * to applyTheme, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // propagate color to controls
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    /**
     * Creates the adapter once and otherwise swaps in the current playlist, then scrolls to the
     * saved position and serves any pending first-track play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305813));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // restore playlist scroll position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt(PREF_LAST_HIGHLIGHTED_POSITION, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            if (pendingPlaylistLoad && playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean playingCurrent = playlist.matches(audioPlaylist);

                // The first track plays only if the service is still preparing, or is paused on
                // another playlist; the pending flag is cleared either way.
                if (audioService.isPreparing() || (audioService.isPaused() && !playingCurrent)) {
                    playTrack(0);
                }
                pendingPlaylistLoad = false;
            }
        }
    }

    /**
     * Without a menu item yet, the request is remembered in refreshPending for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshPending = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305813_activity_title);
    }

    /**
     * NO_POSITION, as when no row is fully visible, is stored as 0; the player state and current
     * index are recorded only when a playlist exists.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(PREF_LAST_HIGHLIGHTED_POSITION, position);
                    // record the player state if we have a playlist
                    if (playlist != null) {
                        prefsEditor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        prefsEditor.putInt(PREF_CURRENT_TRACK,
                                           playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // get the list of classes that have this activity as a child
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * getString supplies OFF when the key is missing, so repeatMode is non-null whenever the
     * preferences object exists and the later branches run only without one; a stored name that is
     * not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // get the repeat mode, using the following precedence
        // 1. User preference
        // 2. Playlist object
        // 3. Audio service object
        // 4. Default
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode with SEQUENTIAL as the stored default, so the preference
     * decides the mode whenever the preferences object exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // get the shuffle mode, using the following precedence
        // 1. User preference
        // 2. Playlist object
        // 3. Audio service object
        // 4. Default
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Copies the service position into the seek bar and time text, then reposts itself every 1000
     * ms while playing; it stops once playback stops or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // repeat if we are still playing
                    if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // blink state of the current time view
    private boolean blinkOn = false;
    /**
     * Created during construction, so posts run on the activity's main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the current time view between visible and invisible; the tick interval is
     * set inside BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // make the current time blink
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Set from the display rotation in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Shows the stream info of a finished lookup (package-private for TrackInfoLookupCallback).
     */
    static void showTrackInfo(Audio305813 a, AudioItem item, PlaylistResult result) {
        a.showTrackInfoDialog(item, result);
    }

    /**
     * Drops the finished track info task and its pending item.
     */
    static void clearTrackInfo(Audio305813 a) {
        a.trackInfoTask = null;
        a.pendingTrackItem = null;
    }

    /**
     * Nothing to do: onPrepareDialog fills the info dialog's views from the fields.
     */
    static void updateTrackInfoViews(Audio305813 a) {
    }

    /**
     * The next info dialog opens scrolled to the top.
     */
    static void resetTrackInfoState(Audio305813 a) {
        a.trackInfoScrollY = 0;
    }
}
