/*
 * Drives an audio playlist screen: it shows the tracks in a RecyclerView, offers play, pause,
 * previous, next, shuffle and repeat controls, and sends playback requests to a bound AudioService
 * as intents. Between onStart and onStop it binds that service and registers three local broadcast
 * receivers, which deliver playback state, PlaylistManager results and ringtone outcomes. The
 * playlist is either built straight from resource arrays or, when it must be expanded, loaded,
 * expanded and saved by the PlaylistManager service, then adopted in PlaylistManagerReceiver and
 * merged into the service. Shuffle and repeat choices persist in shared preferences. Context-menu
 * actions set a track as a system sound after write-settings and storage permission steps, share
 * it, manage caching or open a track info dialog filled by background tasks.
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
 * Acts as its own click listener for the transport buttons and as the adapter's item and
 * context-menu listener, so row taps reach onItemClick and long presses build the menu in
 * onCreateContextMenu.
 */
public class Audioplayer_1585138394_d00a0dbef9
        extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Also the prefix of the playlist file name below, so the saved playlist file is specific to
     * this screen.
     */
    private static final String TAG = "Audioplayer_1585138394_d00a0dbef9";

    private static final String PLAYLIST_FILENAME = TAG + "_playlist.json";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product stays within int range before it
     * widens to long. It is sent as the maximum age of a saved playlist that a load may reuse.
     */
    private static final long MAX_PLAYLIST_AGE_MS = 24 * 60 * 60 * 1000;

    // context menu groups, also used as permission request codes for 1..3
    private static final int RINGTONE_MENU_ITEM = 1;
    private static final int NOTIFICATION_MENU_ITEM = 2;
    private static final int ALARM_MENU_ITEM = 3;
    private static final int SHARE_MENU_ITEM = 4;
    private static final int TRACK_INFO_MENU_ITEM = 6;
    private static final int CACHE_MENU_ITEM = 11;
    private static final int CACHE_ONLY_MENU_ITEM = 12;
    private static final int UNCACHE_MENU_ITEM = 13;
    private static final int PLAY_MENU_ITEM = 14;
    private static final int RESUME_MENU_ITEM = 15;
    private static final int PAUSE_MENU_ITEM = 16;
    private static final int STOP_MENU_ITEM = 17;
    private static final int PLAY_FROM_BEGINNING_MENU_ITEM = 18;
    private static final int DELETE_MENU_ITEM = 19;

    /**
     * Managed-dialog id for the track info sheet; onCreateDialog inflates it once and
     * onPrepareDialog refills its sections each time showDialog runs.
     */
    static final int DIALOG_ID_TRACK_INFO = 2;
    /**
     * Managed-dialog id for the indeterminate progress dialog; preparing it starts the background
     * fetch whose callback ends in showTrackInfo.
     */
    static final int DIALOG_ID_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult acts only on this value.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentResolver parentReachabilityChecker =
            new AndromoActivity.ParentResolver();

    /**
     * -1 means the app id hasn't been looked up; onCreate fills it once and the share actions use
     * it to name the app.
     */
    int appId = -1;
    /**
     * Remember which sound action (1 to 3) and which track were asked for while a permission
     * dialog or the system settings screen is open; -1 means nothing is pending, and each exit
     * path of the permission flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingSongIndex = -1;
    /**
     * Read from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * These starting colours remain only if applyThemeColors can't resolve the toolbar theme
     * attribute.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Toolbar background received in onToolbarSwatchReady and copied onto the music controls bar.
     */
    private int toolbarColor;

    /**
     * serviceBound is set by onServiceConnected; bindingInProgress is set before each bindService
     * so onStart doesn't bind again while a connection is pending. onStop clears both when it
     * unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Set when the activity hands off a non-configuration instance and cleared in each onPause.
     */
    private boolean retainedForConfigChange;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is non-null exactly while it is registered, from onStart to onStop, so null
     * doubles as the not-registered flag that prevents a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private static boolean defaultEnabled = true;
    /**
     * These flags gate which entries onCreateContextMenu adds and which selections
     * onContextItemSelected acts on; shareVisible decides whether the toolbar share action exists
     * at all.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing; it is saved across
     * recreation and compared against the no_track string to decide whether a title may be
     * replaced or blanked.
     */
    private String statusText;
    /**
     * Flipped on each blink tick; it starts false, so the first tick hides the current-time text.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created along with the activity on the main thread, so runnables posted from track info
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; most UI paths check it
     * for null before sending requests.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheBinding cacheBinding;

    /**
     * True when the resource track list must be expanded by the PlaylistManager rather than built
     * inline; it makes onStop save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * The screen's playlist; onServiceConnected may swap it for the service's own instance when
     * both describe the same playlist, after which both sides change one object.
     */
    private Playlist playlist;
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
     * refreshPlaylistView or onServiceConnected first has both a playlist and a service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirstTrack;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Class names of possible parent screens, taken from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The toolbar refresh item, non-null only when onCreateOptionsMenu kept it because needRefresh
     * is true.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * starts it then.
     */
    private boolean refreshAnimating;
    /**
     * Whether the menu offers refresh; true for expandable playlists and saved across recreation.
     */
    private boolean needRefresh;

    /**
     * True while the track info dialog is open; it is saved across recreation, and onCreate then
     * forces a fresh playlist load with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when unset; returns null only if the
     * preferences object is null. valueOf throws IllegalArgumentException if the stored text isn't
     * a ShuffleMode constant name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }
    /**
     * The saved preference wins; the playlist, then the service, then SEQUENTIAL are consulted
     * only when getSavedShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Same scheme as the shuffle mode, stored under REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }
    /**
     * Preference first; the playlist, the service and OFF are fallbacks used only when no
     * preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Track info dialog content. These fields are written by showTrackInfo, read by
     * onPrepareDialog and carried across recreation through the saved-state keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up, and parcelled on
     * save so the recreated activity forces a fresh playlist load.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch, kept so cancelling the progress dialog or onDestroy can cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared with a stream URI by isNewHtml; a URI equal to it skips the metadata fetch. Being
     * volatile, reads see the latest write from any thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    /**
     * Builds the share text for an item: title, then artist, album and year in parentheses, then
     * the URI when it is shareable. For title Intro, artist Crew, no album and year 2001 it yields
     * Intro (Crew, 2001); with no title the URI alone is used. The result always goes through the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of artist, album or year is non-empty;
                // the branches join the present ones with commas, so album and year alone give
                // (Album, 2001).
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The shareable URI follows the details after a space.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Runnable for the BlinkController that toggles the current-time text between visible and
     * invisible on each tick; it is started when playback pauses and stopped through
     * stopTitleBlink.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Stops blinking and forces the time text visible, so a stop doesn't leave it hidden
     * mid-blink; if the time view hasn't been looked up yet, nothing is stopped.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Second step of setting a system sound, after write-settings access. It records the pending
     * action, then checks WRITE_EXTERNAL_STORAGE. Without it the method asks for the permission,
     * through a rationale dialog when the platform advises one, using the menu group (1 to 3) as
     * the request code, and returns; onRequestPermissionsResult finishes the job. With it the code
     * maps straight to a sound type, e.g. NOTIFICATION_MENU_ITEM gives TYPE_NOTIFICATION.
     */
    private void applySoundPermissionFlow(int requestCode, int songIndex) {
        pendingRequestCode = requestCode;
        pendingSongIndex = songIndex;
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, which still holds the
                                // requestCode passed in unless another flow has replaced it.
                                ActivityCompat.requestPermissions(
                                        Audioplayer_1585138394_d00a0dbef9.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            // Declining clears the pending action so a later result can't act on
                            // it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSongIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing by back press or outside tap also clears it, since the click listener
                // isn't called in that case.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSongIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            // Nothing more happens here; the permission result continues the flow.
            return;
        }
        // Any code other than 1 to 3 does nothing but clear the pending state below.
        switch (requestCode) {
            case RINGTONE_MENU_ITEM:
                setSystemSound(songIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_MENU_ITEM:
                setSystemSound(songIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_MENU_ITEM:
                setSystemSound(songIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingSongIndex = -1;
    }

    /**
     * Lower-cases the literal, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static String formatTime(int ms) {
        return TimeFormat.format(ms);
    }

    /**
     * Polls the service once a second while it plays: it copies the position into the seek bar and
     * time text, then reposts itself only if isPlaying is still true, so pausing or stopping ends
     * the loop. A position of -1 is shown as 0:00, and a null seekBar, as left by onStop, also
     * ends it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Views found lazily by the setters; onStop nulls trackTitleView and seekBar so they are
     * looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * Asks the PlaylistManager service to load the saved playlist file, accepting it only if
     * younger than maxAgeMilliseconds; the outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("net.obnetec.music.rap.Instrumental.Audioplayer_1585138394_d00a0dbef9.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1585138394_d00a0dbef9_PlaylistManager.class);
        loadIntent.putExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument; the
     * cancel listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Entry point for fetch callbacks, which may run off the UI thread. It clears the task and
     * pending item at once, so saved state and the dialog's cancel handler no longer refer to
     * them, then posts the dialog work to the main-thread handler. The posted work drops the
     * progress dialog, builds the title and stream stats text, and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                    // The != compares references, so only the very instance returned by
                    // ListenerStats.empty() is treated as no stats.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            // With a stream song title the dialog title reads the item title, a
                            // blank line, then the song title.
                            trackInfoTitle = item.title + nl + nl + stats.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = "";
                        // A non-zero serverStatus reads as online. The stats block has five lines:
                        // status, current and unique listeners, peak, maximum, bitrate.
                        int resId = stats.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfoShoutcast += getString(resId);
                        trackInfoShoutcast += nl;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        trackInfoShoutcast += nl;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        trackInfoShoutcast += nl;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners);
                        trackInfoShoutcast += nl;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year stay empty on this path, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog on first use and calls onPrepareDialog every
                    // time, which copies these fields into the views.
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null lastBadHtml lets every
     * non-null URI through.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Requires a bound cache service and a non-empty name, then checks the file at the path the
     * service maps it to.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getCachedPath(uri)).exists();
    }

    /**
     * Wires the controls and list, restores saved fields, then picks the playlist source: if a
     * PlaylistManager job is already running it only sets flags, if the playlist must be expanded
     * it requests a load, otherwise it builds the playlist from resources at once. Service binding
     * waits for onStart, so audioService is still null on every path here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1585138394_d00a0dbef9_activity_title);

        // setInflatedId(NO_ID) leaves the inflated root with the id from its own layout; if
        // inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons route to onClick, which switches on the view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize trackList RecyclerView
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true); // set true if numItems doesn't change
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Looked up only once per instance.
        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }

        // Set when a track info fetch was pending at save time; it forces the playlist to be
        // rebuilt below.
        boolean forceExpand = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match the ones written in onSaveInstanceState, including the spelling
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                forceExpand = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the previous title back on screen before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirstTrack = false;

        // A job started by an earlier instance is still running; starting another load would
        // duplicate it, so this only sets the flags and resumes the refresh animation when that
        // job is an expansion.
        if (Audioplayer_1585138394_d00a0dbef9_PlaylistManager.isLoading(this)) {
            // PlaylistManager is already running
            if (savedInstanceState == null) {
                // The chained assignment gives needRefresh and playlistExpandable the same value;
                // with saved state both came back from the bundle instead.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1585138394_d00a0dbef9_track_types, R.array.Audioplayer_1585138394_d00a0dbef9_track_files);
            }
            if (Audioplayer_1585138394_d00a0dbef9_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            // playlist requires expansion?
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1585138394_d00a0dbef9_track_types, R.array.Audioplayer_1585138394_d00a0dbef9_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // playlist requires expansion, force it if we are showing metadata
                long maxAgeMilliseconds;
                // Example: the track info dialog was open before a rotation, so max age 0 forces a
                // rebuild; otherwise a saved file younger than 86,400,000 ms is used.
                if (showingTrackInfo || forceExpand) {
                    maxAgeMilliseconds = 0; // force rebuild of playlist
                }
                else {
                    maxAgeMilliseconds = MAX_PLAYLIST_AGE_MS; // build playlist if old or non-existent
                }
                loadPlaylistWithMaxAge(maxAgeMilliseconds);
            }
            else {
                // playlist loaded with inline text
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same folder path appears in expandPlaylist and as the asset folder fallback
                // in onPrepareDialog; the three must stay equal.
                builder.path = "Audioplayer_1585138394_d00a0dbef9/playlist_1";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1585138394_d00a0dbef9_track_files,
                        R.array.Audioplayer_1585138394_d00a0dbef9_track_titles,
                        R.array.Audioplayer_1585138394_d00a0dbef9_track_descriptions,
                        R.array.Audioplayer_1585138394_d00a0dbef9_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from preferences so a freshly built playlist honours the user's last
                // choice.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                this.playlist = trackBuilder.build();
                // Attaches the adapter; with no service bound yet, any auto-play waits for
                // onServiceConnected.
                refreshPlaylistView();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Supplies the audio_main layout whose views onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves the track info and title state that onCreate restores; the keys must stay in step with
     * those reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save instance variables here
        if (pendingTrackInfoItem != null) {
            // Written only when a fetch is pending, so its presence on restore means a fetch was
            // interrupted.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is shown; otherwise no
        // offset is written and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // UI restored in onCreate using savedInstanceState
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Persists the list scroll position, player state and current track to this activity's
     * preferences before it leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainedForConfigChange = false;
    }

    /**
     * Binds to AudioService unless a bind is done or pending, registers the three local receivers
     * if they aren't registered, and paints the controls. If the service isn't connected yet the
     * paint shows the idle state; onServiceConnected repaints once the binder arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("net.obnetec.music.rap.Instrumental.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.obnetec.music.rap.Instrumental.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.obnetec.music.rap.Instrumental.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.obnetec.music.rap.Instrumental.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.obnetec.music.rap.Instrumental.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.obnetec.music.rap.Instrumental.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.obnetec.music.rap.Instrumental.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.obnetec.music.rap.Instrumental.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.obnetec.music.rap.Instrumental.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.obnetec.music.rap.Instrumental.Audioplayer_1585138394_d00a0dbef9.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.obnetec.music.rap.Instrumental.Audioplayer_1585138394_d00a0dbef9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.obnetec.music.rap.Instrumental.Audioplayer_1585138394_d00a0dbef9.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.obnetec.music.rap.Instrumental.Audioplayer_1585138394_d00a0dbef9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.obnetec.music.rap.Instrumental.Audioplayer_1585138394_d00a0dbef9.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Tears down what onStart set up: saves an expandable playlist unless a save is already
     * running, cancels the cache sync, unbinds, unregisters the receivers and drops views that are
     * looked up again later.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audioplayer_1585138394_d00a0dbef9_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A pending bind is unbound too, which also cancels a connection that hasn't arrived yet.
        if (serviceBound || bindingInProgress) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // Also clears refreshAnimating.
        stopRefreshAnimation();
    }

    /**
     * Cancels any track info fetch and drops references before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * For expandable playlists, picks up what the PlaylistManager did while the screen was
     * stopped: an EXPANDED status leads to a new expansion, SAVED to a load with the one-day
     * limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audioplayer_1585138394_d00a0dbef9_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(MAX_PLAYLIST_AGE_MS);
            }
        }
    }

    /**
     * backgroundColor -1 means no swatch colour, so only the text colour is applied; a textColor
     * of -1 in turn makes applyThemeColors resolve its own.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Collapses the refresh item's action view if the menu exists, and clears the
     * pending-animation flag either way.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * With the menu present the action view expands now; otherwise the request is parked in
     * refreshAnimating for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    /**
     * Looks the view up on first use and does nothing if the layout lacks it.
     */
    private void setCurrentTimeText(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    private void setTotalTimeText(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    /**
     * True when the bound service holds the same playlist as this screen, judged by
     * isSamePlaylist; it doesn't check whether anything is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Forces the not-playing look when the service is busy with another playlist. Exactly one of
     * play and pause is visible, the other GONE.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Repaints the controls from the service. With no service, or one on another playlist,
     * everything resets to the idle look and returns. Otherwise the seek bar is enabled, its range
     * and position come from the prepared player, and the one-second poll starts if playing.
     * Example: a duration of 185000 ms gives setMax(185000) and a total shown through TimeFormat;
     * -1 for position or duration shows 0:00.
     */
    private void updatePlaybackUi() {
        // Looked up again on each call because onStop clears it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // handle service not bound case
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // Rows are re-bound so they reflect the lost or changed service state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is only replaced when missing or showing no_track, so text from
                // NOW_PLAYING_TEXT_CHANGED broadcasts isn't overwritten; playTrackAt nulls
                // trackTitleView to force a replacement.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatTime(pos));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int dur = audioService.getDuration();
                if (dur != -1) {
                    setTotalTimeText(formatTime(dur));
                }
                else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // Not prepared yet: the position resets but the range is left as it was.
                seekBar.setProgress(0);
            }
            // Replaces any listener from an earlier call. Only user drags seek, and only when the
            // service is on this playlist; the time text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(pos);
                        }
                        setCurrentTimeText(formatTime(pos));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Creates the adapter on first use, with this activity as its item and context-menu listener,
     * or hands the existing adapter the current playlist, then restores the scroll position. With
     * a service bound it also handles pending auto-play, which starts only if the service is
     * stopped or paused on a different playlist; playback running or paused on this playlist is
     * left alone.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1585138394_d00a0dbef9));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // The request is consumed even when it didn't start playback. Example: launched
                // with AutoPlayTrack 3 while paused on this playlist, nothing plays and
                // autoPlayTrack becomes -1.
                autoPlayTrack = -1;
            }
            else if (autoPlayFirstTrack) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            // Cleared only when both playlist and service exist; otherwise it waits for
            // onServiceConnected.
            autoPlayFirstTrack = false;
        }
    }

  /**
   * Starts the track at position: the playlist's current index moves first, the item is fetched
   * from the adapter, and only when both it and the service exist is the playlist handed to the
   * service and a play intent with TRACK_INDEX sent. Nulling trackTitleView makes the next
   * updatePlaybackUi put the new now-playing text on screen. Without a bound service the same
   * intent is also used to bind.
   */
  private void playTrackAt(int position) {
    PlaylistAdapter adapter;
    AudioItem item = null;
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    adapter = (PlaylistAdapter)playlistView.getAdapter();
    if (adapter != null) {
      item = adapter.getItem(position);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startOffset = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("net.obnetec.music.rap.Instrumental.extra.TRACK_INDEX", position);
      startService(intent);
      trackTitleView = null;
      if (!serviceBound) {
        bindingInProgress = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

    /**
     * Shuffle tints the current icon with primaryColor; sequential restores the plain icon tinted
     * with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One-track and all-tracks modes set their icon and end with a primaryColor SRC_IN tint after
     * the switch; OFF tints with secondaryColor and returns early, skipping that final tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = primaryColor;
            switch (mode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Scrolls the list to the index saved by saveListPosition in this activity's private
     * preferences, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row; NO_POSITION (-1, e.g. an empty list or no fully visible
     * row) is saved as 0. Player state and current track are stored alongside, and commit writes
     * synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts a SAVE job for the playlist file. The playlist travels through the PlaylistManager's
     * static pending slot rather than the intent and is placed there before the job starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.obnetec.music.rap.Instrumental.Audioplayer_1585138394_d00a0dbef9.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1585138394_d00a0dbef9_PlaylistManager.class);
        intent.putExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audioplayer_1585138394_d00a0dbef9_PlaylistManager.setPendingPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. When the service's
     * list doesn't match but is the same playlist as the new one, the service's current track is
     * made current in the new list. A service busy with a different playlist is left untouched,
     * and otherwise the service's player state is copied over.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.sync();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        // The service is on some other playlist; it keeps its list.
                        return;
                    }
                    // keep the track the service is on selected in the new playlist
                    int index = serviceList.getCurrentIndex();
                    // The service list's index is kept when it points at the service's current
                    // item. Otherwise that item is searched for in the new list, by item and then
                    // by URI, e.g. index -1 with the item found at 6 gives 6; a failed search
                    // leaves -1, which isValidIndex rejects.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service had a list, including when it matched.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached with a null service list too, so a fresh service adopts the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    /**
     * Applies the mode to service and playlist, repaints the indicator and persists it under
     * REPEAT_MODE for getSavedRepeatMode. A null or empty message skips the toast, which is how
     * the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on this playlist and on the service's, shuffling this one when turning shuffle
     * on. The service list is shuffled only when hasSameOrder reports a different order from ours
     * or we have none, so a list already in our order isn't shuffled again. Turning shuffle off
     * only changes the mode. The choice is persisted under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                serviceList.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat choices, separate from the
     * getPreferences(0) store used for the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("net.obnetec.music.rap.Instrumental.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Routes control clicks by view id. Play hands the playlist to the service and starts the
     * current track, or index 0 without a playlist. Previous and next go to the service when it
     * holds this playlist; otherwise they only move this playlist's selection without playing.
     * Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService == null) {
                        return;
                    }
                    // Set playlist and start audioService
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case R.id.pause:
                    if (audioService == null) {
                        return;
                    }
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    break;
                case R.id.stop:
                    if (audioService == null) {
                        return;
                    }
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    int resId = 0;
                    // Example: from ONE_TRACK the next mode is ALL_TRACKS with the
                    // repeating_all_songs message; an unknown mode returns without change.
                    switch (repeatMode) {
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            resId = R.string.repeat_is_off;
                            break;
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            resId = R.string.repeating_current_song;
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            resId = R.string.repeating_all_songs;
                            break;
                        default:
                            return;
                    }
                    String message = "";
                    if (resId > 0) {
                        message = getString(resId);
                    }
                    setRepeatMode(repeatMode, message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Requests a full expansion of the resource track list. A playlist built with only path, modes
     * and owner goes through the static pending slot, while the intent carries the resource ids of
     * the four arrays, the file name and SAVE_AFTER_EXPANDING so the manager saves the result;
     * PLAYLIST_EXPANDED later delivers it. The refresh animation runs until that broadcast or an
     * expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.obnetec.music.rap.Instrumental.Audioplayer_1585138394_d00a0dbef9.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1585138394_d00a0dbef9_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audioplayer_1585138394_d00a0dbef9/playlist_1";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audioplayer_1585138394_d00a0dbef9_PlaylistManager.setPendingPlaylist(playlistBuilder.build());
        intent.putExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1585138394_d00a0dbef9_track_files);
        intent.putExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1585138394_d00a0dbef9_track_titles);
        intent.putExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1585138394_d00a0dbef9_track_descriptions);
        intent.putExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1585138394_d00a0dbef9_track_types);
        intent.putExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.obnetec.music.rap.Instrumental.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.obnetec.music.rap.Instrumental.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to playback broadcasts only while the service holds this screen's playlist, so
     * another screen's playback leaves these controls alone. State changes update buttons, title,
     * seek bar and blinking, then re-bind the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("net.obnetec.music.rap.Instrumental.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.STATE");
                    intent.getIntExtra("net.obnetec.music.rap.Instrumental.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or isn't a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing already shows the pause button and resets the progress to
                        // 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            break;
                        // Paused keeps the position and blinks the time text.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                        // Stopped resets progress and blanks the title unless it already reads
                        // no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopTitleBlink();
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("net.obnetec.music.rap.Instrumental.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position pushes move the seek bar and time text only after updatePlaybackUi
                    // has found the bar.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("net.obnetec.music.rap.Instrumental.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                }
                else if ("net.obnetec.music.rap.Instrumental.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track. When stopped, non-empty text is blanked unless
                    // the title reads no_track, matching the Stopped handling above.
                    String trackText = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.NOW_PLAYING_TEXT");
                    if (trackText == null || trackText.length() == 0) {
                        trackText = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    trackText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(trackText);
                }
                else if ("net.obnetec.music.rap.Instrumental.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("net.obnetec.music.rap.Instrumental.broadcast.ERROR".equals(action)) {
                    // Error text replaces the track title.
                    String errorMessage = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles PlaylistManager results. A loaded or expanded playlist replaces this screen's one,
     * takes the saved modes, is merged into the service, redrawn, and handed to the service when
     * it had none or had our previous one. A missing saved playlist triggers expansion, and an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.obnetec.music.rap.Instrumental.Audioplayer_1585138394_d00a0dbef9.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, since it compares against the
                // previous playlist.
                boolean changeActivePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audioplayer_1585138394_d00a0dbef9_PlaylistManager.getPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again straight away; expanded ones aren't,
                    // because the expansion request asked the manager to save.
                    savePlaylist();
                    if (changeActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                    // After the swap, the controls and the paused blink are brought in line with
                    // the service.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("net.obnetec.music.rap.Instrumental.Audioplayer_1585138394_d00a0dbef9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("net.obnetec.music.rap.Instrumental.Audioplayer_1585138394_d00a0dbef9.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean changeActivePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audioplayer_1585138394_d00a0dbef9_PlaylistManager.getPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (changeActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("net.obnetec.music.rap.Instrumental.Audioplayer_1585138394_d00a0dbef9.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.obnetec.music.rap.Instrumental.Audioplayer_1585138394_d00a0dbef9.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws if the status isn't a PlaylistStatus name; only ERROR_EXPANDING
                // has an effect.
                String statusName = intent.getStringExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
     * Background pass that reconciles the cache service's records with the playlist. The activity
     * field has no null check and must be assigned before execute. The result is a Boolean, true
     * when any record changed, which makes onPostExecute re-bind the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1585138394_d00a0dbef9 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean anyItemUpdated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Read once per run, so the whole pass uses one view of connectivity and cache
                // availability.
                boolean isCacheCurrent = ConnectionState.isCacheAvailable();
                boolean autoDownload = ConnectionState.canAutoDownload();
                if (activity.audioService != null) {
                    // find current track for this playlist
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, items are compared with
                    // AudioItem.empty() instead of a live item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // sync cache service items with playlist items
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        // isCancelled is checked per item, so cancelling in onStop stops the loop
                        // between items.
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // Pinned records stay pinned only while the cache is available and
                                // the file exists.
                                if (cacheItem.pinned) {
                                    boolean shouldCache = isCacheCurrent && activity.cachedFileExists(cacheItem.fileName);
                                    if (!shouldCache) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        anyItemUpdated = true;
                                    }
                                }
                                else {
                                    // not pinned
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // A downloaded but unpinned record is pinned if its file
                                        // is present, else reset to NONE; either counts as a
                                        // change.
                                        boolean shouldCache = isCacheCurrent && activity.cachedFileExists(cacheItem.fileName);
                                        if (shouldCache) {
                                            activity.audioCacheService.setItemPinned(url, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        anyItemUpdated = true;
                                    }
                                }
                                // restart download if queued
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued record restarts its download when auto-download is
                                // allowed and the item is cacheable and not a live stream.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // A record left marked as playing or streaming is set to
                                    // STOPPED unless it is the service's current item on this
                                    // playlist.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        anyItemUpdated = true;
                                    }
                                }
                            }
                            // Handle playing/streaming/paused.
                            if (isCurrentPlaylist && isCurrentItem) {
                                // The current item mirrors the service: STREAMING or PLAYING while
                                // playing, PAUSED when paused; any other state leaves the record
                                // as it is.
                                CacheItem.CacheState status = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                if (status != null) {
                                    activity.audioCacheService.setItemStatus(url, status);
                                    anyItemUpdated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // audio service is not bound
                    // sync cache service items with playlist items
                    int itemCount = activity.playlist.size();
                    // Without a service only the pin and download checks run.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    boolean shouldCache = isCacheCurrent && activity.cachedFileExists(cacheItem.fileName);
                                    if (!shouldCache) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        anyItemUpdated = true;
                                    }
                                }
                                else {
                                    // not pinned
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean shouldCache = isCacheCurrent && activity.cachedFileExists(cacheItem.fileName);
                                        if (shouldCache) {
                                            activity.audioCacheService.setItemPinned(url, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        anyItemUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return anyItemUpdated;
        }

        @Override
        protected void onCancelled() { }

        @Override
        protected void onPostExecute(Object obj) {
            // The raw AsyncTask returns Object, so the Boolean from doInBackground is cast back;
            // nothing is redrawn after cancellation.
            Boolean anyItemUpdated = (Boolean)obj;
            if (!isCancelled() && anyItemUpdated && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes through the binder's serviceRef; a null result leaves
            // audioService null and the handover below is skipped.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            // Repaint now that state is available; a service paused on this playlist also restarts
            // the blink.
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // Playlist handshake: an empty service takes ours, and a service already on the same
            // playlist lends us its instance, which the adapter then shows. A service on another
            // non-empty playlist is left alone. Pending auto-play then runs through playTrackAt.
            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                if (svcList == null || svcList.size() == 0) {
                    // this is a new service, hand it our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(svcList)) {
                    // use the service's playlist instance
                    playlist = svcList;
                    audioService.startOffset = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcList);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                }
                else if (autoPlayFirstTrack) {
                    playTrackAt(0);
                    autoPlayFirstTrack = false;
                }
            }
            // Indicators follow the saved modes, which getShuffleMode and getRepeatMode read
            // first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound is cleared; audioService keeps the last reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect, switches the cache service to the shared audio_cache.dat file and folds this
     * screen's own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1585138394_d00a0dbef9_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /**
     * True only when external storage is mounted read-write.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Display name for a RingtoneManager type, used in error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int id = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    /**
     * Last step of the sound flow. It needs mounted external storage and a playlist, then looks up
     * the item at keyIndex; an invalid index, such as the -1 of a cleared pending index, ends in
     * the could-not-get-item toast. Live streams are refused, as is the ringtone type on devices
     * without telephony. Otherwise SetRingtoneService receives the item, the playlist folder and
     * the type.
     */
    private void setSystemSound(int keyIndex, int soundType) {
        if (isExternalStorageMounted()) {
            // Check playlist first
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(keyIndex)) {
                    item = playlist.getItem(keyIndex);
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("net.obnetec.music.rap.Instrumental.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneIntent.putExtra("net.obnetec.music.rap.Instrumental.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("net.obnetec.music.rap.Instrumental.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(setRingtoneIntent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /*
     * OnContextMenuListener overrides and implementation
     */

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Menu item ids carry the row position and group ids carry the action, which
        // onContextItemSelected switches on. Track info is offered only when the item exists; the
        // ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_ITEM, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(RINGTONE_MENU_ITEM, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(NOTIFICATION_MENU_ITEM, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(ALARM_MENU_ITEM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE_MENU_ITEM, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as the playlist index. An id of -1 means the
     * entry isn't one of these and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Only records the item and opens the progress dialog; preparing that dialog starts
            // the fetch.
            case TRACK_INFO_MENU_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case RINGTONE_MENU_ITEM:
                if (ringtoneEnabled) {
                    // System sounds need two grants in order: write-settings access on API 23 and
                    // later, then storage permission inside applySoundPermissionFlow. Without the
                    // first, the user is sent to the system screen and onActivityResult resumes
                    // the flow.
                    if (canWriteSettings()) {
                        applySoundPermissionFlow(RINGTONE_MENU_ITEM, index);
                    }
                    else {
                        requestWriteSettingsAccess(RINGTONE_MENU_ITEM, index);
                    }
                }
                break;
            case NOTIFICATION_MENU_ITEM:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundPermissionFlow(NOTIFICATION_MENU_ITEM, index);
                    }
                    else {
                        requestWriteSettingsAccess(NOTIFICATION_MENU_ITEM, index);
                    }
                }
                break;
            case ALARM_MENU_ITEM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundPermissionFlow(ALARM_MENU_ITEM, index);
                    }
                    else {
                        requestWriteSettingsAccess(ALARM_MENU_ITEM, index);
                    }
                }
                break;
            case SHARE_MENU_ITEM:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            // playlist has been loaded
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // Falls back to naming the app should the built text be empty.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case CACHE_MENU_ITEM:
                // add/remove cache item
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // pending intent that starts playback once the download is done
                        int requestCode = RequestCodes.next();
                        Playlist svcPlaylist = this.playlist;
                        String title = audioItem.title;
                        // The wrapped PLAY intent names the track by index and playlist id and
                        // nests a PendingIntent that loads the playlist file again.
                        Intent downloadIntent = new Intent("net.obnetec.music.rap.Instrumental.audio.action.PLAY", null,
                                this, AudioService.class);
                        downloadIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.TRACK_INDEX", index);
                        downloadIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.PLAYER_TYPE", 0);
                        if (svcPlaylist != null) {
                            downloadIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.PLAYLIST_ID", svcPlaylist.id);
                        }
                        downloadIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1585138394_d00a0dbef9_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            downloadIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.TITLE", title);
                        }
                        // Add playlist refresh pending intent
                        Intent refreshIntent = Audioplayer_1585138394_d00a0dbef9_PlaylistManager
                                .createLoadIntent(this, Audioplayer_1585138394_d00a0dbef9.PLAYLIST_FILENAME);
                        int refreshRequestCode = RequestCodes.next();
                        // Each PendingIntent gets a fresh request code: with flags 0, an intent
                        // equal to an earlier one under the same code would return the earlier
                        // PendingIntent, since extras don't count towards intent equality.
                        PendingIntent pendingRefreshIntent =
                                PendingIntent.getService(this, refreshRequestCode, refreshIntent, 0);
                        downloadIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.PLAYLIST_LOAD_INTENT",
                                pendingRefreshIntent);
                        PendingIntent downloadPendingIntent =
                                PendingIntent.getService(this, requestCode, downloadIntent, 0);
                        if (downloadPendingIntent != null) {
                            // if audio cache service is bound, call its download API
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, true,
                                        downloadPendingIntent);
                            }
                            else {
                                // cache service isn't bound, start it
                                Intent cacheIntent = new Intent("net.obnetec.music.rap.Instrumental.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.AUTOPLAY_INTENT", downloadPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CACHE_ONLY_MENU_ITEM:
                // add/remove cache-only item
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Download without autoplay: started through an intent when the cache
                        // service isn't bound, or by a direct call when it is.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("net.obnetec.music.rap.Instrumental.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case UNCACHE_MENU_ITEM:
                // remove from cache
                if (this.playlist != null) {
                    // Cancelling needs the bound cache service; unbound, this selection does
                    // nothing.
                    if (audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case DELETE_MENU_ITEM:
                // delete file from cache
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("net.obnetec.music.rap.Instrumental.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            case PAUSE_MENU_ITEM:
                // Pause and stop apply only to the track the service is on, in this playlist.
                if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (this.playlist.isCurrentIndex(index)) {
                        // pause playback
                        audioService.startOffset = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case STOP_MENU_ITEM:
                if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (this.playlist.isCurrentIndex(index)) {
                        // stop playback
                        audioService.startOffset = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case PLAY_FROM_BEGINNING_MENU_ITEM:
                // startTrack only causes a row refresh below; no play request is sent. The current
                // track seeks to 0, and the cached size is reset to 0 whenever the cache service
                // is bound.
                boolean startTrack = false;
                if (audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        // restart the playing track from the beginning
                        audioService.startOffset = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(this.playlist.getUri(index), 0);
                        }
                        startTrack = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(this.playlist.getUri(index), 0);
                        startTrack = true;
                    }
                    if (startTrack) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case RESUME_MENU_ITEM:
            case PLAY_MENU_ITEM:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /*
     * PlaylistItemListener implementation
     */

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) { return; }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /*
     * End PlaylistItemListener implementation
     */

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast's text is swapped and shown.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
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
     * Share is pinned as an always-shown action with its icon or removed entirely; refresh is kept
     * only when needRefresh, and a refresh animation requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

  /**
   * Runs before each menu display and checks the submenu entries matching the current shuffle and
   * repeat modes; any repeat mode other than ONE_TRACK or ALL_TRACKS maps to off.
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
    if (shuffleMode != null) {
      SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
      if (shuffleModeMenu != null) {
        int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        final MenuItem selected = shuffleModeMenu.findItem(menuItemId);
        if (selected != null) {
          selected.setChecked(true);
        }
      }
    }
    MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
    if (repeatMode != null) {
      SubMenu repeatModeMenu = repeatMode.getSubMenu();
      if (repeatModeMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int menuItemId = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            menuItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuItemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem selected = repeatModeMenu.findItem(menuItemId);
        if (selected != null) {
          selected.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

    /**
     * Handled items return true. The shuffle entries leave handled false, so they reach the base
     * class after taking effect, and the repeat entries do nothing without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The position is saved first; refreshPlaylistView restores it when the expanded list
            // arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Share prefers the service's now-playing text, even when the service is on another
            // playlist, plus the current item's shareable URI. Example: text Song X and URI u give
            // listening_to(Song X), a space, then u. Without a prepared service it uses this
            // playlist's current item, and finally the app name.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem nowItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(nowItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;    // don't close the menu
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;    // don't close the menu
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;    // don't close the menu
                }
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1585138394_d00a0dbef9_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * False only when a telephony manager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = false;
        if (tm != null) {
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = true;
            }
        }
        else {
            // could not get telephony manager so assume there is one
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Before API 23 there is no runtime grant for system settings, so writing is taken as allowed.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Records the pending action and asks the user to open the system write-settings screen for
     * this package; the answer comes back in onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
     * Declining or dismissing clears the pending action.
     */
    private void requestWriteSettingsAccess(int requestCode, int songIndex) {
        pendingRequestCode = requestCode;
        pendingSongIndex = songIndex;
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.obnetec.music.rap.Instrumental"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSongIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSongIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * The result code isn't used; canWrite is checked again instead. With access now granted and
     * an action pending, the flow continues to the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSongIndex != -1) {
                    applySoundPermissionFlow(pendingRequestCode, pendingSongIndex);
                }
            }
            else {
                // permission not granted, nothing to do
                pendingRequestCode = -1;
                pendingSongIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound menu groups, each mapped to its RingtoneManager type; an
     * empty grantResults, as from an interrupted request, counts as a denial. Other codes go to
     * the base class. The pending action is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_MENU_ITEM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingSongIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_MENU_ITEM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingSongIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_MENU_ITEM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingSongIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Handle other permission requests in AndromoActivity
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingSongIndex = -1;
    }

    /**
     * The parameter shadows the field. With -1 the primary colour comes from the toolbar theme's
     * primary text colour; any other value is taken as is. secondaryColor comes from the theme's
     * secondary text colour with primary as the fallback argument, or equals primary when the
     * theme can't be resolved. Primary tints the transport buttons and the time and title text;
     * secondary tints the shuffle and repeat icons until the indicator updates retint them.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int themeAttr = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                primaryColor = ThemeAttrs.primaryTextColor(ThemeAttrs.obtainStyle(this, themeAttr));
                this.primaryColor = primaryColor;
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        this.secondaryColor = this.primaryColor;
        int themeAttr = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            secondaryColor = ThemeAttrs.secondaryTextColor(ThemeAttrs.obtainStyle(this, themeAttr), this.primaryColor);
        }
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Loads the banner again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Fills the track info dialog, or for the progress dialog starts the fetch that will fill it.
     * Each info section (heading, divider, text) is shown only when its field is non-empty;
     * otherwise all three are GONE.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    View titleLabel, lineView;
                    TextView titleText;
                    // Update text views in layout
                    titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            // An empty title shows track_has_no_title instead.
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    titleLabel = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    titleText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (titleLabel != null) {
                            titleLabel.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(trackInfoArtist);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (titleLabel != null) {
                            titleLabel.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }
                    titleLabel = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    titleText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (titleLabel != null) {
                            titleLabel.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(trackInfoAlbum);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (titleLabel != null) {
                            titleLabel.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }
                    titleLabel = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    titleText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (titleLabel != null) {
                            titleLabel.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(trackInfoYear);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (titleLabel != null) {
                            titleLabel.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }
                    titleLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    titleText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (titleLabel != null) {
                            titleLabel.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(trackInfoShoutcast);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (titleLabel != null) {
                            titleLabel.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }
                    titleLabel = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    titleText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (titleLabel != null) {
                            titleLabel.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(trackInfoDescription);
                            titleText.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the new text is laid out,
                            // restoring the saved offset.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (titleLabel != null) {
                            titleLabel.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Chooses a fetcher for the pending item: a live stream gets a metadata fetch unless
            // its URI equals lastBadHtml, in which case the dialog opens at once with empty stats.
            // Asset tracks are opened from the assets, other files go to FileInfoTask. With no
            // pending item an error runnable is posted.
            case DIALOG_ID_TRACK_INFO_PROGRESS:
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            Audioplayer_1585138394_d00a0dbef9_AudioItemCallback callback =
                                    new Audioplayer_1585138394_d00a0dbef9_AudioItemCallback(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;
                        Audioplayer_1585138394_d00a0dbef9_TrackInfoCallback callback =
                                new Audioplayer_1585138394_d00a0dbef9_TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoLoader = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoLoader;
                            try {
                                String uri = item.uri;
                                // Example: folder Audioplayer_1585138394_d00a0dbef9/playlist_1 and
                                // uri a.mp3 give the asset path
                                // Audioplayer_1585138394_d00a0dbef9/playlist_1/a.mp3; an empty
                                // folder uses the uri alone.
                                String folder = playlist != null ? playlist.folder : "Audioplayer_1585138394_d00a0dbef9/playlist_1";
                                String path;
                                if (folder != null && !"".equals(folder)) {
                                    // If a sub-folder is specified for the track, add it to the URI
                                    path = folder + "/" + uri;
                                }
                                else {
                                    path = uri;
                                }
                                assetInfoLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audioplayer_1585138394_d00a0dbef9_AudioItemResetRunnable(this, item));
                                }
                            }
                        }
                        else {
                            FileInfoTask mediaInfoLoader = new FileInfoTask(callback);
                            trackInfoTask = mediaInfoLoader;
                            mediaInfoLoader.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Audioplayer_1585138394_d00a0dbef9_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Creates each managed dialog once. Cancelling the progress dialog cancels the running fetch
     * and removes the dialog, so the next request builds and prepares it anew. The info dialog's
     * inflated view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState; OK or
     * cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch(id) {
            case DIALOG_ID_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            case DIALOG_ID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

}
