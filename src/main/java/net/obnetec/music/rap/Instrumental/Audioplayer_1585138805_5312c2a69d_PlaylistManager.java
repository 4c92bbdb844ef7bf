/*
 * Runs playlist load, expand and save requests, queued as intents, on the IntentService worker
 * thread and reports each outcome through local broadcasts. Each request moves a PlaylistStatus
 * through states such as LOADING, FRESH, EXPANDING, SAVING or an error state. setStatus keeps the
 * status both in a field and in private shared preferences, so the static isLoading, isSaving and
 * isExpanding checks work from any context. A successful load or expand becomes the static current
 * playlist, which expand and save then work on. Cancel requests are caught in onStartCommand on
 * the main thread and flag the job the worker is running.
 */
package net.obnetec.music.rap.Instrumental;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585138805_5312c2a69d_PlaylistManager extends IntentService
{
    /**
     * Exposes the prefix shared by all the action and broadcast names below, so other code can
     * build or match them.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    private static final String ACTION_PREFIX = "net.obnetec.music.rap.Instrumental.Audioplayer_1585138805_5312c2a69d.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered inside this app's
     * process get them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Private preferences file holding the persisted status under the PREF_STATUS key.
     */
    private static final String PREFS_NAME = "net.obnetec.music.rap.Instrumental.Audioplayer_1585138805_5312c2a69d.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    private static final String EXTRA_FILES_RES_ID = "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistStatus name, such as "STALE" or "ERROR_SAVING", in not-loaded and error
     * broadcasts.
     */
    private static final String EXTRA_STATUS = "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives any one service instance. It is set after a successful load or expand
     * and read by the expand and save requests.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the file job of the current load or save. It is written on the worker thread and read
     * by onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status set, reported in broadcasts; the persisted copy serves the
     * static queries instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request and polled by the worker during load and expand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    
    public Audioplayer_1585138805_5312c2a69d_PlaylistManager()
    {
        super("Audioplayer_1585138805_5312c2a69d_PlaylistManager");
    }
    
    /**
     * Builds a LOAD intent for startService. The zero maximum age turns off the staleness test in
     * loadPlaylist, since that test only runs when the maximum is above zero.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585138805_5312c2a69d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // no age limit
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /*
     * Load playlist from the specified filename
     */
    private Playlist loadPlaylist(final String fileName, long maxPlaylistAge)
    {
        // Returns null unless the file loads, is neither cancelled nor failed, and is fresh
        // enough. A load that ends cancelled or failed without throwing leaves the status at
        // LOADING.
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null)
        {
            try
            {
                long loadTime = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // Age is measured from the start of this load. Example: with a one-day maximum
                    // of 86,400,000 ms, a file stamped 90,000,000 ms before loadTime is STALE. A
                    // file stamped in the future is also STALE, because its age is negative.
                    long playlistAge = loadTime - loader.timestamp;
                    if (maxPlaylistAge > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // successfully loaded playlist
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // Java requires this catch before the IOException one because
                // FileNotFoundException is its subclass. As a result, a missing file ends as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as both loading and saving, so while an expand runs, isLoading and isSaving
     * both return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status rather than a service field, so it works while no service
     * instance exists. An absent key gives UNKNOWN. A stored value must be a PlaylistStatus
     * constant name for valueOf to accept it.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void persistStatus(String key, PlaylistStatus playlistStatus)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously on the calling thread, so a getStatus call made
                // after setStatus returns already sees the new value.
                editor.commit();
            }
        }
    }
    
    /**
     * Both copies change together: the field feeds the broadcasts, and the preferences feed
     * getStatus.
     */
    private void setStatus(PlaylistStatus status_)
    {
        status = status_;
        persistStatus(PREF_STATUS, status_);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast below goes through this manager, which is created here before any intent
        // reaches onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // While saving, loader holds the save job and is left alone. Otherwise a pending or
        // running load is marked CANCELLED directly through its state field.
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            if (loader.isRunning() || loader.isPending())
            {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is set first, so isLoading reports true for the whole request, including
                // the empty-name failure just below.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, a file older than DateUtils.DAY_IN_MILLIS (one day) counts
                // as stale.
                long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxPlaylistAge);
                // Cancellation is checked before the result because onStartCommand may set the
                // flag or cancel the loader while loadPlaylist runs. The expander check also
                // covers an expander kept from an earlier request in this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers that
                        // call getCurrentPlaylist get the new one.
                        setCurrentPlaylist(playlist);
                        localIntent.putExtra(EXTRA_FILENAME, fileName);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }
                else
                {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the load was cancelled or failed
                    // without an exception.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(localIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the static current playlist, so a load or an earlier expand
                // must have set it. With none set, the request ends as ERROR_EXPANDING with no
                // file name or id.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    // Missing resource extras default to 0. The four ids name the string arrays
                    // read below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveAs = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a file name that isn't empty. A missing name
                    // passes this test and then ends as ERROR_SAVING inside savePlaylist.
                    boolean saveAfterExpanding = !"".equals(saveAs) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The builder starts from the current playlist's id, title, folder,
                            // titles, descriptions and track types. addTracks appends the resource
                            // arrays, and build then produces a new playlist.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null)
                            {
                                // add from resources
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] desc = resources.getStringArray(descResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // add files from current playlist
                                expander.path = playlist.folder;
                                expander.titles = playlist.titles;
                                expander.descriptions = playlist.descriptions;
                                expander.trackTypes = playlist.trackTypes;
                                // expand playlist
                                expanded = expander.addTracks(files, titles, desc, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during the build wins over any result, so a cancelled
                    // expand never replaces the current playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null)
                            broadcastPlaylistExpanded(expanded);
                        if (saveAfterExpanding)
                        {
                            // The save moves the status on from EXPANDED to SAVING, then to SAVED
                            // or ERROR_SAVING, and sends its own broadcast.
                            savePlaylist(expanded, saveAs);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whichever playlist is current. With none loaded, or with no file name,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // savedOK stays false when the playlist or name is missing or when save throws. Those
        // cases fall through to the ERROR_SAVING broadcast below, which carries the file name.
        boolean savedOK = false;
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Keeping the save job in loader lets onDestroy skip it while SAVING, and lets a
            // cancel request mark it CANCELLED.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    savedOK = true;
                    // The SAVED broadcast is sent only after save returns without an IOException.
                    broadcastPlaylistSaved(fileName);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }
        if (!savedOK)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(localIntent);
    }
    
    static void setCurrentPlaylist(Playlist playlist_)
    {
        currentPlaylist = playlist_;
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(String fileName, String playlistId)
    {
        // The status name is always included, so receivers can tell which step failed. The file
        // name and playlist id are added only when they are known.
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            localIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(localIntent);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread for each startService call before the intent is queued. A cancel
        // therefore takes effect while the worker is still inside an earlier request, and the
        // volatile fields carry it across threads.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // The flag stays set for the rest of this instance's life and is read by the load
                // and expand paths.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // The cancel intent is still passed to super.onStartCommand below. onHandleIntent
                // does nothing for ACTION_CANCEL.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
