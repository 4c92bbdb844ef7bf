/*
 * Runs one save job per start intent on the IntentService worker thread. It looks up the cache map
 * registered under the intent's file name and writes it out with a fresh cancel flag. It then
 * sends a local broadcast whose action ends in SAVED, CANCELLED or ERROR and carries the same file
 * name. On Android O and later, onCreate creates a quiet notification channel and onStartCommand
 * goes to the foreground before each job is queued. onDestroy raises the current cancel flag so a
 * save still running can stop early.
 */
package net.obnetec.music.rap.Instrumental;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the audio cache map registered in AudioCacheService under a file name, as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent sets it on the
     * worker thread; each job gets its own flag.
     */
    private volatile CancelFlag cancelFlag;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26; the id "audio_cache" must match the one
        // given to the builder in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Makes the system create the app's external folder that holds the cached files.
        getExternalCacheDir();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A started foreground service on O and later has to call startForeground promptly; the
        // super call then queues the intent for onHandleIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_save_notification,
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.audio_notification_saving))
                            .setContentText("")
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(R.drawable.ic_save_white_24dp)
                            .setShowWhen(false)
                            .build());
        }
        return super.onStartCommand(intent, flags, startId);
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
        // When getCache returns null the save is skipped and the result stays ERROR.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            cancelFlag = new CancelFlag();
            try {
                map.save(this, filename, cancelFlag);
                // A save that returns normally after the flag was raised counts as CANCELLED; an
                // IOException leaves the result at ERROR.
                result = cancelFlag.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The outcome is part of the action, so a listener registers for the outcome it wants to
        // hear about.
        Intent bc = new Intent("net.obnetec.music.rap.Instrumental.AudioCacheSaver.broadcast." + result);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("net.obnetec.music.rap.Instrumental.extra.FILENAME", filename);
        broadcaster.sendBroadcast(bc);
        // The result broadcast goes out for every intent, the ERROR case included, before the
        // foreground notification is removed.
        stopForeground(true);
    }
}
