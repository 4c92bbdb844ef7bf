/*
 * Runs as an IntentService: each request names a private file, which is parsed into a fresh
 * AudioCacheMap and, unless the load was cancelled, registered with AudioCacheService under that
 * file name. Every request, even one with no file name, ends in a local broadcast whose action
 * ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. The broadcast echoes the file name and the
 * merge-and-delete flag back to whoever receives it.
 */
package net.obnetec.music.rap.Instrumental;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an audio cache map file on a worker thread and hands the map to AudioCacheService through its registry.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onDestroy runs on the main thread and cancels the flag of the job running
     * on the worker thread.
     */
    private volatile CancelFlag cancelFlag;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Makes the system create the app's external folder that holds the cached files.
        getExternalCacheDir();
    }

    @Override
    public void onDestroy() {
        if (cancelFlag != null) {
            cancelFlag.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.FILENAME");
        // Stays ERROR for a missing or empty name and for any IO or runtime failure other than a
        // missing file.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            AudioCacheMap map = new AudioCacheMap();
            cancelFlag = new CancelFlag();
            try {
                map.load(this, filename, cancelFlag);
                if (cancelFlag.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent bc = new Intent("net.obnetec.music.rap.Instrumental.AudioCacheLoader.broadcast." + result);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("net.obnetec.music.rap.Instrumental.extra.FILENAME", filename);
        // The flag is not read here; it is passed through unchanged for the receiver of the
        // broadcast.
        bc.putExtra("net.obnetec.music.rap.Instrumental.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("net.obnetec.music.rap.Instrumental.extra.MERGE_AND_DELETE", false));
        broadcaster.sendBroadcast(bc);
    }
}
