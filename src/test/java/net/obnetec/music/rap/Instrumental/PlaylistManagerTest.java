/*
 * Drives the playlist manager service's jobs directly, calling onHandleIntent on the test thread
 * and recording the local broadcasts it sends. One test walks a whole sequence. It expands a
 * pending template from resource arrays, fetching an M3U from a LoopbackServer, and saves it. It
 * then loads the file back, loads it again with a maximum age already exceeded, and finally loads
 * a file that does not exist. Playlist and status are read through the manager's static getters,
 * so state carries from each step to the next.
 */
package net.obnetec.music.rap.Instrumental;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String SCREEN = "net.obnetec.music.rap.Instrumental.Audioplayer_1585138394_d00a0dbef9";
    /**
     * Action and broadcast names carry the screen's own class name as prefix, while the extra keys
     * below share a single prefix that names no screen.
     */
    private static final String K = SCREEN + ".PlaylistManager.";
    private static final String EXTRA = "net.obnetec.music.rap.Instrumental.PlaylistManager.extra.";
    private static final String FILE = "Audioplayer_1585138394_d00a0dbef9_playlist.json";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Created but never started: each job is handed straight to onHandleIntent by run.
     */
    private final Audioplayer_1585138394_d00a0dbef9_PlaylistManager manager =
            Robolectric.buildService(Audioplayer_1585138394_d00a0dbef9_PlaylistManager.class).create().get();

    /** Runs one job of the manager and returns the broadcasts it sent. */
    private List<Intent> run(Intent intent) {
        // The same list object is returned by every call, so clearing it here also empties any
        // earlier result; each step reads its broadcasts before the next run.
        received.clear();
        manager.onHandleIntent(intent);
        // Broadcasts reach the recorder through the main looper, so without this idle the returned
        // list would stay empty.
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    @Test
    public void expandsSavesAndLoadsItsPlaylist() throws Exception {
        // Only these five actions are recorded; anything else the manager sends does not show up
        // in sent.
        LocalBroadcasts.record(context, received, K + "broadcast.PLAYLIST_LOADED", K + "broadcast.PLAYLIST_NOT_LOADED",
                K + "broadcast.PLAYLIST_EXPANDED", K + "broadcast.PLAYLIST_SAVED", K + "broadcast.ERROR");
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(SCREEN, null);
        template.path = "Audioplayer_1585138394_d00a0dbef9/playlist_1";
        // The EXPAND job is expected to fill this pending template; its path becomes the folder
        // that the load step must restore.
        Audioplayer_1585138394_d00a0dbef9_PlaylistManager.setPendingPlaylist(template.build());

        try (LoopbackServer server = new LoopbackServer()) {
            // One entry has an EXTINF line and one is bare; both names are relative, and the
            // assertions expect them resolved against the list's own folder.
            server.serve("/playlists/trap.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:90,Trap One\none.mp3\ntwo.mp3\n");
            List<Intent> sent = run(new Intent(K + "action.EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1585138394_d00a0dbef9_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1585138394_d00a0dbef9_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1585138394_d00a0dbef9_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1585138394_d00a0dbef9_track_types)
                    .putExtra(EXTRA + "FILENAME", FILE)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            assertEquals(K + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
            assertEquals(SCREEN, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            // SAVE_AFTER_EXPANDING makes the save part of the same job, so PLAYLIST_SAVED is
            // expected right after PLAYLIST_EXPANDED.
            assertEquals(K + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
        }
        Playlist expanded = Audioplayer_1585138394_d00a0dbef9_PlaylistManager.getPlaylist();
        assertEquals(6, expanded.size());
        assertEquals("http://example.com/playlists/one.mp3", expanded.getItem(4).uri);
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1585138394_d00a0dbef9_PlaylistManager.getStatus(context));

        List<Intent> sent = run(Audioplayer_1585138394_d00a0dbef9_PlaylistManager.createLoadIntent(context, FILE));
        assertEquals(K + "broadcast.PLAYLIST_LOADED", sent.get(0).getAction());
        Playlist loaded = Audioplayer_1585138394_d00a0dbef9_PlaylistManager.getPlaylist();
        // Loading must replace the playlist with a new object whose items and folder match the
        // saved one, and the status changes from SAVED to FRESH.
        assertNotSame(expanded, loaded);
        assertEquals(expanded.getItem(5), loaded.getItem(5));
        assertEquals(expanded.folder, loaded.folder);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1585138394_d00a0dbef9_PlaylistManager.getStatus(context));

        // Ensures the file is older than the 1 ms maximum age of the next load; without the pause,
        // the age could still be 0 or 1 ms and the STALE check would be flaky.
        Thread.sleep(10);
        sent = run(Audioplayer_1585138394_d00a0dbef9_PlaylistManager.createLoadIntent(context, FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(K + "broadcast.PLAYLIST_NOT_LOADED", sent.get(0).getAction());
        assertEquals("STALE", sent.get(0).getStringExtra(EXTRA + "STATUS"));

        // A missing file is reported as PLAYLIST_NOT_LOADED with status NOT_FOUND, not as an ERROR
        // broadcast.
        sent = run(Audioplayer_1585138394_d00a0dbef9_PlaylistManager.createLoadIntent(context, "missing.json"));
        assertEquals(K + "broadcast.PLAYLIST_NOT_LOADED", sent.get(0).getAction());
        assertEquals("NOT_FOUND", sent.get(0).getStringExtra(EXTRA + "STATUS"));
    }
}
