/*
 * Downloads a URL to a local file on the IntentService worker thread and reports each stage as a
 * local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED. Each broadcast carries
 * the starting intent's extras plus FROM_URI. onHandleIntent reads the request extras and calls
 * downloadFile, which holds a Wi-Fi lock while HttpHelper opens the connection and streams the
 * body through a ProgressListener. Cancel requests arrive on the main thread in onStartCommand.
 * They use downloadUri and timestamp to match the running download, then set both the service's
 * cancelled flag and the listener's flag.
 */
package com.mivorio.dev396765.app392115;

public class FileDownloader extends android.app.IntentService {
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread in
     * onHandleIntent, so it is volatile.
     */
    private volatile boolean cancelled;
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Together with downloadUri, identifies the download in progress so that CANCEL requests can
     * be matched against it.
     */
    private volatile long timestamp;
    private volatile String downloadUri;
    /**
     * Kept as a field so that onStartCommand and onDestroy can flag the running download's
     * listener.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or an existing file when overwrite is off. Returns null
     * for a null URI or path, and after sending ERROR for any IOException. An
     * IllegalArgumentException from filename guessing is not caught here.
     */
    private java.io.File downloadFile(String fromUri, String toPath, String acceptHeader,
                                      java.util.Collection<String> unacceptableMimeTypes, boolean overwite,
                                      android.content.Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        java.io.File downloadFile = new java.io.File(toPath);
        if (downloadFile.isDirectory()) {
            String filename = android.webkit.URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(
                    getString(R.string.unable_to_determine_filename));
            }
            downloadFile = new java.io.File(downloadFile, filename);
        }
        // An existing file is returned without a request or a DOWNLOADING broadcast, and
        // onHandleIntent then still reports DOWNLOADED.
        if (!overwite && downloadFile.exists()) {
            return downloadFile;
        }
        android.net.wifi.WifiManager.WifiLock wifiLock = ((android.net.wifi.WifiManager)
                getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE))
                .createWifiLock(android.net.wifi.WifiManager.WIFI_MODE_FULL,
                        "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // The lock is not reference-counted, so the single release in finally frees it
                // however many acquires happened.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquiring fails, the error is logged and the download continues without
                    // the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ignored) {
                    ignored.printStackTrace();
                }
            }
            String absolutePath = downloadFile.getAbsolutePath();
            android.content.Intent intent = new android.content.Intent();
            intent.setAction("com.mivorio.dev396765.app392115.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                // The caller's extras are copied first so receivers can match the broadcast to
                // their request. FROM_URI and TO_PATH are put afterward and replace any same-named
                // originals, with TO_PATH set to the resolved absolute path.
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev396765.app392115.extra.TO_PATH", absolutePath);
            broadcastManager.sendBroadcast(intent);
            // The listener is published through the field before the connection opens, so a cancel
            // arriving during the transfer can reach it.
            progressListener = new ProgressListener(fromUri, new android.content.Intent(originalIntent));
            ProgressListener listener = progressListener;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            java.net.HttpURLConnection connection =
                    HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // The content type is checked before any body is read. A match throws
                // FileNotFoundException, an IOException, so the catch below turns it into an ERROR
                // broadcast.
                if (unacceptableMimeTypes != null
                        && HttpHelper.isContentTypeIn(connection, unacceptableMimeTypes)) {
                    throw new java.io.FileNotFoundException("Unacceptable content-type.");
                }
                HttpHelper.downloadToFile(connection, downloadFile, listener);
            }
            return downloadFile;
        } catch (java.io.IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            // The lock is released only if held, since acquire may have failed or been skipped.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Only FROM_URI is added on top of the copied extras. Cancellation carries no path.
     */
    private void sendCancelled(String fromUri, android.content.Intent originalIntent) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.mivorio.dev396765.app392115.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message comes from an exception's getMessage in downloadFile and may be null.
     */
    private void sendError(String fromUri, String message,
                           android.content.Intent originalIntent) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.mivorio.dev396765.app392115.FileDownloader.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every sender uses this manager, so it must exist before the first intent is handled,
        // which onCreate guarantees.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service also flags the listener, so a running transfer sees the cancel at
        // its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(android.content.Intent extras) {
        // CANCEL requests are acted on immediately in onStartCommand. When the same intent later
        // reaches the queue, it is ignored here.
        if ("com.mivorio.dev396765.app392115.FileDownloader.action.CANCEL".equals(extras.getAction())) {
            return;
        }
        downloadUri = extras.getStringExtra("com.mivorio.dev396765.app392115.extra.FROM_URI");
        timestamp = extras.getLongExtra("com.mivorio.dev396765.app392115.extra.TIMESTAMP", 0);
        String toPath = extras.getStringExtra("com.mivorio.dev396765.app392115.extra.TO_PATH");
        String acceptHeader = extras.getStringExtra("com.mivorio.dev396765.app392115.extra.ACCEPT_HEADER");
        java.util.ArrayList<String> unacceptableMimeTypes = extras.getStringArrayListExtra("com.mivorio.dev396765.app392115.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = extras.getBooleanExtra("com.mivorio.dev396765.app392115.extra.OVERWRITE", true);
        // Missing parameters are reported as ERROR before any network work starts.
        if (downloadUri == null || toPath == null) {
            sendError(downloadUri, getString(R.string.error_invalid_parameters), extras);
            return;
        }
        java.io.File file =
                downloadFile(downloadUri,
                        toPath,
                        acceptHeader,
                        unacceptableMimeTypes,
                        overwrite,
                        extras);
        // Cancellation wins over the result, so a download that returned a file after being
        // cancelled is reported as CANCELLED. A null file without cancellation sends nothing here,
        // because downloadFile has already sent ERROR.
        if (cancelled) {
            sendCancelled(downloadUri, extras);
        } else if (file != null) {
            String fromUri = downloadUri;
            String toPathValue = file.getAbsolutePath();
            android.content.Intent intent = new android.content.Intent();
            intent.setAction("com.mivorio.dev396765.app392115.FileDownloader.broadcast.DOWNLOADED");
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            if (extras != null) {
                intent.putExtras(extras.getExtras());
            }
            intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev396765.app392115.extra.TO_PATH", toPathValue);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(
                    "com.mivorio.dev396765.app392115.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev396765.app392115.extra.TIMESTAMP", 0);
                // A missing timestamp (0) on either side always passes. Otherwise the cancel must
                // not be older than the download: if the download started with 1000, a cancel
                // stamped 900 is ignored, while 1000 or 1200 is accepted.
                boolean timestampOk = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null FROM_URI cancels whatever is running. An empty string never matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(downloadUri) && timestampOk)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // CANCELLED is sent here with the cancel intent's extras. onHandleIntent sends
                    // another once downloadFile returns, so receivers may see two.
                    sendCancelled(downloadUri, intent);
                    stopSelf();
                }
            }
        }
        // The super call still queues the intent, which onHandleIntent then skips.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * One instance is created per download. It turns transfer callbacks into PROGRESS broadcasts
     * and carries the cancel flag back to the download code.
     */
    final class ProgressListener implements HttpHelper.DownloadListener {
        private String fromUri;
        boolean cancelled;
        private android.content.Intent originalIntent;
        private long totalBytes;

        ProgressListener(String fromUri,
                         android.content.Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // Progress is reported every 5% of the total size, but at least 2 MiB apart.
        @Override
        public final int getProgressInterval() {
            // For example, 100 MiB gives a 5 MiB interval, 10 MiB gives 0.5 MiB raised to 2 MiB,
            // and an unknown size of 0 gives 2 MiB.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // No PROGRESS broadcast is sent once cancelled, but the flag is still returned.
            if (!cancelled) {
                String fromUri = ProgressListener.this.fromUri;
                long totalBytes = ProgressListener.this.totalBytes;
                android.content.Intent originalIntent = ProgressListener.this.originalIntent;
                android.content.Intent intent = new android.content.Intent();
                intent.setAction("com.mivorio.dev396765.app392115.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev396765.app392115.extra.PROGRESS_BYTES", downloadedBytes);
                intent.putExtra("com.mivorio.dev396765.app392115.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // True tells the caller that the download has been cancelled.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called, totalBytes is 0, so PROGRESS reports a total of 0 and the
            // interval stays at 2 MiB.
            this.totalBytes = totalBytes;
        }
    }
}
