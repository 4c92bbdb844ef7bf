/*
 * Each request copies one track to shared storage, registers it in MediaStore with the ringtone,
 * notification or alarm flag, and makes it the default sound of that type. The source is an asset,
 * a file: URI, or a URL downloaded into the cache folder and deleted afterwards. Success shows a
 * toast and sends a local RINGTONE_SET broadcast with the item and type; any exception shows a
 * toast with its message and sends a local ERROR broadcast. Requests run one at a time on the
 * IntentService worker thread.
 */
package net.obnetec.music.rap.Instrumental;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track of a playlist as the ringtone, notification sound or alarm sound.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "net.obnetec.music.rap.Instrumental.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // A missing item or a live stream ends the request with no toast and no broadcast.
        if (item == null || item.type.isLiveStream()) {
            return;
        }
        // Any type other than notification or alarm is handled as a ringtone.
        String directory = Environment.DIRECTORY_RINGTONES;
        String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        int typeName = R.string.ringtone;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            typeName = R.string.notification_sound;
        }
        else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
            typeName = R.string.alarm_sound;
        }
        // Declared outside the try so the finally block can delete the temporary download whatever
        // happens.
        File download = null;
        try {
            String name = Uri.parse(item.uri).getLastPathSegment();
            // A URI with no last path segment, or an empty one, falls back to the title as the
            // file name.
            if (name == null || name.isEmpty()) {
                name = item.title;
            }
            String mimeType = URLConnection.guessContentTypeFromName(name);
            // Names without a recognised extension are stored as MP3.
            if (mimeType == null) {
                mimeType = "audio/mpeg";
            }
            InputStream in;
            // Asset URIs are relative to the optional folder extra: folder beats and URI a.mp3
            // open beats/a.mp3.
            if (item.isAsset()) {
                in = getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
            }
            else if (item.uri.startsWith("file:")) {
                in = new FileInputStream(Uri.parse(item.uri).getPath());
            }
            else {
                download = new File(getCacheDir(), name);
                download(item.uri, download);
                in = new FileInputStream(download);
            }

            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(flag, true);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            OutputStream out;
            // From API level Q the file goes through MediaStore, which places it under
            // RELATIVE_PATH and returns the URI to write to; a null insert aborts before anything
            // is written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException(name);
                }
                out = resolver.openOutputStream(uri);
            }
            else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                out = new FileOutputStream(file);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                // Before Q the file is written straight into the public folder, and any existing
                // MediaStore row for that path is deleted first so the insert below does not add a
                // duplicate.
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                        new String[] {file.getAbsolutePath()});
                uri = resolver.insert(contentUri, values);
            }
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Copies until end of stream; both streams are closed even if the copy fails.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            // On the older path the insert happens before copying, so its null result is checked
            // only once the file is written.
            if (uri == null) {
                throw new IOException(name);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            toast(getString(R.string.sound_set, item.title, getString(typeName)));
            Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_AUDIO_ITEM, item);
            broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        } catch (Exception e) {
            // Any failure, such as a failed download or a null MediaStore URI, ends here with the
            // exception message shown to the user.
            toast(getString(R.string.unable_to_set_sound, e.getMessage()));
            Intent broadcast = new Intent(BROADCAST_ERROR);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        } finally {
            if (download != null) {
                download.delete();
            }
        }
    }

    private void download(String url, File file) throws IOException {
        // A full Wi-Fi lock keeps the radio on during the download; it is not reference counted,
        // so the single release in finally frees it.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "SetRingtoneService");
        wifiLock.setReferenceCounted(false);
        wifiLock.acquire();
        try {
            // Progress is not tracked: the total size is ignored and onProgress returns false for
            // every chunk.
            DownloadUtils.download(url, file, null, null, new DownloadUtils.ProgressListener() {
                @Override
                public int getBufferSize() {
                    return 8192;
                }

                @Override
                public boolean onProgress(long progressBytes) {
                    return false;
                }

                @Override
                public void setTotalBytes(long totalBytes) {
                }
            });
        } finally {
            wifiLock.release();
        }
    }

    private void toast(final String text) {
        // A toast needs a thread with a looper, so the text is posted to the main thread instead
        // of shown from the worker.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
