/*
 * Shows one audio playlist in a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback by sending intents to a bound AudioService. The playlist is
 * either built at once from resource arrays or, when it can be expanded, loaded, expanded and
 * saved by the playlist manager service. That service's results arrive as local broadcasts that
 * replace currentPlaylist and hand it to the audio service. onStart binds the audio service and
 * registers three broadcast receivers; onStop saves the list, unbinds and unregisters them, so
 * service-dependent UI is refreshed again from onServiceConnected and the receivers. Setting a
 * track as ringtone, notification or alarm sound passes through a write-settings check and a
 * storage permission request, with the chosen command and track position carried in pendingType
 * and pendingIndex across those asynchronous callbacks.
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
 * Implements the click listener used by every music-control button wired in onCreate, plus the
 * adapter's item and context-menu listener interfaces. It passes itself to the PlaylistAdapter
 * constructor in refreshPlaylistView.
 */
public class Audioplayer_1585137982_7017bb80e8 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Copy of current playlist. Used for display, sent to PlaylistManager, and sending tracks to the player service.
     */
    private Playlist currentPlaylist;

    /**
     * True when Playlist.isExpandable accepts the track resource arrays. In that case the list is
     * loaded or expanded through the playlist manager service instead of being built in onCreate,
     * onStop saves it and onRestart reloads or re-expands it. Kept across recreation under
     * PlaylistIsExpandable.
     */
    private boolean playlistExpandable;

    /**
     * Application code that is used to look up the store text from the resources.
     */
    int appCode = -1;

    /**
     * Broadcast receiver for messages from PlaylistManager.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Text shown as the current track title.
     */
    private String statusText;

    /**
     * List of tracks.
     */
    protected RecyclerView recyclerView;

    /**
     * Layout manager for recycler view.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item. Held so it can be updated.
     */
    private MenuItem refreshItem;

    /**
     * True to animate the refresh icon as soon as the refresh menu item is available.
     */
    private boolean refreshPending;

    /**
     * True if the options menu should contain the refresh item.
     */
    private boolean needRefreshAction;

    /**
     * Whether we are currently showing the track info dialog.
     */
    boolean showingTrackInfo;

    /**
     * A metadata task is currently executing.
     */
    MetadataTask metadataTask;

    /**
     * The item with which we are getting its file info.
     */
    AudioItem pendingItem;

    /**
     * Track info view in track info dialog.
     */
    private View trackInfoView;

    /**
     * Track info's scroll view vertical scroll offset.
     */
    int trackInfoScrollY;

    /**
     * Texts shown in the track info dialog. onPrepareDialog fills one section per field and hides
     * any section whose text is null or empty. onSaveInstanceState and onCreate carry all of them
     * across recreation, so a reopened dialog shows the same content.
     */
    String trackInfoTitle;

    /**
     * Album, artist and year are filled only by the file and asset metadata listener. The stream
     * path in showTrackInfo resets them to empty strings, which hides those three sections.
     */
    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Multi-line listener statistics built in showTrackInfo for live streams, one value per line.
     * Set to an empty string for files and for streams without statistics, which hides that
     * section of the dialog.
     */
    String trackInfoShoutcast;

    /**
     * Copied unchanged from the item's description in every lookup path; it is the only section
     * whose display also restores the saved scroll offset.
     */
    String trackInfoDescription;

    /**
     * A metadata task failed.
     */
    volatile String lastBadHtml;

    /**
     * True if we are retaining nonconfiguration settings.
     */
    private boolean retainingInstance;

    /**
     * The type of a pending permission request.
     */
    private int pendingType = -1;

    /**
     * The position in the audio list that is in the process of getting a permission to be assigned to a ringtone.
     */
    private int pendingIndex = -1;

    /**
     * Which player implementation will be used.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The toast message that pops up when the repeat mode or shuffle mode is changed. Uses a single instance of a toast to avoid stacking them up on each other.
     */
    private Toast toast = null;

    /**
     * Toolbar background color.
     */
    private int toolbarColor;

    /**
     * The "accent color" for this application.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * The color of controls that are not enabled.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Service that plays audio tracks.
     */
    private AudioService audioService;

    /**
     * Shows whether the audio service is bound.
     */
    private boolean serviceBound = false;

    /**
     * A service bind operation is in progress.
     */
    private boolean serviceBinding = false;

    /**
     * Cache service.
     */
    private AudioCacheService audioCacheService;

    /**
     * Shows whether the audio cache service is bound.
     */
    private boolean cacheBound;

    /**
     * Cleared when the cache service connection is lost.
     */
    private CacheBinding cacheObserver;

    /**
     * Background task that syncs the audio cache service with the player service.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Receives notifications from the Audio Service.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Notifies when the ringtone or sound has been set.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Manager for local broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Time display that blinks while the track is paused.
     */
    private TextView currentTimeView;

    /**
     * Time display that shows the total time of the current track.
     */
    private TextView totalTimeView;

    /**
     * Seek bar.
     */
    private SeekBar seekBar;

    /**
     * Text view that displays the current track.
     */
    private TextView trackTitleView;

    /**
     * Play button.
     */
    private ImageButton playButton;

    /**
     * Pause button.
     */
    private ImageButton pauseButton;

    /**
     * Gates for the context-menu commands. Each is checked when onCreateContextMenu adds its entry
     * and again in onContextItemSelected before acting, and none is assigned anywhere in this
     * class after its initializer.
     */
    private boolean showRingtoneItem = true;

    private boolean showNotificationItem = true;

    private boolean showAlarmItem = true;

    private boolean showShareItem = true;

    /**
     * Show the share action in the action bar.
     */
    private boolean showShareAction = true;

    /**
     * Visibility state of the blinking time display.
     */
    private boolean blinkVisible = false;

    /**
     * Handler for onscreen blinking display.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Applies the current flag before flipping it. With blinkVisible starting false, the
            // first tick hides the time, the second shows it, and so on. stopBlinking later forces
            // the view visible, since a tick may have left it hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Track to start playing once the service is available. -1 for no track.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Handler for UI updates.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation at creation time.
     */
    private int displayRotation = -1;

    /**
     * Flag set to true if we should automatically start playing the first track in the playlist.
     */
    private boolean startAtFirst;

    /**
     * Permission request code for setting the ringtone.
     */
    private static final int PERMISSION_REQUEST = 1;

    /**
     * Permission request code for setting the notification sound.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;

    /**
     * Permission request code for setting the alarm sound.
     */
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Activity request code for the write settings screen.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Dialog showing the track info.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Progress dialog shown while the track info is retrieved.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu code for setting the ringtone.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;

    /**
     * Context menu code for setting the notification sound.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;

    /**
     * Context menu code for setting the alarm sound.
     */
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;

    /**
     * Context menu code for sharing the track.
     */
    private static final int CONTEXT_MENU_SHARE = 4;

    /**
     * Context menu code for getting track info.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Context menu code for starting the track and downloading it.
     */
    private static final int CONTEXT_MENU_PLAY_AND_DOWNLOAD = 11;

    /**
     * Group IDs matched in onContextItemSelected. The menu item's own ID carries the track
     * position, so one constant serves every row.
     */
    private static final int CONTEXT_MENU_DOWNLOAD = 12;

    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;

    private static final int CONTEXT_MENU_PLAY_NOW = 14;

    private static final int CONTEXT_MENU_PLAY_STREAM = 15;

    private static final int CONTEXT_MENU_PAUSE = 16;

    private static final int CONTEXT_MENU_STOP = 17;

    /**
     * Rewinds the service to zero when the row is the active track and clears the row's cached
     * size.
     */
    private static final int CONTEXT_MENU_RESET = 18;

    private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

    private static boolean initialized = true;

    /**
     * Used only by isParentReachable, with the argument material.
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();

    /**
     * Build the "now playing" text: the title, followed by album, artist and year in parentheses when present, followed by the
     * URL when the item has one.
     *
     * @param item
     *         The audio item to display
     *
     * @return The text to send to other applications.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Starts empty. A null item, or one with neither title nor URI, therefore formats
        // listening_to with no track text.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean foundAlbum, foundArtist, foundYear;
                foundAlbum = (album != null && album.length() > 0);
                foundArtist = (artist != null && artist.length() > 0);
                foundYear = (year != null && year.length() > 0);
                // Example: title Song, empty album, artist Band, year 1999 gives Song (Band,
                // 1999). Adding album Live gives Song (Live, Band, 1999). With none of the three,
                // the parentheses are left out entirely.
                if (foundAlbum || foundArtist || foundYear) {
                    title += " (";
                    if (foundAlbum) {
                        title += album;
                        if (foundArtist) {
                            title += ", " + artist;
                        }
                        if (foundYear) {
                            title += ", " + year;
                        }
                    }
                    else if (foundArtist) {
                        title += artist;
                        if (foundYear) {
                            title += ", " + year;
                        }
                    }
                    else if (foundYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The URI is appended only when hasShareableUri allows it, after one separating
                // space, giving for example Song (Band) followed by a space and the URI.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            }
            else {
                // Without a title the URI alone is used. If that is also null or empty, nowPlaying
                // keeps its starting value.
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // Every path ends in the listening_to format string, with nowPlaying as its argument.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Stores the command and position before anything else, because when permission is missing the
     * outcome arrives later in onRequestPermissionsResult or the rationale dialog listeners, which
     * read these fields. The request code is the command itself: the ringtone, notification and
     * alarm menu codes are 1, 2 and 3. These match PERMISSION_REQUEST,
     * PERMISSION_REQUEST_NOTIFICATION and PERMISSION_REQUEST_ALARM, which is how the result
     * callback maps back to a sound type.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        // Storage write permission is checked at runtime through the support library. Without it,
        // the method ends early and leaves pendingType and pendingIndex set for the asynchronous
        // result.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingType as the request code, because
                                        // this dialog callback runs after the enclosing method has
                                        // returned.
                                        ActivityCompat.requestPermissions(Audioplayer_1585137982_7017bb80e8.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request, so neither
                                        // onActivityResult nor a later permission result can act
                                        // on it.
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                );

            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // Returns without clearing the pending values; onRequestPermissionsResult or the
            // dialog listeners consume and clear them.
            return;
        }

        // Permission is already held, so the menu command is mapped to its RingtoneManager type
        // and applied now. Any other type value does nothing here.
        switch (type) {
            case CONTEXT_MENU_RINGTONE:
                setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Cleared after acting, so a later return from the write-settings screen cannot replay
        // this request.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds as MAX_AGE_MILLISECS. onCreate passes 0 or one day, and onRestart one day.
     * PlaylistManagerReceiver, registered in onStart, handles PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED; the latter falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("net.obnetec.music.rap.Instrumental.Audioplayer_1585137982_7017bb80e8.PlaylistManager.action.LOAD", null, this, Audioplayer_1585137982_7017bb80e8_PlaylistManager.class);
        loadIntent.putExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.FILENAME", "Audioplayer_1585137982_7017bb80e8_playlist.json");
        loadIntent.putExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers dismissal by back press or a touch outside, which triggers neither
     * button.
     */
    private void showConfirmDialog(String alertText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(alertText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog subAlertDialog = dialogBuilder.create();
        subAlertDialog.show();
    }

    /**
     * Stores the first fully visible row under listIndex in this activity's own preferences, or 0
     * when RecyclerView reports NO_POSITION, for example with an empty list. restoreScrollPosition
     * reads it back. commit writes synchronously. Does nothing until onCreate has created the
     * layout manager.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    if (currentPlaylist != null) {
                        // Player state and current track index are written alongside, but only
                        // when a playlist exists.
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Called from metadata callbacks that may run off the UI thread. It clears the task references
     * at once, so onSaveInstanceState stops saving a pending lookup, and posts all dialog work to
     * the main-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for it builds a fresh one through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // showDialog must be called on the UI thread and not nested.
                    if (stats != null && stats != ListenerStats.empty()) {
                        // Reached only when stats is non-null and is not the very object
                        // ListenerStats.empty() returns, since the comparison is by reference.
                        String newLine = System.getProperty("line.separator");
                        // When the stream reports a current song, it follows the item title after
                        // two line separators, forming one blank line between station name and
                        // song.
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + stats.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A serverStatus of 0 selects the offline text and any other value the
                        // online text. The remaining four lines format current and unique
                        // listeners, peak, maximum and bitrate through their string resources,
                        // joined by the platform line separator.
                        trackInfoShoutcast = getString((stats.serverStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                        getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, stats.bitrate)
                        ;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams give no artist, album or year here, so those sections are hidden.
                    // The scroll offset restarts at the top, and showingTrackInfo tells
                    // onPrepareDialog and onSaveInstanceState that the dialog is open.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Sets the currently selected shuffle mode.
     *
     * @param shuffleMode
     *         One of the {@link Playlist.ShuffleMode} constants.
     * @param message
     *         The optional message to display using a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local copy is reshuffled only when switching to SHUFFLE; switching to SEQUENTIAL
        // only changes the mode field.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        // The service's copy is shuffled only when hasSameOrder reports an order different from
        // the local copy. When both fields name one instance, which happens after
        // onServiceConnected adopts the service's list, it is not shuffled twice. With no local
        // copy it is always shuffled.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = (currentPlaylist != null) ? !servicePlaylist.hasSameOrder(currentPlaylist) : true;
                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Persisted under PLAYLIST_MODE as the enum name. getShuffleMode reads this back before
        // looking at any playlist, so the stored value wins on the next launch and in every later
        // menu update.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update the shuffle indicator at the bottom of the screen.
     *
     * @param shuffleMode
     *         The shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL draws the plain shuffle icon in the secondary color. SHUFFLE keeps the
        // current icon and takes the accent color. Any other mode gets the secondary color and
        // returns before the final tint.
        int color = accentColor;
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update the repeat indicator at the bottom of the screen.
     *
     * @param repeatMode
     *         The repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF ends with the secondary color, and ONE_TRACK swaps to the repeat-one icon. ONE_TRACK
        // and ALL_TRACKS both end with the accent color applied by the final setColorFilter. Any
        // other mode returns early with the secondary color.
        int color = accentColor;
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    break;

                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode. This sets the mode for the {@link AudioService} and the {@link Playlist}.
     *
     * @param repeatMode
     *         One of the {@link Playlist.RepeatMode} constants.
     * @param message
     *         The optional message to display using a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service and to the local copy separately, because they may be
        // different playlist objects. It then redraws the indicator, stores REPEAT_MODE for
        // getRepeatMode, and shows the optional toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the play and pause buttons to show if a track is playing.
     *
     * @param isPlaying True to hide the play button and show the pause button. False to hide the pause button and show the play button.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // Playing counts only when the service is playing this activity's playlist, so the play
        // button shows while another list plays. Buttons are looked up lazily, and when both exist
        // exactly one of them is visible after each call.
        isPlaying = isPlaying && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Returns false for a null name or for the URI that the stream lookup's onError recorded.
     * onPrepareDialog uses it to skip a stream statistics request that failed before.
     */
    private boolean isNotLastBadUrl(String filename) {
        return filename != null && !filename.equals(lastBadHtml);
    }

    /**
     * Checks whether the given cached file exists on storage.
     */
    private boolean isCachedFilePresent(String fileName) {
        // Returns false unless the cache service is bound and the name is non-empty; the file is
        // then checked at the path getCachedPath builds. CacheSyncTask calls it from its
        // background thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Used when canWriteSettings is false, which is possible only from API 23 on. Opens the system
     * screen for this package; the result arrives in onActivityResult under
     * WRITE_SETTINGS_REQUEST, which re-enters setRingtoneWithPermission with the stored values
     * once access is granted.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.obnetec.music.rap.Instrumental"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    /**
     * Null or empty text shows nothing. The single Toast is created once with empty text, then has
     * its text replaced on each call before being shown.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the accent and secondary colors to the music controls.
     *
     * @param textColor The accent color, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int textColor) {
        // A textColor of -1 means no swatch color, so the accent is read from the toolbar theme
        // style. If no toolbar style resolves, the accent keeps its previous value, initially the
        // field default. Called with -1 from onCreate and again with the swatch text color from
        // onToolbarSwatchReady.
        if (textColor == -1) {
            int toolbarStyle = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                accentColor = ThemeAttrs.primaryTextColor(ThemeAttrs.obtainStyle(this, toolbarStyle));
            }
        }
        else {
            accentColor = textColor;
        }
        secondaryColor = accentColor;

        int toolbarStyle = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            secondaryColor = ThemeAttrs.secondaryTextColor(ThemeAttrs.obtainStyle(this, toolbarStyle), accentColor);
        }
        // Play, pause, previous, next, the title and both time texts take the accent color. The
        // shuffle and repeat indicators take the secondary color here; updateShuffleIndicator and
        // updateRepeatIndicator then retint them for the current mode.
        ImageView image;

        // Apply accent color to play button.
        image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Apply accent color to pause button.
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Apply accent color to title text.
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        // Apply accent color to previous button.
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Apply accent color to next button.
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Apply secondary color to shuffle indicator.
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Apply secondary color to repeat indicator.
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * Sets the ringtone, notification sound, or alarm sound.
     *
     * @param index
     *         The track number of the track whose media file will be used to get the sound.
     * @param type
     *         One of the {@link RingtoneManager} pre-defined constants, such as {@link RingtoneManager#TYPE_RINGTONE} or {@link RingtoneManager#TYPE_NOTIFICATION}.
     */
    private void setRingtoneFromTrack(int index, int type) {
        // Checks run in this order, each failing with a long toast: storage mounted, a playlist
        // present, a valid index with an item, not a live stream, and, for the ringtone type only,
        // a device with telephony. The item, playlist folder and sound type then go to
        // SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = currentPlaylist.isValidIndex(index) ? currentPlaylist.getItem(index) : null;
                if (item != null) {
                    // getRingtoneTypeName throws IllegalArgumentException for any type other than
                    // ringtone, notification or alarm; each caller here passes one of those three.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("net.obnetec.music.rap.Instrumental.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("net.obnetec.music.rap.Instrumental.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    i.putExtra("net.obnetec.music.rap.Instrumental.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(i);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and kept. If the layout has no time_total view, nothing
     * happens.
     */
    private void setTotalTimeText(String currentTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(currentTime);
        }
    }

    /**
     * The local current index is set first, so the row is marked current even when no service is
     * connected yet. The item is fetched through the adapter only to confirm the position holds a
     * track; without one, or without a service, nothing is sent.
     */
    private void playTrackAt(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The service gets this playlist with offset 0 and auto-resume off, and receives the
            // position as TRACK_INDEX in a play intent. Because the intent goes through
            // startService, the service keeps running after this activity unbinds.
            audioService.setPlaylist(currentPlaylist);
            audioService.startOffset = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Dropping the cached title view makes setTrackTitle look it up again on its next
            // call.
            trackTitleView = null;
            // If the service is not bound yet, this binds with the same intent and returns.
            // onServiceConnected then calls refreshPlaybackUi, so the refresh is not done twice.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Updates the current time text.
     *
     * @param currentTime The time.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list and restores dialog and title
     * state, then decides how the playlist is obtained. While the playlist manager is already
     * loading, it waits for that result. Otherwise an expandable playlist is loaded through the
     * manager, and a plain one is built from resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before onStart, which registers all receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1585137982_7017bb80e8_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the ID it has in its layout file
            // instead of taking one from the stub.
            musicControls.setInflatedId(-1);
            View view = musicControls.inflate();
            // If inflation yields no view, the stub is hidden so no empty control area takes
            // space.
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Set up all the buttons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Each found control routes its clicks to onClick, which tells them apart by view ID.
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

        // The recycler view is used without a null check here and in later calls, so the
        // audio_main layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once. The app code names the app in share text when no track text is available.
        if (appCode == -1) {
            appCode = AppInfo.getAppId(this);
        }

        boolean updateTrackInfo = false;
        // On recreation, the track info texts, the pending lookup item, the last failed stream and
        // the title come back from the bundle. A pending lookup sets updateTrackInfo, which later
        // forces maxAge 0 for the playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                updateTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // refreshPending restarts the refresh spinner once onCreateOptionsMenu provides the
            // menu item.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track to play once both playlist and service are ready, with
            // -1 meaning none. refreshPlaylistView and onServiceConnected consume it.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startAtFirst = false;
        // While isLoading reports true, no new load starts here; the playlist receiver registered
        // in onStart handles the running load's outcome.
        boolean importing = Audioplayer_1585137982_7017bb80e8_PlaylistManager.isLoading(this);
        if (!importing) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1585137982_7017bb80e8_track_types, R.array.Audioplayer_1585137982_7017bb80e8_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // maxAge is 0 when the track info dialog is open or a lookup was pending.
                // Otherwise it is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                if (showingTrackInfo || updateTrackInfo) {
                    maxAge = 0;
                }
                else {
                    maxAge = 24 * 60 * 60 * 1000;
                }
                startPlaylistLoad(maxAge);
            }
            else {
                // Non-expandable lists are built synchronously from the file, title, description
                // and type arrays. They use the asset folder path that asset lookups later join
                // with file names, take the stored shuffle and repeat modes, and are shown
                // straight away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audioplayer_1585137982_7017bb80e8/playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audioplayer_1585137982_7017bb80e8_track_files, R.array.Audioplayer_1585137982_7017bb80e8_track_titles, R.array.Audioplayer_1585137982_7017bb80e8_track_descriptions, R.array.Audioplayer_1585137982_7017bb80e8_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                currentPlaylist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            // Expandability is recomputed only on a fresh start; after recreation the restored
            // flags are kept. If isExpanding reports true, the spinner restarts, deferred until
            // the menu exists if needed.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1585137982_7017bb80e8_track_types, R.array.Audioplayer_1585137982_7017bb80e8_track_files);
            }
            if (Audioplayer_1585137982_7017bb80e8_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Initial tint from the toolbar theme; onToolbarSwatchReady may tint again with a derived
        // color.
        applyThemeColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1585137982_7017bb80e8_activity_title);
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

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23, so the check is guarded by SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else { // app would have gotten the permission from installer
            return true;
        }
    }

    /**
     * Counts a missing TelephonyManager as telephony present, and only PHONE_TYPE_NONE as absent.
     * A false result hides the ringtone menu entry and blocks the ringtone type in
     * setRingtoneFromTrack.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Any storage state other than MEDIA_MOUNTED, read-only or removed for example, counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu. Until then the request is remembered
     * in refreshPending, which onCreateOptionsMenu replays and onSaveInstanceState keeps across
     * recreation.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * Always clears refreshPending, so a stop that arrives before the menu exists also cancels a
     * deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Maps a RingtoneManager type to the string used in storage and live-stream error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id = 0;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation in progress; onPause resets the flag to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running metadata lookup and forgets the pending item and service reference before
     * the activity goes away. Unbinding has already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding covers the gap between bindService and onServiceConnected, so a second
        // onStart in that window does not bind twice. The START intent with player type 0 is used
        // here only to bind; no startService is sent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("net.obnetec.music.rap.Instrumental.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls all three, so each start registers them once. Local broadcasts reach only
        // receivers within this process.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.obnetec.music.rap.Instrumental.broadcast.STATE_CHANGED");
            filter.addAction("net.obnetec.music.rap.Instrumental.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.obnetec.music.rap.Instrumental.broadcast.POSITION_CHANGED");
            filter.addAction("net.obnetec.music.rap.Instrumental.broadcast.TRACK_CHANGED");
            filter.addAction("net.obnetec.music.rap.Instrumental.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.obnetec.music.rap.Instrumental.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.obnetec.music.rap.Instrumental.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.obnetec.music.rap.Instrumental.Audioplayer_1585137982_7017bb80e8.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.obnetec.music.rap.Instrumental.Audioplayer_1585137982_7017bb80e8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.obnetec.music.rap.Instrumental.Audioplayer_1585137982_7017bb80e8.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.obnetec.music.rap.Instrumental.Audioplayer_1585137982_7017bb80e8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.obnetec.music.rap.Instrumental.Audioplayer_1585137982_7017bb80e8.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // On a fresh bind this runs before the service connects, so the controls first show the
        // no_track state and are refreshed again in onServiceConnected.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is handed to the manager for saving unless isSaving reports a
        // save already under way.
        if (playlistExpandable && !Audioplayer_1585137982_7017bb80e8_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // cancel(true) lets CacheSyncTask stop between items, since its loops check isCancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService is also called while only binding, because bindService was already issued.
        // Both flags are reset, so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background color was derived; the control bar then keeps its layout color
        // while text colors are still applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Handles clicks on the music controls: play, pause, stop, previous, next, shuffle and repeat.
     *
     * @param v
     *         View that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Playing requires a connected service. This playlist is pushed first, so the
                // service plays it from its current index, or from 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startOffset = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
                    playIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.TRACK_INDEX", index);
                    playIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop go through startService with the service's own action strings;
                // nothing is sent without a connected service.
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // isCurrentPlaylistActive also guarantees audioService is non-null. When the
                // service holds another list or none, previous and next only move the local
                // current index and redraw the rows, so the next play starts from there.
                if (isCurrentPlaylistActive()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF. Each change is announced by a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    // All other modes turn shuffle off.
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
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

    /**
     * Registered between onStart and onStop for STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
     * POSITION_CHANGED, TRACK_CHANGED and ERROR. Every broadcast is ignored while the service
     * holds a different playlist, so this screen never shows another list's progress.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Listens for notifications from the Audio Service and handles them.
         *
         * @param context
         *         Current context.
         * @param intent
         *         Intent with notifications.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                // Audio Service is playing some other list. Don't update anything.
                return;
            }
            if ("net.obnetec.music.rap.Instrumental.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // for a null or unknown name.
                String state = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.STATE");
                intent.getIntExtra("net.obnetec.music.rap.Instrumental.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is loading: the title comes from the service, the pause button
                    // shows, blinking stops, and progress resets to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        // The seek bar may not have been looked up yet, or was dropped in onStop,
                        // so it is found here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the no_track text, which
                        // then stays visible after the stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        // refreshPlaybackUi reloads duration and position and schedules
                        // progressUpdater, which ticks every 1000 ms while playing.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayButtons(false);
                        // Paused starts the blinking time display; the Preparing, Stopped and
                        // Playing cases each stop it.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    default:
                        break;
                }
                // Every state change redraws all rows, so they reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.obnetec.music.rap.Instrumental.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only after refreshPlaybackUi or the Stopped case has found
                // the seek bar; TimeFormat renders the current time text.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("net.obnetec.music.rap.Instrumental.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                }
            }
            else if ("net.obnetec.music.rap.Instrumental.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.NOW_PLAYING_TEXT");
                // An empty title shows the no_track text. While the service is stopped and a title
                // other than no_track is shown, incoming text is replaced with an empty title.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                    // Don't display a new title while the service is stopped.
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            }
            else if ("net.obnetec.music.rap.Instrumental.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("net.obnetec.music.rap.Instrumental.broadcast.ERROR".equals(action)) {
                // The error message is displayed as the track title.
                String errorMessage = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles notifications from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Handles notifications from the Set Ringtone Service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.obnetec.music.rap.Instrumental.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing.
            }
            else if ("net.obnetec.music.rap.Instrumental.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing.
            }
        }
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist before the SAVE
     * intent starts, because the intent carries only the file name. The receiver's PLAYLIST_SAVED
     * branch takes no action.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.obnetec.music.rap.Instrumental.Audioplayer_1585137982_7017bb80e8.PlaylistManager.action.SAVE", null, this, Audioplayer_1585137982_7017bb80e8_PlaylistManager.class);
        saveIntent.putExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.FILENAME", "Audioplayer_1585137982_7017bb80e8_playlist.json");
        Audioplayer_1585137982_7017bb80e8_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track when it plays the same list.
     *
     * @param playlist The playlist to give to the service.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Nothing happens without a service or a playlist. When the service has no playlist, the
        // new one is handed over unchanged.
        if (audioService != null && playlist != null) {
            Playlist audioServiceList = audioService.getPlaylist();
            if (audioServiceList != null) {
                Playlist.sync();
                // If matches reports the service list is already the current list, no index work
                // is needed. Otherwise the service must hold the same playlist by isSamePlaylist,
                // or the method returns without replacing the other list it holds.
                if (!audioServiceList.matches(currentPlaylist)) {
                    if (!audioServiceList.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The audio service has the same list as the one that is being imported.
                    int currentTrackIndex = audioServiceList.getCurrentIndex();
                    // Keeps the service list's own index if it still points at the item the
                    // service is playing. Otherwise it searches the new list for the playing item,
                    // first as an item and then by URI; the result is -1 when nothing plays or
                    // nothing matches.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(audioServiceList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentTrackIndex = playlist.indexOf(currentTrack);
                            if (currentTrackIndex == -1) {
                                // Try again by filename.
                                currentTrackIndex = playlist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so -1 leaves the new list's own current index
                    // untouched.
                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copies the player state so the new list reflects playing, paused or stopped
                // before it replaces the service's list with startOffset reset to 0.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
        }
    }

    /**
     * Handles the playlist manager's local broadcasts for this screen. It is registered in onStart
     * and removed in onStop, so results that arrive while stopped are not seen here; onRestart
     * asks the manager's status instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles notifications from the Playlist Manager.
         *
         * @param context
         *         Context. Not used.
         * @param intent
         *         Intent to process
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.obnetec.music.rap.Instrumental.Audioplayer_1585137982_7017bb80e8.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before currentPlaylist is replaced: the service gets the loaded list
                // only if it held none or held the same playlist as the old local copy. A
                // different list held by the service is left in place.
                boolean setService = false;
                if (audioService != null) {
                    Playlist currentServicePlaylist = audioService.getPlaylist();
                    if (currentServicePlaylist == null || currentServicePlaylist.isSamePlaylist(currentPlaylist)) {
                        setService = true;
                    }
                }

                // Modes come from the stored preferences and overwrite whatever the loaded list
                // carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list comes from the manager's static getCurrentPlaylist. A null
                // result leaves everything unchanged, including the spinner state.
                Playlist savedPlaylist = Audioplayer_1585137982_7017bb80e8_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    currentPlaylist = savedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The adopted list is written back through the manager straight away.
                    savePlaylist();
                    if (setService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startOffset = 0;
                    }
                    refreshPlaybackUi();

                    // After a reload while paused on this list, blinking resumes, matching what
                    // onServiceConnected does.
                    if (audioService != null && isCurrentPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            }
            else if ("net.obnetec.music.rap.Instrumental.Audioplayer_1585137982_7017bb80e8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED falls back to expandPlaylist, which rebuilds the list from
                // the resource arrays and starts the spinner.
                expandPlaylist();
            }
            else if ("net.obnetec.music.rap.Instrumental.Audioplayer_1585137982_7017bb80e8.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED but without the extra save, since
                // expandPlaylist already asks the manager to save after expanding. The spinner
                // stops whether or not a list arrived.
                boolean setService = false;
                if (audioService != null) {
                    Playlist currentServicePlaylist = audioService.getPlaylist();
                    if (currentServicePlaylist == null || currentServicePlaylist.isSamePlaylist(currentPlaylist)) {
                        setService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audioplayer_1585137982_7017bb80e8_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    currentPlaylist = savedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (setService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startOffset = 0;
                    }
                }
                // Stop the spinner.
                stopRefreshAnimation();
            }
            else if ("net.obnetec.music.rap.Instrumental.Audioplayer_1585137982_7017bb80e8.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.obnetec.music.rap.Instrumental.Audioplayer_1585137982_7017bb80e8.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorCodeName = intent.getStringExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.STATUS");
                if (errorCodeName != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING is acted on, by stopping the spinner.
                    PlaylistStatus errorCode = PlaylistStatus.valueOf(errorCodeName);
                    switch (errorCode) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles the {@link AudioService} connection.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        /**
         * Sets the audio service.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service. A null result leaves audioService
            // null, which each following step checks.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // With the service known, the controls now show its real state.
            refreshPlaybackUi();

            if (audioService != null && isCurrentPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    // Sync the blinking status display with the paused state.
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // When the service holds this same playlist, the activity adopts the service's
            // instance, so both sides share one object for current index and modes, and points the
            // adapter at it. An empty or missing service list receives this one instead. A
            // non-empty different list is left untouched.
            if (currentPlaylist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(audioServicePlaylist)) {
                        // Use the audio service's instance of the same list.
                        currentPlaylist = audioServicePlaylist;

                        audioService.startOffset = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    // The audio service has an empty playlist, so set it to our currentPlaylist.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startOffset = 0;
                    audioService.setAutoResume(false);
                }

                // A track requested through AutoPlayTrack takes priority over startAtFirst. Either
                // is consumed here, so refreshPlaylistView does not start it a second time.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    startAtFirst = false;
                }
                else if (startAtFirst) {
                    playTrackAt(0);
                    startAtFirst = false;
                }
            }
            // Indicators are redrawn because the mode getters may fall back to the service's
            // modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        /**
         * Cleanup after service connection is lost.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService field keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Handles the {@link AudioCacheService} connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Runs on the main thread when the cache service binds. cacheBound and
            // audioCacheService are what isCachedFilePresent, CacheSyncTask and the download
            // commands test.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1585137982_7017bb80e8_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Losing the connection clears the bound flag and cacheObserver; audioCacheService
            // keeps its value.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending lookup item is saved, so onCreate can restore it and force a fresh playlist
        // load with maxAge 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // value is written, and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called by the RecyclerAdapter when an item is touched.
     *
     * @param position
     *         The item position that was touched.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Let user create menu when holding item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's item ID is the row position and its group ID the command;
        // onContextItemSelected decodes that pair. Track info is offered only when the row has an
        // item, and the ringtone entry only on a device with telephony.
        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(position)) {
                AudioItem item = currentPlaylist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (showRingtoneItem && hasTelephony()) {
                    menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationItem) {
                    menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmItem) {
                    menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareItem) {
                    menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction set, the share item is pinned to the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. Its reference lets the
        // spinner start and stop, and a start requested before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // See which item was touched and react accordingly.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved first, because the expanded list replaces the
                // current one and refreshPlaylistView restores the position from preferences.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share: {
                // Use currently playing track.
                String text = "";

                // Share prefers what the service is playing when it is prepared: listening_to with
                // the now-playing text, then a space and the item URI if shareable. Otherwise it
                // uses the local current item, and finally the app name.
                if (audioService != null && (audioService.isPrepared())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(currentPlaylist.getCurrentItem());
                }

                // Falls back to the app name when neither source produced text.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appCode));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so the superclass also sees them. The repeat
            // items count as handled only when a playlist exists.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }

        }
        handled = handled || super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry matching the stored modes each time the menu opens. SEQUENTIAL
        // marks shuffle off and any other shuffle mode marks it on; repeat starts from the off
        // entry.
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(shuffleModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    }

                }
                item = submenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID holds the track position, the group ID the command.
        int id = item.getItemId();
        // An item ID of -1 carries no position; such items, and groups not listed below, go to the
        // superclass.
        if (id != -1) {
            int category = item.getGroupId();

            switch (category) {
                case CONTEXT_MENU_RINGTONE: {
                    // The ringtone, notification and alarm commands first need write-settings
                    // access, then storage permission. requestWriteSettings and
                    // setRingtoneWithPermission store the command and position for the callbacks
                    // that finish the flow.
                    if (showRingtoneItem) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_MENU_RINGTONE, id);
                        }
                        else {
                            requestWriteSettings(CONTEXT_MENU_RINGTONE, id);
                        }
                    }
                    // Returns true even when the gate flag is off, so the selection is consumed
                    // without any action.
                    return true;
                }

                case CONTEXT_MENU_NOTIFICATION_SOUND: {
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_MENU_NOTIFICATION_SOUND, id);
                        }
                        else {
                            requestWriteSettings(CONTEXT_MENU_NOTIFICATION_SOUND, id);
                        }
                    }
                    return true;
                }

                case CONTEXT_MENU_ALARM_SOUND: {
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_MENU_ALARM_SOUND, id);
                        }
                        else {
                            requestWriteSettings(CONTEXT_MENU_ALARM_SOUND, id);
                        }
                    }
                    return true;
                }

                case CONTEXT_MENU_SHARE: {
                    // The shared text names the chosen row, not the playing track, and falls back
                    // to the app name.
                    if (showShareItem) {
                        String text = "";
                        Intent intent = null;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(id);
                            if (audioItem != null) {
                                text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appCode));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                }

                case CONTEXT_MENU_TRACK_INFO: {
                    // Records the item and opens the progress dialog. onPrepareDialog reads
                    // pendingItem and starts the matching lookup, and its result replaces the
                    // progress dialog with the track info dialog.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(id);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                }

                case CONTEXT_MENU_PLAY_AND_DOWNLOAD: {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(id);
                        // Only cacheable, non-stream items qualify. The play intent names the
                        // track, player type 0, playlist ID, manager prefix and optional title,
                        // and carries a pending load intent for the playlist file, so playback can
                        // start after the download. Both PendingIntents get fresh request codes
                        // from RequestCodes.next, which keeps them distinct from earlier ones.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            int notificationId = RequestCodes.next();
                            Playlist playlist = currentPlaylist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("net.obnetec.music.rap.Instrumental.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.TRACK_INDEX", id);
                            playIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1585137982_7017bb80e8_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.TITLE", title);
                            }
                            Intent loadIntent = Audioplayer_1585137982_7017bb80e8_PlaylistManager.createLoadIntent(this, "Audioplayer_1585137982_7017bb80e8_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    notificationId,
                                    playIntent,
                                    0
                            );
                            if (pendingIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with AUTOPLAY true and the pending play intent starts the
                                // service.
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("net.obnetec.music.rap.Instrumental.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }

                case CONTEXT_MENU_PLAY_NOW:
                // Both play commands start the row through playTrackAt, which also binds the
                // service if needed.
                case CONTEXT_MENU_PLAY_STREAM: {
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }

                case CONTEXT_MENU_PAUSE: {
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track; otherwise the selection is consumed silently.
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(id)) {
                            audioService.startOffset = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    return true;
                }

                case CONTEXT_MENU_STOP: {
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(id)) {
                            audioService.startOffset = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    return true;
                }

                case CONTEXT_MENU_RESET: {
                    // Reset rewinds the service to 0 only for this playlist's current row. It
                    // clears the cached size of the row's URI whenever the cache service is bound.
                    // Rows are redrawn if either happened.
                    boolean changed = false;
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(id)) {
                            changed = true;
                            audioService.startOffset = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                        }
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(currentPlaylist.getUri(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }

                case CONTEXT_MENU_DOWNLOAD: {
                    // A manual download needs a cacheable, non-stream item. Without a bound cache
                    // service, a DOWNLOAD intent with AUTOPLAY false starts it.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("net.obnetec.music.rap.Instrumental.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.obnetec.music.rap.Instrumental.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    return true;
                }

                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    // Cancelling needs a bound cache service; there is no intent path here.
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                }

                case CONTEXT_MENU_DELETE_FROM_CACHE: {
                    // Deletion works bound or unbound, through a DELETE intent when unbound.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("net.obnetec.music.rap.Instrumental.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    return true;
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset. A managed dialog is built once and
                // reused until removed.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder = builder
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear showingTrackInfo, so a later recreation
                                // neither saves a scroll offset nor forces a fresh playlist load
                                // for it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels a running lookup, forgets the item and removes the dialog.
                // With no task running, the cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs before every display of a managed dialog. The track info dialog is refilled from
        // the trackInfo fields each time, and the progress dialog starts a lookup each time it is
        // shown.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, statistics and description all follow one pattern: the
                // heading, divider line and text are shown when the field is non-empty and all set
                // to GONE otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position of the dialog.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog has laid out the
                        // description text; before layout there is no content height to scroll
                        // within.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returns after the description, the last section, so nothing else remains
                        // to fill.
                        return;
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The lookup depends on the item kind. Live streams query listener statistics unless
            // the URI failed before, assets are read through an asset file descriptor, and other
            // items are read from their URI. Each path stores its task in metadataTask, so
            // cancelling the progress dialog or destroying the activity can cancel it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNotLastBadUrl(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.LoadCallback streamListener = new MetadataFetchTask.LoadCallback() {
                            @Override
                            public void onStatsLoaded(ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }

                            // Recording the URI in lastBadHtml makes the next request for this
                            // stream skip the network lookup and show its info without statistics.
                            @Override
                            public void onError(String url, int code) {
                                // Remember the failing stream so the next request skips the lookup.
                                lastBadHtml = item.uri;
                            }
                        };

                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(streamListener);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream that failed before gets the info dialog at once, with no
                    // statistics.
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoListener fileListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // A null info still produces a dialog: the title falls back to the item's
                        // title, and album, artist and year are empty.
                        final String title = info != null ? info.title : null;
                        final String album = info != null ? info.album : "";
                        final String artist = info != null ? info.artist : "";
                        final String year = info != null ? info.year : "";
                        // Task references are cleared on the callback's thread; the dialog swap
                        // itself is posted to the main thread.
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                // Asset paths join the playlist folder and the file name: folder
                // Audioplayer_1585137982_7017bb80e8/playlist_0 with file track.mp3 gives
                // Audioplayer_1585137982_7017bb80e8/playlist_0/track.mp3. A null or empty folder
                // leaves the file name alone. Without a playlist, that default folder is used.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    metadataTask = assetTask;
                    try {
                        String filename = item.uri;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : "Audioplayer_1585137982_7017bb80e8/playlist_0";
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the dialog is still shown, with the
                        // item's own title and description and no statistics.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ListenerStats.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // AudioItem has a file URI.
                FileInfoTask fileTask = new FileInfoTask(fileListener);
                metadataTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to look up, so the progress dialog is removed
            // again on the next main-thread turn.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here, before the activity may stop, lets restoreScrollPosition put the list back
        // the next time refreshPlaylistView runs.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable list, the manager's status decides the refresh. EXPANDED
        // re-expands from resources. SAVED reloads the saved file with a maximum age of 86,400,000
        // ms, one day. Other states do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audioplayer_1585137982_7017bb80e8_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                startPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, the stored command resumes through
        // setRingtoneWithPermission, which may still ask for storage permission, but only if
        // access is now granted and both pending values are set. Otherwise the values are cleared.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setRingtoneWithPermission(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request codes are the context-menu commands 1, 2 and 3 that
        // setRingtoneWithPermission passes; only a grant in the first result proceeds.
        switch (requestCode) {
            case PERMISSION_REQUEST:
            case PERMISSION_REQUEST_NOTIFICATION:
            case PERMISSION_REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case PERMISSION_REQUEST:
                            setRingtoneFromTrack(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                            break;

                        case PERMISSION_REQUEST_NOTIFICATION:
                            setRingtoneFromTrack(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                            break;

                        case PERMISSION_REQUEST_ALARM:
                            setRingtoneFromTrack(pendingIndex, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // pendingType and pendingIndex are cleared after every result, including denials and codes
        // handled by the superclass.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Updates the seek bar position and time while the audio is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Posted through the seek bar every 1000 ms while the service reports playing; it
            // stops rescheduling itself once playback stops or pauses. The chain also ends when
            // onStop has set seekBar to null.
            if (audioService != null && seekBar != null) {
                // Get the position.
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    // Update the progress bar.
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
                else {
                    // Reset the progress bar.
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // post (schedule) a delay of 1000 milliseconds before re-invoking.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Remove blinking notification by turning on time display and disabling the time display blinker.
     */
    private void stopBlinking() {
        // Does nothing until the time view has been looked up. Otherwise it stops the blinker and
        // makes the view visible, since a blink tick may have left it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refresh the track title, seek bar, and time displays.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again on each call and stored for progressUpdater and the
        // broadcast handlers.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // This branch runs when the service is playing this playlist. The seek range equals
            // the track duration, so positions from getCurrentPosition map directly onto progress.
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The progress bar represents the size of the entire track.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced by the service's now-playing text only when none is
                    // shown yet or it is the no_track text, so a title set by a broadcast or an
                    // error message stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getCurrentPosition();
                    String currentTime;
                    // A position of -1 means none is available and is shown as 0:00.
                    if (seekPos != -1) {
                        // Update the progress bar.
                        seekBar.setProgress(seekPos);
                        currentTime = TimeFormat.format(seekPos);
                    }
                    else {
                        // Reset the progress bar.
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    int maxPos = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    currentTime = (maxPos != -1) ? TimeFormat.format(maxPos) : "0:00";
                    setTotalTimeText(currentTime);
                    if (audioService.isPlaying()) {
                        // post (schedule) a delay of 1000 milliseconds before re-invoking.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh. Only drags by the user seek, and
                // only while this playlist is the service's. The time text follows the thumb
                // whenever a service is connected.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // Play and pause follow the service's playing flag, filtered again through
                // isCurrentPlaylistActive.
                updatePlayButtons(audioService.isPlaying());

            }
            else {
                // This branch runs with no service, or when it holds another list. The controls
                // are reset to the idle no_track state and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // Clear last notification.
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Set the display title of the audio.
     *
     * @param text Title of the audio.
     */
    private void setTrackTitle(String text) {
        // statusText mirrors the shown title. It is saved across recreation and compared with the
        // no_track text by the broadcast handlers and refreshPlaylistView's playback refresh.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts the playlist manager to expand the playlist. The new list will be displayed when it becomes available.
     */
    private void expandPlaylist() {
        // The manager receives a skeleton playlist through its static setCurrentPlaylist, and the
        // resource array IDs and file name through the EXPAND intent. SAVE_AFTER_EXPANDING asks it
        // to save the result. The receiver's PLAYLIST_EXPANDED and ERROR_EXPANDING branches both
        // stop the spinner started here.
        Intent expandIntent = new Intent("net.obnetec.music.rap.Instrumental.Audioplayer_1585137982_7017bb80e8.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1585137982_7017bb80e8_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audioplayer_1585137982_7017bb80e8/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1585137982_7017bb80e8_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1585137982_7017bb80e8_track_files);
        expandIntent.putExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1585137982_7017bb80e8_track_titles);
        expandIntent.putExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1585137982_7017bb80e8_track_descriptions);
        expandIntent.putExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1585137982_7017bb80e8_track_types);
        expandIntent.putExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.FILENAME", "Audioplayer_1585137982_7017bb80e8_playlist.json");
        expandIntent.putExtra("net.obnetec.music.rap.Instrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Call this method when the {@link #currentPlaylist} needs to be synced with the {@link #recyclerView}.
     */
    private void refreshPlaylistView() {
        // Nothing happens before onCreate has found the recycler view.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call and afterwards reused with the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audioplayer_1585137982_7017bb80e8));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // The stored scroll position is applied after every refresh of the list contents.
        restoreScrollPosition();
        // Auto-play needs both a playlist and a service. A pending AutoPlayTrack, or else
        // startAtFirst, plays only when the service is stopped or paused on a different playlist,
        // so playback of this list is not restarted. The pending track is consumed either way;
        // with neither set the method returns at once.
        if (currentPlaylist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            }
            else if (startAtFirst) {
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            else {
                return;
            }
            startAtFirst = false;
        }
    }

    /**
     * Gets the shared preferences file used for the activity.
     *
     * @return The shared preferences, or null if failed.
     */
    private SharedPreferences getAudioPreferences() {
        // A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
        // activity-private preferences that hold the scroll position.
        return getSharedPreferences("net.obnetec.music.rap.Instrumental.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Get the current mode of the repeat button.
     *
     * @return Repeat mode of the repeat button.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode defaults to OFF when the key is absent, so the playlist and service
        // fallbacks apply only if getAudioPreferences returns null.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        // If no saved value, get from the playlist.
        if (repeatMode == null) {
            repeatMode = (currentPlaylist != null) ? currentPlaylist.repeatMode : ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same rule as the repeat mode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        // If no saved value, get from the playlist.
        if (shuffleMode == null) {
            shuffleMode = (currentPlaylist != null) ? currentPlaylist.shuffleMode : ((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * Get the saved repeat mode from the shared preferences for this activity.
     *
     * @return The saved repeat mode, or null if the preferences are not available.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        // Values are stored with name(), so valueOf reads them back; a stored string that matches
        // no constant would make valueOf throw.
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Restores the position in the scrolling list.
     */
    private void restoreScrollPosition() {
        // Uses index 0 when nothing is saved, and only scrolls once the layout manager exists.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private boolean isCurrentPlaylistActive() {
        // True only with a connected service, a playlist, and isSamePlaylist matching them. It
        // gates controls, broadcast handling, seeking and play-button state throughout the
        // activity.
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reconciles the cache service's record of each playlist item with the files on storage and
     * with the player, on a background thread. The activity field must be set before execute, and
     * the task reads activity fields such as currentPlaylist and both service references directly.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reference to the parent activity.
         */
        Audioplayer_1585137982_7017bb80e8 activity;

        /**
         * Syncs the cache states of the playlist items with the cached files and the player.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Audioplayer_1585137982_7017bb80e8 a = activity;
            if (a.currentPlaylist != null && a.audioCacheService != null) {
                // Whether cached files can be used, and whether queued downloads may start, are
                // read once for the whole pass.
                boolean cacheFilesEnabled = ConnectionState.isCacheAvailable();
                boolean queueDownloadEnabled = ConnectionState.canAutoDownload();
                if (a.audioService != null) {
                    // The player's item counts as current only when the service plays this list;
                    // otherwise AudioItem.empty is used as the current item in every comparison.
                    boolean isCurrentPlaylist = a.currentPlaylist.isSamePlaylist(a.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? a.audioService.getCurrentItem() : AudioItem.empty();
                    int size = a.currentPlaylist.size();
                    for (int position = 0; position < size && !isCancelled(); ++position) {
                        AudioItem item = a.currentPlaylist.getItem(position);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemCurrent = item.isSameAs(currentItem);
                            if (a.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = a.audioCacheService.getCacheItem(uri);
                                // A pinned item is unpinned when cached files are unavailable or
                                // its file is missing. An unpinned DOWNLOADED item is pinned when
                                // its file is present, and reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(cacheFilesEnabled && a.isCachedFilePresent(cacheItem.fileName))) {
                                        // Marked as downloaded, but not in cache. Mark as not downloaded.
                                        a.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheFilesEnabled && a.isCachedFilePresent(cacheItem.fileName)) {
                                        a.audioCacheService.setItemPinned(uri, true);
                                    }
                                    else {
                                        a.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when auto-download is allowed and
                                // the item is cacheable and not a live stream. A PLAYING or
                                // STREAMING mark on any item other than this list's current one
                                // becomes STOPPED.
                                if (queueDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        a.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentPlaylist || !itemCurrent)) {
                                    a.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item of this list is marked STREAMING or PLAYING while
                            // playing, chosen by isStreaming, or PAUSED while paused. A stopped
                            // current item keeps its state.
                            if (isCurrentPlaylist && itemCurrent) {
                                if (a.audioService.isPlaying()) {
                                    CacheItem.CacheState state = a.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    a.audioCacheService.setItemStatus(uri, state);
                                    changed = true;
                                }
                                else if (a.audioService.isPaused()) {
                                    a.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player, only the pin reconciliation runs; continue skips items
                    // that need no change, so they do not set changed.
                    int size = a.currentPlaylist.size();
                    for (int position = 0; position < size && !isCancelled(); ++position) {
                        AudioItem item = a.currentPlaylist.getItem(position);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (a.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = a.audioCacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                if (cacheFilesEnabled && a.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                // Marked as downloaded, but not in cache. Mark as not downloaded.
                                a.audioCacheService.setItemPinned(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheFilesEnabled && a.isCachedFilePresent(cacheItem.fileName)) {
                                    a.audioCacheService.setItemPinned(uri, true);
                                }
                                else {
                                    a.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (a.currentPlaylist != null) {
                AudioCacheService cacheService = a.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Refreshes the list when any cache state changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when some state changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
