/*
 * Keeps an ordered list of AudioItems, the current index and an optional shuffle permutation.
 * next, previous and nextOnCompletion move through the list in play order, mapping positions
 * through the permutation in SHUFFLE mode. Instance methods lock on the playlist itself, while the
 * public fields are written without the lock. PlaylistBuilder fills items from parallel string
 * arrays and can replace rows with the entries of a fetched M3U list, with cancellation from
 * another thread. PlaylistFile stores a snapshot as JSON in app-private storage and reads it back.
 */
package net.obnetec.music.rap.Instrumental;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * An ordered list of tracks with the current position and the repeat, shuffle and load modes.
 * The activity, the AudioService and the playlist manager share one instance.
 */
public class Playlist {

    /**
     * At the end of a track, OFF stops after the last position, ONE_TRACK keeps the same index and
     * ALL_TRACKS wraps to the first position.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    public String id;
    public String title;
    public String folder;
    /**
     * Copied by copy but left out of matches and hashCode.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public String ownerClassName;
    public long timestamp;
    public String description;
    public String author;
    public String artwork;
    public String date;
    /**
     * Kept exactly as the source arrays, one entry per row. Once rows are expanded they no longer
     * line up with items.
     */
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    private List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current item; every setter and loader turns an out-of-range value into -1.
     */
    private int currentIndex = -1;
    /**
     * A permutation of item indices used only in SHUFFLE mode. It is null until shuffle or a load
     * sets it, and playOrder rebuilds it when its size no longer matches items.
     */
    private List<Integer> order;

