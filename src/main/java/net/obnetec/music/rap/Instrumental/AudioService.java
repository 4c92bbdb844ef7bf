/*
 * Plays a Playlist through one reused MediaPlayer as a started and bound service. Commands arrive
 * as start intents (play, pause, stop, next, previous), and bound clients use the public getters
 * and setters. Each state change is mirrored into playlist.playerState and sent as local
 * broadcasts of state, track index, now-playing text, seek position or error. A play request for a
 * playlist the service does not hold is parked in pendingPlaylistId and pendingIndex while a load
 * PendingIntent runs; the static onPlaylistLoaded finds the running service through instance and
 * finishes it on the main thread. For live streams it polls metadata every 30 seconds while
 * playing and adds the song title to the now-playing text.
 */
package net.obnetec.music.rap.Instrumental;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The music player: a started and bound service that plays a {@link Playlist} with a MediaPlayer
 * and reports every change through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing spans prepareAsync to onPrepared; Paused can be entered from Preparing, and then
     * onPrepared leaves the player unstarted.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String PREFIX = "net.obnetec.music.rap.Instrumental.";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    private static final String CHANNEL_ID = "audio_player";
    /**
     * Delay in milliseconds between stream metadata lookups, 30 seconds.
     */
    private static final long STREAM_TITLE_INTERVAL = 30000;

    /**
     * Set in onCreate and cleared in onDestroy, so static callbacks such as onPlaylistLoaded reach
     * the running service or do nothing when none runs.
     */
    private static volatile AudioService instance;

    /**
     * Milliseconds at which the next prepared track starts.
     */
    public int startOffset;

    /**
     * When true, onPrepared restarts a track at lastPosition if its uri equals lastUri.
     */
    private boolean autoResume;
    /**
     * lastUri and lastPosition are filled by rememberPosition before each load and on stop, only
     * while a prepared item exists.
     */
    private String lastUri;
    private int lastPosition;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next load or stop; isPrepared, getCurrentPosition and
     * getDuration depend on it.
     */
    private boolean prepared;
    /**
     * Set from the uri scheme in load; decides whether the WiFi lock is held.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private Playlist playlist;
    private int playerType;
    /**
     * Target of a seek still in flight, or -1; getCurrentPosition reports it until onSeekComplete
     * so callers see the requested position, not the old one.
     */
    private int seekTarget = -1;
    /**
     * pendingPlaylistId and pendingIndex hold a play request that waits for its playlist;
     * onPlaylistLoaded consumes them.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private Handler handler;
    private String streamTitle;
    /**
     * Stream uri whose metadata lookup failed with code -1 or -3; lookUpStreamTitle skips it from
     * then on.
     */
    private volatile String badStreamUrl;
    private MetadataFetchTask streamTitleTask;
    private Runnable streamTitleRunnable;
    /**
     * One shared instance, so cancelStreamTitle can remove a scheduled repeat from the handler.
     */
    private final Runnable streamTitleRepeat = new Runnable() {
        @Override
        public void run() {
            lookUpStreamTitle();
        }
    };
    private AudioIntentReceiver noisyReceiver;
    private LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;
    private WifiManager.WifiLock wifiLock;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Main-looper handler; stream-title updates, repeat lookups and the onPlaylistLoaded work
        // all run through it.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // The player type persists: an intent without the extra keeps the previous value, which
        // every state broadcast carries.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            // When already stopped, neither playback nor the service is touched.
            if (state != PlaybackState.Stopped) {
                stopPlayback();
                stopSelf();
            }
        }
        else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            if (playlist == null) {
                sendError(getString(R.string.error_no_playlist));
            }
            else {
                if (ACTION_NEXT.equals(action)) {
                    // Afterwards the new index is broadcast and the new current item loads from
                    // its start, dropping any pending start offset.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                else {
                    playlist.previous();
                }
                sendTrackChanged();
                startOffset = 0;
                loadCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopPlayback();
        handler.removeCallbacksAndMessages(null);
        instance = null;
        super.onDestroy();
    }

    private void play(Intent intent) {
        // -1 when absent; playTrack treats an out-of-range index as keeping the current item.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A first or different playlist id parks the request; a matching id, or no id at all,
        // plays from the held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // the list is not here yet: have it loaded, onPlaylistLoaded plays it
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            String title = intent.getStringExtra(EXTRA_TITLE);
            // A non-ongoing notification with the requested title shows while the list loads.
            notificationManager.notify(R.id.audio_player_notification,
                    buildNotification(title != null ? title : "", false));
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            try {
                if (loadIntent != null) {
                    // Without a load intent the request just waits until onPlaylistLoaded is
                    // called with that id.
                    loadIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
                sendError(e.getMessage());
            }
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        if (playlist == null) {
            setState(PlaybackState.Stopped);
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // Example: a valid index 3 selects track 3; index -1 keeps the current item, or calls next
        // when there is none.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            sendTrackChanged();
        }
        else if (playlist.getCurrentItem() == null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            sendTrackChanged();
        }
        AudioItem target = playlist.getCurrentItem();
        // Same item while paused resumes in place; a different item, or a stopped player, loads
        // anew; the same item while playing or preparing is left alone.
        boolean sameItem = target != null && currentItem != null && target.isSameAs(currentItem);
        if (sameItem && state == PlaybackState.Paused) {
            resume();
        }
        else if (!sameItem || state == PlaybackState.Stopped) {
            loadCurrent();
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            // Only Playing or Preparing can be paused; from Preparing only the state changes, so
            // onPrepared skips start().
            player.pause();
        }
        else if (state != PlaybackState.Preparing) {
            return;
        }
        setState(PlaybackState.Paused);
        holdWifiLock(false);
        cancelStreamTitle();
        // stopForeground(false) keeps the notification, which is replaced by a non-ongoing one
        // that the user can dismiss.
        stopForeground(false);
        notificationManager.notify(R.id.audio_player_notification, buildNotification(getNowPlayingText(), false));
        unregisterNoisyReceiver();
    }

    private void resume() {
        holdWifiLock(streaming);
        // Paused during preparation: going back to Preparing lets onPrepared start playback.
        if (!prepared) {
            // paused while preparing: onPrepared starts it
            setState(PlaybackState.Preparing);
            startForeground(R.id.audio_player_notification, buildNotification(getNowPlayingText(), true));
            return;
        }
        player.start();
        setState(PlaybackState.Playing);
        startForeground(R.id.audio_player_notification, buildNotification(getNowPlayingText(), true));
        registerNoisyReceiver();
        lookUpStreamTitle();
    }

    private void loadCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stopPlayback();
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        load(item);
    }

    private void load(AudioItem item) {
        cancelStreamTitle();
        streamTitle = null;
        // Must run before reset, while the old player still reports its position.
        rememberPosition();
        if (player == null) {
            player = new MediaPlayer();
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        }
        else {
            // reset returns a reused player to the idle state so a new data source can be set.
            player.reset();
        }
        // Both are cleared before setDataSource, so a failure below leaves no stale prepared flag
        // or seek target.
        prepared = false;
        seekTarget = -1;
        try {
            String uri = item.uri;
            String lower = uri.toLowerCase();
            streaming = lower.startsWith("http://") || lower.startsWith("https://");
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Assets open relative to the playlist folder, e.g. folder beats and uri a.mp3
                // give beats/a.mp3; the descriptor is closed once setDataSource has taken offset
                // and length.
                try (AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && !folder.isEmpty() ? folder + "/" + uri : uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            }
            else if (lower.startsWith("file:")) {
                // file: uris become plain paths; anything else goes to MediaPlayer as a uri
                // string.
                player.setDataSource(Uri.parse(uri).getPath());
            }
            else {
                player.setDataSource(uri);
            }
            holdWifiLock(streaming);
            currentItem = item;
            setState(PlaybackState.Preparing);
            sendNowPlayingText();
            startForeground(R.id.audio_player_notification, buildNotification(getNowPlayingText(), true));
            // Preparation is asynchronous; onPrepared or onError carries on from here.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            fail();
        }
    }

    private void stopPlayback() {
        rememberPosition();
        // state and playlist.playerState are set directly and broadcast once at the end, after
        // every resource is freed.
        state = PlaybackState.Stopped;
        if (playlist != null) {
            playlist.playerState = state;
        }
        if (player != null) {
            // The player is released, not reset, so the next load builds a new one with its
            // listeners and wake mode.
            player.release();
            player = null;
        }
        prepared = false;
        seekTarget = -1;
        currentItem = null;
        streaming = false;
        cancelStreamTitle();
        holdWifiLock(false);
        unregisterNoisyReceiver();
        stopForeground(true);
        sendState();
        sendNowPlayingText();
    }

    private void fail() {
        stopPlayback();
        sendError(getString(R.string.error_playing_track));
    }

    private void rememberPosition() {
        if (prepared && currentItem != null) {
            lastUri = currentItem.uri;
            lastPosition = player.getCurrentPosition();
        }
    }

    private void holdWifiLock(boolean hold) {
        if (hold && wifiLock == null) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioService");
            // Not reference counted, so a single release undoes the acquire.
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
        }
        else if (!hold && wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    private void registerNoisyReceiver() {
        // Registers once; ACTION_AUDIO_BECOMING_NOISY goes to AudioIntentReceiver while playing.
        if (noisyReceiver == null) {
            noisyReceiver = new AudioIntentReceiver();
            registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
    }

    private void unregisterNoisyReceiver() {
        if (noisyReceiver != null) {
            unregisterReceiver(noisyReceiver);
            noisyReceiver = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Example: with autoResume on and the uri last remembered at 42000 ms, playback resumes at
        // 42000; otherwise startOffset applies, and it is cleared so it serves one prepare only.
        int offset = autoResume && currentItem.uri.equals(lastUri) ? lastPosition : startOffset;
        startOffset = 0;
        if (offset > 0) {
            // seekTarget stands in for the position until onSeekComplete.
            seekTarget = offset;
            mp.seekTo(offset);
        }
        // ONE_TRACK repeat loops inside MediaPlayer, so onCompletion is not reached for it.
        mp.setLooping(getRepeatMode() == Playlist.RepeatMode.ONE_TRACK);
        // A pause during preparation keeps the prepared player idle; resume() starts it later.
        if (state == PlaybackState.Paused) {
            return;
        }
        mp.start();
        setState(PlaybackState.Playing);
        sendNowPlayingText();
        startForeground(R.id.audio_player_notification, buildNotification(getNowPlayingText(), true));
        registerNoisyReceiver();
        lookUpStreamTitle();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the playlist advances, the new track loads; otherwise playback stops and resources
        // are freed.
        if (playlist != null && playlist.nextOnCompletion()) {
            sendTrackChanged();
            loadCurrent();
        }
        else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        seekTarget = -1;
        Intent broadcast = newBroadcast(BROADCAST_POSITION_CHANGED);
        broadcast.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        broadcaster.sendBroadcast(broadcast);
    }

    private void lookUpStreamTitle() {
        // Only a live stream that is playing and whose url has not failed before is polled.
        if (currentItem == null || !currentItem.type.isLiveStream() || state != PlaybackState.Playing
                || currentItem.uri.equals(badStreamUrl)) {
            return;
        }
        streamTitleTask = new MetadataFetchTask(new MetadataFetchTask.LoadCallback() {
            @Override
            public void onError(String url, int code) {
                // No repeat is posted on error, so polling stops until the next resume or prepare;
                // only codes -1 and -3 also mark the url as bad.
                if (code == -1 || code == -3) {
                    badStreamUrl = url;
                }
            }

            @Override
            public void onStatsLoaded(ListenerStats stats) {
                // Compared by identity with the empty stats; a non-empty result posts a title
                // update, and each successful load schedules the next lookup 30 s later.
                if (stats != ListenerStats.empty()) {
                    streamTitleRunnable = new StreamTitleRunnable(AudioService.this, stats.getSongTitle());
                    handler.post(streamTitleRunnable);
                }
                handler.postDelayed(streamTitleRepeat, STREAM_TITLE_INTERVAL);
            }
        });
        streamTitleTask.execute(currentItem.uri);
    }

    private void cancelStreamTitle() {
        if (streamTitleTask != null) {
            streamTitleTask.cancel(true);
            streamTitleTask = null;
        }
        // Removing the stored runnable and the shared repeat stops both a pending title update and
        // the next lookup.
        handler.removeCallbacks(streamTitleRunnable);
        handler.removeCallbacks(streamTitleRepeat);
    }

    void updateStreamTitle(String title) {
        // Ignored unless a live stream is playing and the title is new, so the same song found
        // again does not rebuild the notification.
        if (title == null || currentItem == null || !currentItem.type.isLiveStream()
                || state != PlaybackState.Playing || title.equals(streamTitle)) {
            return;
        }
        streamTitle = title;
        sendNowPlayingText();
        notificationManager.notify(R.id.audio_player_notification, buildNotification(getNowPlayingText(), true));
    }

    private Intent newBroadcast(String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        sendState();
    }

    private void sendState() {
        Intent broadcast = newBroadcast(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, state.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(broadcast);
    }

    private void sendNowPlayingText() {
        Intent broadcast = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcaster.sendBroadcast(broadcast);
    }

    private void sendTrackChanged() {
        Intent broadcast = newBroadcast(BROADCAST_TRACK_CHANGED);
        broadcast.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        broadcaster.sendBroadcast(broadcast);
    }

    private void sendError(String message) {
        Intent broadcast = newBroadcast(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(broadcast);
    }

    private Notification buildNotification(String text, boolean ongoing) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .setOngoing(ongoing);
        // Tapping the notification opens the playlist's owner screen; if that screen is already on
        // top it is reused, and screens above it are cleared.
        String owner = playlist != null ? playlist.ownerClassName : null;
        if (owner != null) {
            Intent intent = new Intent().setClassName(this, owner)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        return builder.build();
    }

    /**
     * Callable from any thread, since the work is posted to the service's main handler; a loaded
     * list whose id does not match the parked request is dropped.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service == null || loaded == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id)) {
                    int index = service.pendingIndex;
                    service.pendingPlaylistId = null;
                    // setPlaylist stops playback first when the held list is a different one.
                    service.setPlaylist(loaded);
                    service.playTrack(index);
                }
            }
        });
    }

    public static void onPlaylistExpanded(Playlist unexpanded) {
        // the activity hands the expanded list over through setPlaylist
    }

    public PlaybackState getState() {
        return state;
    }

    public int getCurrentPosition() {
        // Returns the target of a seek still in flight, else the player position, or -1 when
        // nothing is prepared.
        if (seekTarget >= 0) {
            return seekTarget;
        }
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public boolean isPrepared() {
        // The player is queried only when the flag is set and the state is Playing or Paused.
        return prepared && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public String getNowPlayingText() {
        if (currentItem == null || currentItem.uri.isEmpty()) {
            return getString(R.string.no_track);
        }
        String text = currentItem.title.isEmpty() ? currentItem.uri : currentItem.title;
        if (currentItem.type.isLiveStream() && streamTitle != null && !streamTitle.isEmpty()) {
            text = text + " - " + streamTitle;
        }
        return text;
    }

    public AudioItem getCurrentItem() {
        // Falls back to AudioItem.empty() when nothing is loaded.
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        // Switching to a list that is not the same one stops playback; the new list's playerState
        // is then synced to the current state.
        if (playlist != null && !playlist.isSamePlaylist(p)) {
            stopPlayback();
        }
        playlist = p;
        if (p != null) {
            p.playerState = state;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        if (player != null) {
            // Applied to the live player at once, so the change affects the current track.
            player.setLooping(mode == Playlist.RepeatMode.ONE_TRACK);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void seekTo(int ms) {
        // An unprepared seek is kept as startOffset and applied by the next onPrepared.
        if (isPrepared()) {
            seekTarget = ms;
            player.seekTo(ms);
        }
        else {
            startOffset = ms;
        }
    }

    public void setAutoResume(boolean on) {
        autoResume = on;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
