/*
 * Exercises the audio cache services end to end under Robolectric, with a LoopbackServer answering
 * the requests to example.com and the cache's local broadcasts marking when each step is done.
 * Each test calls service methods or starts intents, then blocks in await. await starts whatever
 * services the app asked for and idles the main looper until the wanted broadcast turns up.
 * tearDown destroys each controller still in services, stops the server and registers null for the
 * cache file name.
 */
package net.obnetec.music.rap.Instrumental;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "net.obnetec.music.rap.Instrumental.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so await can remove the entry it found while looping over a snapshot, and a
     * broadcast added meanwhile cannot break that loop.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * One controller per service class name: start reuses it for every later intent to that class,
     * and tearDown destroys what is left.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private LoopbackServer server;
    /**
     * Joined to file names with no separator added, as in dir + "track.mp3", so it is expected to
     * end with one.
     */
    private String dir;

    @Before
    public void setUp() throws Exception {
        // Robolectric reports external storage as "removed"; its folder is a fresh writable temp folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dir = new AudioCacheMap().getDirectory();
        server = new LoopbackServer();
        // Only these actions reach broadcasts; awaiting any other action would time out after 5 s.
        LocalBroadcasts.record(app, broadcasts, P + "FileDownloader.broadcast.DOWNLOADED",
                P + "FileDownloader.broadcast.CANCELLED", P + "FileDownloader.broadcast.ERROR",
                P + "AudioCache.broadcast.DOWNLOADING", P + "AudioCache.broadcast.DOWNLOADED",
                P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.DELETED",
                P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED",
                P + "AudioCacheUpdater.broadcast.SAVED");
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        server.close();
        // Done after each test, and in the first test before it binds a second service, so each
        // test starts with null registered for that name.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    @Test
    public void downloadIsCachedSavedLoadedBackAndDeleted() throws Exception {
        byte[] audio = new byte[5000];
        // 5000 bytes go out as four 1 KB pieces and one of 904; the 7 in the last byte makes a
        // zero-filled file of the right length fail the comparison.
        audio[4999] = 7;
        server.serve("/rap/track.mp3", 200, "audio/mpeg", audio);
        String uri = "http://example.com/rap/track.mp3";
        AudioCacheService service = bindCacheService();

        assertTrue(service.requestDownload(uri, false, false, null));
        // The file is named after the URL's last path segment. await searches all recorded
        // broadcasts, so the order of the two DOWNLOADED broadcasts is not checked.
        assertEquals(dir + "track.mp3", await("FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        await("AudioCache.broadcast.DOWNLOADED");
        assertArrayEquals(audio, Files.readAllBytes(new File(dir + "track.mp3").toPath()));
        assertItem(service.getCacheItem(uri), CacheItem.CacheState.DOWNLOADED, true, "track.mp3");
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asking again for the cached track needs no download, and leaves no "Downloading" notification up.
        assertTrue(service.requestDownload(uri, false, false, null));
        await("AudioCache.broadcast.ALREADY_IN_CACHE");
        assertTrue(shadowOf(service).isForegroundStopped());

        // SAVE_CACHE goes straight to the existing controller, with start id 2, so the same
        // instance writes audio_cache.dat.
        services.get(AudioCacheService.class.getName()).withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.FILENAME", "audio_cache.dat")).startCommand(0, 2);
        await("AudioCache.broadcast.SAVED");
        // Removed from services first, so tearDown does not destroy it a second time.
        services.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);

        AudioCacheService fresh = bindCacheService();
        fresh.switchFile("audio_cache.dat");
        await("AudioCache.broadcast.LOADED");
        // A DOWNLOADED entry reads back as READY, keeping its pin and file name.
        assertItem(fresh.getCacheItem(uri), CacheItem.CacheState.READY, true, "track.mp3");

        assertTrue(fresh.deleteCache(uri));
        await("AudioCache.broadcast.DELETED");
        assertFalse(new File(dir + "track.mp3").exists());
        // The code keeps the entry, unpinned and READY.
        assertItem(fresh.getCacheItem(uri), CacheItem.CacheState.READY, false, "track.mp3");
    }

    @Test
    public void cancelStopsTheSlowDownloadAndTheNextOneStillCompletes() throws Exception {
        // 40 KB in 40 pieces with 25 ms before each takes about one second, so the cancel arrives
        // while the body is still coming in.
        server.serveSlowly("/rap/slow.mp3", "audio/mpeg", new byte[40 * 1024], 25);
        server.serve("/rap/next.mp3", 200, "audio/mpeg", new byte[100]);
        String slow = "http://example.com/rap/slow.mp3";
        String next = "http://example.com/rap/next.mp3";
        AudioCacheService service = bindCacheService();

        service.download(slow);
        await("AudioCache.broadcast.DOWNLOADING");
        service.cancelDownload(slow);
        // Requested before CANCELLED has been seen; the next lines check that it still completes.
        service.download(next);
        await("FileDownloader.broadcast.CANCELLED");
        assertEquals(next, await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));

        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(slow).state);
        assertFalse(new File(dir + "slow.mp3").exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(next).state);
        assertTrue(shadowOf(service).isForegroundStopped());
        // The awaited broadcasts were removed, so any CANCELLED or ERROR still here is a second
        // one.
        for (Intent left : broadcasts) {
            assertFalse(left.getAction(), left.getAction().endsWith(".CANCELLED") || left.getAction().endsWith(".ERROR"));
        }
    }

    @Test
    public void missingFileIsReportedAsError() throws Exception {
        String uri = "http://example.com/rap/missing.mp3";
        AudioCacheService service = bindCacheService();

        service.download(uri);
        // No path is registered, so the server answers 404 with a "not found" body.
        assertTrue(await("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
        assertFalse(new File(dir + "missing.mp3").exists());
    }

    @Test
    public void updaterRecordsTheDownloadInTheSavedMap() throws Exception {
        String uri = "http://example.com/rap/track.mp3";
        start(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED").setClass(app, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "audio_cache.dat")
                .putExtra(P + "extra.KEY", uri)
                .putExtra(P + "extra.PATH", dir + "track.mp3"));
        await("AudioCacheUpdater.broadcast.SAVED");

        // A fresh map loads the file the updater wrote, so the check reads what was saved and not
        // state held in memory.
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, "audio_cache.dat", new CancelFlag());
        assertItem(saved.getItem(uri), CacheItem.CacheState.DOWNLOADED, true, "track.mp3");
    }

    private static void assertItem(CacheItem item, CacheItem.CacheState state, boolean pinned, String fileName) {
        assertEquals(state, item.state);
        assertEquals(pinned, item.pinned);
        assertEquals(fileName, item.fileName);
    }

    private AudioCacheService bindCacheService() {
        // Created but not started; registering it under the class name means intents the app later
        // starts for this service reach this instance.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), controller);
        // The controller kept in services holds the service strongly, so the binder's weak
        // reference is still set here.
        return (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    private void start(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** Runs the services the app starts and the main looper until the broadcast comes (5 s at most); takes it. */
    private Intent await(String action) throws Exception {
        // Polls every 10 ms for at most 5 s, sleeping so work on the server's and other threads
        // can move on between passes.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                start(started);
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(P + action)) {
                    // Removed so a later await for the same action needs a new broadcast.
                    broadcasts.remove(intent);
                    return intent;
                }
            }
        }
        throw new AssertionError("no " + action + " among " + broadcasts);
    }
}
