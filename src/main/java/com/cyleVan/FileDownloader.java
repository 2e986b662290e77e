/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage as a local broadcast: DOWNLOADING, then PROGRESS, then DOWNLOADED, CANCELLED or ERROR. A
 * request names a source URI and a target file or folder. downloadFile resolves the target, holds
 * a Wi-Fi lock and hands the transfer to Downloader with a ProgressBroadcaster as its listener.
 * Cancel requests are matched on the main thread in onStartCommand against the running download's
 * fromUri and timestamp. They set flags that the worker and the listener read, which is why those
 * fields are volatile.
 */
package com.cyleVan;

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

/**
 * A service that downloads files and broadcasts its progress and results locally
 */
public class FileDownloader extends IntentService {

    /**
     * These hold the URI and timestamp of the download now running. The worker writes them in
     * onHandleIntent, and onStartCommand reads them on the main thread to match cancel requests.
     */
    private volatile String fromUri = null;
    private volatile long timestamp = 0;
    /**
     * Set by a matching cancel or by onDestroy, and cleared at the start of each new download
     * request.
     */
    private volatile boolean cancelled;
    /**
     * Listener of the current download, replaced for each request. The cancel paths also set its
     * own flag, so the running transfer sees the stop through publishProgress.
     */
    volatile ProgressBroadcaster progressListener;
    LocalBroadcastManager broadcastManager;

    /**
     * Constructor names the worker thread
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Executes when service is first started and creates local broadcast manager
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Must exist before any broadcast method runs, since each one sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service flags both the service and the running listener, so a download in
        // progress is told to stop at its next publishProgress call.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.cyleVan.FileDownloader.action.CANCEL")) {
                final String incomingUri = intent.getStringExtra("com.cyleVan.extra.FROM_URI");

                // A cancel request older than the download we're working on is ignored.
                long incomingTimestamp = intent.getLongExtra("com.cyleVan.extra.TIMESTAMP", 0);
                boolean timestampOk = true;
                // A zero timestamp on either side skips the age check. For example, an incoming
                // 100 against a running 200 is too old and is ignored, while 200 against 100
                // passes.
                if (incomingTimestamp != 0 && timestamp != 0 && incomingTimestamp < timestamp)
                    timestampOk = false;

                // A null URI cancels whatever is running, and an empty URI never matches. The
                // worker broadcasts the cancel with the running download's URI once it stops, and
                // then goes on with the downloads queued behind it.
                if (incomingUri == null || (incomingUri.length() > 0 && incomingUri.equals(fromUri) && timestampOk)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                }
            }
        }

        // Cancel intents are passed on as well, so they are queued and reach onHandleIntent, which
        // returns at once for them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * {@inheritDoc}
     * Handles incoming download requests
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A cancel was handled in onStartCommand; it only ends its start here.
        if ("com.cyleVan.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // A cancel of the download before this one does not carry over.
        cancelled = false;
        // Stored in fields rather than locals so that onStartCommand can match later cancels
        // against this request.
        fromUri = intent.getStringExtra("com.cyleVan.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.cyleVan.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.cyleVan.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.cyleVan.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable_mime_types = intent.getStringArrayListExtra("com.cyleVan.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is downloaded again unless the request
        // says otherwise.
        boolean overwrite = intent.getBooleanExtra("com.cyleVan.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null)
        {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptable_mime_types, overwrite, intent);

        // Cancel is checked first, so a stopped transfer reports CANCELLED even if a file was
        // returned. A null file with no cancel means downloadFile already broadcast ERROR, so
        // nothing more is sent.
        if (cancelled)
        {
            broadcastCancelled(fromUri, intent);
        }
        else if (downloadedFile != null)
        {
            broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    /**
     * @param fromUri The URI of the file that we want to download
     * @param toPath The folder or path at which the file should be downloaded
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptable_mime_types, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null)
            return null;

        File downloadedFile = new File(toPath);
        // A folder target gets a file name guessed from the URI; any other path is used as the
        // file itself.
        if (downloadedFile.isDirectory())
        {
            final String parsedFileName = URLUtil.guessFileName(fromUri, null, null);

            if (parsedFileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            // Place the file in that folder under a name guessed from the URI
            downloadedFile = new File(downloadedFile, parsedFileName);
        }

        // With overwrite off, an existing file is returned without any network call, and
        // onHandleIntent reports it as DOWNLOADED.
        if (overwrite == false && downloadedFile.exists())
            return downloadedFile;

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ueo) {
                    // A failed acquire is only logged, and the download goes on without the lock.
                    ueo.printStackTrace();
                }
            }
            String absoluteFilename = downloadedFile.getAbsolutePath();

            // Notify listeners that we're starting a download for the given file path
            broadcastDownloading(fromUri, absoluteFilename, intent);

            // The listener gets its own copy of the request, so its progress broadcasts carry the
            // request's extras.
            progressListener = new ProgressBroadcaster(fromUri, new Intent(intent));
            Downloader.download(fromUri, downloadedFile, acceptHeader, unacceptable_mime_types, progressListener);
            return downloadedFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            return null;
        } finally {
            // Released only if held, since the acquire may have failed.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent incomingIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cyleVan.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras are copied first and then FROM_URI and TO_PATH are written over them, so
        // the outgoing values win over any same-named extras in the request.
        if (incomingIntent != null)
            broadcastIntent.putExtras(incomingIntent.getExtras());
        broadcastIntent.putExtra("com.cyleVan.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.cyleVan.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent incomingIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cyleVan.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (incomingIntent != null)
            broadcastIntent.putExtras(incomingIntent.getExtras());
        broadcastIntent.putExtra("com.cyleVan.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.cyleVan.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri, Intent incomingIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cyleVan.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A request may carry no extras at all
        if (incomingIntent != null && incomingIntent.getExtras() != null)
            broadcastIntent.putExtras(incomingIntent.getExtras());
        broadcastIntent.putExtra("com.cyleVan.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMsg, Intent incomingIntent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cyleVan.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A request may carry no extras at all
        if (incomingIntent != null && incomingIntent.getExtras() != null)
            broadcastIntent.putExtras(incomingIntent.getExtras());
        broadcastIntent.putExtra("com.cyleVan.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.cyleVan.extra.ERROR_MESSAGE", errorMsg);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final class ProgressBroadcaster implements Downloader.DownloadListener {

        private String fromUri;
        private Intent intent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressBroadcaster(String from, Intent intent) {
            this.fromUri = from;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total size, but at least 2 MiB. A 100 MiB total gives 5 MiB, 10
            // MiB gives 2 MiB, and 0 before setTotalBytes gives 2 MiB.
            return Math.max((int)(0.05 * totalBytes), 2048 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean publishProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }
            // Returns the cancel flag; once it is true, no more progress is broadcast.
            return cancelled;
        }
    }

    private void broadcastProgress(final String fromUri, long progressBytes, long totalBytes, Intent incomingIntent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cyleVan.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (incomingIntent != null)
            broadcastIntent.putExtras(incomingIntent.getExtras());
        broadcastIntent.putExtra("com.cyleVan.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.cyleVan.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.cyleVan.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
