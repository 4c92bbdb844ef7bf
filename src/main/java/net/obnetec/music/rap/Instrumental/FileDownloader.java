/*
 * Runs one download at a time on the IntentService worker thread. Each start intent carries a
 * source URI, a destination path and options; downloadFile resolves the target file and hands the
 * transfer to DownloadUtils, and each stage is announced as a local broadcast that copies the
 * request's extras. A CANCEL intent is checked in onStartCommand on the main thread, so it can set
 * the shared volatile flags while a download runs. The worker sees those flags through
 * ProgressReporter.onProgress and again after the transfer returns.
 */
package net.obnetec.music.rap.Instrumental;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set by the main thread on cancel or destroy, and cleared by the worker thread at the start
     * of each request. The worker reads it once the transfer returns.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the request being handled. onStartCommand compares them with a CANCEL
     * intent to decide whether the cancel targets this request.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Listener for the current transfer, replaced for each download. It is not cleared afterwards,
     * so a later cancel may flag a reporter whose transfer has already finished.
     */
    ProgressReporter activeTask;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and any running transfer, so the next progress callback reports
        // cancellation.
        cancelled = true;

        if (activeTask != null) {
            activeTask.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService still queues CANCEL intents after onStartCommand has acted on them, so
        // they are dropped here.
        if ("net.obnetec.music.rap.Instrumental.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Reset for each request, so a cancel affects only the download running when it arrives.
        cancelled = false;
        fromUri = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI");
        timestamp = intent.getLongExtra("net.obnetec.music.rap.Instrumental.extra.TIMESTAMP", 0L);
        String destinationPath = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.obnetec.music.rap.Instrumental.extra.UNACCEPTABLE_MIME_TYPES");
        // Without an OVERWRITE extra, existing files are replaced.
        boolean overwrite = intent.getBooleanExtra("net.obnetec.music.rap.Instrumental.extra.OVERWRITE", true);

        if (fromUri == null || destinationPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File destinationFile = downloadFile(fromUri, destinationPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancellation wins, so a cancelled request reports CANCELLED even if a file came back. A
        // null file after an IOException sends nothing more, since downloadFile already broadcast
        // ERROR. With overwrite off and the file present, DOWNLOADED is sent without any
        // DOWNLOADING.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (destinationFile != null) {
            broadcastDownloaded(fromUri, destinationFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("net.obnetec.music.rap.Instrumental.FileDownloader.action.CANCEL")) {
                    // Is this the file we're trying to cancel?
                    String uri = intent.getStringExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("net.obnetec.music.rap.Instrumental.extra.TIMESTAMP", 0);
                    // A zero timestamp on either side matches anything; otherwise an older cancel
                    // is ignored. For example, with the running request at 1000, a cancel at 900
                    // is skipped, while a cancel at 1000 or 1200 applies.
                    boolean isLatest = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                    // A null URI cancels whatever is running, and an empty URI never matches.
                    // Otherwise the URI must equal the current request's.
                    if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && isLatest)) {
                        cancelled = true;

                        if (activeTask != null) {
                            activeTask.cancelled = true;
                        }

                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the written or already existing file, or null after broadcasting ERROR for an
     * IOException. A directory path gets a file name guessed from the URL.
     */
    private File downloadFile(String fromUri, String destinationPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || destinationPath == null) return null;

        // Determine the target file info。
        File destinationFile = new File(destinationPath);
        if (destinationFile.isDirectory()) {
            String guessedName = URLUtil.guessFileName(fromUri, null, null);
            if (guessedName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destinationFile = new File(destinationFile, guessedName);
        }

        // If we shouldn't overwrite files that already exist, let's bail early.
        if (!overwrite && destinationFile.exists()) return destinationFile;

        // Hold a WifiLock during the download.
        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {
                // Not reference-counted, so the single release in the finally block frees the lock
                // however many acquires happened.
                wifiLock.setReferenceCounted(false);

                try {
                    // If the lock cannot be taken, only print the exception; the download goes on.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            broadcastDownloading(fromUri, destinationFile.getAbsolutePath(), originalIntent);

            // Set up the progress reporting.
            activeTask = new ProgressReporter(fromUri, new Intent(originalIntent));
            DownloadUtils.download(fromUri, destinationFile, acceptHeader, unacceptableMimeTypes, activeTask);

            return destinationFile;
        } catch (IOException e) {
            e.printStackTrace();

            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // Release the WifiLock whatever happens
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }

        return null;
    }

    /**
     * Each broadcast helper starts from all extras of the request and then overwrites FROM_URI and
     * the result fields. Receivers can therefore match a response to its request by any extra they
     * sent, such as TIMESTAMP.
     */
    private void broadcastDownloading(String url, String filePath, Intent originalIntent) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("net.obnetec.music.rap.Instrumental.FileDownloader.broadcast.DOWNLOADING");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            resultIntent.putExtras(originalIntent.getExtras());
        }
        resultIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI", url);
        resultIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastDownloaded(String url, String filePath, Intent originalIntent) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("net.obnetec.music.rap.Instrumental.FileDownloader.broadcast.DOWNLOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            resultIntent.putExtras(originalIntent.getExtras());
        }
        resultIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI", url);
        resultIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastProgress(String url, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("net.obnetec.music.rap.Instrumental.FileDownloader.broadcast.PROGRESS");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            resultIntent.putExtras(originalIntent.getExtras());
        }
        resultIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI", url);
        resultIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.PROGRESS_BYTES", progressBytes);
        resultIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastCancelled(String url, Intent originalIntent) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("net.obnetec.music.rap.Instrumental.FileDownloader.broadcast.CANCELLED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            resultIntent.putExtras(originalIntent.getExtras());
        }
        resultIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI", url);
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastError(String url, String msg, Intent originalIntent) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("net.obnetec.music.rap.Instrumental.FileDownloader.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            resultIntent.putExtras(originalIntent.getExtras());
        }
        resultIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.FROM_URI", url);
        resultIntent.putExtra("net.obnetec.music.rap.Instrumental.extra.ERROR_MESSAGE", msg);
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Turns DownloadUtils callbacks into PROGRESS broadcasts and carries a cancel flag for one
     * transfer, which the service sets.
     */
    final class ProgressReporter implements DownloadUtils.ProgressListener {
        volatile boolean cancelled;
        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;

        ProgressReporter(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        /**
         * For example, a 100 MB total gives 5 MB, while 10 MB gives 0.5 MB, which is raised to the
         * 2 MB floor. Before setTotalBytes is called the total is 0, so the floor applies.
         */
        @Override
        public final int getBufferSize() {
            // 5% of the total size, at least 2 MB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress is broadcast, and the true return value tells
            // DownloadUtils that the transfer was cancelled.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
