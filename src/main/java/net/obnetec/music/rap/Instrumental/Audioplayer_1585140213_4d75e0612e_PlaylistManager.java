/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and can reject
 * it when it is older than a maximum age. EXPAND builds a fuller playlist from four string-array
 * resources around the currently loaded one, and SAVE writes the loaded playlist to a file. Each
 * step records a PlaylistStatus both on the instance and in private SharedPreferences, so the
 * static helpers can report progress to other components without a service reference. Results go
 * out as local broadcasts, and the loaded playlist sits in a static field shared by every request.
 * CANCEL is acted on in onStartCommand rather than on the worker, so it can reach work that is
 * already running.
 */
package net.obnetec.music.rap.Instrumental;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.obnetec.music.rap.Instrumental.Playlist.PlaylistBuilder;
import net.obnetec.music.rap.Instrumental.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audioplayer_1585140213_4d75e0612e_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "net.obnetec.music.rap.Instrumental.Audioplayer_1585140213_4d75e0612e";
    private static final String PACKAGE_PREFIX = PACKAGE_NAME + ".";

	/**
	 * @return the intentPrefix
	 */
	public static String getActionPrefix() {
		// Every action and broadcast name below is built from this prefix, so it is the common
		// stem for matching them.
		return intentPrefix;
	}

	/**
	 * Ends with a dot; SHARED_PREFERENCES_NAME strips that dot again.
	 */
	private static final String intentPrefix = PACKAGE_PREFIX + 
                            "PlaylistManager" + ".";

	// Extras use a shorter prefix than actions and broadcasts
	private static final String extraPrefix = "net.obnetec.music.rap.Instrumental.PlaylistManager.";

	/**
	 * Actions are compared with equals in onHandleIntent and onStartCommand, so an intent with any
	 * other action is ignored.
	 */
	private static final String ACTION_LOAD = intentPrefix + "action.LOAD";
	private static final String ACTION_SAVE = intentPrefix + "action.SAVE";
	private static final String ACTION_EXPAND = intentPrefix + "action.EXPAND";
	private static final String ACTION_CANCEL = intentPrefix + "action.CANCEL";

	/**
	 * Used on requests and also on the loaded, not-loaded, saved and error broadcasts.
	 */
	private static final String EXTRA_FILENAME = extraPrefix + "extra." + "FILENAME";
	/**
	 * Zero or less turns the age check off. When the extra is absent, onHandleIntent uses one day
	 * instead.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra." + "MAX_AGE_MILLISECS";

	/**
	 * Resource ids of string arrays read by EXPAND. A missing extra yields 0, which getStringArray
	 * cannot resolve, so EXPAND requests must carry all four.
	 */
	private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra." + "TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra." + "FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + 
														"extra." + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + 
														"extra." + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + 
														"extra." + "SAVE_AFTER_EXPANDING";

	/**
	 * Carries PlaylistStatus.name() in error and not-loaded broadcasts so a receiver can tell
	 * which outcome occurred.
	 */
	private static final String EXTRA_STATUS = extraPrefix + "extra." + "STATUS";

	private static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra." + "PLAYLIST_ID";

	private static final String ACTION_PLAYLIST_LOADED = intentPrefix + 
			"broadcast." + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = intentPrefix + 
			"broadcast." + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = intentPrefix + 
			"broadcast." + "PLAYLIST_SAVED";
	private static final String ACTION_ERROR = intentPrefix + "broadcast." + 
															"ERROR";
	private static final String ACTION_PLAYLIST_EXPANDED = intentPrefix + 
			"broadcast." + "PLAYLIST_EXPANDED";

	/**
	 * Equals 86,400,000 ms, the maximum age used when a LOAD intent has no age extra.
	 */
	private static final long MILLISECONDS_PER_DAY = 
											24L * 60L * 60L * 1000L;

    /**
     * setStatus writes under this name and loadStatus reads under it, so both always meet the same
     * preferences file.
     */
    private static final String SHARED_PREFERENCES_NAME = intentPrefix.substring(
    		0, intentPrefix.length() - 1);

    /**
     * The worker thread writes this while onDestroy reads it on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status;

    /**
     * onStartCommand sets this on the main thread and the worker reads it. Nothing shown clears
     * it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;

	/**
	 * Static, so it is shared by every request and instance. EXPAND and SAVE work on whatever the
	 * last successful LOAD or EXPAND stored here.
	 */
	private static Playlist loadedPlaylist;

    /**
     * Holds the most recent PlaylistFile, whether it was used for loading or saving, so CANCEL and
     * onDestroy can mark it cancelled.
     */
    private volatile PlaylistFile loader;

    /**
     * Holds the builder of the current or last EXPAND, so CANCEL and onDestroy can cancel it.
     */
    private volatile PlaylistBuilder expander;

    private LocalBroadcastManager
            broadcastManager;
    
    public Audioplayer_1585140213_4d75e0612e_PlaylistManager() {
        // IntentService uses this name for its worker thread. The status stays UNKNOWN until the
        // first request records one.
        super("Audioplayer_1585140213_4d75e0612e_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
	
	/**
	 * Builds an explicit LOAD request. The max age of 0 disables the staleness check, so a file of
	 * any age is accepted; only intents without the extra get the one-day default.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
        		Audioplayer_1585140213_4d75e0612e_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, playlistFile);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 
    			0L);
    	return intent;
	}

    /**
     * Returns a playlist only when the load finished without cancel or failure and passed the age
     * check. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or, after a
     * cancel or failure, with the status the caller set left in place.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeInMillis) {
        Playlist playlist = null;
    	this.loader = new PlaylistFile();
    	if (loader != null) {
    		try {
                long startTime = System.currentTimeMillis();
    			loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age runs from the file's timestamp to the start of this load. With a max age
                    // of 86,400,000 and a timestamp two days before start, age is 172,800,000 and
                    // the result is STALE. A timestamp after start gives a negative age, which is
                    // also STALE.
                    long age = startTime - loader.timestamp;
                    if (maxAgeInMillis > 0L && (age < 0L || age > maxAgeInMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Send the loaded playlist to AudioService
                        AudioService.onPlaylistLoaded(
                                playlist);
                    }
                }
            } catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
        return playlist;
    }

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Reads the persisted status, so it works from any component without a service instance, and
	 * returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String keyStatus = "STATUS";
        SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(keyStatus)) {
            String statusName = preferences.getString(keyStatus, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) 
            == PlaylistStatus.EXPANDING;
    }
	
    /**
     * These helpers read preferences on every call, so they reflect the last setStatus even after
     * the service has been destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.LOADING 
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.SAVING 
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The current status is what tells the failures apart, for example ERROR_SAVING versus
     * CANCELLED_LOADING. The file name and playlist id are added only when they are non-null.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
		Intent intent = new Intent();
		// Intent Action
		intent.setAction(ACTION_ERROR);
		// Intent category
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status extra
		intent.putExtra(EXTRA_STATUS, this.status.name());
		// Put the fileName extra
		if (fileName != null) {
	    	intent.putExtra(EXTRA_FILENAME, fileName);
		}
		// Put the playlistId extra
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// Broadcast
	    broadcastManager.sendBroadcast(intent);
	}

	private void sendSavedBroadcast(String fileName) {
		// Broadcast playlist saved intent
		Intent intent = new Intent();
		// Intent Action
		intent.setAction(ACTION_PLAYLIST_SAVED);
		// Intent category
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Put the fileName extra
    	intent.putExtra(EXTRA_FILENAME, fileName);
    	// Broadcast it
	    broadcastManager.sendBroadcast(intent);
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty name fails before any disk access, with ERROR_SAVING.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader is replaced by a PlaylistFile wrapping the playlist, so CANCEL and
			// onDestroy see this save rather than an earlier load.
			this.loader = new PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(fileName, null);
				}
			}
		}
	}

	/**
	 * Every change is written through to preferences so the static helpers see it.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		this.status =  playlistStatus;
		saveStatusValue("STATUS", this.status);
	}

	private void saveStatusValue(String key, PlaylistStatus status) {
		SharedPreferences preferences = 
				this.getSharedPreferences(SHARED_PREFERENCES_NAME, 
																MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() blocks until written. setStatus is only reached from onHandleIntent's
				// path, so this runs on the worker thread.
				editor.commit();
			}
		}
	}
	
    @Override
	public void onCreate() {
    	super.onCreate();
        // Must be set before any intent is handled, because every broadcast uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		// Cancel any work in progress
		if (status != PlaylistStatus.SAVING) {
            // A save in progress is left alone, so destroying the service does not interrupt a
            // file being written; a pending or running load is marked cancelled directly.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = PlaylistFile.State.CANCELLED;
            }
        }
		// The builder is cancelled whatever the status is.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
    /**
     * @param loadedPlaylist the loadedPlaylist to set
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audioplayer_1585140213_4d75e0612e_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Asynchronously handles intent requests
     * Handle action requests in the provided background thread with the provided
     * parameters.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is recorded first, so isLoadingOrExpanding is true for the whole load.
            	setStatus(PlaylistStatus.LOADING);
            	final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // Load playlist with 1 day default age
            	final long maxAgeInMillis = 
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
            	// A missing or empty name fails at once with ERROR_LOADING and no file access.
            	if (playlistFile == null || "".equals(playlistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(playlistFile, null);
                } else {
            	    Playlist loadedPlaylist = loadPlaylist(playlistFile, maxAgeInMillis);
		            // Cancellation takes precedence over a result, so even a playlist that loaded
		            // is dropped if any cancel happened meanwhile.
		            if (cancelled || (loader != null && loader.isCancelled()) 
		            		|| (expander != null && expander.isCancelled())) {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
			            sendErrorBroadcast(playlistFile, null);
		            } else if (loadedPlaylist != null) {
		            	if (loadedPlaylist != null) {
                            // Broadcast the loaded playlist
		            		Intent broadcast = new Intent();
		            	    // Intent action
		            	    broadcast.setAction(ACTION_PLAYLIST_LOADED);
		            	    // Intent category
		            	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set loaded playlist
			            	Audioplayer_1585140213_4d75e0612e_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
		            	    broadcast.putExtra(EXTRA_FILENAME, playlistFile);
		            	    // The id is read back from the static field just stored.
		            	    broadcast.putExtra(EXTRA_PLAYLIST_ID, getLoadedPlaylist().id);
		            	    // Broadcast it
		            	    broadcastManager.sendBroadcast(broadcast);
		            	}
	            	    } else {
		            	// Reached for STALE, NOT_FOUND and ERROR_LOADING. It is also reached for a
		            	// load that failed without an exception, where the status is still
		            	// LOADING.
		            	Intent broadcast = new Intent();
	            	    // Intent Action
	            	    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
	            	    // Intent category
	            	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            	    // Status extra
	            	    broadcast.putExtra(EXTRA_STATUS, status.name());
	            	    // Put the fileName extra
	            	    broadcast.putExtra(EXTRA_FILENAME, playlistFile);
	            	    // Broadcast it
	            	    broadcastManager.sendBroadcast(broadcast);
	            	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist unexpandedPlaylist = getLoadedPlaylist();
            	// EXPAND needs an earlier LOAD or EXPAND to have stored a playlist. Otherwise it
            	// reports ERROR_EXPANDING with no extras.
            	if (unexpandedPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		sendErrorBroadcast(null, null);
            		return;
            	}
            	String unexpandedPlaylistId = unexpandedPlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                Playlist expandedPlaylist = null;
                String saveFileName  = intent.getStringExtra(EXTRA_FILENAME);
                // The flag and a non-empty name are both needed. A missing name passes this test
                // ("".equals(null) is false) and then fails in savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(saveFileName) && 
                		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A CANCEL that arrived before the build starts ends the request here.
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, unexpandedPlaylist.id);
                    return;
                } else if (unexpandedPlaylist != null) {
                	Resources resources = this.getResources();
                	if (resources != null) {
                		// The builder keeps the original id and title, copies description, author,
                		// folder and artwork, and takes its tracks from the four arrays.
                		this.expander = new PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
                		if (expander != null) {
	                        String[] files = resources.getStringArray(filesResId);
	                        String[] titles = resources.getStringArray(titlesResId);
	                        String[] descriptions = resources.getStringArray(descriptionsResId);
	                        String[] trackTypes = resources.getStringArray(trackTypesResId);
	                        expander.description = unexpandedPlaylist.description;
	                        expander.author = unexpandedPlaylist.author;
	                        expander.path = unexpandedPlaylist.folder;
	                        expander.artwork = unexpandedPlaylist.artwork;
	                        expandedPlaylist = expander
	                        		.addTracks(files, titles, descriptions, trackTypes)
	                        		.build();
		            	}
                	}
                }
                // A cancel that arrived during the build is caught here.
                if (this.expander != null && this.expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, unexpandedPlaylist.id);
                } else if (expandedPlaylist != null) {
                    // AudioService receives the unexpanded playlist. The static field is then
                    // replaced by the expanded one, so a later SAVE writes the expanded playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Send the unexpanded playlist to the audio service
                    AudioService.onPlaylistExpanded(
	                        unexpandedPlaylist);
                    if (expandedPlaylist != null) {
						// Broadcast playlist expanded intent
						Intent broadcast = new Intent();
                        // Intent action
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						// Intent category
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set loaded playlist
                        Audioplayer_1585140213_4d75e0612e_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
                        // Put the playlistId extra
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, getLoadedPlaylist().id);
                        // Broadcast it
                        broadcastManager.sendBroadcast(broadcast);
					}
                    // The save runs on the same worker thread after the expanded broadcast, so
                    // receivers get EXPANDED before SAVED or the save error.
                    if (saveAfterExpanding) {
                    	savePlaylist(expandedPlaylist, saveFileName);
                    }
	            } else {
		            // Reached when the build produced no playlist.
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
		            sendErrorBroadcast(null, unexpandedPlaylistId);
	            }
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever playlist is currently stored; with none stored, savePlaylist
            	// reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = getLoadedPlaylist();
            	String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, saveFileName);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for each start request before the intent is queued, which lets
		// CANCEL reach work already running on the worker. The flag, the loader and the builder
		// are all marked, so whichever stage is active sees the cancel. The CANCEL intent is still
		// passed on to super and later ignored by onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = PlaylistFile.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Asks the service to stop, which leads to onDestroy cancelling remaining work as
				// described there.
				this.stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }
}
