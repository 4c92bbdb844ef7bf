/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and onHandleIntent picks the work by the intent's action. Each step records progress through
 * setStatus, which keeps the status in a field and also writes its name to private shared
 * preferences, so static helpers such as readStatus and isLoading can query it from any context.
 * Results go out as local broadcasts that carry the filename, the playlist ID or the status name.
 * The loaded or expanded playlist is kept in a static field, so an expand or save request works on
 * whatever an earlier load or expand left there. Cancel requests are caught in onStartCommand on
 * the calling thread and flag the running loader and expander.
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

/**
 * Handles loading, expanding, and saving of playlists on the
 * {@link IntentService} worker thread.
 */
public class Audioplayer_1585139299_30be8b6cc3_PlaylistManager extends IntentService {
	 /**
	  * The volatile fields are shared between the main thread, which runs onStartCommand and
	  * onDestroy, and the worker thread, which runs onHandleIntent.
	  */
	 private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	 /**
	  * Holds the most recent file loader or saver, because savePlaylist also replaces it;
	  * onDestroy therefore checks status so that it does not cancel a save in progress.
	  */
	 private volatile Playlist.PlaylistFile loader;
	 private volatile Playlist.PlaylistBuilder expander;
	 private LocalBroadcastManager broadcaster;
	 /**
	  * Static, so the playlist outlives this service instance and is shared through getPlaylist
	  * and setPlaylist; in this class it is replaced only after a successful load or expand, or by
	  * setPlaylist.
	  */
	 private static Playlist currentPlaylist;
	 /**
	  * Set by a cancel request and never cleared, so for the rest of this instance's life every
	  * later load reports CANCELLED_LOADING and every later expand of an existing playlist stops
	  * early.
	  */
	 private volatile boolean cancelled;

	 // Intent actions and extras
	 private static final String ACTION_PREFIX
	   = "net.obnetec.music.rap.Instrumental.Audioplayer_1585139299_30be8b6cc3.PlaylistManager.";
	 private static final String ACTION_LOAD
	   = ACTION_PREFIX+"action.LOAD";
	 private static final String ACTION_EXPAND
	   = ACTION_PREFIX+"action.EXPAND";
	 private static final String ACTION_SAVE
	   = ACTION_PREFIX+"action.SAVE";
	 private static final String ACTION_CANCEL
	   = ACTION_PREFIX+"action.CANCEL";
	 private static final String EXTRA_PREFIX
	   = "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.";
	 private static final String EXTRA_FILENAME
     = EXTRA_PREFIX+"FILENAME";
	 /** The age of the playlist file in milliseconds beyond which it is
	   * reported as stale instead of being loaded. 0 disables the age check. */
    private static final String EXTRA_MAX_AGE_MILLISECS
    = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
  /**
   * Resource IDs of the string arrays that an expand request appends as new tracks; each one
   * defaults to 0 when absent.
   */
  private static final String EXTRA_FILES_RES_ID
  = EXTRA_PREFIX+"FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID
  = EXTRA_PREFIX+"TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID
  = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID
  = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
	 = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";

	 // Shared preferences holding the current status
	 private static final String PREFS_NAME
	  = "net.obnetec.music.rap.Instrumental.Audioplayer_1585139299_30be8b6cc3.PlaylistManager";
	 /**
	  * The status is stored under this key as its enum name.
	  */
	 private static final String STATUS_KEY = "STATUS";

	 // Parameters for broadcasts
	 private static final String BROADCAST_PREFIX
	  = "net.obnetec.music.rap.Instrumental.Audioplayer_1585139299_30be8b6cc3.PlaylistManager.broadcast.";
	 public static final String ACTION_BROADCAST_LOADED
	  = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	 public static final String ACTION_BROADCAST_NOT_LOADED
	  = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	 public static final String ACTION_BROADCAST_EXPANDED
	  = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	 public static final String ACTION_BROADCAST_SAVED
	  = BROADCAST_PREFIX+"PLAYLIST_SAVED";
	 public static final String ACTION_BROADCAST_ERROR
	  = BROADCAST_PREFIX+"ERROR";
 	 public static final String EXTRA_PLAYLIST_ID
	  = "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.PLAYLIST_ID";
	 public static final String EXTRA_STATUS
	  = "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.STATUS";

	 public static String getActionPrefix() {
		 return ACTION_PREFIX;
	 }

