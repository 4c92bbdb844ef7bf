/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. Every step records a PlaylistStatus in the volatile field and
 * in a private SharedPreferences file, so the static readStatus and is… helpers can check progress
 * from other components. A successful load or expand is kept in the static currentPlaylist, which
 * EXPAND and SAVE read, so both need a prior LOAD or setCurrentPlaylist. A cancel request arrives
 * on the main thread through onStartCommand: it raises the cancelled flag and marks the loader and
 * expander, and onHandleIntent checks these marks once the slow work returns.
 */
package net.obnetec.music.rap.Instrumental;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

public class Audioplayer_1585139774_ada2318e18_PlaylistManager extends IntentService
{
   /**
    * Private preferences file whose STATUS_KEY entry holds the last status name, so it outlives
    * this service instance.
    */
   private static final String SHARED_PREFS_FILE = "net.obnetec.music.rap.Instrumental.Audioplayer_1585139774_ada2318e18.PlaylistManager";
   private static final String STATUS_KEY = "STATUS";
   /**
    * Returned by getActionPrefix; every ACTION_ and BROADCAST_ constant begins with it, while the
    * EXTRA_ keys use a shorter prefix without the numeric segment.
    */
   private static final String ACTION_PREFIX = "net.obnetec.music.rap.Instrumental.Audioplayer_1585139774_ada2318e18.PlaylistManager.";
   private static final String ACTION_LOAD = "net.obnetec.music.rap.Instrumental.Audioplayer_1585139774_ada2318e18.PlaylistManager.action.LOAD";
   private static final String ACTION_SAVE = "net.obnetec.music.rap.Instrumental.Audioplayer_1585139774_ada2318e18.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "net.obnetec.music.rap.Instrumental.Audioplayer_1585139774_ada2318e18.PlaylistManager.action.CANCEL";
   private static final String ACTION_EXPAND = "net.obnetec.music.rap.Instrumental.Audioplayer_1585139774_ada2318e18.PlaylistManager.action.EXPAND";
   private static final String BROADCAST_PLAYLIST_LOADED = "net.obnetec.music.rap.Instrumental.Audioplayer_1585139774_ada2318e18.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.obnetec.music.rap.Instrumental.Audioplayer_1585139774_ada2318e18.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED = "net.obnetec.music.rap.Instrumental.Audioplayer_1585139774_ada2318e18.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "net.obnetec.music.rap.Instrumental.Audioplayer_1585139774_ada2318e18.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_ERROR = "net.obnetec.music.rap.Instrumental.Audioplayer_1585139774_ada2318e18.PlaylistManager.broadcast.ERROR";
   private static final String EXTRA_FILENAME = "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_PLAYLIST_ID = "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_STATUS = "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.STATUS";
   private static final String EXTRA_FILES_RES_ID = "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE = "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /*
    * This is used mainly for detection of cancellation during activities
    * that might take some time.
    */
   private volatile boolean cancelled;

   // For sending playlist status updates to clients.
   private android.support.v4.content.LocalBroadcastManager broadcaster;

   /**
    * 60 * 60 * 24 * 1000 = 86,400,000 ms, one day; used only when a LOAD intent carries no max-age
    * extra.
    */
   private static final long MAX_AGE_MILLISECS = 60L * 60L * 24L * 1000L;

   /**
    * Written on the worker thread and marked cancelled from the main thread in onStartCommand and
    * onDestroy, hence volatile; it holds the loader during LOAD and the saver during SAVE.
    */
   private volatile Playlist.PlaylistFile loader;

   /**
    * Builder of the current EXPAND, shared across threads like loader so a cancel can reach it
    * mid-build.
    */
   private volatile Playlist.PlaylistBuilder expander;

   /**
    * Static, so it is shared by every instance in the process and survives the service being
    * destroyed between intents.
    */
   private static Playlist currentPlaylist;

