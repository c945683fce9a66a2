/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that other code reads through getPlaylist.
 * Each step records a PlaylistStatus both in a field and in private shared preferences, so any
 * Context can poll progress through getStatus and its helpers even when the service is not
 * running. Results go out as broadcasts carrying the status name, filename or playlist id. A
 * cancel intent is caught in onStartCommand on the main thread, so it can stop a loader or
 * expander that the worker is still running.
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

public class Audio305813_PlaylistManager extends IntentService
{
    /**
     * Intent actions this service accepts; action_cancel takes effect in onStartCommand, not in
     * the queued handler.
     */
    public static final String action_load = "com.telbevik.naaperusuryaindiasongs.Audio305813.PlaylistManager.action.LOAD";
    public static final String action_expand = "com.telbevik.naaperusuryaindiasongs.Audio305813.PlaylistManager.action.EXPAND";
    public static final String action_save = "com.telbevik.naaperusuryaindiasongs.Audio305813.PlaylistManager.action.SAVE";
    public static final String action_cancel = "com.telbevik.naaperusuryaindiasongs.Audio305813.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions, all sent with CATEGORY_DEFAULT; error and not-loaded broadcasts carry the
     * current status name under extra_status.
     */
    public static final String broadcast_playlist_loaded = "com.telbevik.naaperusuryaindiasongs.Audio305813.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String broadcast_playlist_not_loaded = "com.telbevik.naaperusuryaindiasongs.Audio305813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String broadcast_playlist_expanded = "com.telbevik.naaperusuryaindiasongs.Audio305813.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String broadcast_playlist_saved = "com.telbevik.naaperusuryaindiasongs.Audio305813.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String broadcast_error = "com.telbevik.naaperusuryaindiasongs.Audio305813.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys; the four resource-id extras name the string arrays read while expanding, and
     * each defaults to 0 when absent.
     */
    public static final String extra_files_res_id = "com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILES_RES_ID";
    public static final String extra_titles_res_id = "com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String extra_descriptions_res_id = "com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String extra_track_types_res_id = "com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String extra_filename = "com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.FILENAME";
    public static final String extra_save_after_expanding = "com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String extra_max_age_millisecs = "com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String extra_status = "com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.STATUS";
    public static final String extra_playlist_id = "com.telbevik.naaperusuryaindiasongs.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so it outlives each service instance and is shared with callers; it is replaced
     * after a successful load or expansion and stays null until then.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
     * writes from the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a cancel arrives, later load and expand requests handled by
     * this instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Hold the job in progress so main-thread callbacks can cancel it; each keeps its last object
     * after the job ends.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;

    public Audio305813_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Audio305813_PlaylistManager");
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    static  void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the name stored by setStatus and returns UNKNOWN if nothing was stored; valueOf throws
     * if the stored string is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.telbevik.naaperusuryaindiasongs.Audio305813.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            if(sharedPreferences.contains("STATUS"))
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not cancelled
        if(status != PlaylistStatus.SAVING)
        {
            if (loader != null && loader.isReading() || loader != null && loader.isParsing())
                loader.state = Playlist.PlaylistLoader.StoreAction.CANCELLED;
        }