	 /** Creates an intent that makes this service load the playlist
	   * from the given file. */
	  static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(
        ACTION_LOAD,
        null,
        context,
        Audioplayer_1585139299_30be8b6cc3_PlaylistManager.class
      );
      intent.putExtra(
        EXTRA_FILENAME,
        filename
			);
      // Passing 0 turns off the age check in loadPlaylist, so a load started through this intent
      // accepts a file of any age; without this extra, onHandleIntent would fall back to one day.
      intent.putExtra(
        EXTRA_MAX_AGE_MILLISECS,
        0L
      );
      return intent;
  }

  // Loads the playlist from the given file, unless it is older than maxAgeMillis.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	    // Stays null for a stale, missing, unreadable, cancelled or failed load; only the fresh
	    // case returns a playlist.
	    Playlist playlist = null;
      loader = new Playlist.PlaylistFile();
      if (loader != null) {
      	try {
          // Taken before the load, so the age is measured from when reading started, not from when
          // it finished.
          long now = System.currentTimeMillis();
          loader.load(this, filename);
          if (!loader.isCancelled() && !loader.isFailed()) {
            long ageMillis = (now - loader.timestamp);
            // Example: with maxAgeMillis at 86,400,000 (one day), a file stamped 90,000,000 ms
            // before now is stale. A negative age, meaning a timestamp later than now, is also
            // stale, and a maxAgeMillis of 0 skips the check.
            if ((maxAgeMillis > 0L) &&
              ((ageMillis < 0L) || (ageMillis > maxAgeMillis))
            ) {
              setStatus(PlaylistStatus.STALE);
            }
            else {
              playlist = loader.getPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
              // AudioService is told before onHandleIntent sends the loaded broadcast.
              AudioService.onPlaylistLoaded(playlist);
            }
          }
      	}
      	catch (FileNotFoundException e) {
      		setStatus(PlaylistStatus.NOT_FOUND);
      	}
      	catch (IOException e) {
      		e.printStackTrace();
      		setStatus(PlaylistStatus.ERROR_LOADING);
      	}
      }
      return playlist;
  }

	/**
	 * Every status change goes through here, so the field and the stored preference stay in step;
	 * the broadcast methods read the field.
	 */
	private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(STATUS_KEY, status);
  }

	private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, or a null or empty filename, fails without creating a loader.
    if ((playlist == null) ||
        (filename == null) || ("".equals(filename))
    ) {
    	setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      // SAVING is set before the loader is replaced, so that onDestroy sees a save in progress and
      // leaves this loader alone.
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistFile(playlist);
      if (loader != null) {
    	  try {
    		  loader.save(this, filename);
    		  setStatus(PlaylistStatus.SAVED);
    		  broadcastPlaylistSaved(filename);
    	  } catch (IOException e) {
    		  e.printStackTrace();
        	  setStatus(PlaylistStatus.ERROR_SAVING);
    		  broadcastError(filename, null);
    	  }
      }
    }
	}

	private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
	}

	/** Broadcasts an error which occurred while either loading, expanding, or saving
	 * a playlist.
	 * @param filename - the name of the playlist file.
	 *                   Leave this null for expansion errors.
	 * @param playlistId - the ID of the playlist associated with the error.
	 *                     Leave this null for saving and loading errors. */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reads the status field, so callers must set the failing status before calling this.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

	/**
	 * commit writes synchronously on the worker thread, so a readStatus call made after this
	 * returns sees the new value.
	 */
	private void saveStatus(String statusKey, PlaylistStatus status) {
    SharedPreferences sharedPrefs
      = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPrefs != null) {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null) {
        editor.putString(statusKey, status.name());
        editor.commit();
      }
    }  	
  }

	/**
	 * The name passed to super names the worker thread.
	 */
	public Audioplayer_1585139299_30be8b6cc3_PlaylistManager() {
		super("Audioplayer_1585139299_30be8b6cc3_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
 		// Must be set before onHandleIntent runs, since every broadcast method sends through it.
 		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while saving, so a save interrupted by destruction is not
		// flagged as cancelled; the expander is cancelled whatever the status.
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}

		if ((expander != null) &&
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs
				= context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((sharedPrefs != null) &&
				sharedPrefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(
					sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())
			);
		}
		return status;
	}

	/**
	 * Counts EXPANDING as loading, so during an expand isLoading and isExpanding both return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				||
				(status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Also returns true for EXPANDING, so during an expand isLoading, isExpanding and isSaving all
	 * return true.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				||
				(status == PlaylistStatus.EXPANDING);
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Runs on the main thread for every start request, before the intent is queued, which lets a
	 * cancel reach a load or expand already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					// Setting the loader's state directly is how a load is flagged; onHandleIntent
					// then reports CANCELLED_LOADING after loadPlaylist returns.
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which again cancels any loader or expander that is
				// still running or pending.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is set before the filename is checked, so an empty request still passes
			// through LOADING on its way to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			final long maxAgeMillis
              = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked only after the load ends, so a cancel that arrives mid-load ends in
				// CANCELLED_LOADING even when a playlist was read, and it wins over a stale or
				// not-found status. expander keeps the builder from any earlier expand, so its
				// cancelled flag counts here too.
				if (cancelled || (
					(loader != null) && (loader.isCancelled()))
					||
					((expander != null) && (expander.isCancelled()))
				) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else  if (playlist == null) {
					// The status extra carries the outcome set by loadPlaylist, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_BROADCAST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				}
				else if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_BROADCAST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		      currentPlaylist = playlist;
		      loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(loadedIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion builds on the playlist left by an earlier load or expand; if there is
			// none, it fails at once.
			final Playlist playlist = currentPlaylist;
			final String existingId;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				existingId = playlist.id;
				final int filesResId
					= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId
					= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId
					= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId
					= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, which leaves savePlaylist to report
				// ERROR_SAVING if a save was requested.
				final boolean saveAfterExpanding
					= (!"".equals(filename)) &&
					  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder starts from the existing ID and title, copies the
						// description, author, folder and date, and then appends the four resource
						// arrays.
						expander = new Playlist.PlaylistBuilder(
								playlist.id,
								playlist.title
						);
						if (expander != null) {
							// All four resource-ID extras must be set, because a missing one
							// leaves 0, which getStringArray rejects with
							// Resources.NotFoundException.
							String[] newFiles
									= resources.getStringArray(filesResId);
							String[] newTitles
									= resources.getStringArray(titlesResId);
							String[] newDescriptions
									= resources.getStringArray(descriptionsResId);
							String[] newTrackTypes
									= resources.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.path = playlist.folder;
							expander.date = playlist.date;
							newPlaylist = expander
									.addTracks(newFiles, newTitles, newDescriptions, newTrackTypes)
									.build();
						}
					}
				}
				// A cancel during building takes priority over a built playlist.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existingId);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (newPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_BROADCAST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the static one before the broadcast is
						// sent, so receivers that call getPlaylist see the new playlist.
						currentPlaylist = newPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(expandedIntent);
					}
					// The save runs after the expanded broadcast on the same worker thread and
					// ends in SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, existingId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is set here and again in savePlaylist unless the input is invalid.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
}
