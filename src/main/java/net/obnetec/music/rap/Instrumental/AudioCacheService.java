/*
 * Keeps an in-memory map of audio items keyed by source URI for whichever cache file is current,
 * and runs downloads, loads and saves by starting the FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater services and handling their local broadcasts. A request
 * moves from requestDownload, which marks the item QUEUED, counts the transfer and enters the
 * foreground, through FileDownloaderReceiver, which updates status, the pending set and the
 * transfer count, and then back to the callers as this service's own broadcasts. When the count of
 * active transfers falls to zero, the map is saved if it changed since the last save and the
 * foreground notification is removed. Maps for other files are kept by filename in a static
 * registry that several instances share and that outlives a destroyed service, and lastChangeTime
 * against lastSaveTime decides whether a save is due. onCreate has to run before any broadcasting
 * method, because it sets the LocalBroadcastManager they all use.
 */
package net.obnetec.music.rap.Instrumental;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheBinding {
    public AudioCacheService() {
    }

    /**
     * Looked up in onCreate and used to repost the download notification with progress under the
     * same id that startForeground uses.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file whose map is currentCache; it starts empty, which switchFile treats
     * as no file chosen yet.
     */
    private String currentFilename = "";
    /**
     * Filename of the load now in flight; startLoader will not start a second load for the same
     * name until a loader reply clears it back to empty.
     */
    private String loadingFilename;
    /**
     * Filename of the save now in flight; saver replies are acted on only when their filename
     * matches this, and each reply resets it to empty.
     */
    private String savingFilename;
    /**
     * Cleared when the loader for this name is started or reports LOADED, and loaded by the saver
     * receiver once a save finishes.
     */
    private String pendingFilename = "";

    /**
     * Wall-clock milliseconds of the last SAVED reply for savingFilename; hasChangedSinceSave
     * compares it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Wall-clock milliseconds of the last status change or load, stamped by statusListener and by
     * the loader receiver.
     */
    private long lastChangeTime;

    /**
     * URIs whose download was started or reported as under way; it is created lazily and set back
     * to null whenever it empties, so every reader has to allow for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of transfers that entered the foreground; each requestDownload start adds one, and
     * each finished, cancelled or failed pending download takes one away, clamped at zero.
     */
    private int activeTransfers;

    /**
     * Static registry of maps by cache filename, shared by every instance and kept after onDestroy
     * for as long as the process lives; it is a ConcurrentHashMap once created.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    private CacheListener listener;

    /**
     * Every AudioCacheMap this class creates gets this value as its first constructor argument.
     */
    static int getDefaultCacheSize() { return 1024; }

    /**
     * Reports whether a cached file could be deleted.
     */
    private AudioCacheMap.DeleteListener deleteListener = (fromUri, cachedPath, isDeleted) -> {
            // A successful delete is announced as DELETED with the source URI and the path; a
            // failure turns into an ERROR broadcast whose message names the path.
            if (isDeleted) {
                broadcastDeleted(fromUri, cachedPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, cachedPath));
            }
    };

    /**
     * Built when the instance is constructed, after deleteListener is set, because field
     * initialisers run in text order; statusListener is only attached later in onCreate.
     */
    private AudioCacheMap currentCache =
            new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Every status change stamps lastChangeTime, so hasChangedSinceSave turns true and the next
     * saveIfChanged starts a saver; the change goes out as a STATUS_CHANGE broadcast carrying the
     * enum name and the URI, and reaches listener too if one is set.
     */
    private CacheListener statusListener = (fromUri, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent statusIntent = new Intent();
        statusIntent.setAction(
                "net.obnetec.music.rap.Instrumental.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.STATUS",
                status.name());
        statusIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.FILE",
                fromUri);
        this.localBroadcastManager.sendBroadcast(statusIntent);
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * Built once on the "audio_cache" channel that onCreate creates, then reused, so callers
     * change its text or progress on the same builder; alerting only once keeps frequent progress
     * reposts silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Set in onCreate; every broadcast method, statusListener and the receivers go through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Duplicate URIs are absorbed by the set, so a download reported twice still takes one entry.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * The FILE extra is sent empty and there is no message, so a listener cannot tell which file
     * failed; saver and loader failures, and downloader errors that carry no message, arrive this
     * way.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.obnetec.music.rap.Instrumental.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Same ERROR action as broadcastError, with the file's URI and a readable message added.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.obnetec.music.rap.Instrumental.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "net.obnetec.music.rap.Instrumental.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Sent after a normal load of the current file and after a merge-and-delete load, with the
     * loaded file's name.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.obnetec.music.rap.Instrumental.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Used only when a save in flight reports CANCELLED, to pass that on under this service's own
     * action.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.obnetec.music.rap.Instrumental.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when requestDownload finds the file already on disk and does not download again.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "net.obnetec.music.rap.Instrumental.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent for a finished download, whether the reply came straight from FileDownloader or through
     * the updater for another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.obnetec.music.rap.Instrumental.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.obnetec.music.rap.Instrumental.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Example: a change at 5000 ms after a save at 4000 ms gives true, and a SAVED reply at 6000
     * ms makes it false again until the next change.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Always saves under currentFilename; startSaver ignores the call if that name is empty, so a
     * map that was never given a file is not written.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(this.currentFilename, this.currentCache);
        }
    }

    /**
     * When no map is registered for filename, a fresh empty one is registered and the loader is
     * started to fill it; its LOADED reply then calls this again with merge true and finds the
     * registered map. Listeners are attached again on a found map, because onDestroy detaches them
     * from every registered map. With merge set, the outgoing map is merged into the incoming one
     * unless they are the same object. currentFilename is updated last in both branches, and the
     * loader receiver's check for a matching name relies on it.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);
            startLoader(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (merge && !((currentCache == null) || (newCache == currentCache))) {
                newCache.mergeFrom(currentCache);
            }
            currentCache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Does nothing for a null or empty name or a null map, and does not start a second save while
     * one for the same filename is still in flight.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0) && (cache != null)) {
            if (!filename.equals(savingFilename)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                // Registered before the saver starts, so getCache(filename) returns this map for
                // that name.
                registerCache(filename, cache);
                saverIntent.putExtra(
                        "net.obnetec.music.rap.Instrumental.extra.FILENAME",
                        filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Saves whatever map is current under the given name, even when the name is not
     * currentFilename.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Ignores null or empty names and a name already being loaded; loadingFilename is cleared by
     * the LOADED reply for the current file and by CANCELLED, FILE_NOT_FOUND and ERROR replies
     * that match it.
     */
    final void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(
                        "net.obnetec.music.rap.Instrumental.extra.FILENAME",
                        filename);
                loadingFilename = filename;
                startService(loaderIntent);
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * @param fromUri The URI of the item
     *
     */
    public final void setItemSize(String fromUri, int size) {
        // Like the other setters here, does nothing once onDestroy has set currentCache to null.
        if (currentCache != null) {
            currentCache.setSize(fromUri, size);
        }
    }

    /**
     * @param fromUri The URI of the item
     *
     */
    public final void setItemSizeAndStatus(String fromUri, int size, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(fromUri, size, status);
        }
    }

    /**
     * @param fromUri The URI of the file to change status on
     * @param status The new status
     *
     */
    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    /**
     * @param fromUri The URI of the file to change pinned on.
     * @param value The value to set pinned to.
     */
    public final void setItemPinned(String fromUri, boolean value) {
        if (currentCache != null) {
            currentCache.setPinned(fromUri, value);
        }
    }

    /**
     * Switch to an AudioCacheMap that represents a different cache file. Other maps are stored and
     * retrieved according to their filenames.
     *
     * @param filename The name of the cache file to switch to.
     */
    public final void switchFile(String filename) {
        // A null filename throws NullPointerException here; an empty one is ignored.
        if (filename.length() > 0) {
            if (currentCache != null) {
                // Switching to the file already current leaves everything as it is, with no save
                // and no reload.
                if (filename.equals(currentFilename)) {
                    return;
                }
                // With no file chosen yet, items gathered in the unnamed map are merged into the
                // target map instead of being saved under an empty name.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // Otherwise the outgoing map is registered and saved under its own name first, so
                // it can be found again and is kept before it is replaced.
                registerCache(currentFilename, currentCache);
                saveCache(currentFilename);
            }
            // Also reached when currentCache is null after onDestroy; the switch then happens
            // without a merge.
            switchCache(filename, false);
        }
    }

    /**
     * Returns false when the set is null, which happens whenever the last pending URI has been
     * removed.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null)
                && pendingDownloads.contains(fromUri);
    }

    /**
     * @param fromUri The URI of the item to download
     * @param overwrite If true, will download again even if the file already exists.
     * @param autoplay If true, the autoplayIntent will be run after download completes.
     * @param autoplayIntent A PendingIntent that is sent after the download completes.
     * @return true if the file was available and overwrite was false or the download has
     * successfully been requested. false if the file is unavailable and the download was not
     * requested.
     */
    public final boolean requestDownload(
            String fromUri,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent) {

        // A URI already pending returns true at once, so a repeated request neither starts a
        // second download nor adds one more to activeTransfers.
        if (isPending(fromUri)) {
            return true;
        }

        // The shared builder has its text cleared here; the notification is shown only if a
        // download is actually started below.
        Notification notification =
                getNotificationBuilder()
                        .setContentText("")
                        .build();

        // Invalid input, or no map after onDestroy, is refused with false.
        if ((currentCache == null) || (fromUri == null) || (fromUri.length() <= 0)) {
            return false;
        }
        // A hit in the map counts only if the file is still on disk; if the entry exists but the
        // file is gone, the code falls through and downloads it again.
        if (!overwrite && currentCache.isInCache(fromUri)) {
            String toPath = currentCache.getCachedPath(fromUri);
            File file = new File(toPath);
            if (file.exists()) {
                currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }
        // Without a connection nothing is queued and the method returns false.
        if (ConnectionState.isConnected()) {
            // QUEUED is one of the two states in which cancelDownload will send a cancel request.
            currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
            // Adds one to activeTransfers; the DOWNLOADED, CANCELLED and ERROR handlers, or the
            // updater receiver, later take it away for pending URIs.
            startForegroundNotification(notification);
            (new File(currentCache.getDirectory())).mkdirs();
            currentCache.setDownloadPath(fromUri, currentCache.getDownloadPath(fromUri));
            // AUDIO_CACHE_FILENAME travels with the request and comes back in each downloader
            // broadcast, so the receiver can tell whether a reply belongs to the map now current.
            Intent fileDownloaderIntent = new Intent(
                    this, FileDownloader.class);
            fileDownloaderIntent.putExtra(
                    "net.obnetec.music.rap.Instrumental.extra.FROM_URI",
                    fromUri);
            fileDownloaderIntent.putExtra(
                    "net.obnetec.music.rap.Instrumental.extra.TO_PATH",
                    currentCache.getCachedPath(fromUri));
            fileDownloaderIntent.putExtra(
                    "net.obnetec.music.rap.Instrumental.extra.ACCEPT_HEADER",
                    "audio/*");
            fileDownloaderIntent.putExtra(
                    "net.obnetec.music.rap.Instrumental.extra.AUTOPLAY",
                    autoplay);
            fileDownloaderIntent.putExtra(
                    "net.obnetec.music.rap.Instrumental.extra.AUDIO_CACHE_FILENAME",
                    currentFilename);
            fileDownloaderIntent.putExtra(
                    "net.obnetec.music.rap.Instrumental.extra.TIMESTAMP",
                    System.currentTimeMillis());
            if (autoplayIntent != null) {
                fileDownloaderIntent.putExtra(
                        "net.obnetec.music.rap.Instrumental.extra.AUTOPLAY_INTENT",
                        autoplayIntent);
            }
            fileDownloaderIntent.putExtra(
                    "net.obnetec.music.rap.Instrumental.extra.OVERWRITE", overwrite);
            // text/html is listed as a MIME type the downloader should reject.
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            fileDownloaderIntent.putStringArrayListExtra(
                    "net.obnetec.music.rap.Instrumental.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptable);
            startService(fileDownloaderIntent);
            // Marked pending only after the downloader was started, which is what makes the check
            // at the top return true for the next request.
            addPendingDownload(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Plain download with no overwrite and no autoplay; the return value has the same meaning as
     * requestDownload's.
     */
    public final boolean download(String fromUri) {
        return requestDownload(fromUri, false, false, null);
    }

    /**
     * A cancel request goes out only for items in QUEUED or DOWNLOADING state; the pending set and
     * the transfer count are updated later, when FileDownloader broadcasts CANCELLED.
     */
    public final void cancelDownload(String fromUri) {
        if ((currentCache == null) || (fromUri == null) || (fromUri.length() <= 0)) {
            return;
        }
        CacheItem.CacheState status = currentCache.getStatus(fromUri);
        if ((status == CacheItem.CacheState.QUEUED)
            || (status == CacheItem.CacheState.DOWNLOADING)) {
            Intent intent = new Intent(
                    "net.obnetec.music.rap.Instrumental.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra(
                    "net.obnetec.music.rap.Instrumental.extra.FROM_URI",
                    fromUri);
            intent.putExtra(
                    "net.obnetec.music.rap.Instrumental.extra.TIMESTAMP",
                    System.currentTimeMillis());
            intent.putExtra(
                    "net.obnetec.music.rap.Instrumental.extra.AUDIO_CACHE_FILENAME",
                    currentFilename);
            startService(intent);
        }
    }

    /**
     * Returns true whenever there is a connection and the map holds the URI, even when the path is
     * empty or the later delete fails; the outcome arrives asynchronously as DELETED or ERROR
     * broadcasts.
     */
    public final boolean deleteCache(String fromUri) {
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (ConnectionState.isConnected()) {
                if (currentCache.isInCache(fromUri)) {
                    String path = currentCache.getCachedPath(fromUri);
                    if ((path != null) && (path.length() > 0)) {
                        if ((new File(path)).exists()) {
                            // The delete runs through DeleteFileTask; on success the item is
                            // unpinned and set to READY before DELETED is broadcast.
                            new DeleteFileTask(new DeleteFileTask.Callback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        currentCache.setPinned(fromUri, false);
                                        currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // With the file already gone, the item is reset the same way but no
                            // broadcast is sent.
                            currentCache.setPinned(fromUri, false);
                            currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * After onDestroy this returns a fresh empty item and never null.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        }
        return CacheItem.createEmpty();
    }

    public final boolean hasItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.hasItem(fromUri);
        }
        return false;
    }

    public final boolean isInCache(String fromUri) {
        if (currentCache != null) {
            return currentCache.isInCache(fromUri);
        }
        return false;
    }

    /**
     * Like getTempPath and getCacheDirectory, gives an empty string once onDestroy has cleared the
     * map.
     */
    public final String getCachedPath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getCachedPath(fromUri);
        }
        return "";
    }

    public final String getTempPath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getTempPath(fromUri);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because the statusListener attached below and every receiver
        // registration use this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the "audio_cache" id has to match the one
        // getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel;
            notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel stays quiet on purpose: hidden on the lock screen, no badge, no lights,
            // no vibration, and low importance.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaced if it was cleared or is the shared EMPTY map, so the service always starts with
        // a map of its own to work on.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // statusListener is attached here rather than in the field initialiser; status changes
        // made before this point do not reach it.
        currentCache.statusListener = statusListener;

        // Each receiver is created and registered only once per instance, and onDestroy
        // unregisters it and sets it back to null.
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter =
                    new IntentFilter("net.obnetec.music.rap.Instrumental.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction(
                    "net.obnetec.music.rap.Instrumental.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction(
                    "net.obnetec.music.rap.Instrumental.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction(
                    "net.obnetec.music.rap.Instrumental.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction(
                    "net.obnetec.music.rap.Instrumental.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        downloaderReceiver, downloaderIntentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("net.obnetec.music.rap.Instrumental.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction(
                    "net.obnetec.music.rap.Instrumental.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction(
                    "net.obnetec.music.rap.Instrumental.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // A new instance starts with no save in flight, so the first startSaver call is
                // not skipped.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter =
                    new IntentFilter("net.obnetec.music.rap.Instrumental.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction(
                    "net.obnetec.music.rap.Instrumental.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction(
                    "net.obnetec.music.rap.Instrumental.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction(
                    "net.obnetec.music.rap.Instrumental.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                // Same reset for loads, so the first startLoader call after creation proceeds.
                loadingFilename = "";
            }
        }

        // Listens for the updater's replies about downloads that belonged to a cache file other
        // than the current one.
        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter =
                    new IntentFilter("net.obnetec.music.rap.Instrumental.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction(
                    "net.obnetec.music.rap.Instrumental.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction(
                    "net.obnetec.music.rap.Instrumental.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The START action only brings the service up; SET_ITEM and unknown actions also do
        // nothing.
        String action = intent.getAction();
        if (!action.equals("net.obnetec.music.rap.Instrumental.AudioCache.action.START")) {
            if (action.equals("net.obnetec.music.rap.Instrumental.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.FILENAME");
                // An empty or missing FILENAME extra falls back to the current file; if that is
                // empty too, startSaver ignores the call.
                if (((filename == null) || (filename.length() == 0))
                        && (currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
                boolean onlyIfChanged = intent.getBooleanExtra(
                        "net.obnetec.music.rap.Instrumental.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED set, the save happens only when lastChangeTime is later
                // than lastSaveTime.
                if (!onlyIfChanged || hasChangedSinceSave()) {
                    saveCache(filename);
                }
            } else if (action.equals("net.obnetec.music.rap.Instrumental.AudioCache.action.LOAD_CACHE")) {
                // Same fallback to the current file as for SAVE_CACHE, followed by the usual
                // startLoader checks.
                String filename = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.FILENAME");
                if (((filename == null) || (filename.length() == 0))
                        && (currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
                startLoader(filename);
            } else if (action.equals("net.obnetec.music.rap.Instrumental.AudioCache.action.SET_ITEM")) {
                // nothing is done for this action
            } else if (action.equals("net.obnetec.music.rap.Instrumental.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("net.obnetec.music.rap.Instrumental.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("net.obnetec.music.rap.Instrumental.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra(
                        "net.obnetec.music.rap.Instrumental.extra.AUTOPLAY_INTENT");
                // The result is dropped; callers using this action learn the outcome only from the
                // broadcasts.
                requestDownload(fromUri, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("net.obnetec.music.rap.Instrumental.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI");
                deleteCache(fromUri);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service just to redeliver
        // commands after it was killed.
        return START_NOT_STICKY;
    }
    
    /**
     * Every download shares one notification id, so concurrent transfers show as one foreground
     * notification while the counter tracks how many are open.
     */
    private void startForegroundNotification(Notification notification) {
        activeTransfers++;
        startForeground(R.id.audio_download_notification, notification);
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first so no reply can change state while the service shuts down.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before currentCache is cleared; startSaver registers the map under its filename, so
        // the save has a registered map to work from.
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // Listeners are detached from every registered map because the static registry outlives
        // this instance, and the lambdas would otherwise call into a destroyed service.
        if (audioCacheMaps != null) {
            for (AudioCacheMap cache : audioCacheMaps.values()) {
                cache.statusListener = null;
                cache.deleteListener = null;
            }
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles FileDownloader broadcasts; a reply is applied to the current map when it carries the
     * current cache filename or when that map already has the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.AUDIO_CACHE_FILENAME");
            // False when the reply carries no cache filename or one that differs from the current
            // file.
            boolean isCurrent = (filename != null) && (filename.equals(currentFilename));
            // DOWNLOADING also marks the URI pending, so a download the service did not start
            // itself is tracked too, then goes out again under this service's own action.
            if ("net.obnetec.music.rap.Instrumental.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || (currentCache.hasItem(fromUri))) {
                        String toPath = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(
                                "net.obnetec.music.rap.Instrumental.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("net.obnetec.music.rap.Instrumental.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.TO_PATH");
                        // A finished download is pinned and set to DOWNLOADED.
                        currentCache.setPinned(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Autoplay runs only if the request asked for it; a PendingIntent that was
                        // cancelled meanwhile is ignored.
                        if (intent.getBooleanExtra("net.obnetec.music.rap.Instrumental.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "net.obnetec.music.rap.Instrumental.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // Taken before the URI leaves the set below; isPending would be false
                        // afterwards.
                        boolean wasPending = isCurrent || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: two downloads raise the count to 2; the first DOWNLOADED leaves
                        // 1 and the service stays in the foreground; the second reaches 0, saves
                        // the changed map and removes the notification.
                        if (wasPending) {
                            activeTransfers--;
                            if (activeTransfers <= 0) {
                                activeTransfers = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }
                    // Runs even when the current map already handled the reply, as long as the
                    // reply is tagged with another cache file; the updater then records the
                    // download in that file's stored map.
                    if (!isCurrent) {
                        // the download belongs to another cache file, so that file is updated instead
                        String toPath = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.TO_PATH");
                        if ((filename != null) && !filename.isEmpty()
                                && (fromUri != null) && !fromUri.isEmpty()
                                && (toPath != null) && !toPath.isEmpty()) {
                            // Every extra of the downloader reply is copied, including the
                            // autoplay ones, with KEY and PATH added; AudioCacheUpdaterReceiver
                            // handles the reply.
                            Intent updaterIntent = new Intent(
                                    "net.obnetec.music.rap.Instrumental.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(
                                    "net.obnetec.music.rap.Instrumental.extra.AUDIO_CACHE_FILENAME",
                                    filename);
                            updaterIntent.putExtra(
                                    "net.obnetec.music.rap.Instrumental.extra.KEY", fromUri);
                            updaterIntent.putExtra(
                                    "net.obnetec.music.rap.Instrumental.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("net.obnetec.music.rap.Instrumental.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // PROGRESS only updates the notification and leaves the map and the counters
                // unchanged.
                String fromUri = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || (currentCache.hasItem(fromUri))) {

                        long progressBytes = intent.getLongExtra(
                                "net.obnetec.music.rap.Instrumental.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra(
                                "net.obnetec.music.rap.Instrumental.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.TO_PATH");
                        String name = "";

                        // The text shows only the last path segment, split at the last '/' or, if
                        // there is none, the last '\\'. Example: "music/beats/track.mp3" gives
                        // "track.mp3", and a path with neither character is shown whole.
                        if (path != null) {
                            name = path;
                            int i = path.lastIndexOf('/');
                            if (i < 0) {
                                i = path.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                name = path.substring(i + 1);
                            }
                        }

                        // setProgress takes int, so the long byte counts are narrowed with a cast.
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(name)
                                        .setProgress((int) totalBytes, (int) progressBytes, false)
                                        .build();
                        // Posting under the foreground id replaces the notification that
                        // startForeground shows.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("net.obnetec.music.rap.Instrumental.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download is marked CANCELLED; when it was current or pending, it
                // leaves the set and releases its share of the foreground count.
                String fromUri = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || (currentCache.hasItem(fromUri))) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeTransfers--;
                            if (activeTransfers <= 0) {
                                activeTransfers = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("net.obnetec.music.rap.Instrumental.FileDownloader.broadcast.ERROR".equals(action)) {
                // A failed download is marked ERROR; the downloader's message is passed on when
                // present, otherwise the generic error without a file is sent.
                String fromUri = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || (currentCache.hasItem(fromUri))) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra(
                                "net.obnetec.music.rap.Instrumental.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        // The same release rule as for a cancel: only current or pending downloads
                        // lower the count.
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeTransfers--;
                            if (activeTransfers <= 0) {
                                activeTransfers = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replies that do not match savingFilename are ignored; every matching reply clears
     * savingFilename so later saves of that file can start, then loads pendingFilename if one is
     * set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.obnetec.music.rap.Instrumental.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    // Stamping the save time makes hasChangedSinceSave false until the next status
                    // change or load.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedCacheIntent = new Intent();
                    savedCacheIntent.setAction(
                            "net.obnetec.music.rap.Instrumental.AudioCache.broadcast.SAVED");
                    savedCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedCacheIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.FILENAME",
                            filename);
                    localBroadcastManager.sendBroadcast(savedCacheIntent);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("net.obnetec.music.rap.Instrumental.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("net.obnetec.music.rap.Instrumental.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastError();
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies about downloads that belonged to another cache file; with no filename to
     * compare here, only the pending set decides whether the transfer count is lowered.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.obnetec.music.rap.Instrumental.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.KEY");
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }

                String toPath = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.PATH");

                // The autoplay extras reach this point because the downloader's extras were copied
                // into the updater request.
                if (intent.getBooleanExtra("net.obnetec.music.rap.Instrumental.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "net.obnetec.music.rap.Instrumental.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignore
                        }
                    }
                }

                boolean wasPending = isPending(fromUri);

                if (wasPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                }
                // Broadcast whether or not the URI was pending, unlike the count change below.
                broadcastDownloaded(fromUri, toPath);

                if (wasPending) {
                    activeTransfers--;
                    if (activeTransfers <= 0) {
                        activeTransfers = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("net.obnetec.music.rap.Instrumental.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.KEY");
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }

                boolean wasPending = isPending(fromUri);

                if (wasPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                }

                if (wasPending) {
                    activeTransfers--;
                    if (activeTransfers <= 0) {
                        activeTransfers = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("net.obnetec.music.rap.Instrumental.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.KEY");
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }

                boolean wasPending = isPending(fromUri);

                if (wasPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                }

                if (wasPending) {
                    activeTransfers--;
                    if (activeTransfers <= 0) {
                        activeTransfers = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies both for normal loads and for the merge-and-delete loads
     * that mergeAndDelete starts.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.obnetec.music.rap.Instrumental.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.FILENAME");
                if ((filename == null) || (filename.length() <= 0)) {
                    return;
                }
                boolean deleteLoaded = intent.getBooleanExtra(
                        "net.obnetec.music.rap.Instrumental.extra.MERGE_AND_DELETE", false);
                // In merge-and-delete mode the loaded map takes in the current items, becomes the
                // current map under the current filename, and the other file is deleted and
                // flagged as not found.
                if (deleteLoaded) {
                    boolean deleted = false;
                    // Nothing happens if the loaded name is the current file or no map was
                    // registered under it.
                    if ((filename.length() > 0) && !filename.equals(currentFilename)) {
                        AudioCacheMap newCache = getCache(filename);
                        if (newCache != null) {
                            newCache.deleteListener = deleteListener;
                            newCache.statusListener = statusListener;
                            if (newCache != currentCache && currentCache != null) {
                                newCache.mergeFrom(currentCache);
                            }
                            currentCache = newCache;

                            // The merged map is registered under the current filename, not the
                            // loaded one, whose entry is removed below.
                            registerCache(currentFilename, currentCache);

                            // The file lives in the app's private files directory, which
                            // getFileStreamPath resolves to.
                            File deleteFile = getFileStreamPath(filename);
                            final String path = deleteFile.getAbsolutePath();
                            if (deleteFile.exists()) {
                                new DeleteFileTask(new FileDeleteCallback(
                                        AudioCacheService.this, path
                                )).execute(path);
                            }
                            deleted = true;
                            // Flagged so that later mergeAndDelete calls for this name do not
                            // start the loader again.
                            markNotFound(AudioCacheService.this, filename);
                            if (audioCacheMaps != null) {
                                audioCacheMaps.remove(filename);
                            }
                        }
                    }
                    if (deleted) {
                        // Stamped so that the next saveIfChanged writes the merged map.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFilename)) {
                    // With merge true, the registered map for this file takes in anything the
                    // in-memory map gathered while the load ran.
                    switchCache(filename, true);
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            } else if ("net.obnetec.music.rap.Instrumental.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("net.obnetec.music.rap.Instrumental.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.FILENAME");
                boolean deleteLoaded = intent.getBooleanExtra(
                        "net.obnetec.music.rap.Instrumental.extra.MERGE_AND_DELETE", false);
                // In merge-and-delete mode a missing file is only flagged as not found, with no
                // error broadcast.
                if (deleteLoaded) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("net.obnetec.music.rap.Instrumental.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.FILENAME");
                boolean deleteLoaded = intent.getBooleanExtra(
                        "net.obnetec.music.rap.Instrumental.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped; only a failure of the load in
                // flight is reported.
                if (!deleteLoaded) {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Empty or null names are ignored, and a null map removes the entry; because the registry is
     * static, entries stay after the service that registered them is destroyed.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }
        if (audioCacheMaps == null) {
            audioCacheMaps = new ConcurrentHashMap<>();
        }
        if (audioCacheMaps != null) {
            if (cache != null) {
                audioCacheMaps.put(filename, cache);
            } else {
                audioCacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        return (filename != null)
                && (filename.length() > 0)
                && (audioCacheMaps != null)
                    ? audioCacheMaps.get(filename)
                    : null;
    }

    /**
     * Name of the private preferences file that stores the not-found flags.
     */
    private static final String SHARED_PREFS = "AudioCacheService";
    /**
     * Prefix of each flag key. Example: a file named "beats.cache" is stored under
     * "notfound_beats.cache".
     */
    private static final String NOT_FOUND_PREF_PREFIX = "notfound_";

    /**
     * Asks the loader to load the cache stored under the given filename so that it is merged into
     * the current cache and deleted afterwards. Nothing is done if that file was marked as not
     * found or is the current cache file.
     *
     * @param filename The name of the cache file to merge and delete.
     */
    public final void mergeAndDelete(String filename) {
        // A null filename throws NullPointerException here. This does not set loadingFilename, so
        // it bypasses the dedupe in startLoader, and its LOADED reply is handled without comparing
        // against loadingFilename.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPreferences
                        = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    String notFoundPref = NOT_FOUND_PREF_PREFIX + filename;
                    notFound = sharedPreferences.getBoolean(notFoundPref, false);
                }
            }
            // A file flagged as not found is never loaded again, since this class only ever sets
            // the flag to true.
            if (!notFound) {
                if (!filename.equals(currentFilename)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra(
                            "net.obnetec.music.rap.Instrumental.extra.FILENAME",
                            filename);
                    loaderIntent.putExtra(
                            "net.obnetec.music.rap.Instrumental.extra.MERGE_AND_DELETE",
                            true);
                    startService(loaderIntent);
                }
            }
        }
    }

    /**
     * apply writes the flag in the background; a read from the same SharedPreferences object sees
     * the new value at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences
                    = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                if (sharedPreferencesEditor != null) {
                    String notFoundPref = NOT_FOUND_PREF_PREFIX + filename;
                    sharedPreferencesEditor.putBoolean(notFoundPref, true);
                    sharedPreferencesEditor.apply();
                }
            }
        }
    }
}
