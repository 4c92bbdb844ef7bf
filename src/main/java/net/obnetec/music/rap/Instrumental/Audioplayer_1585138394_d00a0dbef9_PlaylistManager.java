/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. Each step records its status in a volatile field and in private shared
 * preferences, so the static helpers (getStatus, isLoading, isSaving, isExpanding) can read it
 * from any ContextWrapper even when no instance is running. The playlist that was loaded or
 * expanded is kept in a static field, which getPlaylist, setPendingPlaylist, expand and save all
 * share. Cancel requests act in onStartCommand, before queueing, by setting flags on the active
 * loader or expander; onHandleIntent checks those flags after each long step.
 */
package net.obnetec.music.rap.Instrumental;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585138394_d00a0dbef9_PlaylistManager extends IntentService {
	private static final String MANAGER_NAME = "net.obnetec.music.rap.Instrumental.Audioplayer_1585138394_d00a0dbef9.PlaylistManager";
	private static final String EXTRA_MANAGER_NAME = "net.obnetec.music.rap.Instrumental.PlaylistManager";

	private static final String ACTION_PREFIX = MANAGER_NAME + '.';
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";

	/**
	 * 1000*60*60*24 is 86,400,000 ms, which fits in an int without overflow. It applies only when
	 * a load intent lacks the max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24
																				// hours
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_MANAGER_NAME + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_MANAGER_NAME + ".extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_MANAGER_NAME + ".extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_MANAGER_NAME
			+ ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_MANAGER_NAME + ".extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_MANAGER_NAME
			+ ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_MANAGER_NAME + ".extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_MANAGER_NAME + ".extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_MANAGER_NAME
			+ ".extra.TRACK_TYPES_RES_ID";
	private static final String PREFS = MANAGER_NAME;
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static so the playlist outlives each service instance; it is written after a successful load
	 * or expand and by setPendingPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistFile loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Puts a max age of 0, which makes loadPlaylist accept a saved file of any age.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent load = new Intent(ACTION_LOAD, null, c,
				Audioplayer_1585138394_d00a0dbef9_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return load;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. If the file
	 * is stale, missing or unreadable, the status is set to match. Example: with maxAge 86,400,000
	 * and a file 90,000,000 ms old, age > maxAge, so the status is set to STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			PlaylistStatus status;
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward its age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// A negative age (a timestamp later than now) is rejected unless maxAgeMillis
					// is 0 or less, which turns the check off.
					if ((maxAgeMillis <= 0)
							|| ((age >= 0) && (age <= maxAgeMillis))) {
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				return p;
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}

		return p;
	}
	
	/**
	 * Enum.valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent bc = new Intent();
		bc.setAction(BROADCAST_PLAYLIST_SAVED);
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(bc);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent bc = new Intent();
		bc.setAction(BROADCAST_ERROR);
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status name so receivers can tell which step failed.
		bc.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bc.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bc.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(bc);
	}

	private void saveStatus(
			String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made right after setStatus sees
				// the new value.
				edit.commit();
			}
		}
	}

	/**
	 * Lets a caller supply the playlist that a later SAVE or EXPAND intent will use.
	 */
	static void setPendingPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null filename or an empty filename sets ERROR_SAVING and broadcasts an
	 * error without touching any file.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(p);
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

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	public Audioplayer_1585138394_d00a0dbef9_PlaylistManager() {
		super("Audioplayer_1585138394_d00a0dbef9_PlaylistManager");
	}

	/***
	 * get the current playlist that is being managed by the PlaylistManager
	 * @return the current playlist
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		// EXPANDING counts as both loading and saving here, and isSaving counts it as well.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone; only a pending or running load is marked cancelled before
		// the service goes away.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancel that arrives during the load overrides any result, so a playlist that
				// loaded successfully is still dropped.
				if (cancelled || ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent loaded = new Intent();
						loaded.setAction(BROADCAST_PLAYLIST_LOADED);
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers that call getPlaylist get this
						// playlist.
						currentPlaylist = playlist;
						loaded.putExtra(EXTRA_FILENAME, filename);
						loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loaded);
					}
					return;
				}
				// The status extra lets receivers tell STALE from NOT_FOUND or ERROR_LOADING.
				Intent loadFailed = new Intent();
				loadFailed.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				loadFailed.addCategory(Intent.CATEGORY_DEFAULT);
				loadFailed.putExtra(EXTRA_STATUS, status.name());
				loadFailed.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(loadFailed);
				return;
			}
			// Builds a new playlist from the current one plus the tracks named in four
			// string-array resources whose ids come in the extras.
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist src = currentPlaylist;
				if (src != null) {
					final String id = src.id;
					Playlist dst = null;
					// Each resource id defaults to 0, which is not a valid id, so
					// Resources.getStringArray throws NotFoundException unless all four extras are
					// set.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					final int titlesId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test; if saving is then requested, savePlaylist
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, src.id);
						return;
					} else if (src != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistBuilder(src.id, src.title);
							if (expander != null) {
								final String files[] = r
										.getStringArray(filesId), titles[] = r
										.getStringArray(titlesId), descriptions[] = r
										.getStringArray(descriptionsId), trackTypes[] = r
										.getStringArray(trackTypesId);
								// The builder starts from the source's folder, titles,
								// descriptions and track types, and addTracks then appends the
								// tracks from the resources.
								expander.path = src.folder;
								expander.titles = src.titles;
								expander.descriptions = src.descriptions;
								expander.trackTypes = src.trackTypes;
								dst = expander.addTracks(files, titles, descriptions,
												trackTypes)
										.build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					if (dst != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(src);
						if (dst != null) {
							Intent expanded = new Intent();
							expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so a later SAVE writes it.
							currentPlaylist = dst;
							expanded.putExtra(EXTRA_PLAYLIST_ID, dst.id);
							broadcaster.sendBroadcast(expanded);
						}
						if (saveAfterExpanding) {
							savePlaylist(dst, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or sets ERROR_SAVING if its input is rejected.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for each start request before the intent is queued, so a cancel
	 * reaches a load or expand that is already running. The cancelled flag is never reset, so
	 * later intents handled by this instance count as cancelled. The cancel intent is still passed
	 * to super and queued, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