    Playlist() {
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int i) {
        // An invalid index, such as 5 with three items, clears the selection instead of throwing.
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public synchronized boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public synchronized boolean isCurrentIndex(int i) {
        // -1 never counts as current, even when nothing is selected.
        return i != -1 && i == getCurrentIndex();
    }

    public synchronized int indexOf(AudioItem a) {
        for (int i = 0; i < items.size(); i++) {
            // The first equal item wins. A null argument throws NullPointerException.
            if (a.equals(items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equalsIgnoreCase(uri)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized String getUri(int i) {
        // Out of range gives an empty string rather than null.
        return isValidIndex(i) ? items.get(i).uri : "";
    }

    public boolean isSamePlaylist(Playlist p) {
        // Only ids are compared, and a null id never matches, not even the same object.
        return p != null && id != null && id.equals(p.id);
    }

    /**
     * Content equality, leaving out playerState (copied in from the service).
     */
    public boolean matches(Object o) {
        if (!(o instanceof Playlist)) {
            return false;
        }
        // The other playlist is copied under its own lock first, so the two locks are never held
        // together, even when two playlists compare each other at once.
        Playlist p = ((Playlist) o).copy();
        synchronized (this) {
            // description, author, artwork, date and the three row arrays are also left out of the
            // comparison.
            return timestamp == p.timestamp && Objects.equals(id, p.id) && Objects.equals(title, p.title)
                    && Objects.equals(folder, p.folder) && Objects.equals(ownerClassName, p.ownerClassName)
                    && loadMode == p.loadMode && shuffleMode == p.shuffleMode && repeatMode == p.repeatMode
                    && currentIndex == p.currentIndex && items.equals(p.items) && Objects.equals(order, p.order);
        }
    }

    @Override
    public boolean equals(Object o) {
        return matches(o);
    }

    @Override
    public synchronized int hashCode() {
        // Uses exactly the fields that matches compares, so equal playlists get equal hashes.
        return Objects.hash(timestamp, id, title, folder, ownerClassName, loadMode, shuffleMode, repeatMode,
                currentIndex, items, order);
    }

    @Override
    public synchronized String toString() {
        return "Playlist " + id + " (" + items.size() + " items, current " + currentIndex + ")";
    }

    /**
     * Takes over the other playlist's shuffle order if it has one of this size.
     */
    public boolean hasSameOrder(Playlist other) {
        List<Integer> o;
        // The other's order is snapshotted and its lock released before this lock is taken, which
        // avoids holding both locks. Without a matching order, this playlist's own order stays
        // unchanged.
        synchronized (other) {
            o = other.order == null ? null : new ArrayList<>(other.order);
        }
        synchronized (this) {
            if (o == null || o.size() != items.size()) {
                return false;
            }
            order = o;
            return true;
        }
    }

    public synchronized void shuffle() {
        // Starts from the identity list and permutes it. For example, three items give [0,1,2],
        // which might become [2,0,1].
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
    }

    private List<Integer> playOrder() {
        // Only called from synchronized methods. A stale order, such as one loaded for a different
        // item count, is replaced by a fresh random one.
        if (order == null || order.size() != items.size()) {
            shuffle();
        }
        return order;
    }

    /**
     * Position of the current item in play order, -1 when none.
     */
    private int position() {
        // With order [2,0,1] and currentIndex 0, the position is 1. A currentIndex of -1 gives -1
        // in both modes.
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder().indexOf(currentIndex) : currentIndex;
    }

    private int itemAt(int position) {
        // With order [2,0,1], position 2 maps to item 1.
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder().get(position) : position;
    }

    public synchronized void next(AdvanceReason r) {
        int n = items.size();
        if (n == 0) {
            currentIndex = -1;
            return;
        }
        // With no current item the position is -1, so playback starts at position 0. Past the last
        // position it wraps to 0. For example, with order [2,0,1] and current item 1 (position 2),
        // the next item is 2.
        int p = position() + 1;
        if (p >= n) {
            p = 0;
        }
        currentIndex = itemAt(p);
    }

    public synchronized void previous() {
        int n = items.size();
        if (n == 0) {
            currentIndex = -1;
            return;
        }
        int pos = position();
        // Position 0 or -1 wraps to the last position, n - 1.
        currentIndex = itemAt(pos <= 0 ? n - 1 : pos - 1);
    }

    /**
     * End-of-track advance: false when playback should stop.
     */
    public synchronized boolean nextOnCompletion() {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        // The index is not moved, so the caller replays the same track.
        if (repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Only OFF stops at the end; ALL_TRACKS falls through and next wraps to position 0. Under
        // OFF with no current item, the position is -1, so playback advances to the first item.
        if (repeatMode == RepeatMode.OFF && position() == n - 1) {
            return false;
        }
        next(AdvanceReason.MANUAL);
        return true;
    }

    /**
     * True if some row of the screen's arrays is a list that has to be fetched.
     */
    public static boolean isExpandable(Context c, int trackTypesResId, int trackFilesResId) {
        String[] types = c.getResources().getStringArray(trackTypesResId);
        String[] files = c.getResources().getStringArray(trackFilesResId);
        // Arrays of different lengths count as not expandable.
        if (types == null || files == null || types.length != files.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // TrackType.parse decides each row from its type string and file.
            if (TrackType.parse(types[i], files[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    public static void sync() {
    }

    /**
     * The item list and order list are new, so the copy's lists can change independently. The
     * AudioItems and the String arrays are shared with this playlist.
     */
    private synchronized Playlist copy() {
        Playlist p = new Playlist();
        p.id = id;
        p.title = title;
        p.folder = folder;
        p.playerState = playerState;
        p.repeatMode = repeatMode;
        p.shuffleMode = shuffleMode;
        p.loadMode = loadMode;
        p.ownerClassName = ownerClassName;
        p.timestamp = timestamp;
        p.description = description;
        p.author = author;
        p.artwork = artwork;
        p.date = date;
        p.titles = titles;
        p.descriptions = descriptions;
        p.trackTypes = trackTypes;
        p.items = new ArrayList<>(items);
        p.currentIndex = currentIndex;
        p.order = order == null ? null : new ArrayList<>(order);
        return p;
    }

    private static <E extends Enum<E>> E parseEnum(Class<E> type, String s, E fallback) {
        try {
            // Trimmed and case-insensitive, so " shuffle " gives SHUFFLE. An unknown name, or a
            // null string (NullPointerException), gives the fallback.
            return Enum.valueOf(type, s.trim().toUpperCase(Locale.US));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /**
     * Builds a playlist from a screen's resource arrays, or by expanding its rows (fetching M3U lists).
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String path;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String author;
        public String artwork;
        public String date;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        /**
         * Every fromResources or addTracks call appends to this list, while the three array fields
         * keep only the last call's arrays.
         */
        private final List<AudioItem> items = new ArrayList<>();
        private long timestamp;
        /**
         * volatile because cancel runs on another thread while addRows is looping.
         */
        private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;
        /**
         * Holds the M3U connection in progress so cancel can disconnect it from another thread.
         */
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context c) {
            id = ownerClassName = c.getClass().getName();
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * One item per row, no expansion, no network.
         */
        public PlaylistBuilder fromResources(Context c, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources r = c.getResources();
            addRows(r.getStringArray(filesId), r.getStringArray(titlesId), r.getStringArray(descriptionsId),
                    r.getStringArray(typesId), false);
            return this;
        }

        /**
         * Adds the rows, fetching each expandable row's list in its place; a row that cannot be fetched is left out.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            addRows(files, titles, descriptions, types, true);
            return this;
        }

        private void addRows(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
            setState(PlaylistFile.State.RUNNING);
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = types;
            // With any null array or a length mismatch, no rows are added, but the timestamp and
            // the DONE state are still set.
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                // Cancellation is checked between rows, and rows added before it are kept.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    String uri = files[i].trim();
                    TrackType type = TrackType.parse(types[i], uri);
                    if (expand && type.isExpandable()) {
                        // A row that fetches no entries simply disappears from items.
                        items.addAll(fetchList(uri, titles[i], descriptions[i]));
                    } else {
                        // Rows taken as they are get empty artist, album and year.
                        items.add(new AudioItem(uri, titles[i], descriptions[i], type, "", "", ""));
                    }
                }
            }
            // Carried into the built playlist's timestamp, which matches and PlaylistFile also
            // use.
            timestamp = System.currentTimeMillis();
            setState(PlaylistFile.State.DONE);
        }

        /**
         * The entries of the M3U list at uri; none if it cannot be fetched.
         */
        private List<AudioItem> fetchList(String uri, String title, String description) {
            List<AudioItem> entries = new ArrayList<>();
            try {
                URL url = new URL(uri);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // openConnection does not connect yet, so the connection is published before the
                // blocking getInputStream call, which cancel can then interrupt.
                connection = conn;
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(30000);
                try {
                    // The list is decoded as UTF-8 whatever charset the server declares.
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    String entryTitle = null;
                    String line;
                    while ((line = in.readLine()) != null && !isCancelled()) {
                        line = line.trim();
                        // The title is the text after the first comma. For example,
                        // "#EXTINF:123,Artist - Song" gives "Artist - Song", which applies only to
                        // the next URI line.
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            String entryUri = new URL(url, line).toString();
                            entries.add(new AudioItem(entryUri,
                                    entryTitle == null || entryTitle.isEmpty() ? title : entryTitle,
                                    description, TrackType.REMOTE_FILE, "", "", ""));
                            entryTitle = null;
                        }
                    }
                } finally {
                    connection = null;
                    conn.disconnect();
                }
            } catch (IOException e) {
                // An IOException discards every entry gathered so far. Stopping through
                // isCancelled keeps the entries read up to that point.
                entries.clear();
            }
            return entries;
        }

        /**
         * Can be called in any state. currentIndex stays -1, and the item list is copied so later
         * builder calls do not change the playlist.
         */
        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.title = title;
            p.folder = path;
            // ownerClassName falls back to the id.
            p.ownerClassName = ownerClassName != null ? ownerClassName : id;
            p.loadMode = loadMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.items = new ArrayList<>(items);
            p.timestamp = timestamp;
            p.description = description;
            p.author = author;
            p.artwork = artwork;
            p.date = date;
            p.titles = titles;
            p.descriptions = descriptions;
            p.trackTypes = trackTypes;
            // A SHUFFLE playlist gets a fresh permutation here. Otherwise order stays null until
            // it is needed.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }

        public void cancel() {
            // CANCELLED is final, because setState never overwrites it.
            state = PlaylistFile.State.CANCELLED;
            // The volatile field is read once so the null check and the disconnect use the same
            // connection.
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        private void setState(PlaylistFile.State s) {
            // This keeps a cancel from being undone by a later RUNNING or DONE.
            if (state != PlaylistFile.State.CANCELLED) {
                state = s;
            }
        }

        public boolean isCancelled() {
            return state == PlaylistFile.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.State.RUNNING;
        }
    }

    /**
     * A playlist saved to or loaded from an app-private JSON file.
     */
    public static class PlaylistFile {
        public enum State { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        public volatile State state = State.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist p) {
            // A snapshot, so later changes to p are not saved. The items are shared objects.
            playlist = p.copy();
            timestamp = playlist.timestamp;
        }

        public void load(Context c, String fileName) throws IOException {
            setState(State.RUNNING);
            try {
                // A missing file throws FileNotFoundException, which is an IOException, and the
                // state becomes ERROR.
                InputStream in = c.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                timestamp = playlist.timestamp;
            } catch (JSONException e) {
                setState(State.ERROR);
                throw new IOException(e);
            } catch (IOException e) {
                setState(State.ERROR);
                throw e;
            }
            // DONE is reached only when no exception was thrown.
            setState(State.DONE);
        }

        public void save(Context c, String fileName) throws IOException {
            setState(State.RUNNING);
            try {
                byte[] data = toJson(playlist).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = c.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                setState(State.ERROR);
                throw new IOException(e);
            } catch (IOException e) {
                setState(State.ERROR);
                throw e;
            }
            setState(State.DONE);
        }

        /**
         * Call only after a successful load or when constructed from a playlist, because playlist
         * is null otherwise. Each call returns a new copy.
         */
        public Playlist getPlaylist(Context c) {
            return playlist.copy();
        }

        private void setState(State s) {
            if (state != State.CANCELLED) {
                state = s;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.ERROR;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            o.put("timestamp", p.timestamp);
            // org.json drops a key whose value is null, so null fields and arrays are simply
            // absent from the file.
            o.put("id", p.id);
            o.put("title", p.title);
            o.put("folder", p.folder);
            o.put("ownerClassName", p.ownerClassName);
            o.put("loadMode", p.loadMode.name());
            o.put("shuffleMode", p.shuffleMode.name());
            o.put("repeatMode", p.repeatMode.name());
            o.put("currentIndex", p.currentIndex);
            // Written only when present, so a playlist that never shuffled loads with a null
            // order.
            if (p.order != null) {
                o.put("order", new JSONArray(p.order));
            }
            o.put("description", p.description);
            o.put("author", p.author);
            o.put("artwork", p.artwork);
            o.put("date", p.date);
            o.put("titles", toArray(p.titles));
            o.put("descriptions", toArray(p.descriptions));
            o.put("trackTypes", toArray(p.trackTypes));
            JSONArray items = new JSONArray();
            for (AudioItem a : p.items) {
                JSONObject item = new JSONObject();
                item.put("uri", a.uri);
                item.put("title", a.title);
                item.put("description", a.description);
                item.put("type", a.type.name());
                item.put("artist", a.artist);
                item.put("album", a.album);
                item.put("year", a.year);
                items.put(item);
            }
            o.put("items", items);
            return o;
        }

        private static JSONArray toArray(String[] strings) {
            if (strings == null) {
                return null;
            }
            JSONArray a = new JSONArray();
            for (String s : strings) {
                a.put(s);
            }
            return a;
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            // A missing timestamp reads as 0.
            p.timestamp = o.optLong("timestamp");
            p.id = string(o, "id");
            p.title = string(o, "title");
            p.folder = string(o, "folder");
            p.ownerClassName = string(o, "ownerClassName");
            // A missing mode reads as an empty string, which valueOf rejects, so the default is
            // used.
            p.loadMode = parseEnum(LoadMode.class, o.optString("loadMode"), LoadMode.AUTOMATIC);
            p.shuffleMode = parseEnum(ShuffleMode.class, o.optString("shuffleMode"), ShuffleMode.SEQUENTIAL);
            p.repeatMode = parseEnum(RepeatMode.class, o.optString("repeatMode"), RepeatMode.OFF);
            JSONArray order = o.optJSONArray("order");
            if (order != null) {
                p.order = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    // A non-numeric entry throws JSONException, which load turns into an
                    // IOException. The order size is not checked here, because playOrder replaces
                    // an order whose size does not match.
                    p.order.add(order.getInt(i));
                }
            }
            p.description = string(o, "description");
            p.author = string(o, "author");
            p.artwork = string(o, "artwork");
            p.date = string(o, "date");
            p.titles = strings(o.optJSONArray("titles"));
            p.descriptions = strings(o.optJSONArray("descriptions"));
            p.trackTypes = strings(o.optJSONArray("trackTypes"));
            JSONArray items = o.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // Missing item fields read as empty strings, and the stored type name is
                    // parsed back together with the uri.
                    String uri = item.optString("uri");
                    p.items.add(new AudioItem(uri, item.optString("title"), item.optString("description"),
                            TrackType.parse(item.optString("type"), uri), item.optString("artist"),
                            item.optString("album"), item.optString("year")));
                }
            }
            int currentIndex = o.optInt("currentIndex", -1);
            // Checked after items are loaded, so a stored index of 5 with three items becomes -1.
            p.currentIndex = p.isValidIndex(currentIndex) ? currentIndex : -1;
            return p;
        }

        private static String string(JSONObject o, String key) {
            // isNull is true for a missing key as well as for JSON null, so a field saved as null
            // (and thus omitted) comes back as null.
            return o.isNull(key) ? null : o.optString(key);
        }

        private static String[] strings(JSONArray a) throws JSONException {
            if (a == null) {
                return null;
            }
            String[] s = new String[a.length()];
            for (int i = 0; i < s.length; i++) {
                s[i] = a.getString(i);
            }
            return s;
        }
    }
}
