/*
 * Shows a bundled audio playlist in a list, drives playback through a bound player service, and
 * mirrors that service's state in a seek bar, time labels, a title label and play/pause, shuffle
 * and repeat controls. The playlist is built straight from resource arrays, or, when it is
 * expandable, loaded or rebuilt by a separate playlist manager service whose results come back as
 * local broadcasts handled by PlaylistManagerReceiver. Binding and receiver registration happen in
 * onStart and are undone in onStop, so player broadcasts reach the screen only while it is
 * started. Shuffle and repeat modes persist in named shared preferences, while the scroll position
 * persists in the activity's own preferences. A per-item context menu sets ringtone, notification
 * or alarm sounds after a write-settings and storage-permission round trip, shares track text,
 * manages cached copies and opens a track-info dialog fed by background metadata tasks.
 */
package net.obnetec.music.rap.Instrumental;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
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
 * The playlist adapter is given this activity three times (see refreshPlaylistView), so row taps
 * arrive in onItemClick and long presses in onCreateContextMenu, while the transport and mode
 * buttons wired in onCreate arrive in onClick.
 */
public class Audioplayer_1585139299_30be8b6cc3 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Reconciles the cache service's records with the current playlist off the main thread: it
     * checks that files behind pinned or downloaded entries still exist, starts queued downloads
     * when auto-download is allowed, and writes the live playback state of the current track. It
     * returns true when any record was changed, and only then does onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * doInBackground and onPostExecute dereference this field without a null check, so it has
         * to be assigned before execute is called.
         */
        Audioplayer_1585139299_30be8b6cc3 activity;

        @Override
        protected Boolean doInBackground(Void... nothings) {

            // Set whenever a cache record is modified below; the final value decides whether the
            // list is redrawn.
            boolean changed = false;

            Playlist playlist = activity.playlist;

            // With no playlist or no bound cache service there is nothing to reconcile, and the
            // task returns false.
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // Both connection flags are read once per run, so every item in one pass is judged
                // by the same cache and auto-download availability.
                final boolean cacheEnabled = ConnectionState.isCacheAvailable();
                final boolean streamAheadEnabled = ConnectionState.canAutoDownload();

                // When the player service is bound, the loop also tracks which item is playing;
                // the else branch further down only verifies files.
                if (activity.audioService != null) {
                    // If the service holds a different playlist, the current item is taken as
                    // AudioItem.empty() instead of the service's item, so the per-item comparison
                    // is made against that empty item.
                    boolean forCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = !forCurrentPlaylist ?
                            AudioItem.empty()
                            :
                            activity.audioService.getCurrentItem();

                    final int n = activity.playlist.size();

                    // Cancellation is checked before each item, so cancel(true) from onStop ends
                    // the pass between items rather than after the whole list.
                    for (int i = 0; ((i < n) && (!isCancelled())); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        // Null slots in the playlist are skipped and leave no record behind.
                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;
                        boolean isCurrentAudioItem = audioItem.isSameAs(currentAudioItem);

                        // Items the cache service has never seen are left alone; only known
                        // records are reconciled.
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(url);

                            // A pinned entry stays pinned only if caching is available and its
                            // cached file is still on disk; otherwise it is unpinned.
                            if (item.pinned) {
                                boolean fileExists = false;

                                // When the cache is unavailable, fileExists stays false, so for
                                // example a pinned item with fileName "x.dat" is unpinned even
                                // though the file itself may still exist.
                                if (cacheEnabled) {
                                    if ((item.fileName != null) && (item.fileName.length() > 0)) {
                                        String cachePath =
                                                activity.audioCacheService.getCachedPath(item.fileName);
                                        File f = new File(cachePath);
                                        fileExists = f.exists();
                                    }
                                }

                                if (!fileExists) {
                                    activity.audioCacheService.setItemPinned(url, false);
                                    changed = true;
                                }

                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded but unpinned entry is pinned if its file exists, or
                                // reset to NONE if it does not; either outcome counts as a change.
                                boolean fileExists = false;

                                if (cacheEnabled) {
                                    if ((item.fileName != null) && (item.fileName.length() > 0)) {
                                        String cachePath =
                                                activity.audioCacheService.getCachedPath(item.fileName);
                                        File f = new File(cachePath);
                                        fileExists = f.exists();
                                    }
                                }

                                if (fileExists) {
                                    activity.audioCacheService.setItemPinned(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // The state read here decides between starting a queued download and
                            // clearing a stale playback marker.
                            CacheItem.CacheState itemState = item.state;

                            // Queued items are fetched only when auto-download is allowed, and
                            // only if the item is cacheable and not a live stream, since a live
                            // stream has no fixed length to store.
                            if (streamAheadEnabled && (itemState == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if (((itemState == CacheItem.CacheState.PLAYING) ||
                                    (itemState == CacheItem.CacheState.STREAMING)) &&
                                    (!forCurrentPlaylist || !isCurrentAudioItem)) {
                                // An entry still marked PLAYING or STREAMING that is not the
                                // service's current item of this playlist is downgraded to
                                // STOPPED, so only one row shows as active.
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item gets its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped service leaves the record
                        // as it is.
                        if (forCurrentPlaylist && isCurrentAudioItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player service only the file checks run; playback markers
                    // are not touched because there is no service to compare against.
                    final int n = activity.playlist.size();

                    for (int i = 0; ((i < n) && (!isCancelled())); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;

                        // Unknown URIs are skipped before getCacheItem is called on them.
                        if (!activity.audioCacheService.hasItem(url)) {
                            continue;
                        }

                        CacheItem item = activity.audioCacheService.getCacheItem(url);

                        // Same rule as in the first loop: a pinned item whose file is missing, or
                        // whose cache is unavailable, is unpinned.
                        if (item.pinned) {
                            boolean fileExists = false;

                            if (cacheEnabled) {
                                if ((item.fileName != null) && (item.fileName.length() > 0)) {
                                    String cachePath =
                                            activity.audioCacheService.getCachedPath(item.fileName);
                                    File f = new File(cachePath);
                                    fileExists = f.exists();
                                }
                            }

                            if (!fileExists) {
                                activity.audioCacheService.setItemPinned(url, false);
                                changed = true;
                            }

                        } else {
                            // Same rule as in the first loop: a downloaded item is pinned when its
                            // file exists, otherwise its status returns to NONE.
                            if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;

                                if (cacheEnabled) {
                                    if ((item.fileName != null) && (item.fileName.length() > 0)) {
                                        String cachePath =
                                                activity.audioCacheService.getCachedPath(item.fileName);
                                        File f = new File(cachePath);
                                        fileExists = f.exists();
                                    }
                                }

                                if (fileExists) {
                                    activity.audioCacheService.setItemPinned(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task or a pass with no changes leaves the list untouched, avoiding a
            // needless full rebind of every row.
            if ((!isCancelled()) && (result)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives the player service's local broadcasts (state, position, now-playing text, track
     * change, error) and updates the controls; it is registered in onStart and unregistered in
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service is playing another playlist, so a different
            // screen's playback never alters these controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("net.obnetec.music.rap.Instrumental.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.STATE");
                // The player-type extra is read here but its value is not used in the handling
                // below.
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // Enum.valueOf requires the STATE extra to be the exact name of a PlaybackState
                // constant; any other non-null string throws IllegalArgumentException and a
                // missing extra throws NullPointerException.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState
                        .valueOf(state);

                switch (playbackState) {
                    // Preparing shows the new title, switches to the pause button and rewinds the
                    // seek bar and elapsed label to zero while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        // startBlinking halts the blink timer and leaves the elapsed label
                        // visible, undoing any flashing left over from a pause.
                        startBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // onStop sets seekBar to null, so it is looked up again here before being
                    // reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();

                        // After a stop the title is cleared unless it already shows the no-track
                        // text, so a finished track's name does not linger.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Playing:
                        // refreshPlaybackUi reads duration and position from the service and
                        // schedules the once-a-second progress updates.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;

                    // Paused keeps the current position and starts the blink timer so the elapsed
                    // label flashes until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row indicators follow the service; this
                // assumes onCreate has already set recyclerView.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.obnetec.music.rap.Instrumental.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are in the same units as the seek bar's max, which
                // refreshPlaybackUi sets from the service duration, so the value is applied
                // directly and formatted for the label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.obnetec.music.rap.Instrumental.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("net.obnetec.music.rap.Instrumental.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("net.obnetec.music.rap.Instrumental.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text falls back to the no-track string.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // While the service is stopped, a non-empty now-playing text is blanked unless
                    // the title currently shows the no-track string, matching the Stopped branch
                    // above.
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.obnetec.music.rap.Instrumental.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.obnetec.music.rap.Instrumental.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a broadcast without a message leaves the
                // title unchanged.
                String errorText = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.obnetec.music.rap.Instrumental.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.obnetec.music.rap.Instrumental.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles replies from the playlist manager service for load, expand, save and error; the
     * loaded playlist is picked up from the manager's static getPlaylist rather than from the
     * intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.obnetec.music.rap.Instrumental.Audioplayer_1585139299_30be8b6cc3.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist field is replaced, so the comparison is against the
                // playlist this screen showed before the reload; a service with no playlist also
                // counts as playing this one.
                boolean playingThisPlaylist = false;

                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();

                    playingThisPlaylist = (p == null) || (p.isSamePlaylist(playlist));
                }

                // Modes are read first because getShuffleMode and getRepeatMode come from
                // preferences, falling back to the current playlist, and are then applied to the
                // loaded playlist so the user's choice beats whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1585139299_30be8b6cc3_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current track over to the loaded
                    // list, matching by item and then by URI, before anything else uses it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The freshly loaded playlist, now carrying the preferred modes, is written
                    // back through the manager's SAVE action.
                    savePlaylist();

                    // playingThisPlaylist can be true only when audioService was non-null, so the
                    // service is guaranteed here.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    refreshPlaybackUi();

                    // If playback is paused on this playlist, the elapsed label goes back to
                    // blinking after the UI refresh.
                    if ((audioService != null) &&
                            (isPlayingPlaylist()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("net.obnetec.music.rap.Instrumental.Audioplayer_1585139299_30be8b6cc3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist: rebuild it from the resource arrays; the result
                // arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("net.obnetec.music.rap.Instrumental.Audioplayer_1585139299_30be8b6cc3.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same check as for a load: true when the service has no playlist or holds this
                // one.
                boolean playingThisPlaylist =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        (audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Unlike a load, the playlist is not saved here, because expandPlaylist already
                // asked the manager to save after expanding.
                Playlist loadedPlaylist = Audioplayer_1585139299_30be8b6cc3_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }

                // The refresh animation stops even when no playlist came back, so the menu never
                // spins forever.
                stopRefreshAnimation();
            } else if ("net.obnetec.music.rap.Instrumental.Audioplayer_1585139299_30be8b6cc3.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("net.obnetec.music.rap.Instrumental.Audioplayer_1585139299_30be8b6cc3.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
                    // ERROR_EXPANDING changes the UI, by stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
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
     * Keys for the saved-instance bundle, covering the track-info dialog, the refresh-menu flags
     * and the title text.
     */
    private final static String LAST_BAD7_HTML = "LastBad7Html";
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keys for shuffle and repeat modes in the named preferences file returned by getPrefs.
     */
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Name of the shared preferences file holding the shuffle and repeat modes; the scroll keys
     * below go to the activity's own preferences from getPreferences instead.
     */
    private static final String PREFS_NAME = "net.obnetec.music.rap.Instrumental.AudioActivity";

    /**
     * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK are written by saveScrollPosition;
     * AUTO_PLAY_TRACK and FROM_NOTIFICATION are read from the launching intent; STATUS_TEXT is a
     * bundle key.
     */
    private final static String LIST_INDEX = "listIndex";
    private final static String PLAYER_STATE = "playerState";
    private final static String CURRENT_TRACK = "currentTrack";
    private final static String FROM_NOTIFICATION = "fromNotification";
    private final static String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private final static String STATUS_TEXT = "StatusText";

    /**
     * File name the playlist manager loads from and saves to; PLAYLIST_PATH is the builder path
     * and also the asset folder used for track info when no playlist is loaded.
     */
    private static final String PLAYLIST_FILE_NAME = "Audioplayer_1585139299_30be8b6cc3_playlist.json";
    private static final String PLAYLIST_PATH = "Audioplayer_1585139299_30be8b6cc3/playlist_3";
    /**
     * Extras sent to the player service; TRACK_INDEX selects the position to play.
     */
    private static final String EXTRA_TRACK_INDEX = "net.obnetec.music.rap.Instrumental.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "net.obnetec.music.rap.Instrumental.extra.PLAYER_TYPE";

    // Delay before reloading an expandable playlist (one day)
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * The playlist list; created in onCreate and assumed non-null by most methods that redraw it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * View references are looked up lazily by the setters below, and some are set to null in
     * onStop so the next start looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;

    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private CacheBinding serviceHandle;

    /**
     * serviceBinding is set as soon as bindService is called and serviceConnected once the
     * connection callback runs; together they keep onStart and playTrackAt from binding twice and
     * tell onStop whether to unbind.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;

    private boolean retaining;

    private int swatchColor;

    private boolean cacheBound;

    /**
     * Last text written to the title label; compared with the no-track string to decide whether it
     * may be overwritten, and saved across recreation.
     */
    private String statusText;

    private static boolean enabled = true;
    /**
     * When true, the next service connection or playlist refresh starts the first track, and the
     * flag is then cleared.
     */
    private boolean refreshPending;
    /**
     * playlistExpandable means the playlist comes from the manager service; needRefreshAction
     * keeps the refresh menu item; progressWhenReady records that the refresh animation was
     * requested before the menu existed.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean progressWhenReady;

    /**
     * Feature switches checked both when the context menu is built and when an item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Track index from the launching intent to play once the service and playlist are ready; -1
     * means none, and it is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;

    private MenuItem refreshMenuItem;

    private AudioCacheService audioCacheService;

    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private Playlist playlist;

    private CacheSyncTask cacheSyncTask;

    private LocalBroadcastManager broadcastManager;

    private static AndromoActivity.ParentResolver parentNavigator = new AndromoActivity.ParentResolver();

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    private View trackInfoView;

    /**
     * Replaced by applyThemeColors; the start value only stays if no theme colour can be resolved.
     */
    private int primaryColor = -536870913;

    private int secondaryColor = -536870913;

    /**
     * Created on the thread that constructs the activity, so runnables posted from metadata
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    int appId = -1;

    /**
     * Carry the ringtone type code (1 ringtone, 2 notification, 3 alarm) and the item position
     * across permission dialogs and settings screens; -1 means nothing pending.
     */
    private int requestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Visibility the blink runnable applies on its next tick; it flips on each tick.
     */
    private boolean blinkVisible = false;

    private int displayRotation = -1;

    /**
     * Connects the player service: it adopts or seeds the service's playlist, then consumes any
     * pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef.get() may yield null, which every later step here checks for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;

            refreshPlaybackUi();

            if ((audioService != null) &&
                    (isPlayingPlaylist()) &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // An idle service with no playlist, or an empty one, is handed this playlist
                    // from the start with offset 0 and auto-resume off.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                        audioService.setAutoResume(false);
                    } else {
                        // When the service already plays this same playlist, its instance replaces
                        // the local one so both share the current index and player state, and the
                        // adapter is switched to it.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;

                            audioService.startOffset = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // An auto-play request from the intent takes priority over refreshPending;
                    // both are cleared so the track starts only once per request.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);

                        autoPlayTrack = -1;

                        refreshPending = false;
                    } else if (refreshPending) {
                        playTrackAt(0);

                        refreshPending = false;
                    }
                }
            }

            // Icons are refreshed because the modes may now come from the service's values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the connected flag is cleared; audioService keeps its last reference.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is pointed at audio_cache.dat, and this activity's own cache file
            // is merged into it and then deleted.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1585139299_30be8b6cc3_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            serviceHandle = null;
        }
    };

    // Toggles the elapsed time label on and off while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the label between visible and invisible; the Paused handlers start
            // the timer, and startBlinking stops it and leaves the label shown.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs a ringtone request once external-storage write permission is held. Codes 1, 2 and 3
     * select ringtone, notification and alarm. Without the permission it either shows a rationale
     * dialog first or asks directly, and the system's answer arrives in onRequestPermissionsResult
     * with the same code. With the permission it acts at once and clears the pending request.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        this.requestCode = requestCode;
        pendingItemIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener runs after this method returns, so it reads the request
                        // code from the field rather than the parameter.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1585139299_30be8b6cc3.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audioplayer_1585139299_30be8b6cc3.this.requestCode);
                                break;

                            // Declining, or any other button, drops the pending request so a later
                            // permission result does nothing.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audioplayer_1585139299_30be8b6cc3.this.requestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                Audioplayer_1585139299_30be8b6cc3.this.requestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audioplayer_1585139299_30be8b6cc3.this.requestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showMessageDialog(message, onClickListener, onCancelListener);
            } else {
                // The parameter equals the field just set, so the answer can be matched to the
                // ringtone type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the type code picks the RingtoneManager constant; an
            // unknown code does nothing.
            switch (requestCode) {
                case 1:
                    setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            this.requestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Polls the service once a second while it plays, moving the seek bar and elapsed label. It
     * stops re-posting itself when playback pauses or stops, and refreshPlaybackUi starts it
     * again. Because onStop sets seekBar to null, the next tick after stopping ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int elapsed = audioService.getCurrentPosition();

                    // A position of -1 shows 0:00 on the label, while the raw -1 still goes to the
                    // seek bar.
                    if (elapsed != -1) {
                        seekBar.setProgress(elapsed);
                        setCurrentTimeText(TimeFormat.format(elapsed));
                    } else {
                        seekBar.setProgress(elapsed);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks the playlist manager to load the saved playlist file, passing a maximum age; the reply
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes one day, or 0 while a
     * track-info dialog is being restored, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent load = new Intent("net.obnetec.music.rap.Instrumental.Audioplayer_1585139299_30be8b6cc3.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1585139299_30be8b6cc3_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, PLAYLIST_FILE_NAME);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(load);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; back
     * or outside taps go to the cancel listener.
     */
    private void showMessageDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Final step of a track-info lookup, called by the metadata callbacks. It clears the task
     * references and posts the UI work to the handler, because the caller may run off the main
     * thread. The trackInfo fields it fills are what onPrepareDialog puts into the dialog.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG_GETTING_TRACK_INFO);

                    // The empty-stats case is detected by reference against ListenerStats.empty(),
                    // as is a null result.
                    if ((stats != null) && (stats != ListenerStats.empty())) {
                        String newLine = System.getProperty("line.separator");

                        // With a current song title the heading becomes the item title, a blank
                        // line and the song, for example "Radio X", empty line, "Song Y";
                        // otherwise it is the item title alone.
                        trackInfoTitle = stats.getSongTitle().length() > 0 ?
                                (item.title + newLine + newLine + stats.getSongTitle()) :
                                item.title;
                        // Any non-zero serverStatus counts as online.
                        String onlineOffline = getString(stats.serverStatus != 0 ?
                                R.string.metadata_status_online
                                :
                                R.string.metadata_status_offline);

                        // Builds the statistics block one line per value: status, current/unique
                        // listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = onlineOffline + newLine +
                                getString(R.string.metadata_current_listeners,
                                        stats.currentListeners,
                                        stats.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        stats.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners,
                                        stats.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate,
                                        stats.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // The description always opens scrolled to the top for a new lookup.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hands a new or reloaded playlist to the player service while keeping the track it is
     * playing. If the service holds a different playlist, the method returns early and leaves the
     * service untouched. Otherwise the service's current item is located in the new list, and that
     * index and the player state are copied across before the swap. Callers pass the playlist
     * field itself.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.sync();

                // A service playlist that already matches needs no index repair; only the player
                // state is copied and the list handed over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if it points at the service's current
                    // item; otherwise the item is searched for in the new list, first by item and
                    // then by URI. For example, a track moved from index 3 to 5 in a reloaded list
                    // is found at 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if ((trackIndex == -1) ||
                            (!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService
                                    .getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that could not be found (-1) is not applied, so the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names used by the base activity's parent navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    /**
     * Attaches or refreshes the list adapter with the current playlist, restores the saved scroll
     * position, and then consumes any pending auto-play. Auto-play starts only if the service is
     * stopped, or paused on a different playlist, so it never interrupts playback already running
     * on this list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click, item and context-menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_audioplayer_1585139299_30be8b6cc3));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean forCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);

                    if ((audioService.isStopped()) || ((audioService.isPaused() && (!forCurrentPlaylist)))) {
                        playTrackAt(autoPlayTrack);
                    }

                    // The request is dropped even when playback was not started, so it never fires
                    // later by surprise.
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean forCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);

                    if ((audioService.isStopped()) || ((audioService.isPaused() && (!forCurrentPlaylist)))) {
                        playTrackAt(0);
                    }

                    refreshPending = false;
                }
            }
        }
    }

    /**
     * Scrolls to the index that saveScrollPosition stored, defaulting to the top (0).
     */
    private void restoreScrollPosition() {
        SharedPreferences p = getPreferences(MODE_PRIVATE);

        if (p != null) {
            int index = p.getInt(LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the player state and current index.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
     * stored as 0. commit writes synchronously, so the values exist before the activity goes away.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences p = getPreferences(MODE_PRIVATE);

            if (p != null) {
                SharedPreferences.Editor e = p.edit();

                if (e != null) {
                    e.putInt(LIST_INDEX, index);

                    if (playlist != null) {
                        // The player state is written by enum name, so playerState must be
                        // non-null here.
                        e.putString(PLAYER_STATE, playlist.playerState.name());
                        e.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE service starts, so the
     * service finds it there when it runs.
     */
    private void savePlaylist() {
        Intent save = new Intent("net.obnetec.music.rap.Instrumental.Audioplayer_1585139299_30be8b6cc3.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1585139299_30be8b6cc3_PlaylistManager.class);
        save.putExtra(EXTRA_FILENAME, PLAYLIST_FILE_NAME);
        Audioplayer_1585139299_30be8b6cc3_PlaylistManager.setPlaylist(playlist);
        startService(save);
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Preference value first, then the playlist's mode, then the service's, then SEQUENTIAL.
     * Because loadShuffleModePref supplies a default whenever preferences exist, the fallbacks
     * apply only if getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode m = loadShuffleModePref();

        if (m == null) {
            if (playlist != null) {
                m = playlist.shuffleMode;
            } else if (audioService != null) {
                m = audioService.getShuffleMode();
            } else {
                m = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return m;
    }

    /**
     * Same fallback chain as for shuffle, ending at OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode m = loadRepeatModePref();

        if (m == null) {
            if (playlist != null) {
                m = playlist.repeatMode;
            } else if (audioService != null) {
                m = audioService.getRepeatMode();
            } else {
                m = Playlist.RepeatMode.OFF;
            }
        }

        return m;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences p = getPrefs();
        Playlist.RepeatMode m = null;

        if (p != null) {
            // Stored by enum name in setRepeatMode; a stored string that matches no constant makes
            // valueOf throw.
            String s = p.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());

            m = Playlist.RepeatMode.valueOf(s);
        }

        return m;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences p = getPrefs();
        Playlist.ShuffleMode m = null;

        if (p != null) {
            // Stored by enum name in setShuffleMode; SEQUENTIAL is the default when nothing was
            // saved.
            String s = p.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());

            m = Playlist.ShuffleMode.valueOf(s);
        }

        return m;
    }

    /**
     * Applies a shuffle mode to both the local and the service playlist, updates the icon,
     * persists it and optionally shows a toast. Choosing SEQUENTIAL only records the mode; no
     * order is restored here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service copy is shuffled only if its order differs from the local one; when both
            // fields hold the same instance, as after onServiceConnected adopts it, the list is
            // not shuffled a second time.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences p = getPrefs();

        if (p != null) {
            SharedPreferences.Editor e = p.edit();

            if (e != null) {
                e.putString(PLAYLIST_MODE, mode.name());
                e.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * The view is looked up on first use, so the label can be set before or after other code has
     * cached it.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Stops the blink timer and forces the elapsed label visible; it is called whenever playback
     * leaves the paused state.
     */
    private void startBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Recording the text in statusText keeps it across recreation and lets other code check
     * whether the no-track text is showing.
     */
    private void setTrackTitle(String s) {
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * One Toast is reused so rapid toggles replace the message instead of queuing several toasts.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL resets the drawable and tints it with the secondary colour; SHUFFLE only switches
     * the tint to the primary colour, keeping the same drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist; in
     * every other case the play button shows. For example, playback of another screen's playlist
     * leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean playingThisPlaylist = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in the
     * primary colour; OFF uses the plain drawable in the secondary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.resolveColor(this,
                            R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the repeat mode is pushed to the service through its setter rather than onto
     * its playlist, then mirrored on the local playlist, the icon and the preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences p = getPrefs();

        if (p != null) {
            SharedPreferences.Editor e = p.edit();

            if (e != null) {
                e.putString(REPEAT_MODE, repeatMode.name());
                e.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Colours the control bar. An argument of -1 means "derive from the toolbar theme's primary
     * text colour"; if the theme gives no resource, primaryColor keeps its previous value. The
     * secondary colour starts equal to the primary and is refined from the theme when possible.
     * Play, pause, prev, next and the labels take the primary colour, and the shuffle and repeat
     * indicators the secondary.
     */
    private void applyThemeColors(int defaultPrimaryColor) {
        if (defaultPrimaryColor == -1) {
            int resId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                defaultPrimaryColor = ThemeAttrs.primaryTextColor(ThemeAttrs.obtainStyle(this, resId));
                primaryColor = defaultPrimaryColor;
            }
        } else {
            primaryColor = defaultPrimaryColor;
        }

        secondaryColor = primaryColor;

        int resId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            secondaryColor = ThemeAttrs.secondaryTextColor(ThemeAttrs.obtainStyle(this, resId), primaryColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(primaryColor);
        }

        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(primaryColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        label = (TextView) findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(primaryColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1585139299_30be8b6cc3_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onToolbarSwatchReady(int defaultBackground, int defaultForeground) {
        // A background of -1 means no swatch colour, so the control bar keeps its layout
        // background; the foreground is always passed on to applyThemeColors.
        if (defaultBackground != -1) {
            swatchColor = defaultBackground;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(defaultForeground);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds share text for one item. A title is followed by any artist, album and year in
     * parentheses, joined with commas, then by the URI if it is shareable. For example, title
     * "Beat", artist "X", album "Y" gives "Beat (X, Y)". Without a title only the URI is used. The
     * result is always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String fullTitle = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                fullTitle = item.title;

                if (hasArtist || hasAlbum || hasYear) {
                    fullTitle += " (";

                    if (hasArtist) {
                        fullTitle += artist;

                        if (hasAlbum) {
                            fullTitle += ", " + album;
                        }

                        if (hasYear) {
                            fullTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        fullTitle += album;

                        if (hasYear) {
                            fullTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        fullTitle += year;
                    }

                    fullTitle += ")";
                }

                if (item.hasShareableUri()) {
                    if (fullTitle.length() > 0) {
                        fullTitle += " ";
                    }

                    fullTitle += item.uri;
                }
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    fullTitle = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, fullTitle);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);

                    contextMenu.add(CONTEXT_MENU_GROUP_GET_TRACK_INFO,
                            position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry appears only on devices with a phone radio, since
                // hasCellularService gates it.
                if ((ringtoneEnabled) && (hasCellularService())) {
                    contextMenu.add(CONTEXT_MENU_GROUP_SET_RINGTONE,
                            position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    contextMenu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND,
                            position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    contextMenu.add(CONTEXT_MENU_GROUP_SET_ALARM_SOUND,
                            position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    contextMenu.add(CONTEXT_MENU_GROUP_SHARE,
                            position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this is true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) :
                true;
    }

    /**
     * Explains the need, then on OK opens the system write-settings screen for this package;
     * onActivityResult resumes the request when the user returns. Cancelling clears the pending
     * type and position.
     */
    private void requestWriteSettings(int requestCode, int position) {
        this.requestCode = requestCode;
        pendingItemIndex = position;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent getWritePermission = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        getWritePermission.setData(Uri.parse("package:net.obnetec.music.rap.Instrumental"));
                        startActivityForResult(getWritePermission, OVERLAY_PERMISSION_REQ_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        Audioplayer_1585139299_30be8b6cc3.this.requestCode = -1;
                        pendingItemIndex = -1;
                        break;

                    default:
                        Audioplayer_1585139299_30be8b6cc3.this.requestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audioplayer_1585139299_30be8b6cc3.this.requestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showMessageDialog(getString(R.string.write_settings_permission_request),
                onClickListener,
                onCancelListener);
    }

    /**
     * Reports a phone radio unless the telephony service exists and says PHONE_TYPE_NONE; a
     * missing service counts as having one.
     */
    private boolean hasCellularService() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (manager == null) ||
                (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returning from the write-settings screen: if the grant was made and a request is pending,
     * the flow continues to the storage-permission step; otherwise the request is dropped. Every
     * result is still forwarded to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            if (canWriteSettings()) {
                if ((this.requestCode != -1) && (pendingItemIndex != -1)) {
                    setRingtoneWithPermission(this.requestCode, pendingItemIndex);
                }
            } else {
                this.requestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 act only when the first result is a grant; a denial or an empty result array
     * does nothing. The pending request is cleared afterwards for every code, including ones
     * handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) { setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) { setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) { setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.requestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, the position is valid, the item is not a
     * live stream and, for ringtones only, that a phone radio exists, showing a toast and stopping
     * at the first failure. If all pass, SetRingtoneService is started with the item, the playlist
     * folder and the type.
     */
    private void setRingtoneForItem(int position, int ringtoneType) {
        // Check to see if the external storage is accessible
        if (!isExternalStorageMounted()) {
            String msg =
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType));

            Toast.makeText(this,
                    msg,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

            if (audioItem != null) {
                // Live streams can't be set as ringtones
                if (audioItem.type.isLiveStream()) {
                    String msg =
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType));

                    Toast.makeText(this,
                            msg,
                            Toast.LENGTH_LONG).show();

                    return;
                }

                // Does this connection support ringtones?
                if ((!hasCellularService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();

                    return;
                }

                // Start the service to set the ringtone
                Intent svc = new Intent(this, SetRingtoneService.class);
                svc.putExtra("net.obnetec.music.rap.Instrumental.SetRingtoneService.AUDIO_ITEM", audioItem);
                svc.putExtra("net.obnetec.music.rap.Instrumental.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                svc.putExtra("net.obnetec.music.rap.Instrumental.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(svc);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resId);
    }

    /**
     * If the menu is not built yet, the request is remembered in progressWhenReady and
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Group ids for context-menu entries; the ringtone, notification and alarm groups use the same
     * numbers (1, 2, 3) as the request codes passed to setRingtoneWithPermission.
     */
    final static int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    final static int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    final static int CONTEXT_MENU_GROUP_SET_ALARM_SOUND = 3;
    final static int CONTEXT_MENU_GROUP_SHARE = 4;

    final static int CONTEXT_MENU_GROUP_GET_TRACK_INFO = 6;

    public final static int CONTEXT_MENU_GROUP_CACHE_STREAM_AND_PLAY = 11;
    public final static int CONTEXT_MENU_GROUP_CACHE_STREAM = 12;

    private final static int CONTEXT_MENU_GROUP_REMOVE_CACHED_ITEMS = 13;

    public final static int CONTEXT_MENU_GROUP_SELECT  = 14;
    public final static int CONTEXT_MENU_GROUP_ACTIVATE  = 15;

    public final static int CONTEXT_MENU_GROUP_PAUSE = 16;
    public final static int CONTEXT_MENU_GROUP_STOP  = 17;
    public final static int CONTEXT_MENU_GROUP_REWIND  = 18;
    public final static int CONTEXT_MENU_GROUP_DELETE  = 19;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    public final static int DIALOG_TRACK_INFO = 2;
    public final static int PROGRESS_DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * URI compared by isNewBadHtml; it is saved in the instance bundle and may be touched from
     * other threads, hence volatile.
     */
    volatile String lastBadHtml;

    /**
     * Request code that marks results from the write-settings screen in onActivityResult.
     */
    private static final int OVERLAY_PERMISSION_REQ_CODE = 50;

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty
     * playlist carrying the path and current modes is placed in the manager's static slot first,
     * and the EXPAND intent carries the array ids, the file name and a save-after-expanding flag.
     * The reply arrives as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist() {

        Intent expand = new Intent("net.obnetec.music.rap.Instrumental.Audioplayer_1585139299_30be8b6cc3.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1585139299_30be8b6cc3_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_PATH;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audioplayer_1585139299_30be8b6cc3_PlaylistManager.setPlaylist(builder.build());

        expand.putExtra(EXTRA_FILES_RES_ID, R.array.Audioplayer_1585139299_30be8b6cc3_track_files);
        expand.putExtra(EXTRA_TITLES_RES_ID, R.array.Audioplayer_1585139299_30be8b6cc3_track_titles);
        expand.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1585139299_30be8b6cc3_track_descriptions);
        expand.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1585139299_30be8b6cc3_track_types);
        expand.putExtra(EXTRA_FILENAME, PLAYLIST_FILE_NAME);
        expand.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(expand);

        startRefreshAnimation();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes position the current index, hands the playlist to the service and sends a play intent
     * carrying that index. If the service is not yet connected, the same intent is used to bind,
     * and onServiceConnected then refreshes the UI; otherwise the UI refreshes at once. Nothing
     * plays if the adapter has no item there or the service is not bound.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(position) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                audioService.setAutoResume(false);

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                startService(playIntent);

                // Dropping the cached title view makes refreshPlaybackUi treat the title as unset,
                // so it fills in the new now-playing text.
                trackTitleView = null;

                if (!serviceConnected) {
                    serviceBinding = true;

                    bindService(playIntent,
                            playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * True only when both the playlist and the service exist and the service holds the same
     * playlist; most broadcast and control handling is gated on this.
     */
    private boolean isPlayingPlaylist() {
        if (playlist != null) {
            if (audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                return playlist.isSamePlaylist(servicePlaylist);
            }
        }

        return false;
    }

    /**
     * Redraws the playback controls from the service. When the service is missing or busy with
     * another playlist, it shows the idle state and returns. Otherwise it sets the seek range from
     * the duration, the title, the time labels and the buttons, starts the progress loop while
     * playing, and reinstalls the seek listener on every call.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ((audioService == null) || (!isPlayingPlaylist())) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            startBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
            // The maximum is the service duration, so positions from the service and from
            // broadcasts can be used as progress directly.
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only if no view is cached, no text is set, or it shows the
            // no-track string, so an error message or other text already shown is kept.
            if ((trackTitleView == null) || (statusText == null)
                    || (statusText.equals(
                    getString(R.string.no_track)))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int curPosition = audioService.getCurrentPosition();

            // -1 means the position is unknown and is shown as 0:00.
            if (curPosition != -1) {
                seekBar.setProgress(curPosition);
                setCurrentTimeText(TimeFormat.format(curPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();

            if (duration != -1) {
                setTotalTimeText(TimeFormat.format(duration));
            } else {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only user drags seek, and only when the service holds this playlist; the elapsed
                // label follows the drag in either case.
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Extra keys understood by the playlist manager service.
     */
    private static final String EXTRA_FILENAME = 
            "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = 
            "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Contents of the track-info dialog, filled by showTrackInfo or restored from the bundle, and
     * read by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; it is saved as a parcelable, so a recreated activity shows
     * the progress dialog again and restarts the lookup.
     */
    AudioItem pendingTrackInfoItem;
    int trackInfoScrollY;

    /**
     * Background lookup in flight; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataTask trackInfoTask;

    boolean showingTrackInfo;

    /**
     * True when the URI is non-null and differs from lastBadHtml; onPrepareDialog uses this to
     * decide whether a live stream gets a network metadata fetch.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the playlist to the service again and plays its current index, or 0
            // without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    playIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, prev and next go to the service; otherwise
                // only the local index moves and the list redraws, without starting playback.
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
                // Toggles between the two shuffle modes, using the mode resolved from preferences.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (getRepeatMode()) {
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are playlist positions set in onCreateContextMenu; -1 marks an entry that is
        // not one of these and goes to the base class.
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case CONTEXT_MENU_GROUP_GET_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // The fetch itself starts in onPrepareDialog for the progress dialog,
                        // which reads pendingTrackInfoItem.
                        pendingTrackInfoItem = audioItem;
                        showDialog(PROGRESS_DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // The write-settings grant is checked first; setRingtoneWithPermission then
                    // handles storage permission, and the code 1 matches the RINGTONE request
                    // case.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);
                            // Falls back to a listening_to line with the app's name if the built
                            // text is empty.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appId))
                                    : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_CACHE_STREAM_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if ((audioItem != null) && audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                        // Two separate codes from RequestCodes.next() keep the play and load
                        // PendingIntents from reusing an earlier PendingIntent whose intent
                        // matches, since extras are not part of that match.
                        int playRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // The play intent carries the track index, the playlist id, the manager's
                        // action prefix, the title and a PendingIntent that reloads the saved
                        // playlist file.
                        Intent playIntent = new Intent("net.obnetec.music.rap.Instrumental.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        playIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1585139299_30be8b6cc3_PlaylistManager.getActionPrefix());

                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.TITLE", title);
                        }

                        Intent loadIntent = Audioplayer_1585139299_30be8b6cc3_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILE_NAME);
                        playIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent service = PendingIntent.getService(this, playRequestCode, playIntent, 0);

                        if (service != null) {
                            // A bound cache service is asked directly with the play PendingIntent;
                            // otherwise a DOWNLOAD intent with autoplay set carries the same
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, true, service);
                            } else {
                                Intent download = new Intent("net.obnetec.music.rap.Instrumental.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI", audioItem.uri);
                                download.putExtra("net.obnetec.music.rap.Instrumental.extra.AUTOPLAY", true);
                                download.putExtra("net.obnetec.music.rap.Instrumental.extra.AUTOPLAY_INTENT", service);
                                startService(download);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_CACHE_STREAM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    // Caching without playback; live streams and uncacheable items are skipped, as
                    // with the cache-and-play entry.
                    if ((audioItem != null) && audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                        if (audioCacheService == null) {
                            Intent download = new Intent("net.obnetec.music.rap.Instrumental.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI", audioItem.uri);
                            download.putExtra("net.obnetec.music.rap.Instrumental.extra.AUTOPLAY", false);
                            startService(download);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_REMOVE_CACHED_ITEMS:
                // Cancelling a download needs the bound cache service; without it the entry does
                // nothing.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_SELECT:
            case CONTEXT_MENU_GROUP_ACTIVATE:
                playTrackAt(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_GROUP_PAUSE:
                // Pause applies only when the chosen row is the service's current item on this
                // playlist.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startOffset = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case CONTEXT_MENU_GROUP_STOP:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startOffset = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case CONTEXT_MENU_GROUP_REWIND:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;

                    // For the current item the service seeks to 0 as well; in both cases the
                    // cached size is reset to 0 when the cache service is bound, and the list is
                    // redrawn.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startOffset = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        // Without a bound cache service the deletion goes through a DELETE intent
                        // to the service.
                        if (audioCacheService == null) {
                            Intent delete = new Intent("net.obnetec.music.rap.Instrumental.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI", audioItem.uri);
                            startService(delete);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen: inflates the control bar, wires the buttons, sets up the list,
        // restores saved state, reads the auto-play request and then obtains the playlist. An
        // expandable playlist is requested from the manager and arrives later by broadcast; a
        // fixed one is built from resources and shown at once. If the manager is already busy,
        // only the flags and the animation are set up.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1585139299_30be8b6cc3_activity_title);

        // The control bar is a ViewStub; setting NO_ID as the inflated id lets the inflated layout
        // keep its own root id, and the stub is hidden if inflation yields nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView is assumed present in the layout, and many later methods rely on it being
        // non-null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }

        boolean trackInfoWanted;

        if (savedInstanceState != null) {
            trackInfoWanted = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoWanted;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            // A lookup that was still running when the activity was recreated counts as wanting
            // track info, so the next playlist load uses a maximum age of 0.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            if (pendingTrackInfoItem != null) {
                trackInfoWanted = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoWanted = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        refreshPending = false;

        // Only one load or expansion at a time: if the manager is already working, no new request
        // is sent.
        if (!Audioplayer_1585139299_30be8b6cc3_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1585139299_30be8b6cc3_track_types,
                    R.array.Audioplayer_1585139299_30be8b6cc3_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Normally a saved playlist up to one day old is accepted; while a track-info
                // dialog is being restored the age passed is 0.
                loadPlaylist(!showingTrackInfo && !trackInfoWanted ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PLAYLIST_PATH;

                // Fixed playlists come straight from the four resource arrays, with modes from the
                // preferences.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1585139299_30be8b6cc3_track_files,
                        R.array.Audioplayer_1585139299_30be8b6cc3_track_titles,
                        R.array.Audioplayer_1585139299_30be8b6cc3_track_descriptions,
                        R.array.Audioplayer_1585139299_30be8b6cc3_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start with the manager busy, the flags are computed here instead of
                // being restored from a bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1585139299_30be8b6cc3_track_types,
                        R.array.Audioplayer_1585139299_30be8b6cc3_track_files);
            }

            if (Audioplayer_1585139299_30be8b6cc3_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Both OK and cancel clear showingTrackInfo, so a later recreation does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case PROGRESS_DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the task and removes the dialog, so the next request
                        // builds a new progress dialog and runs onPrepareDialog again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG_GETTING_TRACK_INFO);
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

        // The share action is pinned to the toolbar with its icon, or removed entirely when
        // disabled.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; an animation requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A pending lookup is cancelled so its callback does not run after the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the new list arrives.
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share: {
                String text = "";

                // When the service is prepared, the text is its now-playing line, unless empty or
                // the no-track string, followed by the current item's shareable URI; otherwise it
                // comes from the playlist's current item, and the app name is used if nothing is
                // found.
                if ((audioService != null) && (audioService.isPrepared())) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && (currentItem.hasShareableUri())) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildListeningText(playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appId))
                        : text;

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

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

        // Items not marked handled also go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving in onPause keeps the position even if the process is later killed.
        saveScrollPosition();

        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each optional section (artist, album, year, statistics, description) is shown only
            // when its text is non-empty, otherwise its heading, divider and text are hidden.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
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
                            // The scroll is posted so it runs after the dialog lays out, when the
                            // saved offset can take effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
        } else if (id == PROGRESS_DIALOG_GETTING_TRACK_INFO) {
            AudioItem audioItem = this.pendingTrackInfoItem;

            if (audioItem != null) {
                // Live streams get a network metadata fetch only when isNewBadHtml accepts the
                // URI; otherwise the dialog opens with empty statistics.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;

                        AudioItemCallback callback = new AudioItemCallback(this, audioItem);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }

                    showTrackInfo(audioItem, ListenerStats.empty());
                    return;
                }

                this.pendingTrackInfoItem = audioItem;

                TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);

                // Asset tracks are opened through the asset manager under the playlist folder;
                // other items go to the file lookup with their URI.
                if (audioItem.isAsset()) {
                    AssetInfoTask loader = new AssetInfoTask(callback);
                    trackInfoTask = loader;

                    try {
                        String url = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : PLAYLIST_PATH;
                        // The folder is prefixed when non-empty, for example folder "music" and
                        // uri "a.mp3" give "music/a.mp3"; an empty folder leaves "a.mp3".
                        String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + url : url;

                        loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup state is cleared and the reset
                        // runnable is posted for the item.
                        e.printStackTrace();

                        trackInfoTask = null;
                        this.pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new AudioItemResetRunnable(this, audioItem));
                        }
                        return;
                    }
                }

                FileInfoTask loader = new FileInfoTask(callback);
                trackInfoTask = loader;
                loader.execute(new String[]{audioItem.uri});
                return;
            }

            // No pending item: an error runnable is posted instead of starting a lookup.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item matching the current shuffle mode in the shuffle submenu.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                int checkedId = R.id.repeat_mode_off;

                // Checks the repeat submenu item; OFF or any other mode leaves repeat_mode_off
                // checked.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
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
    protected void onRestart() {
        super.onRestart();

        // Back from the background: an EXPANDED status triggers a fresh expansion, and SAVED a
        // load accepting files up to one day old; other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audioplayer_1585139299_30be8b6cc3_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it.
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A running lookup's item is saved, so onCreate knows to resume it.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The dialog's current scroll offset is captured only while it is showing; otherwise the
        // last stored offset is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from the podcast preferences at each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens once per start; serviceBinding blocks a second bind before the
        // connection callback arrives.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent("net.obnetec.music.rap.Instrumental.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null, and onStop unregisters it and
        // sets the field back to null, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.obnetec.music.rap.Instrumental.broadcast.STATE_CHANGED");
            filter.addAction("net.obnetec.music.rap.Instrumental.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.obnetec.music.rap.Instrumental.broadcast.POSITION_CHANGED");
            filter.addAction("net.obnetec.music.rap.Instrumental.broadcast.TRACK_CHANGED");
            filter.addAction("net.obnetec.music.rap.Instrumental.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.obnetec.music.rap.Instrumental.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.obnetec.music.rap.Instrumental.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.obnetec.music.rap.Instrumental.Audioplayer_1585139299_30be8b6cc3.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.obnetec.music.rap.Instrumental.Audioplayer_1585139299_30be8b6cc3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.obnetec.music.rap.Instrumental.Audioplayer_1585139299_30be8b6cc3.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.obnetec.music.rap.Instrumental.Audioplayer_1585139299_30be8b6cc3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.obnetec.music.rap.Instrumental.Audioplayer_1585139299_30be8b6cc3.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the controls from whatever service state is known at this point; the connection
        // callback refreshes them again when binding completes.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audioplayer_1585139299_30be8b6cc3_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The connection is released whether binding finished or is still pending, and both flags
        // are reset for the next onStart.
        if (serviceConnected || serviceBinding) {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are cleared, so the lazy lookups find fresh views next time and
        // progressRunnable stops re-posting.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
