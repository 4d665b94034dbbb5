/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * through broadcasts. It sends DOWNLOADING at the start, then DOWNLOADED, ERROR or CANCELLED, and
 * has a helper for PROGRESS. onHandleIntent reads the extras and calls downloadFile, which
 * resolves the target path, holds a Wi-Fi lock and fetches through HttpHelper. onStartCommand
 * handles a CANCEL intent at once on the main thread by setting cancelled and flagging the current
 * progressListener. That is why currentUri and cancelled are volatile.
 */
package com.dalvitix.dev1.radio9jastar;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * URI of the download in progress. The worker thread writes it, and onStartCommand compares
     * CANCEL requests against it on the main thread.
     */
    private volatile String currentUri;
    /**
     * Set by a matching CANCEL or by onDestroy. onHandleIntent checks it after downloadFile
     * returns to choose the CANCELLED broadcast.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download, so a cancel flags the listener of the transfer currently
     * running.
     */
    DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    private File downloadFile(
            String fromUri,
            String toPath,
            String accept,
            Collection unacceptableMimeTypes,
            boolean overwrite) {
        WifiManager.WifiLock lock = null;
        File file = null;

        if (fromUri != null && toPath != null) {
            File outputFile = new File(toPath);
            if (outputFile.isDirectory()) {
                String newFileName = URLUtil.guessFileName(fromUri, null, null);
                if (newFileName == null) {
                    // Thrown before the try block, so it is not turned into an ERROR broadcast and
                    // propagates out of onHandleIntent.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                outputFile = new File(outputFile, newFileName);
            }
            if (overwrite || !outputFile.exists()) {
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (lock != null) {
                        // Not reference counted, so the single release in finally frees the lock
                        // in one call.
                        lock.setReferenceCounted(false);
                        try {
                            lock.acquire();
                        } catch (UnsupportedOperationException exc) {
                            exc.printStackTrace();
                        }
                    }
                    // Broadcasts the resolved absolute path so that receivers know the final file
                    // name before any data arrives.
                    String filePath = outputFile.getAbsolutePath();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dalvitix.dev1.radio9jastar.FileDownloader.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dalvitix.dev1.radio9jastar.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.dalvitix.dev1.radio9jastar.extra.TO_PATH", filePath);
                    sendBroadcast(broadcastIntent);
                    progressListener = new DownloadProgressListener(this, fromUri);
                    if (fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = HttpHelper.openConnection(fromUri, accept, null, 30000, 60000);
                    if (connection != null) {
                        // A forbidden content type is raised as FileNotFoundException, which is an
                        // IOException. It therefore takes the same ERROR path and leaves file
                        // null.
                        if (unacceptableMimeTypes != null
                                && HttpHelper.hasContentType(connection, unacceptableMimeTypes)) {
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        HttpHelper.download(connection, outputFile, progressListener);
                    }
                    file = outputFile;
                } catch (IOException exc) {
                    exc.printStackTrace();
                    broadcastError(fromUri, exc.getMessage());
                } finally {
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }
                }
            } else {
                // The existing file is kept as it is when overwrite is false, and no DOWNLOADING
                // broadcast is sent.
                file = outputFile;
            }
        }
        return file;
    }
    private void broadcastCancelled(String fromUri) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvitix.dev1.radio9jastar.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.putExtra("com.dalvitix.dev1.radio9jastar.extra.FROM_URI", fromUri);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvitix.dev1.radio9jastar.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvitix.dev1.radio9jastar.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.dalvitix.dev1.radio9jastar.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Package-private, unlike the other broadcast helpers, so other classes in the package can
     * report byte progress for fromUri.
     */
    final void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvitix.dev1.radio9jastar.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvitix.dev1.radio9jastar.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.dalvitix.dev1.radio9jastar.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.dalvitix.dev1.radio9jastar.extra.TOTAL_BYTES", totalBytes);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // Flags the running download's listener when the service is torn down. If downloadFile
        // still returns, onHandleIntent sees cancelled and sends CANCELLED.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelRequested = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; queued here, it does nothing.
        if ("com.dalvitix.dev1.radio9jastar.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        currentUri = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.extra.FROM_URI");
        String toExternalPath = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.extra.TO_PATH");
        String accept = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.dalvitix.dev1.radio9jastar.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is missing.
        boolean overwriteExisting = intent.getBooleanExtra("com.dalvitix.dev1.radio9jastar.extra.OVERWRITE", true);
        File downloadedFile;

        // Both extras are required. A missing one is reported as ERROR without any network access.
        if (currentUri == null || toExternalPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters));
        } else {
            downloadedFile = downloadFile(currentUri,
                    toExternalPath,
                    accept,
                    unacceptableMimeTypes,
                    overwriteExisting);
            // Cancellation is checked first, so a file returned after a cancel is not announced as
            // DOWNLOADED. When the file is null and there was no cancel, downloadFile has already
            // sent any ERROR.
            if (cancelled) {
                broadcastCancelled(currentUri);
            } else if (downloadedFile != null) {
                boolean autoplay = intent.getBooleanExtra("com.dalvitix.dev1.radio9jastar.extra.AUTOPLAY", false);
                String fromUri = currentUri;
                String filePath = downloadedFile.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dalvitix.dev1.radio9jastar.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.dalvitix.dev1.radio9jastar.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.dalvitix.dev1.radio9jastar.extra.TO_PATH", filePath);
                broadcastIntent.putExtra("com.dalvitix.dev1.radio9jastar.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcastIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.dalvitix.dev1.radio9jastar.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.extra.FROM_URI");
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri))) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelRequested = true;
                    }
                    // Receivers can get CANCELLED here and again from onHandleIntent once
                    // downloadFile returns.
                    broadcastCancelled(currentUri);
                    stopSelf();
                }
            }
        }

        // Every intent, even a CANCEL, is still passed on and queued, and onHandleIntent discards
        // the CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
