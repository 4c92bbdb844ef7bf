/*
 * Drives AudioService through its start intents under Robolectric's ShadowMediaPlayer and checks
 * the states it reports in STATE_CHANGED broadcasts, plus one run of SetRingtoneService. setUp
 * gives both playlist tracks 3000 ms of media info, records the local broadcasts into received and
 * hands the service a two-track playlist: index 0 an asset, index 1 a remote file. command calls
 * onStartCommand directly and then idles the main looper, so callbacks and broadcasts it posted
 * have run before the test asserts; states drains received and keeps only the state names.
 */
package net.obnetec.music.rap.Instrumental;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "net.obnetec.music.rap.Instrumental.";
    /**
     * Asset folder of the playlist; the asset track is opened under it, here and in the ringtone
     * test.
     */
    private static final String FOLDER = "Audioplayer_1585138394_d00a0dbef9/playlist_1";
    private static final String REMOTE = "http://example.com/beats/trap-instrumental.mp3";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private Playlist playlist;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // asset tracks reach the player as file descriptors: key them by their offset in the apk
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = context.getAssets().openFd(FOLDER + "/boom_bap_intro.wav")) {
            // MediaInfo(3000, 0) is a 3000 ms track with no preparation delay, so preparing ends
            // at the next idle of the looper.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(3000, 0));

        LocalBroadcasts.record(context, received, P + "broadcast.STATE_CHANGED", P + "broadcast.POSITION_CHANGED",
                P + "broadcast.NOW_PLAYING_TEXT_CHANGED", P + "broadcast.TRACK_CHANGED", P + "broadcast.ERROR",
                P + "SetRingtoneService.RINGTONE_SET", P + "SetRingtoneService.ERROR");

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("screen", "Beats");
        builder.path = FOLDER;
        // Tracks are given as parallel arrays; the asset is named relative to builder.path, the
        // remote one by full URL.
        playlist = builder.addTracks(new String[] {"boom_bap_intro.wav", REMOTE}, new String[] {"Intro", "Remote"},
                new String[] {"", ""}, new String[] {"ASSET", "REMOTE_FILE"}).build();
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    private void command(String action, Intent extras) {
        Intent intent = new Intent(P + "audio.action." + action, null, context, AudioService.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        command("PLAY", new Intent().putExtra(P + "extra.TRACK_INDEX", index));
    }

    /** The STATE extras of the STATE_CHANGED broadcasts received since the last call. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        received.clear();
        return states;
    }

    @Test
    public void playsThePlaylistThroughItsIntents() {
        play(0);
        // With no preparation delay, the idle in command completes preparing, so both states
        // arrive from one PLAY.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Intro", service.getNowPlayingText());
        assertEquals(3000, service.getDuration());
        assertTrue(service.isPrepared());

        command("PAUSE", null);
        assertEquals(Arrays.asList("Paused"), states());
        play(0);
        assertEquals("resumed without preparing again", Arrays.asList("Playing"), states());

        service.seekTo(1200);
        assertEquals(1200, service.getCurrentPosition());
        shadowOf(Looper.getMainLooper()).idle();
        // After the idle, the first recorded broadcast carries SEEK_POSITION 1200; -1 would mean
        // the extra was missing.
        assertEquals(1200, received.get(0).getIntExtra(P + "extra.SEEK_POSITION", -1));
        received.clear();

        command("NEXT", null);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertTrue(service.isStreaming());
        command("PREVIOUS", null);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("boom_bap_intro.wav", service.getCurrentItem().uri);

        // 3100 ms passes the 3000 ms duration, so ShadowMediaPlayer completes the track and the
        // service moves from index 0 to index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("next track at completion", Arrays.asList("Preparing", "Playing"), states());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(REMOTE, service.getCurrentItem().uri);

        command("STOP", null);
        assertEquals(Arrays.asList("Stopped"), states());
        // STOP leaves the shared empty item as current and -1 as position.
        assertSame(AudioItem.empty(), service.getCurrentItem());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void pausedWhilePreparingResumesAtTheStartOffset() {
        // Registered again with a 500 ms preparation delay, so preparing is still under way after
        // PLAY's idle and the PAUSE lands during it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(3000, 500));
        // Set on the field directly; after preparing, playback is expected to begin at 1200 ms.
        service.startOffset = 1200;
        play(1);
        command("PAUSE", null);
        // The delay runs out here and preparing finishes while the service is paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        play(1);
        // Only one Playing and no second Preparing: the second PLAY starts the already prepared
        // track.
        assertEquals(Arrays.asList("Preparing", "Paused", "Playing"), states());
        assertEquals(1200, service.getCurrentPosition());
    }

    @Test
    public void anUnplayableTrackStopsThenReportsTheError() {
        // ShadowMediaPlayer throws this IOException when the remote source is set.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new java.io.IOException("gone"));
        play(1);
        Intent error = received.get(received.size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        // The message comes from the app's string resource, not from the exception text.
        assertEquals(context.getString(R.string.error_playing_track), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(Arrays.asList("Stopped"), states());
        assertTrue(service.isStopped());
    }

    @Test
    public void aLiveStreamShowsTheSongTitleOfItsStatsPage() throws Exception {
        String live = "http://example.com:8000/trap-radio";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live), new ShadowMediaPlayer.MediaInfo(600000, 0));
        service.setPlaylist(new Playlist.PlaylistBuilder("radio", null).addTracks(new String[] {live},
                new String[] {"Trap Radio"}, new String[] {""}, new String[] {"LIVE_STREAM"}).build());
        try (LoopbackServer server = new LoopbackServer()) {
            // The page holds six numbers and then the song title; the expected text keeps the
            // comma inside the title, so everything after the sixth comma is taken as the song,
            // with the HTML tags left out.
            server.serve("/7.html", "text/html", "<html><body>3,1,9,100,2,128,Song, with comma</body></html>");
            play(0);
            long end = System.currentTimeMillis() + 5000;
            // The text changes only after the page has been read, so the loop polls for up to 5 s,
            // idling the looper between tries.
            while (!service.getNowPlayingText().contains("Song") && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertEquals("Trap Radio - Song, with comma", service.getNowPlayingText());
        Intent last = received.get(received.size() - 1);
        assertEquals(P + "broadcast.NOW_PLAYING_TEXT_CHANGED", last.getAction());
        assertEquals("Trap Radio - Song, with comma", last.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
    }

    @Test
    public void becomingNoisyPausesAPlayingService() {
        play(0);
        // A global broadcast, not a local one; the service registered for it when playback began.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver does not pause the service itself: it starts the service with a pause
        // intent, which the test delivers with start id 2.
        Intent pause = shadowOf(context).getNextStartedService();
        service.onStartCommand(pause, 0, 2);
        assertTrue(service.isPaused());

        // unregistered while paused
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void setRingtoneServiceSetsAnAssetTrackAsRingtone() throws Exception {
        // The MediaStore row the service's insert is expected to get; only this URI has the output
        // stream registered below.
        Uri row = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(context.getContentResolver()).registerOutputStream(row, written);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", playlist.getItem(0))
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", FOLDER)
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // onHandleIntent runs synchronously on the test thread, so the copy is done when it
        // returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(P + "SetRingtoneService.RINGTONE_SET", received.get(0).getAction());
        assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        try (InputStream in = context.getAssets().open(FOLDER + "/boom_bap_intro.wav")) {
            ByteArrayOutputStream asset = new ByteArrayOutputStream();
            in.transferTo(asset);
            assertArrayEquals(asset.toByteArray(), written.toByteArray());
        }
    }
}
