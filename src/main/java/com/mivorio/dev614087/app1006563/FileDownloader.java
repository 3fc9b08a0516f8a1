/*
 * Downloads one file per queued request on the IntentService worker thread and reports each stage
 * through local broadcasts that copy the request's extras. onHandleIntent reads the request,
 * stores its URI and timestamp in volatile fields, and calls downloadFile, which picks the target
 * file, holds a Wi-Fi lock, announces DOWNLOADING and runs DownloadHelper with a listener that
 * broadcasts PROGRESS. Cancel requests are matched in onStartCommand on the main thread, so they
 * can reach a download already running; a match sets the cancelled flags and stops the service.
 * Afterwards onHandleIntent sends CANCELLED or DOWNLOADED, and bad input or I/O failures send
 * ERROR.
 */
package com.mivorio.dev614087.app1006563;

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

public class FileDownloader extends
        IntentService
{
    /**
     * Assigned in onCreate; every send method relies on it being set first.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Timestamp of the request being handled, 0 when the request carried none; read by
     * onStartCommand to judge whether a cancel applies.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    /**
     * Listener of the current download, kept in a field so the main thread can flag it cancelled
     * during onStartCommand or onDestroy.
     */
    DownloadProgressListener listener;
    /**
     * Written on the main thread and read on the worker thread after downloadFile returns, hence
     * volatile.
     */
    private volatile boolean cancelled;

    /**
     * Requests with this action never start a download; onStartCommand acts on them immediately.
     */
    static final String ACTION_CANCEL = "com.mivorio.dev614087.app1006563.FileDownloader.action.CANCEL";

    /**
     * Each broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT and carries the
     * request's extras plus EXTRA_FROM_URI.
     */
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev614087.app1006563.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev614087.app1006563.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev614087.app1006563.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.mivorio.dev614087.app1006563.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev614087.app1006563.FileDownloader.broadcast.PROGRESS";

    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev614087.app1006563.extra.ERROR_MESSAGE";
    static final String EXTRA_FROM_URI = "com.mivorio.dev614087.app1006563.extra.FROM_URI";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev614087.app1006563.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev614087.app1006563.extra.TOTAL_BYTES";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev614087.app1006563.extra.TO_PATH";

    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev614087.app1006563.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev614087.app1006563.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev614087.app1006563.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * A value of 0, also the default when absent, makes a cancel match regardless of timestamps.
     */
    static final String EXTRA_TIMESTAMP = "com.mivorio.dev614087.app1006563.extra.TIMESTAMP";

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the existing target when overwrite is false, otherwise the file after DownloadHelper
     * returns; returns null for a null input or after an IOException has been broadcast as ERROR.
     * Throws when no file name can be derived for a directory target.
     */
    private File downloadFile(String fromUri,
                              String toPath,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite,
                              Intent passThrough) {
        File toFile = null;
        if (fromUri == null || toPath == null) return null;

        File toPathFile = new File(toPath);
        // A directory target gets a name guessed from the URI; any other path is used as the file
        // itself.
        if (toPathFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            toFile = new File(toPathFile, fileName);
        } else {
            toFile = toPathFile;
        }

        // An existing file is returned without a Wi-Fi lock or any DOWNLOADING or PROGRESS
        // broadcast.
        if (!overwrite && toFile.exists()) return toFile;

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The lock is not reference counted, so the single release in the finally block frees it;
        // a failed acquire is only logged and the download still proceeds.
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            try {
                String toAbsolutePath = toFile.getAbsolutePath();
                Intent b = new Intent();
                b.setAction(BROADCAST_DOWNLOADING);
                b.addCategory(Intent.CATEGORY_DEFAULT);
                // Request extras go in first so the URI and path extras written afterwards replace
                // any same-named keys.
                if (passThrough != null) b.putExtras(passThrough.getExtras());
                b.putExtra(EXTRA_FROM_URI, fromUri);
                b.putExtra(EXTRA_TO_PATH, toAbsolutePath);
                broadcastManager.sendBroadcast(b);

                // A fresh listener per download gets a copy of the request intent for its PROGRESS
                // extras.
                listener = new DownloadProgressListener(fromUri, new Intent(passThrough));

                DownloadHelper.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
                return toFile;
            } catch (IOException e) {
                e.printStackTrace();
                sendError(fromUri, e.getMessage(), passThrough);
            }
        } finally {
            // Runs on every exit path, including a return and a thrown exception.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }

        return null;
    }

    private void sendCancelled(String fromUri, Intent passThrough) {
        Intent b = new Intent();
        b.setAction(BROADCAST_CANCELLED);
        b.addCategory(Intent.CATEGORY_DEFAULT);
        if (passThrough != null) b.putExtras(passThrough);
        b.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(b);
    }

    private void sendError(String fromUri, String message, Intent passThrough) {
        Intent b = new Intent();
        b.setAction(BROADCAST_ERROR);
        b.addCategory(Intent.CATEGORY_DEFAULT);
        if (passThrough != null) b.putExtras(passThrough);
        b.putExtra(EXTRA_FROM_URI, fromUri);
        b.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(b);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent is handled, so broadcasts always have a manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running listener so its next progress callback returns true.
        cancelled = true;
        if (listener != null) listener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A cancel request was handled in onStartCommand; it is queued here only to keep the start ids in step.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Kept in fields so a cancel arriving on the main thread can compare against this request.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the result, so a cancelled download reports CANCELLED even if a file
            // was returned.
            if (cancelled) {
                sendCancelled(fromUri, intent);
                return;
            }

            if (result != null)
            {
                String toAbsolutePath = result.getAbsolutePath();
                Intent b = new Intent();
                b.setAction(BROADCAST_DOWNLOADED);
                b.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) b.putExtras(intent.getExtras());
                b.putExtra(EXTRA_FROM_URI, fromUri);
                b.putExtra(EXTRA_TO_PATH, toAbsolutePath);
                broadcastManager.sendBroadcast(b);
            }
        }
        else sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // a cancel request older than the running download does not apply to it
                boolean match = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is running. Otherwise the URI must be non-empty,
                // equal the running one and pass the timestamp test: with a running timestamp of
                // 200, a cancel stamped 150 is ignored while 250 or 0 cancels.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && match)) {
                    cancelled = true;
                    if (listener != null) listener.cancelled = true;
                    // Reports the running URI, not the one in the cancel intent.
                    sendCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Every intent, cancel ones included, is still queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * DownloadHelper supplies the total through setTotalBytes, sizes its buffer with getBufferSize
     * and receives the cancelled flag from each onProgress call.
     */
    final class DownloadProgressListener implements DownloadHelper.ProgressListener {
        private Intent intent;
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total but at least 2 MiB and at most 8 MiB. A 100,000,000-byte
            // total gives 5,000,000 bytes; a 10,000,000-byte total gives 500,000, so 2 MiB is used;
            // a 1 GiB total gets 8 MiB. An unknown or zero total also gets 2 MiB.
            int dynamicSize = (int)(totalBytes * 0.05);
            return Math.min(Math.max(dynamicSize, 1024 * 1024 * 2), 1024 * 1024 * 8); // 2MB to 8MB
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, PROGRESS broadcasts stop while the flag keeps being returned.
            if (!cancelled) {
                Intent b = new Intent();
                b.setAction(BROADCAST_PROGRESS);
                b.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) b.putExtras(intent.getExtras());
                b.putExtra(EXTRA_FROM_URI, fromUri);
                b.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                b.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(b);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called the total stays 0, so earlier PROGRESS broadcasts report a
            // total of 0.
            this.totalBytes = totalBytes;
        }
    }
}