        // Unlike the loader, the expander is cancelled whatever the status is.
        if(expander != null && expander.isPending() || expander != null && expander.isRunning())
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a loader or
     * expander that onHandleIntent is still busy with.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && action_cancel.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.StoreAction.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }

        // The cancel intent still goes to super and is queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Set only by an expand request with a non-empty filename and the save flag.
        boolean saveAfterExpand = false;
        if(intent != null)
        {
            final String action = intent.getAction();
            if(action_load.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(extra_filename);
                // The default maximum age is 24 hours, which is 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra(extra_max_age_millisecs, 24l*60l*60l*1000l);
                // A null filename gets an error broadcast with no filename extra, because
                // sendError skips null values.
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after the load returns. The expander field still holds the builder
                    // from any earlier expand request, so a cancelled earlier expansion also marks
                    // this load as cancelled.
                    if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                    else if(playlist != null)
                        sendMessage(playlist, filename);
                    else
                    {
                        // Reached when no playlist came back; the status name tells why, for
                        // example STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(broadcast_playlist_not_loaded);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(extra_status, status.name());
                        broadcastIntent.putExtra(extra_filename, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if(action_expand.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Works from a snapshot of the static playlist, so the playlist built here
                // replaces it only at the end.
                Playlist tag = currentPlaylist;
                if(tag != null)
                {
                    Playlist playlist = null;
                    String playlistId = tag.id;

                    // Each id must name a string array; the four arrays are handed to expand in
                    // this order: files, titles, descriptions, track types.
                    int filesResId = intent.getIntExtra(Audio305813_PlaylistManager.extra_files_res_id, 0);
                    int titlesResId = intent.getIntExtra(Audio305813_PlaylistManager.extra_titles_res_id, 0);
                    int descriptionsResId = intent.getIntExtra(Audio305813_PlaylistManager.extra_descriptions_res_id, 0);
                    int trackTypeResId = intent.getIntExtra(Audio305813_PlaylistManager.extra_track_types_res_id, 0);
                    String filename = intent.getStringExtra(extra_filename);
                    // A null filename passes this test, so the save is attempted and then rejected
                    // by savePlaylist with ERROR_SAVING.
                    if(!"".equals(filename) && intent.getBooleanExtra(Audio305813_PlaylistManager.extra_save_after_expanding, false))
                        saveAfterExpand = true;

                    // Checks for cancellation before any resources are read.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null,tag.id);
                        return;
                    }
                    else if (tag != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            // The builder copies the id, name and metadata of the current
                            // playlist, and expand adds the tracks from the arrays.
                            expander = new Playlist.Builder(tag.id, tag.name);
                            if(expander != null)
                            {
                                expander.description = tag.description;
                                expander.genre = tag.genre;
                                expander.artist = tag.artist;
                                expander.artwork = tag.artwork;
                                playlist = expander.expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypeResId)).build();
                            }
                        }
                    }

                    // Cancellation is checked before the null result, so a cancelled build reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    }
                    else if (playlist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                    else
                    {
                        // EXPANDED and its broadcast come before the optional save, so receivers
                        // may see the status move on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(broadcast_playlist_expanded);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(extra_playlist_id, playlist.id);
                        sendBroadcast(broadcastIntent);
                        if (saveAfterExpand)
                            savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    // No playlist has been loaded, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            }
            else if(action_save.equals(action))
            {
                // Saves whatever playlist is current; if none is, savePlaylist sets ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(extra_filename);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            }
            else if(action_cancel.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file is read and fresh enough, leaving FRESH; otherwise it
     * returns null and the status tells why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // Replacing the field lets onStartCommand and onDestroy cancel this particular load.
        loader = new Playlist.PlaylistLoader();
        if(loader!= null)
        {
            try
            {
                // Taken before reading, so age is measured from when the request started and not
                // from when reading finished.
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // If load leaves the loader cancelled, null is returned and the status stays
                // LOADING; a failed one, a file that holds no playlist, gives ERROR_LOADING.
                if(!loader.isCancelled() && !loader.isFailed())
                {
                    long age = timestamp - loader.timestamp;
                    // A maxAge of zero or less turns the age check off. A negative age, meaning
                    // the file is newer than now, counts as stale. Example: with maxAge 86,400,000
                    // and a playlist built 90,000,000 ms ago, the file is STALE and nothing is
                    // read.
                    if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if(loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with an error broadcast, then writes the
     * playlist through a new loader built around it.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The field now holds the saving loader; onDestroy skips cancelling it while the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader== null)
            return;

        try
        {
            loader.save(this, filename);
            // SAVED and its broadcast follow only when save returns without throwing.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(broadcast_playlist_saved);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(extra_filename, filename);
            sendBroadcast(broadcastIntent);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    /**
     * Updates the field for checks inside this service, then stores the name for getStatus. commit
     * writes synchronously, so a read made right after this sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.telbevik.naaperusuryaindiasongs.Audio305813.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field when called, so callers set the status before calling this, as every
     * branch here does.
     */
    private void sendError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcast_error);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extra_status, status.name());
        if(filename != null)
            broadcastIntent.putExtra(extra_filename, filename);
        if(playlistId != null)
            broadcastIntent.putExtra(extra_playlist_id, playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Publishes the playlist through the static field before broadcasting, so a receiver can fetch
     * it with getPlaylist; the broadcast itself carries only the filename.
     */
    private void sendMessage(Playlist playlist, String filename)
    {
        Intent broadcastIntent;
        if(playlist != null)
        {
            broadcastIntent = new Intent();
            broadcastIntent.setAction(broadcast_playlist_loaded);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(extra_filename, filename);
            sendBroadcast(broadcastIntent);
        }
    }
}