   /**
    * Mirrors the persisted status; broadcastError and the not-loaded broadcast send its name as
    * EXTRA_STATUS.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audioplayer_1585139774_ada2318e18_PlaylistManager()
   {
      // Names the IntentService worker thread.
      super("Audioplayer_1585139774_ada2318e18_PlaylistManager");
   }

   /*
    * Create an Intent for loading a playlist
    */
   static Intent createLoadIntent (android.content.Context context, String filename)
   {
      Intent i = new Intent(Audioplayer_1585139774_ada2318e18_PlaylistManager.ACTION_LOAD,
            null, context, Audioplayer_1585139774_ada2318e18_PlaylistManager.class);
      i.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted.
      i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return i;
   }

   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }

   /*
    * Loads a playlist from the given file; returns null if it is stale,
    * missing, unreadable or the load was cancelled or failed.
    */
   private Playlist loadPlaylist (String filename, long maxAgeMillisecs)
   {
      Playlist playlist = null;
      loader = new Playlist.PlaylistFile();
      if (loader != null)
      {
         try
         {
            // Taken before loading, so the age is measured from when the load started.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // if the loader has been cancelled, or it has erred...
            if (loader.isCancelled() || loader.isFailed())
               return null;
            // Example: a timestamp one hour before now gives age 3,600,000, below the one-day
            // default, so it is accepted; a timestamp later than now gives a negative age and
            // counts as stale.
            long age = now - loader.timestamp;
            if (maxAgeMillisecs > 0L &&  (age < 0L || age > maxAgeMillisecs))
            {
               setStatus(PlaylistStatus.STALE);
               return null;
            }
            playlist = loader.getPlaylist(this);
            // Reached only after the cancel, fail and age checks pass.
            setStatus(PlaylistStatus.FRESH);
            // set the AudioService playlist
            AudioService.onPlaylistLoaded(playlist);
         }
         catch (java.io.FileNotFoundException e)
         {
            // Caught before IOException because it is a subclass of it; with the order reversed, a
            // missing file would be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (java.io.IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   static PlaylistStatus readStatus (android.content.ContextWrapper contextWrapper)
   {
      // Stays UNKNOWN when no status has ever been written.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains(STATUS_KEY))
         status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      return status;
   }

   /* Send a broadcast that a playlist has been saved to the given file. */
   private void broadcastPlaylistSaved (String filename)
   {
      Intent i = new Intent();
      i.setAction(Audioplayer_1585139774_ada2318e18_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra(Audioplayer_1585139774_ada2318e18_PlaylistManager.EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(i);
   }

   /* Broadcast that a playlist has failed to load, has not been found, or another error has occurred */
   private void broadcastError (String filename, String playlistId)
   {
      Intent i = new Intent();
      i.setAction(Audioplayer_1585139774_ada2318e18_PlaylistManager.BROADCAST_ERROR);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      // Reads the status field at send time, so callers set the status before calling this.
      i.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         i.putExtra(Audioplayer_1585139774_ada2318e18_PlaylistManager.EXTRA_FILENAME, filename);
      if (playlistId != null)
         i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcaster.sendBroadcast(i);
   }

   /**
    * commit writes synchronously, so once setStatus returns, readStatus in another component sees
    * the new value.
    */
   private void putStatus (String key, PlaylistStatus status)
   {
      SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(key, status.name());
            editor.commit();
         }
      }
   }

   static void setCurrentPlaylist (Playlist playlist)
   {
      Audioplayer_1585139774_ada2318e18_PlaylistManager.currentPlaylist = playlist;
   }

   private void savePlaylist (Playlist playlist, String filename)
   {
      // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
      // broadcast.
      if (playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else
      {
         setStatus(PlaylistStatus.SAVING);
         // Replacing loader with the saver means onDestroy skips cancelling it while the status is
         // SAVING.
         loader = new Playlist.PlaylistFile(playlist);
         if (loader != null)
            try
            {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               broadcastPlaylistSaved(filename);
               // Success returns here; an IOException falls through to the error status and
               // broadcast below.
               return;
            }
            catch (java.io.IOException e)
            {
               e.printStackTrace();
            }
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Keeps the in-memory and persisted copies in step; every status change in this class goes
    * through here.
    */
   private void setStatus (PlaylistStatus status)
   {
      this.status = status;
      putStatus(STATUS_KEY, status);
   }

   static Playlist getCurrentPlaylist ()
   {
      return Audioplayer_1585139774_ada2318e18_PlaylistManager.currentPlaylist;
   }

   /**
    * These helpers read only the persisted status, so they need no running instance of the
    * service.
    */
   static boolean isExpanding (android.content.ContextWrapper contextWrapper)
   {
      return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
   }

   static boolean isLoadingOrExpanding (android.content.ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding (android.content.ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate ()
   {
      super.onCreate();
      // Gets an instance of the v4 local broadcast manager
      broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy ()
   {
      // a save in progress is left to finish
      if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isPending() || loader.isRunning()))
         loader.state = Playlist.PlaylistFile.State.CANCELLED;
      // Unlike the loader, the expander is cancelled whatever the status.
      if (expander != null && (expander.isPending() || expander.isRunning()))
         expander.cancel();
      super.onDestroy();
   }

   @Override
   public int onStartCommand (Intent intent, int flags, int startId)
   {
      // If the intent is a request to cancel, stop the loader, the expander and the service.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;
         if (loader != null)
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
         if (expander != null)
            expander.cancel();
         stopSelf();
      }
      // The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
      return super.onStartCommand(intent, flags, startId);
   }

   /* Called on a worker thread. */
   @Override
   protected void onHandleIntent (Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra, the one-day default applies; createLoadIntent always sends 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               Playlist playlist = loadPlaylist(filename, maxAge);
               // Cancellation is checked after loadPlaylist returns and wins over any playlist it
               // produced.
               if (cancelled || (loader != null && loader.isCancelled()) ||
                                (expander != null && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist == null)
               {
                  // report that no playlist was loaded
                  Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // Here the status is whatever loadPlaylist left: STALE, NOT_FOUND,
                  // ERROR_LOADING, or still LOADING when the loader failed.
                  broadcast.putExtra(EXTRA_STATUS, status.name());
                  broadcast.putExtra(EXTRA_FILENAME, filename);
                  broadcaster.sendBroadcast(broadcast);
               }
               else
               {
                  Intent broadcast = new Intent();
                  broadcast.setAction(Audioplayer_1585139774_ada2318e18_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // Stored before sending, so receivers that call getCurrentPlaylist get this
                  // playlist.
                  currentPlaylist = playlist;
                  broadcast.putExtra(EXTRA_FILENAME, filename);
                  broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcaster.sendBroadcast(broadcast);
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND builds on the current playlist; without one it fails at once.
            Playlist overview = getCurrentPlaylist();
            if (overview == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            String overviewId = overview.id; // used for error broadcasts
            // Each resource id defaults to 0 when absent; the four ids are passed to
            // getStringArray below, so callers must supply them all.
            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descrId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving happens only when EXTRA_SAVE is true and the filename is not empty.
            final boolean save = (!"".equals(filename) &&
                  intent.getBooleanExtra(EXTRA_SAVE, false));
            Playlist expandedPlaylist = null;
            if (cancelled)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, overview.id);
               return;
            }
            else if (overview != null)
            {
               Resources res = getResources();
               if (res != null)
               {
                  // The builder reuses the overview's id, title and metadata, and takes its tracks
                  // from four parallel string arrays.
                  expander = new Playlist.PlaylistBuilder(overview.id, overview.title);
                  if (expander != null)
                  {
                     String auxFiles[] = res.getStringArray(filesId);
                     String titles[] = res.getStringArray(titlesId);
                     String descriptions[] = res.getStringArray(descrId);
                     String trackTypes[] = res.getStringArray(typesId);
                     expander.description = overview.description;
                     expander.date = overview.date;
                     expander.author = overview.author;
                     expander.path = overview.folder;
                     expandedPlaylist = expander.addTracks(auxFiles, titles, descriptions, trackTypes).build();
                  }
               }
            }
            // A cancelled build is reported as CANCELLED_EXPANDING even if it produced a playlist.
            if (expander != null && expander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, overviewId);
            }
            else if (expandedPlaylist != null)
            {
               setStatus(PlaylistStatus.EXPANDED);
               // Update the AudioService playlist.
               AudioService.onPlaylistExpanded(overview);
               if (expandedPlaylist != null)
               {
                  final Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // The expanded playlist replaces the overview as the current playlist before the
                  // broadcast.
                  currentPlaylist = expandedPlaylist;
                  broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                  broadcaster.sendBroadcast(broadcast);
               }
               // The save runs after the expanded broadcast and sets its own SAVING, SAVED or
               // ERROR_SAVING status.
               if (save)
                  savePlaylist(expandedPlaylist, filename);
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, overviewId);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // SAVING is set before validation; savePlaylist replaces it with ERROR_SAVING if there
            // is no current playlist or filename.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            this.savePlaylist(getCurrentPlaylist(), filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // handled in onStartCommand
         }
      }
   }
}
