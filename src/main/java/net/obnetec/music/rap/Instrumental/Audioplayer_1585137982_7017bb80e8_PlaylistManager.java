/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * the volatile field and in private shared preferences, so the static isLoading, isExpanding and
 * isSaving checks read the persisted value and need no running instance. A successful load or
 * expansion stores its result in the static current playlist, which later expand and save requests
 * read, so a load has to succeed before those requests have anything to work on. Cancel requests
 * are acted on in onStartCommand, before they reach the queue, by flagging the current loader and
 * expander.
 */
package net.obnetec.music.rap.Instrumental;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585137982_7017bb80e8_PlaylistManager extends IntentService {

	/**
	 * Last status passed to setStatus; volatile because the worker thread writes it while
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	public static final String ACTION_LOAD
		= getPrefix() + "action.LOAD";
	
	public static final String ACTION_EXPAND
	= getPrefix() + "action.EXPAND";
	
	public static final String ACTION_SAVE
	= getPrefix() + "action.SAVE";
	
	/**
	 * Acted on in onStartCommand; by the time onHandleIntent sees it, nothing is left to do.
	 */
	public static final String ACTION_CANCEL
	= getPrefix() + "action.CANCEL";

	// filename of the playlist
	public static final String EXTRA_FILENAME
		= "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.FILENAME";

	// maximum age in milliseconds of a playlist file before it counts as stale
	public static final String EXTRA_MAX_AGE_MILLISECS
		= "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * String-array resource IDs read by ACTION_EXPAND; each defaults to 0 when absent, and the
	 * four arrays are passed together to addTracks.
	 */
	public static final String EXTRA_FILES_RES_ID 
		= "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID
		= "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID
		= "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	
	public static final String EXTRA_TRACK_TYPES_RES_ID
		= "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string; the expanded playlist is then
	 * saved under that name.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING
		= "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String BROADCAST_PLAYLIST_LOADED
		= getPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Carries EXTRA_FILENAME and EXTRA_STATUS with whatever status loadPlaylist left, such as
	 * STALE or NOT_FOUND.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
		= getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED
		= getPrefix() + "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED
		= getPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Carries EXTRA_STATUS and, when known, EXTRA_FILENAME or EXTRA_PLAYLIST_ID.
	 */
	public static final String BROADCAST_ERROR
		= getPrefix() + "broadcast.ERROR";
	
	public static final String EXTRA_PLAYLIST_ID
		= "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Preferences key under which the status is persisted.
	 */
	public static final String STATUS
		= "STATUS";
	
	public static final String EXTRA_STATUS 
		= "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.STATUS";
	
	/**
	 * Static so it outlives each service instance; later expand and save requests read it.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * PlaylistFile of the latest load or save; volatile because cancel paths on the main thread
	 * set its state.
	 */
	private volatile Playlist.PlaylistFile loader;
	
	/**
	 * Builder of the latest expansion, kept so a cancel can reach it while it runs.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * The preferences file used by getStatus and saveStatus is this same prefix without the
	 * trailing dot.
	 */
	public static String getPrefix() {
		return "net.obnetec.music.rap.Instrumental.Audioplayer_1585137982_7017bb80e8.PlaylistManager.";
	}
	
	/**
	 * The name given to super becomes the name of the worker thread.
	 */
	public Audioplayer_1585137982_7017bb80e8_PlaylistManager() {
		super("Audioplayer_1585137982_7017bb80e8_PlaylistManager");
	}

	/**
	 * Max age 0 makes loadPlaylist accept the file whatever its age; without the extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1585137982_7017bb80e8_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
			(long)0);
		return intent;
	}

	/**
	 * Assigned in onCreate, so the broadcast helpers work only after it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Reads the persisted status, falling back to UNKNOWN when none was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// get the shared preferences for this type of object
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
			"net.obnetec.music.rap.Instrumental.Audioplayer_1585137982_7017bb80e8.PlaylistManager", 
				Context.MODE_PRIVATE);
	
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * commit writes synchronously, so a getStatus call straight afterwards sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
			"net.obnetec.music.rap.Instrumental.Audioplayer_1585137982_7017bb80e8.PlaylistManager", 
			Context.MODE_PRIVATE);
			
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putString(key, status.name());
					editor.commit();
				}
			}
	}

	/**
	 * Keeps field and preferences in step; broadcastError reads the field, so callers set the
	 * status before reporting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(broadcast);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as saving as well, because an expansion with EXTRA_SAVE_AFTER_EXPANDING
	 * goes on to save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		
	}
	
	/**
	 * The loader object also performs saves, so it is left alone while SAVING to let the file
	 * write finish.
	 */
	@Override
	public void onDestroy() {
		// only abort the loader if we're not saving
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent; createLoadIntent always sets it
				// to 0.
				long maxAgeMillisecs 
					= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);
				// A null or empty name ends in ERROR_LOADING without touching storage.
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// The cancel flag, a cancelled loader or a cancelled expander left from an
					// earlier request each send the result down the cancelled path, even when a
					// playlist was read.
					if (!cancelled 
						&& (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(fileName, playlist);
						}
						else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}				
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expansion builds on the current playlist, so it ends in ERROR_EXPANDING when
				// nothing has been loaded yet.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName 
						= intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion is requested only when the name is not the empty
					// string.
					boolean save = 
						!"".equals(fileName) 
						? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						: false;
					
					// A cancel that arrived before building starts skips the resource reads
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder copies id, title, description, author, folder and
							// artwork from the current playlist, then appends the tracks from the
							// four resource arrays.
							expander 
								= new Playlist.PlaylistBuilder(
									currentPlaylist.id, 
									currentPlaylist.title);
							if (expander != null) {
								String[] files = 
									resources.getStringArray(filesResId);
								String[] titles =
									resources.getStringArray(titlesResId);
								String[] descriptions = 
									resources.getStringArray(descriptionsResId);
								String[] types =
									resources.getStringArray(trackTypesResId);
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.path = currentPlaylist.folder;
								expander.artwork = currentPlaylist.artwork;
								playlist 
									= expander
										.addTracks(files, titles, descriptions, types)
										.build();
							}
						}
					}
					// A builder cancelled mid-build reports CANCELLED_EXPANDING even if build
					// returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(currentPlaylist);					
							// Broadcasting replaces the current playlist with the expanded one
							// before any save runs.
							broadcastPlaylistExpanded(playlist);
							if (save) {
								savePlaylist(playlist, fileName);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}					
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,  null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; savePlaylist reports ERROR_SAVING when there
				// is none.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String fileName
					= intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the file loads and is fresh enough; a cancelled or failed
	 * load returns null and leaves the status untouched, while missing files and other IO errors
	 * set NOT_FOUND and ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, 
			long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			// Taken before loading, so the time spent reading does not count toward the age.
			long now = System.currentTimeMillis();
			try {
				loader.load(this, playlistFilename);
				if (loader.isCancelled() || loader.isFailed()) {
					playlist = null;
				}
				else {
					long age = now - loader.timestamp;
					// A max age of 0 or less disables the check; otherwise, with a one-day limit
					// of 86,400,000 ms, a file 90,000,000 ms old is STALE, and a negative age from
					// a future timestamp is STALE too.
					if (maxAgeMilliseconds <= 0
						|| age >= 0 && age <= maxAgeMilliseconds) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Sets the current playlist before sending, so receivers that call getCurrentPlaylist see the
	 * new one.
	 */
	private void broadcastPlaylistLoaded(final String filename,
		final Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			// remember the loaded playlist
			setCurrentPlaylist(playlist);

			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcast);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
			setCurrentPlaylist(playlist);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);				
			broadcaster.sendBroadcast(broadcast);
		}
	}
	
	/**
	 * Replaces the loader with one wrapping the playlist, so a cancel during the save reaches it;
	 * a null playlist, a null or empty name, or an IO error all end in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, 
			String playlistFileName) {
		if (playlist != null && playlistFileName != null 
				&& !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlistFileName);

					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFileName);
					// Returning here skips the error report that every other path falls through
					// to.
					return;						
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);		
	}

	
	/**
	 * Runs on the main thread as each request arrives, so a cancel reaches the loader or expander
	 * working on the worker thread right away; stopSelf then leads to onDestroy, which flags them
	 * again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// cancel loading or expanding
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
