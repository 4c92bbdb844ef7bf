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
 * The activity is its own click listener for the transport buttons and mode indicators, and
 * refreshPlaylistView passes it to the PlaylistAdapter as both the item listener and the context
 * menu listener, so list taps arrive in onItemClick and long presses in onCreateContextMenu.
 */
public class Audioplayer_1585139774_ada2318e18 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One resolver is shared by every instance of this activity; it is only consulted by
     * isParentReachable, with the "material" key.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in the next
     * onPause.
     */
    private boolean isRetaining;

    /**
     * True from the moment bindService is called until onStop unbinds, even before
     * onServiceConnected runs. onStart checks it together with serviceBound so a second bind is
     * not issued while one is pending, and onStop unbinds when either flag is set, which also
     * releases a bind that never connected.
     */
    private boolean bindRequested = false;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it
     * from the view, onCreate restores it, onPrepareDialog reapplies it after layout, and
     * showTrackInfo resets it to 0 for each newly shown item.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text of the track info dialog (id 2). setTrackInfo fills them,
     * onPrepareDialog shows each non-empty one with its heading and divider, and they survive
     * recreation through the instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up; non-null means
     * a fetch is pending. It is saved as a parcelable so that after recreation onCreate treats the
     * track info as still showing and asks for a fresh playlist load.
     */
    AudioItem gettingTrackItem;
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel clears it;
     * onSaveInstanceState only reads the dialog's scroll position while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The background task loading track info. It is cancelled and cleared when the progress dialog
     * is cancelled or the activity is destroyed, and showTrackInfo clears it when the result
     * arrives.
     */
    MetadataTask trackInfoTask;
    /**
     * isNewTrackInfo compares a track uri with this value; a live stream whose uri equals it skips
     * the metadata fetch and is shown with empty listener stats. It is stored across recreation
     * under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable for this screen's track type and file arrays. It selects
     * between loading through the playlist manager service and building the playlist in onCreate,
     * and gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set
     * whenever the playlist is expandable and kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was asked to start before refreshItem existed;
     * onCreateOptionsMenu starts it once the menu is built, and stopRefreshSpinner clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh menu item whose action view is expanded and collapsed to show loading; null when
     * the menu is not built or the refresh item was removed.
     */
    private MenuItem refreshItem;
    private static boolean initialized = true;
    /**
     * Each allow flag gates both the matching context menu entry in onCreateContextMenu and its
     * handling in onContextItemSelected; showShareAction decides whether the share item stays in
     * the options menu.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * -1 means the app id has not been looked up yet; onCreate fills it from AppInfo, and the
     * share fallbacks use it to get the app name.
     */
    int appId = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * Ringtone request parked while a permission dialog or the write-settings screen is in front.
     * Type codes 1, 2 and 3 stand for ringtone, notification and alarm and double as permission
     * request codes; -1 in either field means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemPosition = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. onServiceConnected
     * or refreshPlaylistView, whichever first has both a playlist and the service, plays it and
     * resets it to -1 so it plays once.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is set, track 0 is played once the service and playlist are
     * both available; every consumer resets it to false.
     */
    private boolean playFirstOnConnect;
    /**
     * Display rotation read in onCreate; -1 until then or if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * serviceBound is only true between onServiceConnected and either onServiceDisconnected or
     * onStop.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    /**
     * Connection for AudioService. Connecting adopts or hands over the playlist, refreshes the
     * playback widgets and consumes any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the result can still be null,
            // which is why the steps below test audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlists are reconciled so the seekbar, times and title already
            // reflect what the service is doing.
            refreshPlaybackView();

            // A paused service leaves the time label static, so blinking is restarted here when it
            // is paused on this activity's playlist.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // When the service already holds a non-empty playlist that is the same list, the
            // activity adopts the service's instance so both share one current index and play
            // state, and the adapter is pointed at it. When the service holds nothing or an empty
            // list, it is given this activity's playlist. A different non-empty service playlist
            // is left as is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Clearing startOffset and auto-resume makes later play requests start
                        // from the beginning of a track rather than resuming.
                        audioService.startOffset = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit auto-play track wins over playFirstOnConnect; both flags are cleared
                // after a play so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // Done last because the playlist, and so its modes, may have just been replaced by the
            // service's instance.
            updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy, so null
        // checks alone do not prove the service is connected.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * State of the cache service binding; audioCacheService stays null until it connects, and the
     * cache-related code checks for null and falls back to starting the service with intents.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheBinding cacheBinding;
    /**
     * On connect the cache service is switched to the shared "audio_cache.dat" file and this
     * screen's own cache file is merged into it and deleted, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1585139774_ada2318e18_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;


    private ImageButton play;
    private ImageButton pause;
    private SeekBar seekbar;
    private TextView currentTime;
    private TextView totalTime;
    /**
     * These view fields are looked up lazily; onStop nulls trackTitle and seekbar so the next use
     * finds the views again.
     */
    private TextView trackTitle;
    // Toggles the current time label to make it blink while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTime != null) {
                // The flag is applied and then flipped, so each tick alternates VISIBLE and
                // INVISIBLE; since it starts false, the first tick hides the label.
                currentTime.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Starts the BlinkController timer, which runs the toggle above repeatedly until stopBlink.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the label back to VISIBLE so it is never left hidden when blinking ends
     * mid-cycle; nothing happens while the label has not been looked up yet.
     */
    private void stopBlink() {
        if (blinker == null || currentTime == null) {
            return;
        }
        blinker.stop();
        currentTime.setVisibility(View.VISIBLE);
    }

    /**
     * Created with the activity on the main thread, so work posted to it, such as showTrackInfo's
     * dialog update, runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * While the service plays, this reads the position once a second and re-posts itself through
     * the seekbar. It stops rescheduling as soon as isPlaying is false, so refreshPlaybackView
     * must post it again when playback resumes. A position of -1 means unknown: the bar gets -1
     * and the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekbar != null) {
                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekbar.setProgress(position);
                    String formatted = formatTime(position);
                    setCurrentTime(formatted);
                } else {
                    seekbar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekbar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The position is in whatever unit the service reports, the same unit used for the seekbar max
     * taken from getDuration.
     */
    private static String formatTime(int position) {
        return TimeFormat.format(position);
    }

    /**
     * The view is looked up only once and cached; if the layout has no such view the call does
     * nothing, so callers need no null checks.
     */
    private void setCurrentTime(String time) {
        if (currentTime == null) {
            currentTime = (TextView) findViewById(R.id.time_current);

        }
        if (currentTime != null) {
            currentTime.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTime == null) {
            totalTime = (TextView) findViewById(R.id.time_total);
        }
        if (totalTime != null) {
            totalTime.setText(time);
        }
    }

    /**
     * The last title given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether the title should
     * be refreshed or cleared.
     */
    private String statusText;

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }

    /**
     * Builds share text for an item. With a title, metadata goes in parentheses: title "Intro",
     * artist "Crew", album "Tape" gives "Intro (Crew, Tape)", and a shareable uri is appended
     * after a space. Without a title, only a non-empty uri is used and nothing is appended. A null
     * item yields an empty name. In every case the result is wrapped in the listening_to string.
     */
    private String getNowPlayingLabel(AudioItem currentItem) {
        String nowPlaying = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title == null || title.length() <= 0) {
                String uri = currentItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = currentItem.uri;
                }
            } else {
                nowPlaying = title;

                String trackArtist = currentItem.artist;
                String trackAlbum = currentItem.album;
                String trackYear = currentItem.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";

                    if (hasArtist) {
                        nowPlaying += trackArtist;

                        if (hasAlbum) {
                            nowPlaying += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += trackAlbum;

                        if (hasYear) {
                            nowPlaying += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        nowPlaying += trackYear;
                    }

                    nowPlaying += ")";
                }

                if (currentItem.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += currentItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The request is parked in the pending fields before anything else so the permission callbacks
     * know which item to use. Without storage write permission it either explains first in a
     * confirmation dialog or asks straight away, using the type (1 to 3) as request code. With
     * permission it maps the type to a RingtoneManager type, calls setFromItem and clears the
     * pending request; an unknown type does nothing but is still cleared.
     */
    private void setSound(int type, int position) {
        pendingRingtoneType = type;
        pendingItemPosition = position;
        if (ContextCompat.checkSelfPermission(Audioplayer_1585139774_ada2318e18.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audioplayer_1585139774_ada2318e18.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // Back or an outside touch drops the parked request.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemPosition = -1;
                    }
                };
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the parked type, which
                                // onRequestPermissionsResult switches on to pick the ringtone
                                // kind.
                                ActivityCompat.requestPermissions(Audioplayer_1585139774_ada2318e18.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            // The default case falls through to the negative handling, so any
                            // button other than OK drops the parked request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                };

                showConfirmDialog(message, clickListener, onCancelListener);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(Audioplayer_1585139774_ada2318e18.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1:
                    setFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter makes the receiver start a full expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Context context = Audioplayer_1585139774_ada2318e18.this;
        Intent loadIntent = new Intent("net.obnetec.music.rap.Instrumental.Audioplayer_1585139774_ada2318e18.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1585139774_ada2318e18_PlaylistManager.class);
        loadIntent.putExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.FILENAME",
                "Audioplayer_1585139774_ada2318e18_playlist.json");
        loadIntent.putExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Start values, replaced by applyThemeColor. controlColor tints the controls and active mode
     * indicators; indicatorColor tints inactive indicators.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;


    /**
     * Supplies the audio_main layout; the views onCreate looks up after super.onCreate come from
     * it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * Receives the result of a track info fetch. The task and pending item are cleared at once so
     * a cancel no longer acts, and the UI work is posted to the main-thread handler: remove the
     * progress dialog so it is created fresh next time, fill the fields, reset the scroll, and
     * show the info dialog, whose onPrepareDialog fills the views.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * With stats, the title becomes the item title, two line separators and then the stream's song
     * title if it has one, and the listener block lists status, current and unique listeners,
     * peak, maximum and bitrate one per line. The stats test uses a reference comparison with the
     * instance ListenerStats.empty() returns. Artist, album and year are always emptied, so those
     * dialog sections are hidden.
     */
    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcastInfo;

        if (stats != null && stats != ListenerStats.empty()) {
            String crlf = System.getProperty("line.separator");

            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + crlf + crlf + stats.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            String status = getString(stats.serverStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            shoutcastInfo = status + crlf
                    + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + crlf
                    + getString(R.string.metadata_peak_listeners, stats.peakListeners) + crlf
                    + getString(R.string.metadata_max_listeners, stats.maxListeners) + crlf
                    + getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null uri and for the uri stored in lastBadHtml; any other uri counts as new.
     */
    private boolean isNewTrackInfo(String trackUri) {
        return trackUri != null && !trackUri.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the
     * service's cached path; CacheSyncTask calls it from its background thread.
     */
    private boolean isCacheFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * SHUFFLE only recolours the current icon with controlColor; SEQUENTIAL, and any other mode
     * through the fall-through, resets the icon and uses the dimmer indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE as enum names. It is a different file from the
     * per-activity getPreferences store that keeps the list scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.obnetec.music.rap.Instrumental.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, then updates the
     * indicator, persists the mode and shows the optional toast. When shuffling, the local list is
     * shuffled first and the service list only if its order now differs from the local one, so a
     * single shared instance is not shuffled twice. commit writes the preference synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }


    }

    /**
     * OFF dims the plain repeat icon, ONE_TRACK shows the repeat-one icon in controlColor, and
     * ALL_TRACKS shows the plain icon; in that case the second setColorFilter call replaces the
     * first, leaving the controlColor tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttrs.resolveColor(Audioplayer_1585139774_ada2318e18.this, R.attr.colorPrimary));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first, then the local playlist, so both agree before the indicator
     * is redrawn and the mode is persisted; a null message means no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both modes come through getCurrentShuffleMode and getCurrentRepeatMode, so saved preferences
     * win over the playlist's own fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getCurrentShuffleMode());
        updateRepeatIndicator(getCurrentRepeatMode());
    }

    /**
     * True only when the service is bound, a local playlist exists and the service's playlist is
     * the same list; the playback UI and the service receiver ignore events for any other list.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isPlaying = playlist.isSamePlaylist(servicePlaylist);
        }

        return isPlaying;
    }

    /**
     * Play and pause are shown one at a time. A service that is playing a different playlist
     * counts as not playing, so this screen still offers play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (play == null) {
            play = (ImageButton) findViewById(R.id.play);
        }
        if (play != null) {
            if (isPlaying) {
                play.setVisibility(View.GONE);
            } else {
                play.setVisibility(View.VISIBLE);
            }
        }
        if (pause == null) {
            pause = (ImageButton) findViewById(R.id.pause);
        }
        if (pause != null) {
            if (isPlaying) {
                pause.setVisibility(View.VISIBLE);
            } else {
                pause.setVisibility(View.GONE);
            }
        }
    }

    /**
     * From API 23 writing system settings needs the user's grant through Settings.System.canWrite;
     * earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * A phone type of PHONE_TYPE_NONE means no telephony radio and gives false; a missing
     * TelephonyManager is treated as active. The result hides the ringtone entry and blocks
     * setting a ringtone.
     */
    private boolean isPhoneActive() {
        boolean isActive = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            isActive = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            isActive = true;
        }

        return isActive;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or any other state returns false.
     */
    private static boolean isExternalStorageMounted() {
        boolean isExternalStorageMounted = false;
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            isExternalStorageMounted = true;
        }

        return isExternalStorageMounted;
    }

    /**
     * Parks the request, then asks the user to open the system write-settings screen. OK launches
     * that screen for this package with request code 50, and onActivityResult checks the grant
     * again and resumes setSound; cancel, back or the negative button drop the request.
     */
    private void showWriteSettingsDialog(int type, int position) {
        pendingRingtoneType = type;
        pendingItemPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
            }
        };
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // setting request
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package scheme makes the settings screen open on this app's own
                        // entry.
                        intent.setData(Uri.parse("package:net.obnetec.music.rap.Instrumental"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }
        };

        showConfirmDialog(message, clickListener, onCancelListener);
    }

    /**
     * One Toast instance is reused, so repeated calls replace its text instead of creating a new
     * toast each time; empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Returning false leaves window colouring to the base class's default handling.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A color of -1 means take the primary text color of the toolbar theme; if that theme
     * attribute does not resolve, controlColor keeps its previous value. indicatorColor is then
     * the theme's secondary text color, falling back to controlColor. onCreate calls this with -1
     * and onToolbarSwatchReady with the swatch's contrast color.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int theme_attr = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme_attr != 0) {
                color = ThemeAttrs.primaryTextColor(ThemeAttrs.obtainStyle(this, theme_attr));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }

        indicatorColor = controlColor;
        int theme_attr = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme_attr != 0) {
            indicatorColor = ThemeAttrs.secondaryTextColor(ThemeAttrs.obtainStyle(this, theme_attr), controlColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(controlColor);
        }

        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(controlColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(controlColor);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * for ringtones a telephony radio; each failure shows its own long toast. On success
     * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setFromItem(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneActive() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.obnetec.music.rap.Instrumental.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.obnetec.music.rap.Instrumental.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.obnetec.music.rap.Instrumental.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the shared static resolver with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers only pass the three TYPE constants that setSound and
     * onRequestPermissionsResult produce.
     */
    private String getRingtoneTypeName(int type) {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }

        return getString(stringId);
    }

    /**
     * Lowercasing "Audio" gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private int accentColor;


    /**
     * An accent of -1 leaves the control bar background unchanged; the contrast color always goes
     * to applyThemeColor, where -1 means fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int accentColor, int contrastColor) {
        if (accentColor != -1) {
            this.accentColor = accentColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.accentColor);
            }
        }

        applyThemeColor(contrastColor);
    }

    private Toast toast = null;

    /**
     * Sets up the views, restores saved state, then either starts a playlist load through the
     * manager service or builds the playlist from resources; binding to the playback service waits
     * for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same manager registers and unregisters the receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1585139774_ada2318e18_activity_title);

        // setInflatedId(-1) is View.NO_ID, so the inflated controls keep the id from their own
        // layout rather than taking the stub's; if inflation yields nothing the stub is hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);
            View controls = musicControlsStub.inflate();
            if (controls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (play == null) {
            play = (ImageButton) findViewById(R.id.play);
        }
        if (play != null) {
            play.setOnClickListener(this);
        }
        if (pause == null) {
            pause = (ImageButton) findViewById(R.id.pause);
        }
        if (pause != null) {
            pause.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout is expected to contain the RecyclerView; later code calls methods on it
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }

        // This local differs from the field: besides a showing dialog, it also becomes true when a
        // fetch was in progress at save time, and either one selects a zero max age below.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The restore keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Only a restored title is pushed to the view; otherwise refreshPlaybackView sets one
            // later.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // The auto-play index is read on every creation from the launching intent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;
        // If the manager service is already loading or expanding, no second request is started;
        // its broadcast will deliver the playlist, and only an expansion restarts the spinner
        // here.
        boolean isLoadingOrExpanding = Audioplayer_1585139774_ada2318e18_PlaylistManager.isLoadingOrExpanding(this);

        if (!isLoadingOrExpanding) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1585139774_ada2318e18_track_types,
                    R.array.Audioplayer_1585139774_ada2318e18_track_files);

            // Expandable playlists are loaded from the saved JSON with a maximum age of
            // 24*60*60*1000 = 86,400,000 ms, one day, and 0 instead when track info was showing or
            // being fetched.
            if (playlistIsExpandable) {
                needRefreshAction = true;

                long maxAge = 24 * 60 * 60 * 1000;
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0;
                }

                startPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built in place from the file, title, description
                // and type arrays, with the stored shuffle and repeat modes, and shown right away.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audioplayer_1585139774_ada2318e18/playlist_4";

                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Audioplayer_1585139774_ada2318e18_track_files, R.array.Audioplayer_1585139774_ada2318e18_track_titles,
                        R.array.Audioplayer_1585139774_ada2318e18_track_descriptions, R.array.Audioplayer_1585139774_ada2318e18_track_types);

                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getCurrentShuffleMode();
                resourceBuilder.repeatMode = getCurrentRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // Flags are only recomputed on a fresh start; after recreation the saved values are
            // kept.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1585139774_ada2318e18_track_types,
                        R.array.Audioplayer_1585139774_ada2318e18_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Audioplayer_1585139774_ada2318e18_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies theme-derived colors now; onToolbarSwatchReady may recolor later.
        applyThemeColor(-1);

    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog shown while info
     * is fetched. Each is created once and reused, with onPrepareDialog run before every show;
     * showTrackInfo removes dialog 3 so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        DialogInterface.OnCancelListener onCancelListener;

        switch (id) {
            case 2:
                // Inflate the track info contents
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up the
                // section views and scroll view inside it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        }).create();
            case 3:
                ProgressDialog loadTrackInfoDialog = new ProgressDialog(this);
                loadTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                loadTrackInfoDialog.setIndeterminate(true);
                onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a fetch is running; it stops the task, drops
                        // the pending item and removes the dialog so it is recreated for the next
                        // request.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                };

                loadTrackInfoDialog.setOnCancelListener(onCancelListener);
                return loadTrackInfoDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * For id 2, each section's heading, divider and text are shown only when its field is
     * non-empty. For id 3 this is where the fetch starts: showDialog(3) from the context menu
     * leads here, and the matching background task is chosen by item kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title falls back to the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position once the layout is done
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posting delays the scroll until the dialog's layout has measured the
                        // text, so the saved offset can be reached.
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
        } else if (id == 3) {
            // A null pending item posts the error runnable instead of fetching.
            AudioItem item = gettingTrackItem;

            if (item != null) {
                // Live streams fetch stream metadata unless the uri is the one stored in
                // lastBadHtml, in which case the info is shown at once with empty stats.
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        gettingTrackItem = item;
                        Audioplayer_1585139774_ada2318e18_AudioItemCallback callback = new Audioplayer_1585139774_ada2318e18_AudioItemCallback(this, item);
                        MetadataFetchTask loader = new MetadataFetchTask(callback);
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }

                // Files get their info either from the app's assets or, for anything else, from
                // the uri itself.
                gettingTrackItem = item;
                Audioplayer_1585139774_ada2318e18_TrackInfoCallback callback = new Audioplayer_1585139774_ada2318e18_TrackInfoCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask loader = new AssetInfoTask(callback);
                    trackInfoTask = loader;
                    try {
                        String uri = item.uri;
                        // The asset path is the folder and the uri joined by a slash; with the
                        // folder "Audioplayer_1585139774_ada2318e18/playlist_4" and uri "a.mp3" it
                        // becomes "Audioplayer_1585139774_ada2318e18/playlist_4/a.mp3". A null or
                        // empty folder uses the uri alone.
                        String folder = playlist != null ? playlist.folder : "Audioplayer_1585139774_ada2318e18/playlist_4";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audioplayer_1585139774_ada2318e18_AudioItemResetRunnable(this, item));
                        }
                    }
                    return;
                }

                FileInfoTask loader = new FileInfoTask(callback);
                trackInfoTask = loader;
                loader.execute(new String[]{item.uri});
                return;
            }

            if (handler != null) {
                handler.post(new Audioplayer_1585139774_ada2318e18_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Only expandable playlists are refreshed on return: EXPANDED status triggers a new expansion,
     * SAVED a reload accepting a copy up to one day old, and any other status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audioplayer_1585139774_ada2318e18_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * The flag marks that the activity is being recreated with retained state; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Binds to the playback service unless bound or already binding, registers the three local
     * receivers once each, and refreshes the playback widgets.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("net.obnetec.music.rap.Instrumental.audio.action.START", null, this,
                    AudioService.class);
            // The player type extra is always 0 here, whatever playerType holds.
            playIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter intentFilter = new IntentFilter("net.obnetec.music.rap.Instrumental.Audioplayer_1585139774_ada2318e18.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.obnetec.music.rap.Instrumental.Audioplayer_1585139774_ada2318e18.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.obnetec.music.rap.Instrumental.Audioplayer_1585139774_ada2318e18.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.obnetec.music.rap.Instrumental.Audioplayer_1585139774_ada2318e18.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.obnetec.music.rap.Instrumental.Audioplayer_1585139774_ada2318e18.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the service connects, so with no service it shows the idle state;
        // onServiceConnected refreshes again.
        refreshPlaybackView();
    }

    /**
     * The list scroll position and player state are saved on every pause so restoreListPosition
     * can use them after recreation.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        isRetaining = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code 50 comes from the write-settings screen. The grant is checked directly with
     * canWriteSettings rather than from resultCode; if granted, a parked request resumes through
     * setSound, which may still ask for storage permission, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemPosition != -1) {
                    setSound(pendingRingtoneType, pendingItemPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the parked type: 1 ringtone, 2 notification, 3 alarm. A grant sets the
     * parked item; an empty result, as for an interrupted request, counts as denied. The parked
     * request is cleared afterward in every case, including unrelated codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setFromItem(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setFromItem(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setFromItem(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingItemPosition = -1;
    }


    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers and drops cached views. Unbinding happens
     * whenever a bind was requested, even if it never connected.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audioplayer_1585139774_ada2318e18_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Clearing trackTitle makes refreshPlaybackView fetch the title from the service again,
        // since it treats a null trackTitle as stale.
        trackTitle = null;
        seekbar = null;

        stopRefreshSpinner();
    }



    /**
     * Stops a running info fetch and drops references before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();

    }

    /**
     * Keys must match the reads in onCreate. The pending item is written only when present, which
     * is how onCreate tells that a fetch was in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo" , gettingTrackItem);
        }

        outState.putString("LastBad7Html" , lastBadHtml);
        outState.putBoolean("ShowingTrackInfo" , showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the last stored offset is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY" , trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle" , trackInfoTitle);

        outState.putString("TrackInfoAlbum" , trackInfoAlbum);

        outState.putString("TrackInfoArtist" , trackInfoArtist);
        outState.putString("TrackInfoYear" , trackInfoYear);
        outState.putString("TrackInfoShoutcast" , trackInfoShoutcast);
        outState.putString("TrackInfoDescription" , trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady" , startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction" , needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable" , playlistIsExpandable);
        outState.putString("StatusText" , statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1585139774_ada2318e18_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Negative positions, such as a row no longer bound to the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the playlist position as its item id, so onContextItemSelected finds the
     * item through getItemId, while the group id picks the action. Nothing is added for an invalid
     * position; the ringtone entry also needs a telephony radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            // Menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (allowRingtone && isPhoneActive()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (allowNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Play hands the whole playlist to the service and starts at the playlist's current index, or
     * 0 without a playlist. Prev and next go through the service when it is playing this list;
     * otherwise they move the local index and redraw the list so the highlight follows. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View aView) {
        if (aView != null) {
            int id = aView.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audioplayer_1585139774_ada2318e18.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.TRACK_INDEX" , trackIndex);
                    playIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, Audioplayer_1585139774_ada2318e18.this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, Audioplayer_1585139774_ada2318e18.this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audioplayer_1585139774_ada2318e18.this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audioplayer_1585139774_ada2318e18.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audioplayer_1585139774_ada2318e18.this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audioplayer_1585139774_ada2318e18.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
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
            }
        }
    }


    /**
     * The item id is the playlist position and the group decides the action; an id of -1 and
     * unknown groups go to super. Ringtone groups 1 to 3 first check the write-settings grant,
     * group 4 shares text, group 6 opens the progress dialog that starts the info fetch, and
     * groups 11 to 19 drive caching and playback. Every recognised group returns true even when
     * its guards stop the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aMenuItem) {
        boolean refreshUI = false;
        int id = aMenuItem.getItemId();
        Intent intent = null;

        if (id != -1) {
            int groupId = aMenuItem.getGroupId();

            if (groupId == 1) {
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setSound(1, id);
                    } else {
                        showWriteSettingsDialog(1, id);
                    }
                }
            } else if (groupId == 2) {
                if (allowNotification) {
                    if (canWriteSettings()) {
                        setSound(2, id);
                    } else {
                        showWriteSettingsDialog(2, id);
                    }
                }
            } else if (groupId == 3) {
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        setSound(3, id);
                    } else {
                        showWriteSettingsDialog(3, id);
                    }
                }
            } else if (groupId == 4) {
                if (allowShare) {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(id);

                        if (currentItem != null) {
                            String nowPlaying = getNowPlayingLabel(currentItem);
                            if (nowPlaying.length() == 0) {
                                // The fallback names the app when the label comes back empty.
                                String appName = AppInfo.getAppName(this, appId);
                                nowPlaying = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            } else if (groupId == 6) {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(id);

                    if (currentItem != null) {
                        // The pending item must be set before showDialog(3), because
                        // onPrepareDialog reads it to choose and start the fetch.
                        gettingTrackItem = currentItem;
                        showDialog(3);
                    }
                }
            } else {
                Context context = this;
                boolean sendEvent = false;

                switch (groupId) {
                    case 11: {
                        // Download the track and play it when the download is done
                        if (playlist != null) {
                            AudioItem downloadItem = playlist.getItem(id);
                            if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                                // A fresh request code from RequestCodes keeps this PendingIntent
                                // distinct, since PendingIntents that match in component and
                                // action and share a request code are treated as the same one.
                                int requestId = RequestCodes.next();
                                Playlist thePlaylist = playlist;
                                String title = downloadItem.title;
                                intent = new Intent("net.obnetec.music.rap.Instrumental.audio.action.PLAY", null, context,
                                        AudioService.class);
                                intent.putExtra("net.obnetec.music.rap.Instrumental.extra.TRACK_INDEX", id);
                                intent.putExtra("net.obnetec.music.rap.Instrumental.extra.PLAYER_TYPE", 0);

                                if (thePlaylist != null) {
                                    intent.putExtra("net.obnetec.music.rap.Instrumental.extra.PLAYLIST_ID", thePlaylist.id);
                                }

                                intent.putExtra("net.obnetec.music.rap.Instrumental.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audioplayer_1585139774_ada2318e18_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("net.obnetec.music.rap.Instrumental.extra.TITLE", title);
                                }

                                // The service also gets a pending load intent for this playlist's
                                // JSON file, alongside the playlist id and manager prefix.
                                Intent loadIntent = Audioplayer_1585139774_ada2318e18_PlaylistManager.createLoadIntent(this, "Audioplayer_1585139774_ada2318e18_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                intent.putExtra("net.obnetec.music.rap.Instrumental.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                PendingIntent pendingIntent = PendingIntent.getService(context, requestId, intent, 0);

                                if (pendingIntent != null) {
                                    // With a bound cache service the download is requested
                                    // directly; otherwise the cache service is started with a
                                    // DOWNLOAD intent carrying the same auto-play pending intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.requestDownload(downloadItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("net.obnetec.music.rap.Instrumental.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI", downloadItem.uri);
                                        downloadIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    sendEvent = true;
                                } else {
                                    Toast.makeText(context, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        break;
                    }

                    // Downloads without auto-play; only cacheable, non-live items qualify.
                    case 12: {
                        if (playlist != null) {
                            AudioItem streamItem = playlist.getItem(id);
                            if (streamItem != null && streamItem.isCacheable() && !streamItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    intent = new Intent("net.obnetec.music.rap.Instrumental.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI", streamItem.uri);
                                    intent.putExtra("net.obnetec.music.rap.Instrumental.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.download(streamItem.uri);
                                }
                            }
                        }

                        break;
                    }

                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    case 13: {
                        if (playlist != null && audioCacheService != null) {
                            AudioItem cancelItem = playlist.getItem(id);

                            if (cancelItem != null) {
                                audioCacheService.cancelDownload(cancelItem.uri);
                            }
                        }

                        break;
                    }

                    case 14:
                    case 15: {
                        playTrack(id);
                        sendEvent = true;
                        break;
                    }

                    // Groups 16, 17 and 18 only act when the service's playlist is this one and
                    // the chosen row is its current track.
                    case 16: {
                        if (audioService != null && playlist != null) {
                            boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                            if (isPlaylistPlaying) {
                                audioService.startOffset = 0;
                                audioService.setAutoResume(false);
                                intent = new Intent(audioService.getPauseAction(), null, Audioplayer_1585139774_ada2318e18.this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }

                        break;
                    }

                    case 17: {
                        if (audioService != null && playlist != null) {
                            boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                            if (isPlaylistPlaying) {
                                audioService.startOffset = 0;
                                audioService.setAutoResume(false);
                                intent = new Intent(audioService.getStopAction(), null, Audioplayer_1585139774_ada2318e18.this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }

                        break;
                    }

                    case 18: {
                        if (audioService != null && playlist != null) {
                            boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                            if (isPlaylistPlaying) {
                                audioService.startOffset = 0;
                                audioService.setAutoResume(false);
                                // Restart seeks the playing track to 0 and resets the cached size
                                // to 0; a row that is not playing only has its cached size reset,
                                // and that needs the cache service.
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getUri(id), 0);
                                }

                                refreshUI = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(id), 0);
                                refreshUI = true;
                            }

                            if (refreshUI) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }

                        break;
                    }

                    // Deletion goes straight to a bound cache service or otherwise starts it with
                    // a DELETE intent.
                    case 19: {
                        if (playlist != null) {
                            AudioItem deleteItem = playlist.getItem(id);

                            if (deleteItem != null) {
                                if (audioCacheService == null) {
                                    intent = new Intent("net.obnetec.music.rap.Instrumental.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI", deleteItem.uri);
                                    startService(intent);
                                } else {
                                    audioCacheService.deleteCache(deleteItem.uri);
                                }
                            }
                        }

                        break;
                    }

                    default:
                        return super.onContextItemSelected(aMenuItem);
                }

                if (sendEvent) {
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }

            return true;
        }

        return super.onContextItemSelected(aMenuItem);
    }


    /**
     * The share item, when kept, is always shown as an action with the share icon. The refresh
     * item is kept only when needRefreshAction is set; capturing it here lets a spinner that was
     * requested earlier start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }


        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);
    }


    /**
     * Refresh saves the scroll position and starts a full expansion. The shuffle items change the
     * mode but leave handled false, so super still sees them. Repeat items count as handled only
     * with a playlist. Share and stop are always handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        switch (id) {
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.share: {
                String nowPlaying = "";

                // A prepared service supplies its own now-playing text, skipped when it equals the
                // no_track string, plus the current item's shareable uri; otherwise the playlist's
                // current item is used, and the app name is the last fallback.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = getNowPlayingLabel(currentItem);
                }

                if (nowPlaying.length() == 0) {
                    String appName = AppInfo.getAppName(this, appId);
                    nowPlaying = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, Audioplayer_1585139774_ada2318e18.this, audioService.getClass());
                    startService(playIntent);
                }

                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu item that matches the current shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                int shuffleModeItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = shuffleModeSubMenu.findItem(shuffleModeItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = repeatModeSubMenu.findItem(repeatModeItemId);
                if (item != null) {
                    item.setChecked(true);
                }

            }
        }


        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The saved preference wins; since a missing key defaults to OFF, the playlist and service
     * fallbacks only apply when no preferences object is returned.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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
     * A stored name that matches no enum constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Expanding the refresh item's action view shows the loading indicator; if the menu is not
     * built yet the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // The menu is not ready yet; start once it has been created
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the remembered request, so a spinner asked for before the menu existed will
     * not start later.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Used when playback stops; the bar is looked up again if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekbar == null) {
            seekbar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekbar != null) {
            seekbar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Hands the freshly loaded playlist to the service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Playlist.sync runs first. If the service's playlist does not match the old local one, it
        // must be the same list as the new one or nothing is handed over. The service's current
        // index is kept while it still points at the playing item; otherwise the playing item is
        // searched in the new list, first as an item and then by uri, and a valid hit becomes the
        // new list's current index. The player state is copied before the service gets the new
        // list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    /**
     * Both outcomes of SetRingtoneService are received here and neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.obnetec.music.rap.Instrumental.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.obnetec.music.rap.Instrumental.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into screen updates: a loaded or expanded playlist
     * replaces the local one, a failed load triggers an expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.obnetec.music.rap.Instrumental.Audioplayer_1585139774_ada2318e18.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's list with the old local one; the service is updated only if it had no
                // list or was on this one.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes are reapplied over the loaded playlist so the file's own values
                // do not override the user's choice.
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1585139774_ada2318e18_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A freshly loaded playlist is saved again right away through the manager
                    // service.
                    savePlaylistState();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                    refreshPlaybackView();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }

            if ("net.obnetec.music.rap.Instrumental.Audioplayer_1585139774_ada2318e18.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from resources.
                expandPlaylist();
                return;
            }

            if ("net.obnetec.music.rap.Instrumental.Audioplayer_1585139774_ada2318e18.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                // The expanded list is not saved here; the EXPAND request already asked for
                // saving. The spinner stops whether or not a playlist came back.
                Playlist expandedPlaylist = Audioplayer_1585139774_ada2318e18_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                stopRefreshSpinner();
                return;
            }

            if (!"net.obnetec.music.rap.Instrumental.Audioplayer_1585139774_ada2318e18.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "net.obnetec.music.rap.Instrumental.Audioplayer_1585139774_ada2318e18.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING acts on the status extra; a status name that matches no
                // constant makes valueOf throw.
                String statusCode = intent.getStringExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects playback service broadcasts on screen, ignoring every broadcast while the service
     * is not on this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("net.obnetec.music.rap.Instrumental.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.STATE");
                intent.getIntExtra("net.obnetec.music.rap.Instrumental.extra.PLAYER_TYPE", 0);

                // Preparing shows the service's title and the pause button and zeros the progress;
                // Stopped resets the bar and clears the title unless it is no_track; Playing
                // refreshes the whole view, which restarts the progress updater; Paused shows play
                // and blinks the time.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekbar != null) {
                            seekbar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackView();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so the row highlighting follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Position broadcasts only update an already looked-up seekbar.
            if ("net.obnetec.music.rap.Instrumental.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekbar != null) {
                    int position = intent.getIntExtra("net.obnetec.music.rap.Instrumental.extra.SEEK_POSITION", 0);
                    seekbar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
                return;
            }

            if ("net.obnetec.music.rap.Instrumental.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text arriving while the service is
                // stopped and a real title is showing blanks the title, matching the Stopped
                // handling.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            if (!"net.obnetec.music.rap.Instrumental.broadcast.TRACK_CHANGED".equals(action)
                    && "net.obnetec.music.rap.Instrumental.broadcast.ERROR".equals(action)) {
                // Errors show the service's message in the title line; TRACK_CHANGED has no
                // handling here.
                String errorMessage = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs off the main thread reading this activity's playlist and both services.
         */
        Audioplayer_1585139774_ada2318e18 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // With the playback service known, each cached item's pin is reconciled with the file
            // on disk, queued items start downloading when auto-download is allowed, stale PLAYING
            // or STREAMING marks become STOPPED, and the playing item gets STREAMING, PLAYING or
            // PAUSED. Without it, only the pin reconciliation runs.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = ConnectionState.isCacheAvailable();
                boolean autoDownload = ConnectionState.canAutoDownload();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is the comparison
                    // target for isSameAs.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned item stays pinned only with storage available and its
                                // file present; an unpinned DOWNLOADED item becomes pinned if its
                                // file exists or is reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState playingStatus;
                                if (activity.audioService.isPlaying()) {
                                    playingStatus = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    playingStatus = CacheItem.CacheState.PAUSED;
                                } else {
                                    // A current item that is neither playing nor paused, for
                                    // example stopped, keeps its cache state.
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(uri, playingStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The result tells onPostExecute whether the list needs redrawing.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only if the task was not cancelled and something changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The seekbar is looked up again on every call. With the service on this playlist, the bar is
     * enabled, sized to the track duration once prepared, the title is refreshed if stale, the
     * times are shown, the progress updater starts while playing, and a seek listener is
     * installed. Otherwise everything is reset to the idle no_track state.
     */
    private void refreshPlaybackView() {
        seekbar = (SeekBar) findViewById(R.id.seekbar);

        if (seekbar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekbar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekbar.setMax(audioService.getDuration());

                    // The title is refetched from the service when the view was dropped, nothing
                    // was set, or only the no_track placeholder is showing.
                    if (trackTitle == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String currentSongTitle = audioService.getNowPlayingText();
                        setTrackTitle(currentSongTitle);
                    }

                    String formatted;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekbar.setProgress(position);
                        formatted = TimeFormat.format(position);
                    } else {
                        seekbar.setProgress(0);
                        formatted = "0:00";
                    }
                    setCurrentTime(formatted);

                    int duration = audioService.getDuration();
                    formatted = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    setTotalTime(formatted);

                    if (audioService.isPlaying()) {
                        seekbar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekbar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String formatted = formatTime(progress);
                            setCurrentTime(formatted);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekbar.setOnSeekBarChangeListener(seekBarChangeListener);

                boolean isPlaying = audioService.isPlaying();
                updatePlayButtons(isPlaying);
            } else {
                seekbar.setEnabled(false);
                seekbar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Before requesting the expansion, an empty placeholder playlist with this screen's path,
     * modes and owner is made the manager's current playlist. The request carries the four
     * resource array ids, the JSON file name and asks for a save afterwards; the result arrives as
     * PLAYLIST_EXPANDED or ERROR and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.obnetec.music.rap.Instrumental.Audioplayer_1585139774_ada2318e18.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1585139774_ada2318e18_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audioplayer_1585139774_ada2318e18/playlist_4";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getCurrentShuffleMode();
        playlistBuilder.repeatMode = getCurrentRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audioplayer_1585139774_ada2318e18_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());


        expandIntent.putExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1585139774_ada2318e18_track_files);
        expandIntent.putExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1585139774_ada2318e18_track_titles);
        expandIntent.putExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1585139774_ada2318e18_track_descriptions);
        expandIntent.putExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1585139774_ada2318e18_track_types);
        expandIntent.putExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.FILENAME",
                "Audioplayer_1585139774_ada2318e18_playlist.json");
        expandIntent.putExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshSpinner();
    }

    /**
     * Sets the local current index, then fetches the item from the adapter, so the position must
     * exist there. With an item and a service, the playlist is handed over and a play intent for
     * that index is sent. If the service is not bound yet, the same intent is used to bind;
     * onServiceConnected will then refresh the view.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentTrack = adapter != null ? adapter.getItem(position) : null;

        if (currentTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setAutoResume(false);
            Intent nextIntent = new Intent(audioService.getPlayAction(), null, Audioplayer_1585139774_ada2318e18.this, audioService.getClass());
            nextIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.TRACK_INDEX" , position);
            startService(nextIntent);
            trackTitle = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(nextIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackView();
            }
        }
    }


    /**
     * The manager service reads the playlist set through setCurrentPlaylist, so it must be set
     * before the SAVE request is started.
     */
    private void savePlaylistState() {
        Context context = Audioplayer_1585139774_ada2318e18.this;
        Intent saveIntent = new Intent("net.obnetec.music.rap.Instrumental.Audioplayer_1585139774_ada2318e18.PlaylistManager.action.SAVE",
                null, context, Audioplayer_1585139774_ada2318e18_PlaylistManager.class);
        saveIntent.putExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.FILENAME",
                "Audioplayer_1585139774_ada2318e18_playlist.json");

        Audioplayer_1585139774_ada2318e18_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the scroll.
     * Pending auto-play only starts when the service is stopped, or paused on a different
     * playlist, so an ongoing session is not interrupted; autoPlayTrack is consumed either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1585139774_ada2318e18));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            playFirstOnConnect = false;
        }
    }


    /**
     * The saved index comes from the activity's own preferences file, defaulting to 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
     * stored as 0. The player state name and current track index are stored alongside it when a
     * playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

}
