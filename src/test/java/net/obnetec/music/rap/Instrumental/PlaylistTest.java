/*
 * Tests building, saving and navigating a Playlist. expanded builds from one screen's resource
 * arrays through addTracks, which the tests show fetches PLAYLIST rows and splices their entries
 * in place. tracks(n) makes n remote rows for the navigation tests. Other tests check that
 * fromResources keeps rows as read, that a PlaylistFile round trip keeps the playlist, how next
 * and previous wrap under each repeat mode, and the order shuffle produces.
 */
package net.obnetec.music.rap.Instrumental;

import android.content.Context;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String SCREEN = "Audioplayer_1585137982_7017bb80e8";

    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist.PlaylistBuilder expanded() {
        Resources r = context.getResources();
        return new Playlist.PlaylistBuilder(SCREEN, "Beats").addTracks(
                r.getStringArray(R.array.Audioplayer_1585137982_7017bb80e8_track_files),
                r.getStringArray(R.array.Audioplayer_1585137982_7017bb80e8_track_titles),
                r.getStringArray(R.array.Audioplayer_1585137982_7017bb80e8_track_descriptions),
                r.getStringArray(R.array.Audioplayer_1585137982_7017bb80e8_track_types));
    }

    /**
     * Each row uses its URL as file, title and description alike; the index in the URL keeps all n
     * rows distinct.
     */
    private static Playlist tracks(int n) {
        String[] files = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "http://example.com/" + i + ".mp3";
            types[i] = "REMOTE_FILE";
        }
        return new Playlist.PlaylistBuilder("id", null).addTracks(files, files, files, types).build();
    }

    @Test
    public void fromResourcesKeepsTheRowsInOrderWithoutFetching() {
        // With the context-only builder and fromResources, the five rows stay as read: the
        // PLAYLIST row at index 4 keeps the list's URL instead of being fetched.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = SCREEN + "/playlist_1";
        Playlist p = builder.fromResources(context,
                R.array.Audioplayer_1585137982_7017bb80e8_track_files,
                R.array.Audioplayer_1585137982_7017bb80e8_track_titles,
                R.array.Audioplayer_1585137982_7017bb80e8_track_descriptions,
                R.array.Audioplayer_1585137982_7017bb80e8_track_types).build();

        TrackType[] types = {TrackType.ASSET, TrackType.ASSET, TrackType.REMOTE_FILE, TrackType.LIVE_STREAM,
                TrackType.PLAYLIST};
        assertEquals(5, p.size());
        for (int i = 0; i < 5; i++) {
            assertEquals(types[i], p.getItem(i).type);
        }
        assertEquals("boom_bap_intro.wav", p.getItem(0).uri);
        assertEquals("http://example.com/playlists/boom-bap.m3u", p.getItem(4).uri);
        assertEquals(SCREEN + "/playlist_1", p.folder);
        // isExpandable is expected to report true for these arrays, which do contain a PLAYLIST
        // row.
        assertTrue(Playlist.isExpandable(context, R.array.Audioplayer_1585137982_7017bb80e8_track_types,
                R.array.Audioplayer_1585137982_7017bb80e8_track_files));
    }

    @Test
    public void addTracksExpandsTheM3uRowInPlace() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // The list has a titled relative entry, a blank line and an absolute URL. Five rows
            // minus the list row plus two entries gives 6, so the blank line must not become a
            // row. Entry 4 takes its title from EXTINF and its uri resolved against the list's
            // folder.
            server.serve("/playlists/boom-bap.m3u", "audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:120,First Beat\nfirst.mp3\n\nhttp://example.com/beats/second.mp3\n");
            Playlist p = expanded().build();

            assertEquals(6, p.size());
            assertEquals(TrackType.LIVE_STREAM, p.getItem(3).type);
            assertEquals("http://example.com/playlists/first.mp3", p.getItem(4).uri);
            assertEquals("First Beat", p.getItem(4).title);
            assertEquals(TrackType.REMOTE_FILE, p.getItem(4).type);
            assertEquals("Boom Bap Mixtape", p.getItem(5).title);
        }
    }

    @Test
    public void aListThatCannotBeFetchedIsLeftOut() throws Exception {
        // Nothing is served, so the fetch fails and the list row is dropped: 5 rows minus 1 gives
        // 4, with the live stream still at index 3.
        try (LoopbackServer server = new LoopbackServer()) {
            Playlist p = expanded().build();

            assertEquals(4, p.size());
            assertEquals(TrackType.LIVE_STREAM, p.getItem(3).type);
        }
    }

    @Test
    public void savedPlaylistLoadsBackEqual() throws Exception {
        Playlist p = tracks(3);
        p.setCurrentIndex(1);
        // The current index is set before saving, so the round trip covers navigation state as
        // well as the rows.
        new Playlist.PlaylistFile(p).save(context, "x_playlist.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "x_playlist.json");
        // The timestamp must come back from the file unchanged, not be reset by loading.
        assertEquals(p.timestamp, file.timestamp);
        assertTrue(p.matches(file.getPlaylist(context)));

        // Unlike the manager, which broadcasts NOT_FOUND, PlaylistFile.load lets
        // FileNotFoundException reach the caller.
        try {
            new Playlist.PlaylistFile().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void nextAndPreviousAtTheEnds() {
        // Trace with 3 tracks at index 2 and the default repeat mode: completion returns false and
        // stays at 2. A manual next wraps to 0 and previous from 0 wraps to 2. ONE_TRACK returns
        // true and stays at 2, and ALL_TRACKS returns true and wraps to 0.
        Playlist p = tracks(3);
        p.setCurrentIndex(2);
        assertFalse(p.nextOnCompletion());
        assertEquals(2, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.nextOnCompletion());
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.nextOnCompletion());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndVisitsEveryTrackOnce() {
        // Shuffling must keep the current track at 3. Five manual nexts then visit all five
        // indices and land on 3 again, so the shuffled order is one cycle through every track.
        Playlist p = tracks(5);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(3);
        p.shuffle();
        assertEquals(3, p.getCurrentIndex());

        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            p.next(Playlist.AdvanceReason.MANUAL);
            seen.add(p.getCurrentIndex());
        }
        assertEquals(5, seen.size());
        assertEquals(3, p.getCurrentIndex());
    }
}
