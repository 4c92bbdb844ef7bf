/*
 * Keeps cache entries, each with size, state, pinned flag and file name, in access order so the
 * first entry iterated is the least recently read or written. Setters build a replacement
 * CacheItem and store it through put, which evicts at most one unpinned, idle entry when the map
 * grows past maxEntries and deletes that entry's files in the background. Public methods lock the
 * map, while load and save do their file and JSON work outside the lock and touch items only
 * briefly.
 */
package net.obnetec.music.rap.Instrumental;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: URI key to CacheItem, least recently used first, plus the folder of the cached files.
 */
public final class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    CacheListener statusListener;
    private final int maxEntries;
    /**
     * The third argument true orders entries by access, so get and put both move a key to the end;
     * evictOne relies on this to meet the oldest entry first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int maxEntries, DeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    /**
     * Never returns null: an unknown key yields a new empty item, and looking up a known key
     * counts as a use for eviction order.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.createEmpty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isInCache(String key) {
        return getItem(key).pinned;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized String getDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/net.obnetec.music.rap.Instrumental/cache/";
    }

    /**
     * A known key maps to its stored file name, or "" if it has none yet; any other non-empty
     * argument is taken as a file name itself, so one call serves both.
     */
    public synchronized String getCachedPath(String keyOrName) {
        CacheItem item = items.get(keyOrName);
        if (item != null) {
            return item.fileName.length() > 0 ? getDirectory() + item.fileName : "";
        }
        return keyOrName != null && keyOrName.length() > 0 ? getDirectory() + keyOrName : "";
    }

    public synchronized String getTempPath(String key) {
        String path = getCachedPath(key);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    /**
     * Returns a bare file name, not a full path. Without a stored name, the name guessed from the
     * URI is suffixed until unused: if song.mp3 belongs to another item or exists on disk, it
     * tries song-1.mp3, then song-2.mp3. A name whose only dot is its first character is not
     * split.
     */
    public synchronized String getDownloadPath(String key) {
        CacheItem item = getItem(key);
        if (item.fileName.length() > 0) {
            return item.fileName;
        }
        String name = URLUtil.guessFileName(key, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; isNameTaken(name); i++) {
            name = base + "-" + i + extension;
        }
        return name;
    }

    private boolean isNameTaken(String name) {
        for (CacheItem item : items.values()) {
            if (item.fileName.equals(name)) {
                return true;
            }
        }
        return new File(getDirectory() + name).exists();
    }

    public synchronized void setDownloadPath(String key, String pathOrName) {
        CacheItem item = getItem(key);
        // Only the last path segment is kept, so a full path and a bare name store the same value.
        put(key, new CacheItem(item.size, item.state, item.pinned, new File(pathOrName).getName()));
    }

    public synchronized void setSize(String key, int size) {
        CacheItem item = getItem(key);
        put(key, new CacheItem(size, item.state, item.pinned, item.fileName));
    }

    public synchronized void setSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        CacheItem item = getItem(key);
        put(key, new CacheItem(size, status, item.pinned, item.fileName));
        // Fires only on an actual change, and while the map's lock is held.
        if (item.state != status && statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setStatus(String key, CacheItem.CacheState status) {
        setSizeAndStatus(key, getItem(key).size, status);
    }

    public synchronized void setPinned(String key, boolean pinned) {
        CacheItem item = getItem(key);
        put(key, new CacheItem(item.size, item.state, pinned, item.fileName));
    }

    /**
     * Takes the other map's snapshot under that map's lock before locking this one, so the two
     * locks are never held together; incoming entries replace same-keyed ones here, and each
     * insertion may evict.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        return new LinkedHashMap<>(items);
    }

    private void put(String key, CacheItem item) {
        items.put(key, item);
        // Evicts at most one entry per insertion; if none is eligible, the map stays above the
        // limit until a later put.
        if (items.size() > maxEntries) {
            evictOne();
        }
    }

    private void evictOne() {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            CacheItem.CacheState state = item.state;
            // Pinned entries and those queued, downloading, playing, streaming or paused are never
            // evicted; the partial .tmp file goes along with the main one.
            if (!item.pinned && state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                    && state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.STREAMING
                    && state != CacheItem.CacheState.PAUSED) {
                final String key = entry.getKey();
                items.remove(key);
                if (item.fileName.length() > 0) {
                    String path = getDirectory() + item.fileName;
                    deleteFile(key, path);
                    deleteFile(key, path + ".tmp");
                }
                return;
            }
        }
    }

    /**
     * Deletion runs in a DeleteFileTask and the listener gets the key, path and result; a file
     * that does not exist is skipped and nothing is reported.
     */
    private void deleteFile(final String key, final String path) {
        if (new File(path).exists()) {
            new DeleteFileTask(result -> {
                if (deleteListener != null) {
                    deleteListener.onDeleted(key, path, result);
                }
            }).execute(path);
        }
    }

    public void load(Context context, String fileName, CacheJob job) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1 && !job.isCancelled()) {
                bytes.write(buffer, 0, n);
            }
        }
        Map<String, CacheItem> loaded = new LinkedHashMap<>();
        try {
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            Iterator<String> keys = json.keys();
            while (keys.hasNext() && !job.isCancelled()) {
                String key = keys.next();
                loaded.put(key, CacheItem.fromJson(json.getJSONObject(key)));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Entries are replaced wholesale and only when the job was not cancelled; a cancelled or
        // failed load leaves the map as it was.
        if (!job.isCancelled()) {
            synchronized (this) {
                items.clear();
                items.putAll(loaded);
            }
        }
    }

    public void save(Context context, String fileName, CacheJob job) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : copyItems().entrySet()) {
                json.put(entry.getKey(), entry.getValue().toJson());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (job.isCancelled()) {
            return;
        }
        // Written to a .tmp file and renamed over the target, so an interrupted write never
        // replaces the last good save; a cancel after writing leaves the .tmp file and skips the
        // rename.
        try (OutputStream out = context.openFileOutput(fileName + ".tmp", Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!job.isCancelled()
                && !context.getFileStreamPath(fileName + ".tmp").renameTo(context.getFileStreamPath(fileName))) {
            throw new IOException("Unable to write " + fileName);
        }
    }
}
