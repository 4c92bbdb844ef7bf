/*
 * Background service that records one audio file as downloaded in a stored cache map. For a
 * SET_DOWNLOADED request it loads the map from the named file, sets the key's path, pinned flag
 * and DOWNLOADED state, and saves the map back. It then sends a local SAVED, CANCELLED or ERROR
 * broadcast carrying the request's extras. IntentService runs onHandleIntent for one request at a
 * time on a worker thread, while onStartCommand runs first on the main thread for each request.
 * The two threads share the volatile cacheJob, which lets a CANCEL request stop a running load or
 * save, and the foreground flag.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

	private static String cacheChannelId = "audio_cache";
	/**
	 * Used both to post and to remove the saving notice; it is posted on the channel whose id
	 * onCreate registers.
	 */
	private static int notificationId = R.id.audio_cache_save_notification;
	private LocalBroadcastManager broadcaster;
	/**
	 * Non-null only while a load or save is running; written by the worker thread and read by the
	 * main thread, hence volatile.
	 */
	private volatile CacheJob cacheJob;
	private boolean	foreground;
	
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	private void broadcastCancelled(Intent intent) {
		Intent bc = new Intent();
		bc.setAction("net.obnetec.music.rap.Instrumental.AudioCacheUpdater.broadcast.CANCELLED");
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras lets receivers tell which file name, key and path the
		// result belongs to.
		if (intent != null) bc.putExtras(intent.getExtras());
		broadcaster.sendBroadcast(bc);
	}
	
	private void broadcastError(Intent intent) {
		Intent bc = new Intent();
		bc.setAction("net.obnetec.music.rap.Instrumental.AudioCacheUpdater.broadcast.ERROR");
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) bc.putExtras(intent.getExtras());
		broadcaster.sendBroadcast(bc);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Broadcast intents.
		broadcaster = LocalBroadcastManager.getInstance(this);
		
		// Notification channel.
		NotificationManager notification_manager =
				(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Channels exist only on API 26 and later; low importance with lights, vibration, badge
		// and lock-screen display off keeps the saving notice quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel =
					new NotificationChannel(cacheChannelId,
							getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notification_manager.createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		// Cancels any load or save still in progress when the service is torn down, for example
		// after stopSelf from a CANCEL request.
		if (cacheJob != null) {
			cacheJob.cancel();
			cacheJob = null;
		}
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The label lets every outcome jump to the shared foreground cleanup at the end instead of
		// returning early.
		handling:
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.obnetec.music.rap.Instrumental.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
				final String file_name = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.AUDIO_CACHE_FILENAME");
				// All three extras must be non-empty; otherwise control falls through to the error
				// broadcast below.
				if (file_name != null && file_name.length() > 0) {
					final String key = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.KEY");
					if (key != null && key.length() > 0) {
						final String path = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.PATH");
						if (path != null && path.length() > 0) {
							final AudioCacheMap cache_map = new AudioCacheMap();
							cacheJob = new CancelFlag();
							try {
								// Load the existing map; a missing file is not an error.
								cache_map.load(this, file_name, cacheJob);
								// Checks for null because onDestroy may clear the field from the
								// main thread.
								if (cacheJob != null && cacheJob.isCancelled()) {
									broadcastCancelled(intent);
									cacheJob = null;
									break handling;
								}
								cacheJob = null;
							} catch (FileNotFoundException e) {
							} catch (IOException e) {
								e.printStackTrace();
								broadcastError(intent);
								cacheJob = null;
								break handling;
							}
							
							// Set all the values.
							cache_map.setDownloadPath(key, path);
							cache_map.setPinned(key, true);
							cache_map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
							// Save the updated map if a file name is given.
							if (file_name != null && file_name.length() > 0) {
								cacheJob = new CancelFlag();
								try {
									cache_map.save(this, file_name, cacheJob);
									if (cacheJob.isCancelled()) {
										// Friendly cancellation.
										broadcastCancelled(intent);
										break handling;
									}
									cacheJob = null;
									Intent bc = new Intent();
									bc.setAction("net.obnetec.music.rap.Instrumental.AudioCacheUpdater.broadcast.SAVED");
									bc.addCategory(Intent.CATEGORY_DEFAULT);
									if (intent != null) bc.putExtras(intent.getExtras());
									broadcaster.sendBroadcast(bc);
									break handling;
								} catch (IOException e) {
									// A failed save also ends at the error broadcast below.
									e.printStackTrace();
								}
							}
						}
					}
				}
				broadcastError(intent);
			}
			else if ("net.obnetec.music.rap.Instrumental.AudioCacheUpdater.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
		if (foreground) {
			stopForeground(true);
		    foreground = false;
		}
	}	// onHandleIntent

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					Notification notification =
							new NotificationCompat.Builder(getApplicationContext(),
									cacheChannelId)
									.setContentTitle(getString(R.string.audio_notification_saving))
									.setContentText("")
									.setCategory(Notification.CATEGORY_SERVICE)
									.setSmallIcon(R.drawable.ic_save_white_24dp)
									.setShowWhen(false)
									.build();
					foreground = true;
					startForeground(notificationId, notification);
			}
			final String action = intent.getAction();
			// CANCEL is acted on here on the main thread because the worker may still be busy with
			// an earlier request. The field is copied to a local because the worker can null it at
			// any moment. The CANCEL intent is still queued by super, and onHandleIntent ignores
			// it.
			if (action != null && action.equals("net.obnetec.music.rap.Instrumental.AudioCacheUpdater.action.CANCEL")) {
				CacheJob job = cacheJob;
				if (job != null) {
					job.cancel();
				}
				stopForeground(true);
				foreground = false;
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

} // class AudioCacheUpdater
