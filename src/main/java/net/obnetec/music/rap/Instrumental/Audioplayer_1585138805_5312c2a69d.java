/*
 * Shows a list of audio tracks and drives a bound AudioService with start-service intents: play,
 * pause, stop, previous, next, shuffle and repeat. It also offers a seek bar, a track-info dialog,
 * and a per-track context menu for sharing, caching and setting system sounds. The playlist is
 * either built directly from resource arrays or loaded and expanded by the PlaylistManager
 * service, which reports back through local broadcasts. onStart binds the audio service and
 * registers three receivers, and onStop undoes both and saves an expandable playlist. Shuffle and
 * repeat choices live in shared preferences, and getShuffleMode and getRepeatMode read them first,
 * ahead of the playlist and the service. Setting a ringtone runs through the write-settings check,
 * then the storage permission, then SetRingtoneService.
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
 * The activity is its own click listener for the transport buttons, and also the row and
 * context-menu listener that refreshList hands to PlaylistAdapter, so all list interaction lands
 * back in this class.
 */
public class Audioplayer_1585138805_5312c2a69d extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Passed to the PlaylistManager on load, save and expand, and to createLoadIntent, so every
     * stored copy of this screen's playlist uses the same file.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1585138805_5312c2a69d_playlist.json";
    /**
     * After the cache service switches to the shared cache file, entries from this file are merged
     * into it and the file is removed through mergeAndDelete.
     */
    private static final String CACHE_FILENAME = "Audioplayer_1585138805_5312c2a69d_cache.dat";
    /**
     * Joined with "playlist_2" to form the builder path, and used as the fallback asset folder
     * when reading track info.
     */
    private static final String PLAYLIST_PREFIX = "Audioplayer_1585138805_5312c2a69d/";
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing so it can
     * be saved and restored, and several branches compare it with the no_track string to tell
     * whether a title is currently shown.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private Audioplayer_1585138805_5312c2a69d.AudioServiceReceiver audioReceiver;
    private Audioplayer_1585138805_5312c2a69d.SetRingtoneReceiver ringtoneReceiver;
    private Audioplayer_1585138805_5312c2a69d.PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;

    /**
     * Background reconciliation of the cache records; onStop cancels it and drops the reference.
     */
    private Audioplayer_1585138805_5312c2a69d.CacheSyncTask cacheTask;
    /**
     * Obtained from the binder in onServiceConnected and cleared in onDestroy; almost every
     * control path checks it for null before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Set and cleared by cacheServiceConnection; cacheSession is also dropped when that service
     * disconnects.
     */
    private boolean cacheBound;
    private CacheBinding cacheSession;
    private static boolean firstRun = true;
    /**
     * Static, so one resolver is shared by every instance of this screen; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();

    /**
     * One Toast reused by setRepeatMode and setShuffleMode, so a quick run of mode changes
     * replaces the text in place instead of stacking several toasts.
     */
    private Toast toast = null;
    /**
     * Initial tint values; applyColorTheme overwrites both during onCreate and again when a
     * toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Taken from the toolbar swatch and painted behind the music controls in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Inflated once in onCreateDialog for dialog 2, then reused by onPrepareDialog to fill the
     * fields and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description. It is saved with the instance state and
     * re-applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, survive recreation through the saved
     * state, and are rendered by onPrepareDialog; an empty or null value hides that section of the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up. It is saved under
     * "GettingTrackInfo" so a recreated activity can resume the fetch.
     */
    AudioItem pendingItem;
    /**
     * Running metadata, asset or file info task. It is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    MetadataTask infoTask;
    /**
     * Compared against a live stream's uri by isNewHtml to decide whether metadata must be fetched
     * again. It is restored from and saved to the instance state under "LastBad7Html".
     */
    volatile String lastHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the
     * PlaylistManager. It governs the refresh action, the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or the service connection plays track 0 once and clears it; onCreate
     * resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * bindRequested marks a bindService call whose connection may not have arrived yet. onStop
     * unbinds when either flag is set, and onStart binds only when both are clear, so each
     * start/stop cycle binds once.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item. It is null until the options menu is built, and also null when no
     * refresh action is needed; showRefreshSpinner falls back to a flag in that case.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start the
     * spinner once the item is available.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Gates for the context menu entries. Each is checked both when the menu is built and again
     * when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareOption = true;
    /**
     * True while the track-info dialog is meant to be visible. It is cleared by the dialog's OK
     * and cancel handlers and set by showTrackInfo.
     */
    boolean showingTrackInfo;
    /**
     * Flipped on each blink tick so the current-time text alternates between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created as a field during construction, so it posts to the looper of the thread that builds
     * the activity. showTrackInfo and the info-dialog error paths use it to run UI work.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * consumed once by refreshList or the service connection and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The pending sound type (1 ringtone, 2 notification, 3 alarm) and track index that wait
     * across a permission or settings round trip. -1 in both means nothing is pending, and they
     * are always reset together.
     */
    private int pendingTrackIndex = -1;
    private int pendingPermissionType = -1;
    /**
     * Resolved lazily in onCreate. It is used to build the app-name fallback text for sharing.
     */
    int appId = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each tick toggles the current-time text. The paused branches start the timer to make the
     * time blink, and showCurrentTimeView stops it and forces the text visible again.
     */
    private BlinkController blinkTimer =
            new BlinkController(new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            });
    /**
     * Polls the service position once a second. It re-posts itself only while the service reports
     * playing, so polling stops by itself on pause or stop. A position of -1 is shown as "0:00".
     */
    private Runnable seekBarUpdater =
            new Runnable() {
                @Override
                public final void run() {
                    int progress;
                    if (audioService != null) {
                        if (seekBar != null) {
                            progress = audioService.getCurrentPosition();
                            if (progress != -1) {
                                seekBar.setProgress(progress);
                                setCurrentTime(TimeFormat.format(progress));
                            } else {
                                seekBar.setProgress(progress);
                                setCurrentTime("0:00");
                            }

                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(this, 1000);
                            }
                        }
                    }
                }
            };

    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;

        playTrack(index);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices with a phone radio; setSoundAs re-checks this for
        // requests that arrive by other paths.
        if (ringtoneMenuEnabled && isVoiceCapable()) {
            contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1585138805_5312c2a69d_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestPermissionAndSet(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = pendingPermissionType;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play needs a bound service, because the intent's action string and target class
                // are both taken from it.
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.startOffset = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playlistPosition = 0;
                    if (this.playlist != null) {
                        playlistPosition = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra("net.obnetec.music.rap.Instrumental.extra.TRACK_INDEX", playlistPosition);
                    intent.putExtra("net.obnetec.music.rap.Instrumental.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, stepping is delegated to it so playback
                // follows. Otherwise only the highlighted row moves and nothing starts playing.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts as
                // on, so the next press turns shuffling off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast
                // for each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = true;
        int index = menuItem.getItemId();
        if (index == -1) {
            result = super.onContextItemSelected(menuItem);
        } else {
            switch (menuItem.getGroupId()) {
                case 1:
                    // From API 23 the app must be allowed to write system settings before a sound
                    // can be set, so the write-settings screen comes first; otherwise it goes
                    // straight to the storage-permission step.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionAndSet(1, index);
                        } else {
                            requestWriteSettingsAndSet(1, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionAndSet(2, index);
                        } else {
                            requestWriteSettingsAndSet(2, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionAndSet(3, index);
                        } else {
                            requestWriteSettingsAndSet(3, index);
                        }
                    }
                    break;

                case 4:
                    // Builds a plain-text share from the chosen track's title, artist, album and
                    // shareable uri. It falls back to the app-name text when that comes out empty,
                    // and shows a toast and sends nothing when the item or playlist is missing.
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);

                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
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

                        if (intent != null) startActivity(intent);
                    }
                    break;

                // Only records the item and opens progress dialog 3. The actual fetch starts in
                // onPrepareDialog, so a recreated activity can restart it from the saved
                // pendingItem.
                case 6: {
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                    }
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                    break;
                }

                // Downloads the track and then plays it. Live streams and items that aren't
                // cacheable are skipped.
                case 11: {
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                    }

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        final String url = audioItem.uri;
                        // A fresh request code for each PendingIntent keeps the download-then-play
                        // intents for different tracks from matching and replacing one another.
                        int notificationId = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries the track index, the playlist id, the manager's
                        // action prefix, the title and a pending load intent. With these the
                        // service can reload the playlist before playing once the download
                        // completes.
                        final Intent playIntentAfterDownload =
                                new Intent(
                                        "net.obnetec.music.rap.Instrumental.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                        playIntentAfterDownload.putExtra("net.obnetec.music.rap.Instrumental.extra.TRACK_INDEX", index);
                        playIntentAfterDownload.putExtra("net.obnetec.music.rap.Instrumental.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntentAfterDownload.putExtra(
                                    "net.obnetec.music.rap.Instrumental.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntentAfterDownload.putExtra(
                                "net.obnetec.music.rap.Instrumental.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1585138805_5312c2a69d_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntentAfterDownload.putExtra("net.obnetec.music.rap.Instrumental.extra.TITLE", title);
                        }
                        final Intent loadIntent =
                                Audioplayer_1585138805_5312c2a69d_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntentAfterDownload.putExtra(
                                "net.obnetec.music.rap.Instrumental.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntent =
                                PendingIntent.getService(this, notificationId, playIntentAfterDownload, 0);
                        if (playIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is delivered as a DOWNLOAD start intent with AUTOPLAY set and the
                            // pending play intent attached.
                            if (cacheService != null) {
                                cacheService.requestDownload(url, false, true, playIntent);
                            } else {
                                Intent downloadIntent =
                                        new Intent(
                                                "net.obnetec.music.rap.Instrumental.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI", url);
                                downloadIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "net.obnetec.music.rap.Instrumental.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                            this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                }

                // Download only: AUTOPLAY is false and no play intent is attached, through either
                // the bound service or a start intent.
                case 12: {
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                    }

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        final String url = audioItem.uri;
                        final Intent downloadIntent;
                        if (cacheService == null) {
                            downloadIntent =
                                    new Intent(
                                            "net.obnetec.music.rap.Instrumental.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            downloadIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI", url);
                            downloadIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(url);
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it the item is never looked up
                // and nothing happens.
                case 13: {
                    AudioItem audioItem = null;
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(index);
                    }
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                }

                case 14:
                case 15:
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                // Pause, and stop in the next group, act only when the service holds this playlist
                // and the chosen row is its current track. Auto-resume is switched off first so
                // the paused or stopped track stays that way.
                case 16:
                    if (audioService != null) {
                        boolean good = false;
                        if (playlist != null) {
                            boolean sameCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (sameCurrentPlaylist && playlist.isCurrentIndex(index)) {
                                good = true;
                            }
                        }
                        if (good) {
                            audioService.startOffset = 0;
                            audioService.setAutoResume(false);
                            Intent playIntent =
                                    new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null) {
                        boolean good = false;
                        if (playlist != null) {
                            boolean sameCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (sameCurrentPlaylist && playlist.isCurrentIndex(index)) {
                                good = true;
                            }
                        }
                        if (good) {
                            audioService.startOffset = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent =
                                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // On the current track this rewinds to 0 and resets the cached size. On any other
                // track only the size is reset, which needs the cache service. The list redraws
                // only when one of these happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean good = false;
                        boolean sameCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (sameCurrentPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startOffset = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            good = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(index), 0);
                                good = true;
                            }
                        }
                        if (good) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the cached copy, directly through the bound service or through a DELETE
                // start intent otherwise.
                case 19: {
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                    }
                    if (audioItem != null) {
                        final String url = audioItem.uri;
                        final Intent deleteIntent;
                        if (cacheService == null) {
                            deleteIntent =
                                    new Intent(
                                            "net.obnetec.music.rap.Instrumental.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            deleteIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI", url);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCache(url);
                        }
                    }
                    break;
                }

                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This local shadows the field. It becomes true when the saved state had the dialog open
        // or a fetch in progress, and it then shortens the playlist-load age below.
        boolean showingTrackInfo = false;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1585138805_5312c2a69d_activity_title);

        // The controls are inflated from a stub. With NO_ID as the inflated id, the new view keeps
        // the id from its own layout, so later lookups by that id still find it.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not cached yet, and each listener is attached only
        // when the view exists, so layouts without some controls still work.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        int secs;
        Playlist.PlaylistBuilder playlistBuilder;

        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }

        // Restores the dialog, track-info and menu state written by onSaveInstanceState; a
        // restored status text is pushed straight to the title view.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is already loading, for example after a rotation, no second load is
        // started. Expandability is recomputed only on a fresh launch, because a restored value
        // already exists otherwise.
        if (Audioplayer_1585138805_5312c2a69d_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this, R.array.Audioplayer_1585138805_5312c2a69d_track_types, R.array.Audioplayer_1585138805_5312c2a69d_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audioplayer_1585138805_5312c2a69d_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            // Expandable playlists are loaded through the manager. The maximum age is 86,400,000
            // ms (24 × 60 × 60 × 1000) normally, and 0 when the track-info dialog is being
            // restored.
            playlistExpandable =
                    Playlist.isExpandable(
                            this, R.array.Audioplayer_1585138805_5312c2a69d_track_types, R.array.Audioplayer_1585138805_5312c2a69d_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                secs = !this.showingTrackInfo && !showingTrackInfo ? 24 * 60 * 60 * 1000 : 0;
                startPlaylistLoad(secs);
            } else {
                // A fixed playlist is built at once from the four resource arrays. It takes the
                // saved shuffle and repeat modes and records this class as its owner.
                playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = PLAYLIST_PREFIX + "playlist_2";
                playlistBuilder =
                        playlistBuilder.fromResources(
                                        this,
                                        R.array.Audioplayer_1585138805_5312c2a69d_track_files,
                                        R.array.Audioplayer_1585138805_5312c2a69d_track_titles,
                                        R.array.Audioplayer_1585138805_5312c2a69d_track_descriptions,
                                        R.array.Audioplayer_1585138805_5312c2a69d_track_types);
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshList();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) displayRotation = defaultDisplay.getRotation();

        // -1 means no toolbar swatch yet, so the colors come from the toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface di, int which) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public final void onCancel(DialogInterface di) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .create();
                break;

            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                // Only a running task is cancelled and cleared; if none exists,
                                // cancelling just closes the dialog and pendingItem stays set.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareOption) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and the menu directly.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling the info task keeps a late result from posting dialogs to a destroyed
        // activity. The service reference is dropped because the binding ends with the activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;

        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.share:
                // When the service has a prepared track, its now-playing text plus any shareable
                // uri is used; otherwise the text is built from the list's current item. For
                // example, title "Song" with uri U gives the listening_to text for "Song", a
                // space, then U.
                String nowPlaying = "";
                Intent shareIntent = null;

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);
                result = true;
                break;

            case R.id.refresh:
                // The scroll position is stored before expanding, so refreshList can scroll back
                // after the new list arrives.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                result = true;
                break;
        }

        return result || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position and player state are written synchronously here, so they are on disk
        // before the activity may be stopped or killed.
        saveListPosition();

        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title =
                                trackInfoTitle != null && trackInfoTitle.length() > 0
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; scrolling before layout would have no room to move.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Metadata for a live stream is fetched again only when its uri differs from
                    // lastHtml; otherwise the dialog opens straight away with empty listener
                    // stats.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            Audioplayer_1585138805_5312c2a69d_AudioItemCallback callback =
                                    new Audioplayer_1585138805_5312c2a69d_AudioItemCallback(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        pendingItem = item;
                        Audioplayer_1585138805_5312c2a69d_TrackInfoCallback callback =
                                new Audioplayer_1585138805_5312c2a69d_TrackInfoCallback(this, item);
                        // Bundled assets are opened through the asset manager under the playlist
                        // folder, or the default folder without a playlist. Other items are read
                        // by a file task from their uri.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : PLAYLIST_PREFIX + "playlist_2";
                                if (folder != null && !"".equals(folder)) filename = folder + "/" + filename;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audioplayer_1585138805_5312c2a69d_AudioItemResetRunnable(this, item));
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Reached when dialog 3 is shown without a pending item; an error runnable is
                    // posted to report it.
                    if (handler != null) {
                        handler.post(new Audioplayer_1585138805_5312c2a69d_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item =
                        shuffleSubMenu.findItem(
                                shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                        ? R.id.shuffle_mode_off
                                        : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem item = null;
                switch (repeatMode) {
                    case ONE_TRACK:
                        item = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        item = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        item = repeatMenu.findItem(R.id.repeat_mode_off);
                }
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = pendingPermissionType;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audioplayer_1585138805_5312c2a69d_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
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
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        Intent serviceIntent;
        IntentFilter filter = null;

        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            serviceIntent =
                    new Intent(
                            "net.obnetec.music.rap.Instrumental.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra(
                    "net.obnetec.music.rap.Instrumental.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop nulls it after
        // unregistering, so a start/stop cycle registers exactly once.
        if (audioReceiver == null) {
            filter = new IntentFilter("net.obnetec.music.rap.Instrumental.broadcast.STATE_CHANGED");
            filter.addAction("net.obnetec.music.rap.Instrumental.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.obnetec.music.rap.Instrumental.broadcast.POSITION_CHANGED");
            filter.addAction("net.obnetec.music.rap.Instrumental.broadcast.TRACK_CHANGED");
            filter.addAction("net.obnetec.music.rap.Instrumental.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audioplayer_1585138805_5312c2a69d.AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("net.obnetec.music.rap.Instrumental.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.obnetec.music.rap.Instrumental.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audioplayer_1585138805_5312c2a69d.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter =
                    new IntentFilter(
                            "net.obnetec.music.rap.Instrumental.Audioplayer_1585138805_5312c2a69d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.obnetec.music.rap.Instrumental.Audioplayer_1585138805_5312c2a69d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.obnetec.music.rap.Instrumental.Audioplayer_1585138805_5312c2a69d.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.obnetec.music.rap.Instrumental.Audioplayer_1585138805_5312c2a69d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.obnetec.music.rap.Instrumental.Audioplayer_1585138805_5312c2a69d.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audioplayer_1585138805_5312c2a69d.PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Draws the current state from whatever the service reference holds; if binding hasn't
        // finished, the idle state is shown until onServiceConnected calls this again.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving one.
        if (playlistExpandable && !Audioplayer_1585138805_5312c2a69d_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is also needed when only bindRequested is set, because bindService has already
        // been called even if the connection hasn't arrived.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title and seek bar references are dropped so updatePlayerUi and setTrackTitle
        // look the views up again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int swatchColor) {
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean isNewHtml(String html) {
        // True for any non-null uri that differs from lastHtml; it only compares and doesn't
        // update lastHtml.
        return html != null && !html.equals(lastHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // Needs the bound cache service to map the stored file name to a path, and returns false
        // for a null or empty name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    private static String getAnalyticsEvent() {
        // Returns the fixed event name "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int soundType) {
        // Maps a RingtoneManager type to the display name used in error toasts; any other type
        // throws IllegalArgumentException.
        int resourceId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resourceId);
    }

    private boolean canWriteSettings() {
        // Below API 23 the permission is granted at install time, so only newer systems ask
        // Settings.System.canWrite.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean isVoiceCapable() {
        // A device whose telephony manager reports PHONE_TYPE_NONE has no phone radio. When the
        // manager is unavailable the device is treated as capable.
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void expandPlaylist() {
        // The expansion request goes out as a start intent. The skeleton playlist, with path, load
        // mode, saved modes and owner, is handed over through the manager's static holder before
        // the intent is sent.
        Intent intent =
                new Intent(
                        "net.obnetec.music.rap.Instrumental.Audioplayer_1585138805_5312c2a69d.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audioplayer_1585138805_5312c2a69d_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = PLAYLIST_PREFIX + "playlist_2";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Playlist outputPlaylist = playlistBuilder.build();
        Audioplayer_1585138805_5312c2a69d_PlaylistManager.setCurrentPlaylist(outputPlaylist);
        intent.putExtra(
                "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1585138805_5312c2a69d_track_files);
        intent.putExtra(
                "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1585138805_5312c2a69d_track_titles);
        intent.putExtra(
                "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1585138805_5312c2a69d_track_descriptions);
        intent.putExtra(
                "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1585138805_5312c2a69d_track_types);
        // SAVE_AFTER_EXPANDING makes the manager store the expanded result, which is why the
        // EXPANDED handler doesn't call savePlaylist.
        intent.putExtra(
                "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(
                "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until the EXPANDED broadcast or an ERROR_EXPANDING status hides it.
        showRefreshSpinner();
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.obnetec.music.rap.Instrumental.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        // A default name is supplied, so this returns null only when getPrefs does. A stored name
        // that isn't a RepeatMode constant makes valueOf throw.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name =
                    prefs.getString(
                            "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Resolution order is saved preference, then the playlist, then the service, then OFF;
        // with the preference default in place the later steps matter only without preferences.
        Playlist.RepeatMode repeatMode = null;
        repeatMode = loadSavedRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        shuffleMode = loadSavedShuffleMode();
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

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK gets its own icon shape, while OFF and ALL_TRACKS share one shape and differ
        // in tint: secondary for off, primary for on.
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    icon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing this screen's playlist. Playback
        // of some other playlist shows the play button.
        boolean play =
                isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void saveListPosition() {
        // Stores the first fully visible row (0 when none is), plus the playlist's player state
        // and current track, in preferences private to this activity. commit writes them before
        // returning.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        // Restores only the scroll position; the stored player state and track are not read back
        // here.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showToast) {
        // A new repeat mode goes to the service, the local playlist, the icon and the preferences,
        // so later reads through getRepeatMode agree. A null or empty toast text shows nothing.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (showToast != null && showToast.length() > 0) {
            if (toast == null) {
                toast =
                        Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(showToast);
                toast.show();
            }
        }
    }

    private void showRefreshSpinner() {
        // With the menu item present its action view is expanded; otherwise the request is
        // remembered in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void refreshList() {
        // The first call creates the adapter with this activity as all three listeners; later
        // calls swap its playlist.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audioplayer_1585138805_5312c2a69d));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        // An auto-play request starts only when the service is stopped, or paused on a different
        // playlist, so an active session isn't interrupted. The request is consumed either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean onPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !onPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean onPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !onPlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    private void playTrack(int position) {
        // The list cursor moves before the item is looked up, so the highlighted row changes even
        // when there is no service or no item and nothing plays.
        if (playlist != null) playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item == null || audioService == null) return;

        // The service is given this playlist first so the track index in the intent refers to it.
        // Auto-resume is turned off and the start offset reset so playback begins at the start.
        audioService.setPlaylist(this.playlist);
        audioService.startOffset = 0;
        audioService.setAutoResume(false);
        Intent playIntent;
        playIntent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.TRACK_INDEX", position);

        startService(playIntent);
        // Clearing the title view makes updatePlayerUi replace whatever title was shown before.
        trackTitleView = null;

        // Rebinds when the connection was lost; otherwise the UI is refreshed at once.
        if (!serviceBound) {
            bindRequested = true;
            bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds the same playlist as this screen, whatever its playback
        // state; false without a service or a playlist.
        boolean result = false;

        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return result;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL restores the plain icon in the secondary tint; SHUFFLE keeps the current
        // drawable and switches to the primary tint.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
        // Shuffling the local playlist happens first. The service's playlist is reshuffled only
        // when hasSameOrder says its order differs from the local one.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = true;
                if (playlist != null) reshuffle = (audioPlaylist.hasSameOrder(playlist) == false);
                if (reshuffle) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Persisting the mode makes getShuffleMode return it next time, ahead of the playlist and
        // service values.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            if (toast == null) {
                toast =
                        Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    private void applyColorTheme(int swatchColor) {
        // A swatch of -1 takes the primary text color from the toolbar theme when one is defined.
        // The secondary color starts equal to the primary and is refined from the same theme, with
        // the primary passed in as its fallback.
        if (swatchColor == -1) {
            int theme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeAttrs.primaryTextColor(ThemeAttrs.obtainStyle(this, theme));
            }
        } else {
            primaryColor = swatchColor;
        }

        secondaryColor = primaryColor;

        int theme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeAttrs.secondaryTextColor(ThemeAttrs.obtainStyle(this, theme), primaryColor);
        }

        ImageView imageView;

        // The transport buttons, title and time texts use the primary color; the shuffle and
        // repeat indicators use the secondary color until their update methods retint them.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(primaryColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(primaryColor);
    }

    private void showPermissionRationale(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void requestWriteSettingsAndSet(int type, int index) {
        // Records the pending action, then offers the system write-settings page for this package
        // under request code 50. onActivityResult picks the action up again; declining or
        // cancelling clears it.
        String message;

        pendingPermissionType = type;
        pendingTrackIndex = index;

        message = getString(R.string.write_settings_permission_request);

        showPermissionRationale(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.obnetec.music.rap.Instrumental"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = pendingPermissionType;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = pendingPermissionType;
                    }
                });
    }

    private void requestPermissionAndSet(int type, int index) {
        // The storage-permission request uses the sound type as its request code so
        // onRequestPermissionsResult can tell which sound to set. With permission already granted,
        // the sound is set immediately and the pending pair cleared.
        pendingPermissionType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionRationale(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // This listener runs later, so it reads the type back from
                                        // the field instead of capturing the argument.
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1585138805_5312c2a69d.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        return;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = pendingPermissionType;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = pendingPermissionType;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setSoundAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSoundAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSoundAs(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = pendingPermissionType;
        }
    }

    private void setSoundAs(int index, int type) {
        // Each refusal shows a toast and returns: no mounted storage, no playlist, a bad index or
        // null item, a live stream, or a ringtone on a device without a phone radio. Otherwise the
        // item, playlist folder and type go to SetRingtoneService.
        if (isStorageMounted() == false) {
            Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                            Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        boolean good = false;
        AudioItem item = null;
        good = playlist.isValidIndex(index);
        if (good) {
            item = playlist.getItem(index);
            good = (item != null);
        }

        if (!good) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
        } else {
            if (item.type.isLiveStream()) {
                String message =
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else if (isVoiceCapable() == false && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.obnetec.music.rap.Instrumental.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.obnetec.music.rap.Instrumental.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.obnetec.music.rap.Instrumental.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    private void showCurrentTimeView() {
        // Blinking may have left the time text invisible, so the timer is stopped before the text
        // is forced visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTime(String time) {
        // The view is looked up on first use and cached; it stays null and the text is dropped
        // when the layout has no such view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // The status text is stored before the view lookup, so it survives in the saved state even
        // when no title view exists.
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void updatePlayerUi() {
        // The seek bar is found again on every call because onStop drops it. Controls are enabled
        // only when the service holds this playlist; otherwise everything is reset to the idle "no
        // track" display.
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the shown one only when none is shown yet or
                    // the placeholder is; an error message already in the title is left alone.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = 0;
                    String text = "";
                    position = audioService.getCurrentPosition();
                    // A position or duration of -1 from the service is shown as "0:00"; for
                    // example 65000 ms is formatted by TimeFormat for display.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);

                    int duration = 0;
                    text = "";
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormat.format(duration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTime(text);

                    // The once-a-second updater is started only while playing; it keeps re-posting
                    // itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
                                // Only user drags seek, and only when the service is on this
                                // playlist; the time text follows the thumb in either case.
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar view) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar view) {
                            }
                        });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                showCurrentTimeView();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // The playlist is handed to the manager through its static holder, and the SAVE intent
        // then writes it to PLAYLIST_FILENAME.
        Intent intent =
                new Intent(
                        "net.obnetec.music.rap.Instrumental.Audioplayer_1585138805_5312c2a69d.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audioplayer_1585138805_5312c2a69d_PlaylistManager.class);
        intent.putExtra(
                "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audioplayer_1585138805_5312c2a69d_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track when possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's playlist differs from the one shown here but is the same
                // playlist as the new one, the service's current track is carried over. Its index
                // is used if it still points at the playing item; otherwise the item is found in
                // the new list by identity, then by uri. For example, a track at index 3 that
                // moved to 4 ends up current at 4.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service busy with an unrelated playlist is left untouched and keeps
                        // its own playlist.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The new playlist takes the service's playback state; with no playlist in the
                // service it is simply handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Runs on whatever thread the info callback uses, so all dialog work is posted to the
        // handler. The pending state is cleared first so a later cancel finds no task.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);

                            String shoutcast = "";
                            // Real listener stats (anything other than the ListenerStats.empty()
                            // instance) add the stream's song title below a blank line, e.g.
                            // "Radio", separator, separator, "Tune". They also fill the stats
                            // block: online when serverStatus is non-zero, then listeners, peak,
                            // maximum and bitrate.
                            if (stats != null && stats != ListenerStats.empty()) {
                                String separator = System.getProperty("line.separator");

                                String text = stats.getSongTitle();
                                if (text.length() > 0) {
                                    trackInfoTitle = item.title + separator + separator + stats.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }

                                int statusId = R.string.metadata_status_offline;
                                if (stats.serverStatus != 0) statusId = R.string.metadata_status_online;

                                shoutcast = getString(statusId);
                                shoutcast +=
                                        separator
                                                + getString(
                                                R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                                shoutcast +=
                                        separator + getString(R.string.metadata_peak_listeners, stats.peakListeners);
                                shoutcast +=
                                        separator + getString(R.string.metadata_max_listeners, stats.maxListeners);
                                shoutcast += separator + getString(R.string.metadata_bitrate, stats.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                            }

                            trackInfoShoutcast = shoutcast;

                            // Artist, album and year are cleared and the description comes from
                            // the item, so the dialog hides those three sections for items shown
                            // through this path.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // Dialog 2 is shown only after the fields are set, because
                            // onPrepareDialog reads them while it prepares the dialog.
                            showDialog(2);

                            isNewHtml(item.uri);
                        }
                    });
        }
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        // With a title, the text is the title followed by the artist, album and year that are
        // present in parentheses, e.g. "Song (A, B)", then a shareable uri after a space. Without
        // a title the uri alone is used. The result is always wrapped in the listening_to string,
        // even when empty.
        String nowPlaying = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String prefix = " (";
                String suffix = ")";

                nowPlaying = title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += prefix;

                    if (hasArtist) {
                        nowPlaying += artist;

                        if (hasAlbum) nowPlaying += ", " + album;

                        if (hasYear) nowPlaying += ", " + year;
                    } else if (hasAlbum) {
                        nowPlaying += album;

                        if (hasYear) nowPlaying += ", " + year;
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += suffix;
                }

                if (audioItem.hasShareableUri()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    private void startPlaylistLoad(long maxAgeMilliSecs) {
        // The manager loads the stored playlist; the maximum age in milliseconds is passed through
        // as given, e.g. 86,400,000 for one day or 0.
        Intent intent =
                new Intent(
                        "net.obnetec.music.rap.Instrumental.Audioplayer_1585138805_5312c2a69d.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audioplayer_1585138805_5312c2a69d_PlaylistManager.class);
        intent.putExtra(
                "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(
                "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; it
         * only compares the action string and changes no state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"net.obnetec.music.rap.Instrumental.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.obnetec.music.rap.Instrumental.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    final class CacheSyncTask extends AsyncTask {
        /**
         * Compares the cache service's records with the playlist in the background and reports
         * whether any record changed. The activity field must be assigned before execute, because
         * doInBackground dereferences it straight away.
         */
        Audioplayer_1585138805_5312c2a69d activity;

        @Override
        protected final Object doInBackground(Object[] arguments) {
            Playlist currentPlaylist = activity.playlist;
            boolean itemsChanged = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // keepCached is whether cached copies may be kept, and autoDownload is whether
                // queued items may start downloading now.
                boolean keepCached = ConnectionState.isCacheAvailable();
                boolean autoDownload = ConnectionState.canAutoDownload();

                if (activity.audioService != null) {
                    boolean queuePlaying =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service isn't on this playlist, the current-track test compares
                    // against an empty item, and no row is given a live playback status.
                    AudioItem currentTrack = queuePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentTrack);

                        if (activity.cacheService.hasItem(url)) {
                            CacheItem info = activity.cacheService.getCacheItem(url);
                            // A pinned item is unpinned when caching is unavailable or its file is
                            // gone. A downloaded unpinned item is pinned when its file exists, and
                            // reset to NONE otherwise.
                            if (info.pinned) {
                                if (!(keepCached && activity.cachedFileExists(info.fileName))) {
                                    activity.cacheService.setItemPinned(url, false);
                                    itemsChanged = true;
                                }
                            } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && activity.cachedFileExists(info.fileName)) {
                                    activity.cacheService.setItemPinned(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                itemsChanged = true;
                            }

                            CacheItem.CacheState state = info.state;

                            // Queued downloads start only when auto-download is allowed and the
                            // item is cacheable and not a live stream. A PLAYING or STREAMING mark
                            // on any row other than the service's current track becomes STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!queuePlaying || !isCurrentItem)) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                itemsChanged = true;
                            }
                        }

                        // The current track's row mirrors the service: STREAMING or PLAYING while
                        // playing, PAUSED when paused; in any other state its record is left as it
                        // is.
                        if (queuePlaying && isCurrentItem) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                state = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(url, state);
                            itemsChanged = true;
                        }
                    }
                } else {
                    // Without the audio service only the pinned and downloaded records are
                    // reconciled, with the same rules as above.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.uri;
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem info = activity.cacheService.getCacheItem(url);

                            if (info.pinned) {
                                if (keepCached && activity.cachedFileExists(info.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemPinned(url, false);
                            } else {
                                if (info.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCached && activity.cachedFileExists(info.fileName)) {
                                    activity.cacheService.setItemPinned(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            itemsChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return itemsChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both swap in the manager's playlist, reapply the saved modes, sync
         * the service, and refresh the list and icons. onPlaylist is computed before the swap: it
         * is true when the service exists and either has no playlist or holds the old one, in
         * which case it is handed the new playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.obnetec.music.rap.Instrumental.Audioplayer_1585138805_5312c2a69d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean onPlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    onPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audioplayer_1585138805_5312c2a69d_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only a loaded playlist is saved again here; an expansion was already saved
                    // by the manager.
                    savePlaylist();
                    if (onPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    updatePlayerUi();

                    // After a load with this playlist paused in the service, the time text starts
                    // blinking.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("net.obnetec.music.rap.Instrumental.Audioplayer_1585138805_5312c2a69d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays.
                expandPlaylist();
            } else if ("net.obnetec.music.rap.Instrumental.Audioplayer_1585138805_5312c2a69d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean onPlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    onPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audioplayer_1585138805_5312c2a69d_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (onPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }

                // The spinner started by expandPlaylist ends here, or on an ERROR_EXPANDING
                // status.
                hideRefreshSpinner();
            } else if ("net.obnetec.music.rap.Instrumental.Audioplayer_1585138805_5312c2a69d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.obnetec.music.rap.Instrumental.Audioplayer_1585138805_5312c2a69d.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // A status string that isn't a PlaylistStatus constant makes valueOf throw;
                    // statuses other than ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every service broadcast is ignored unless the service holds this screen's playlist, so
         * another playlist's playback doesn't change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) return;

            if ("net.obnetec.music.rap.Instrumental.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.STATE");
                intent.getIntExtra("net.obnetec.music.rap.Instrumental.extra.PLAYER_TYPE", 0);

                // A missing or unknown state string makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped resets the seek bar, time and buttons and stops any blinking. A real
                    // title is blanked, while the no_track placeholder is left in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        showCurrentTimeView();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the pause button before audio starts, so a second play press
                    // isn't offered while loading.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeView();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Playing runs a full refresh, which also restarts the once-a-second updater.
                    case Playing:
                        updatePlayerUi();

                        updatePlayPauseButtons(true);

                        showCurrentTimeView();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;

                    default:
                        break;
                }

                // Any state change redraws the rows so the playing row's indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.obnetec.music.rap.Instrumental.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar reference is null, for example
                // between onStop and the next refresh.
                if (seekBar != null) {
                    int selectedItemPosition =
                            intent.getIntExtra("net.obnetec.music.rap.Instrumental.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(selectedItemPosition);
                    String time = TimeFormat.format(selectedItemPosition);
                    setCurrentTime(time);
                }
            } else if ("net.obnetec.music.rap.Instrumental.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. Non-empty text arriving while stopped
                // blanks a real title instead of showing it.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("net.obnetec.music.rap.Instrumental.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.obnetec.music.rap.Instrumental.broadcast.ERROR".equals(action)) {
                // Service errors are shown in place of the track title.
                String errorMessage = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName className, IBinder service) {
                    ServiceBinder binder = (ServiceBinder) service;
                    audioService = (AudioService) binder.serviceRef.get();
                    serviceBound = true;

                    updatePlayerUi();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }

                    if (playlist != null && audioService != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.startOffset = 0;
                            audioService.setAutoResume(false);
                        } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                            playlist = audioServicePlaylist;
                            audioService.startOffset = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioServicePlaylist);
                            }
                        }

                        // An auto-play request here starts without the stopped/paused check that
                        // refreshList applies, and is then consumed.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            pendingAutoPlay = false;
                        } else if (pendingAutoPlay) {
                            playTrack(0);
                            pendingAutoPlay = false;
                        }
                    }

                    // The icons are redrawn once the service can contribute its modes.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                }

                @Override
                public final void onServiceDisconnected(ComponentName className) {
                    serviceBound = false;
                }
            };

    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName className, IBinder service) {
                    cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheBound = true;
                    cacheService.switchFile("audio_cache.dat");
                    cacheService.mergeAndDelete(CACHE_FILENAME);
                }

                @Override
                public final void onServiceDisconnected(ComponentName className) {
                    // The cache session is dropped with the connection; the service reference
                    // itself is kept.
                    cacheBound = false;
                    cacheSession = null;
                }
            };
}
