/*
 * Exercises two background tasks that fetch track details. AssetInfoTask reads an asset's tags
 * into a TrackInfo and hands it to a listener. MetadataFetchTask fetches a stats page for a stream
 * URL and reports either parsed ListenerStats or an error code. Each test first registers canned
 * metadata or an exception with Robolectric's retriever shadow, or serves a page from a
 * LoopbackServer. It then runs the task, waits for the background work and drains the main looper
 * so the callbacks land in a list before the assertions.
 */
package net.obnetec.music.rap.Instrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTasksTest {
    private static final String ASSET = "Audioplayer_1585138394_d00a0dbef9/playlist_1/boom_bap_intro.wav";
    private static final String STREAM = "http://example.com:8000/stream";

    /**
     * Collects every value the listener receives, in order; a null entry stands for a track the
     * task could not read.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * Set only by fetch, so it stays null in the asset tests; that is why stopServer checks it.
     */
    private LoopbackServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    /**
     * get blocks for at most five seconds and throws TimeoutException if the background work takes
     * longer. Idling the main looper afterwards runs what the task posted to the main thread, such
     * as AsyncTask's onPostExecute, so callbacks are in place before any assertion reads them.
     */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private final TrackInfoListener listener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            results.add(info);
        }
    };

    private AssetFileDescriptor openAsset() throws Exception {
        return RuntimeEnvironment.getApplication().getAssets().openFd(ASSET);
    }

    /**
     * Builds the key the retriever shadow matches canned metadata or exceptions against. It
     * combines descriptor, start offset and length, so it matches only a retriever given that same
     * triple.
     */
    private static DataSource sourceOf(AssetFileDescriptor fd) {
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    @Test
    public void assetInfoTaskReadsTheTagsOfAnAssetTrack() throws Exception {
        AssetFileDescriptor fd = openAsset();
        DataSource source = sourceOf(fd);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Boom Bap Intro");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "MC Test");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Beats");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        AssetInfoTask task = new AssetInfoTask(listener);
        task.execute(fd);
        finish(task);

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Boom Bap Intro", info.title);
        assertEquals("MC Test", info.artist);
        assertEquals("Beats", info.album);
        assertEquals("2020", info.year);
    }

    @Test
    public void assetInfoTaskPassesNullWhenTheTrackCannotBeRead() throws Exception {
        AssetFileDescriptor fd = openAsset();
        // The retriever is made to throw for this source; the task is expected to report that as
        // one null value rather than let the exception escape.
        ShadowMediaMetadataRetriever.addException(sourceOf(fd), new IllegalArgumentException("not audio"));

        AssetInfoTask task = new AssetInfoTask(listener);
        task.execute(fd);
        finish(task);

        // Checking the size proves the listener was called exactly once, not only that the first
        // value is null.
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    /** Runs the task on STREAM with /7.html serving page (nothing: 404). */
    private List<Object> fetch(String page) throws Exception {
        server = new LoopbackServer();
        if (page != null) {
            server.serve("/7.html", "text/html", page);
        }
        // onError adds two entries (url, then code) and onStatsLoaded adds one, so the order of
        // entries shows which callbacks fired and in what order.
        final List<Object> calls = new ArrayList<>();
        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.LoadCallback() {
            @Override
            public void onError(String url, int code) {
                calls.add(url);
                calls.add(code);
            }

            @Override
            public void onStatsLoaded(ListenerStats stats) {
                calls.add(stats);
            }
        });
        task.execute(STREAM);
        finish(task);
        return calls;
    }

    @Test
    public void metadataFetchTaskParsesTheShoutcastStatsPage() throws Exception {
        // The assertions fix the layout of the page body: six comma-separated numbers (current,
        // status, peak, max, unique, bitrate), then the title. The title keeps its own comma, so
        // "Artist - Song, Part 2" must not be split further.
        List<Object> calls = fetch(
                "<html><body>12,1,40,100,9,128,Artist - Song, Part 2</body></html>");

        assertEquals(1, calls.size());
        ListenerStats stats = (ListenerStats) calls.get(0);
        assertEquals(12, stats.currentListeners);
        assertEquals(1, stats.serverStatus);
        assertEquals(40, stats.peakListeners);
        assertEquals(100, stats.maxListeners);
        assertEquals(9, stats.uniqueListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("Artist - Song, Part 2", stats.getSongTitle());
    }

    @Test
    public void metadataFetchTaskReportsMinusOneWithoutAStatsPage() throws Exception {
        List<Object> calls = fetch(null);

        // Without a page, the expected trace is onError(STREAM, -1) followed by onStatsLoaded with
        // the empty stats.
        assertEquals(STREAM, calls.get(0));
        assertEquals(-1, calls.get(1));
        // assertSame requires the one shared instance returned by ListenerStats.empty(), not
        // merely an equal object.
        assertSame(ListenerStats.empty(), calls.get(2));
    }

    @Test
    public void metadataFetchTaskReportsMinusThreeForAPageThatIsNoStatsPage() throws Exception {
        // A page with no comma-separated fields is expected to give code -3 rather than -1, so a
        // missing page and an unparsable page can be told apart.
        List<Object> calls = fetch("<html><body>Welcome</body></html>");

        assertEquals(STREAM, calls.get(0));
        assertEquals(-3, calls.get(1));
        assertSame(ListenerStats.empty(), calls.get(2));
    }
}
