/*
 * Runs a bound and started Android service that keeps a map of audio download entries and forwards
 * every CacheStore call to it, falling back to empty values once the map is dropped. Downloads,
 * cache saves and cache loads are handed to the FileDownloader, AudioCacheSaver and
 * AudioCacheLoader services through startService. Their result broadcasts come back through three
 * inner receivers registered in onCreate. Those receivers update entry status and resend app-level
 * AudioCache broadcasts. The saving, loading, loadedFilename and pendingFilename fields order a
 * switch of cache file: the current file is saved first, and the pending one is loaded once the
 * saver reports.
 */
package com.dalvitix.dev1.radio9jastar;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service
                               implements CacheStore
{

    /**
     * Receives FileDownloader broadcasts. It is null until onCreate registers it and is set back
     * to null in onDestroy, and the null check in onCreate keeps it from being registered twice.
     */
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;

    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    /**
     * Set by saveCache and cleared by the saver receiver or onDestroy. savingFilename is matched
     * against the FILENAME extra of saver broadcasts, so replies about any other file are ignored.
     */
    boolean saving;
    String savingFilename;

    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Mirrors the saving pair for AudioCacheLoader: loadCache sets it, and the loader receiver or
     * onDestroy clears it.
     */
    boolean loading;
    String loadingFilename;

    CacheListener listener;

    /**
     * loadedFilename is set only when the loader reports LOADED, and empty means no file has been
     * loaded yet. pendingFilename holds a file that waits for the current save to finish before it
     * is loaded.
     */
    String loadedFilename = "";
    String pendingFilename = "";

    /**
     * Starts as an empty map. It is replaced by the parcel from a LOADED broadcast and set to null
     * in onDestroy, which is why the forwarding methods below check for null.
     */
    CacheStore cache = new AudioCacheMap();

    /**
     * Sends the whole map, cast to AudioCacheMap, together with the target name to
     * AudioCacheSaver. It does nothing for a null or empty name, for a null map, or when a save of
     * that same name is already running. A save under a different name is still started and
     * overwrites savingFilename, so the saver's replies about the earlier name are then dropped.
     */
    private void saveCache(final String filename) {
        if ((filename == null) || (filename.length() <= 0) || (cache == null))
            return;
        if (filename.equals(savingFilename)) {
            return;
        } else {
            final Intent intent = new Intent(this, AudioCacheSaver.class);

            intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.FILENAME", filename);

            // The flags are set before startService because the reply arrives later as a broadcast
            // and is accepted only if savingFilename already matches.
            saving = true;
            savingFilename = filename;

            startService(intent);
        }
    }

    /**
     * Like the other CacheStore overrides here, this forwards to the map. When onDestroy has
     * dropped the map, it returns the neutral value: an empty item, "", false or NONE, or it does
     * nothing.
     */
    @Override
    public final CacheItem getItem(final String path) {
        return cache != null ? cache.getItem(path) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    private final Handler handler = new Handler();

    /**
     * The three-argument registerReceiver with RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU)
     * and limits delivery to this app's own broadcasts. Older versions use the two-argument form.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver,
                                     final IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setSize(final String path, final int size) {
        if (cache != null)
            cache.setSize(path, size);
    }

    @Override
    public final void setItem(final String path,
                              final int size,
                              final CacheStatus status)
    {
        if (cache != null)
            cache.setItem(path, size, status);
    }

    @Override
    public final void setStatus(final String path, final CacheStatus status) {
        if (cache != null)
            cache.setStatus(path, status);
    }

    @Override
    public final void setPath(final String path, final String targetPath) {
        if (cache != null)
            cache.setPath(path, targetPath);
    }

    /**
     * Resends a finished download to app listeners with the source URL, the file path and the
     * autoplay flag the downloader echoed back.
     */
    final void broadcastDownloaded(final String fromUri,
                                   final String toPath,
                                   final boolean autoplay)
    {
        Intent intent = new Intent();

        intent.setAction(
            "com.dalvitix.dev1.radio9jastar.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.TO_PATH", toPath);
        intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    @Override
    public final void setCached(final String path, final boolean cached) {
        if (cache != null)
            cache.setCached(path, cached);
    }

    /**
     * Returns true when the file is already cached and an ALREADY_IN_CACHE broadcast was sent, or
     * when a FileDownloader request was started. It returns false for a null map, an empty URL or
     * no network. For example, with overwrite false, a cached entry and its file present, the
     * status becomes READY and the method returns without downloading. If the file is gone, it
     * falls through and downloads again.
     */
    public final boolean download(final String downloadUrl,
                                  final boolean overwrite,
                                  final boolean autoplay)
    {
        if (cache == null)
            return false;
        if ((downloadUrl == null) || (downloadUrl.length() <= 0))
            return false;
        // overwrite true skips this whole check, so even a present file is fetched again.
        if (!overwrite && cache.isCached(downloadUrl)) {
            final String filePath = cache.getFilePath(downloadUrl);
            final File   f = new File(filePath);
            if (f.exists()) {
                cache.setStatus(downloadUrl, CacheStatus.READY);

                Intent intent = new Intent();

                intent.setAction(
                    "com.dalvitix.dev1.radio9jastar.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.FROM_URI", downloadUrl);
                intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.TO_PATH", filePath);
                intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.AUTOPLAY", autoplay);

                sendBroadcast(intent);

                return true;
            }
        }
        // Without network the entry is left as it was and false is returned. Nothing is queued for
        // later.
        if (NetworkUtil.isAvailable()) {
            // The entry becomes QUEUED here. It turns DOWNLOADING only when the downloader's
            // DOWNLOADING broadcast reaches FileDownloaderReceiver.
            cache.setStatus(downloadUrl, CacheStatus.QUEUED);

            (new File(cache.getCacheDirPath())).mkdirs();

            // The entry's target path is recorded before the file path is read for the TO_PATH
            // extra.
            String targetPath = cache.getTargetPath(downloadUrl);
            cache.setPath(downloadUrl, targetPath);

            final Intent intent = new Intent(this, FileDownloader.class);

            intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.FROM_URI", downloadUrl);
            intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.TO_PATH",
                            cache.getFilePath(downloadUrl));
            intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.ACCEPT_HEADER",
                            "audio/*");
            intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.AUTOPLAY", autoplay);
            // The overwrite argument only decides whether the cache check above is skipped. The
            // downloader always receives false here.
            intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.OVERWRITE", false);
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra("com.dalvitix.dev1.radio9jastar.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
            startService(intent);

            return true;
        } else
            return false;
    }

    /**
     * Sends a bare ERROR with an empty FILE and no ERROR_MESSAGE. broadcastErrorMessage and
     * broadcastFileError use the same action, so listeners can tell the three apart only by their
     * extras.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.dalvitix.dev1.radio9jastar.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, so a receiver must map the string back to a
     * CacheStatus.
     */
    final void broadcastStatusChange(final String filename,
                                     final CacheStatus status)
    {
        Intent intent = new Intent();

        intent.setAction(
            "com.dalvitix.dev1.radio9jastar.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.STATUS", status.name());
        intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.FILE", filename);
        sendBroadcast(intent);
    }

    /**
     * Tells app listeners that a download has actually begun, using the URL and path from the
     * downloader's broadcast.
     */
    final void broadcastDownloading(final String fromUri,
                                    final String toPath)
    {
        final Intent intent = new Intent();

        intent.setAction(
            "com.dalvitix.dev1.radio9jastar.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.TO_PATH", toPath);

        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(final String path) {
        return (cache != null) ? cache.contains(path) : false;
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as the download broadcasts, so one listener can
     * handle both kinds.
     */
    final void broadcastDeleted(final String fromUri,
                                final String toPath)
    {
        final Intent intent = new Intent();

        intent.setAction("com.dalvitix.dev1.radio9jastar.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    @Override
    public final boolean isCached(final String path) {
        return (cache != null) ? cache.isCached(path) : false;
    }

    @Override
    public final CacheStatus getStatus(final String path) {
        return cache != null ? cache.getStatus(path) : CacheStatus.NONE;
    }

    /**
     * Here FILE carries the entry path, which FileDownloaderReceiver fills with the download URL,
     * alongside the downloader's error text.
     */
    final void broadcastErrorMessage(final String path, final String message) {
        Intent intent = new Intent();

        intent.setAction("com.dalvitix.dev1.radio9jastar.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.FILE", path);
        sendBroadcast(intent);
    }

    @Override
    public final String getFilePath(final String path) {
        return cache != null ? cache.getFilePath(path) : "";
    }

    @Override
    public final String getFileName(final String downloadUrl) {
        return cache != null ? cache.getFileName(downloadUrl) : "";
    }

    @Override
    public final String getTargetPath(final String path) {
        return cache != null ? cache.getTargetPath(path) : "";
    }

    /**
     * Sends only the file name to AudioCacheLoader, and the map comes back later in the LOADED
     * broadcast. It skips a null or empty name, a null map, or a load of the same file that is
     * already running. A pending request for this same file is cleared so the saver receiver does
     * not start it a second time.
     */
    final void loadCache(final String filename) {
        if ((filename == null) || (filename.length() <= 0) || (cache == null))
            return;
        if (filename.equals(loadingFilename)) {
            return;
        } else {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.FILENAME", filename);
            loading = true;
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    /**
     * Handles three cases. If nothing is loaded yet, the file is loaded directly. If a different
     * file is loaded, for example a.dat while b.dat is requested, pending becomes b.dat and a.dat
     * is saved, and the saver receiver loads b.dat once it reports. Asking again for the file
     * already loaded clears any queued switch.
     */
    public final void requestLoad(final String filename) {
        if ((filename == null) || (filename.length() <= 0))
            return;
        if ((loadedFilename == null) || (loadedFilename.length() == 0))
            loadCache(filename);
        else if (!filename.equals(loadedFilename)) {
            // save the current cache first; the pending one is loaded once saving ends
            pendingFilename = filename;
            saveCache(loadedFilename);
        } else
            pendingFilename = ""; // don't load anything even if it's pending
    }

    /**
     * A cancel is sent only when the status is DOWNLOADING, so an entry still QUEUED is not
     * cancelled. The CANCELLED status is set later by FileDownloaderReceiver when the downloader
     * reports.
     */
    public final void cancelDownload(final String downloadUrl) {
        if ((cache == null) || (downloadUrl == null) || (downloadUrl.length() <= 0))
            return;
        final CacheStatus status = cache.getStatus(downloadUrl);
        if (status == CacheStatus.DOWNLOADING) {
            Intent intent = new Intent("com.dalvitix.dev1.radio9jastar.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
            intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.FROM_URI", downloadUrl);
            startService(intent);
        }
    }

    /**
     * Returns false for bad input, for no network, or for an entry that is not cached. It returns
     * true in three cases: when the entry has no file path (nothing changes), when the background
     * delete was started, or when the file was already missing.
     */
    public final boolean deleteCachedFile(final String downloadUrl) {
        if ((cache == null) || (downloadUrl == null) || (downloadUrl.length() <= 0))
            return false;
        if (!NetworkUtil.isAvailable())
            return false;
        if (!cache.isCached(downloadUrl))
            return false;

        final String filePath = cache.getFilePath(downloadUrl);
        final File   f = ((filePath == null) || (filePath.length() <= 0) ? null : new File(filePath));

        if (f == null)
            return true;
        // The delete runs in a background task, and DeleteCallback receives this service, the URL
        // and the path for handling the result.
        if (f.exists())
            (new DeleteFileTask(new DeleteCallback(this, downloadUrl, filePath))).execute(filePath);
        else {
            // With no file on disk, only the entry is reset: it is marked not cached and READY,
            // which lets download fetch it again.
            cache.setCached(downloadUrl, false);
            cache.setStatus(downloadUrl, CacheStatus.READY);
        }
        return true;
    }

    /**
     * The SAVED, LOADED and CANCELLED broadcasts carry only the cache file name, which matches
     * what the saver and loader reported.
     */
    final void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev1.radio9jastar.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev1.radio9jastar.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev1.radio9jastar.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Sends ERROR with the file name but no ERROR_MESSAGE.
     */
    final void broadcastFileError(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev1.radio9jastar.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev1.radio9jastar.extra.FILE", filename);
        sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service instance.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder(this);
    }

    /**
     * A null map, or the shared AudioCacheMap.EMPTY, is replaced with a fresh map so that entries
     * are never written into the shared instance. Each receiver is registered only while its field
     * is null. The save and load flags are reset as their receivers are registered.
     */
    @Override
    public void onCreate() {

        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap();
        }

        cache.setListener(new ServiceCacheListener(this));

        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev1.radio9jastar.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalvitix.dev1.radio9jastar.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dalvitix.dev1.radio9jastar.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalvitix.dev1.radio9jastar.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev1.radio9jastar.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dalvitix.dev1.radio9jastar.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dalvitix.dev1.radio9jastar.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                saving = false;
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev1.radio9jastar.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dalvitix.dev1.radio9jastar.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalvitix.dev1.radio9jastar.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFilename = "";
            }
        }
    }

    /**
     * Receivers are unregistered and the flags cleared before saveCache, so a stale savingFilename
     * cannot block the final save. The reply to that save is no longer received. saveCache needs a
     * non-null map, so it runs before the map is dropped. If loadedFilename is empty, nothing is
     * saved.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }
        saveCache(loadedFilename);

        if (cache != null)
            cache.setListener(null);

        cache = null;
    }

    /**
     * Dispatches on the intent's action. SAVE_CACHE and LOAD_CACHE fall back to the default cache
     * file name when FILENAME is missing or empty. START and SET_ITEM only make sure the service
     * is running, and unknown actions are ignored. START_NOT_STICKY means the system does not
     * recreate the service after killing it unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals("com.dalvitix.dev1.radio9jastar.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.dalvitix.dev1.radio9jastar.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.extra.FILENAME");
            saveCache((filename == null) || (filename.length() == 0) ? "com.dalvitix.dev1.radio9jastar_cache.dat" : filename);
        } else if (action.equals("com.dalvitix.dev1.radio9jastar.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.extra.FILENAME");
            loadCache((filename == null) || (filename.length() == 0) ? "com.dalvitix.dev1.radio9jastar_cache.dat" : filename);
        } else if (action.equals("com.dalvitix.dev1.radio9jastar.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.dalvitix.dev1.radio9jastar.AudioCache.action.DOWNLOAD")) {
            final String downloadUrl = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.dalvitix.dev1.radio9jastar.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.dalvitix.dev1.radio9jastar.extra.AUTOPLAY", false);
            download(downloadUrl, overwrite, autoplay);
        } else if (action.equals("com.dalvitix.dev1.radio9jastar.AudioCache.action.DELETE")) {
            String downloadUrl = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.extra.FROM_URI");
            deleteCachedFile(downloadUrl);
        }

        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Accepts a loader broadcast only when its FILENAME equals loadingFilename. LOADED swaps in
     * the parcelled map and records it as the loaded file, while CANCELLED and ERROR leave the
     * current map and loadedFilename untouched. All three outcomes end the load so that a later
     * loadCache of the same name is not skipped.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dalvitix.dev1.radio9jastar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.extra.FILENAME");

                if ((filename == null) || !filename.equals(loadingFilename))
                    return;
                loadedFilename = filename;
                // The loaded map replaces the current one whole, with no merge, so entries added
                // since the last save are not kept in it.
                cache = (AudioCacheMap) intent.getParcelableExtra("com.dalvitix.dev1.radio9jastar.extra.AUDIO_CACHE");
                if (filename.equals(pendingFilename))
                    pendingFilename = "";
                // The new map's listener is built from this receiver, not from the outer service.
                cache.setListener(new LoadedCacheListener(this));
                broadcastLoaded(filename);
                loading = false;
                loadingFilename = "";
            } else if ("com.dalvitix.dev1.radio9jastar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.extra.FILENAME");

                if ((filename == null) || !filename.equals(loadingFilename))
                    return;
                broadcastCancelled(filename);
                loading = false;
                loadingFilename = "";
            } else if ("com.dalvitix.dev1.radio9jastar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.extra.FILENAME");

                if ((filename == null) || !filename.equals(loadingFilename))
                    return;
                broadcastError();
                loading = false;
                loadingFilename = "";
            }
        }

        public AudioCacheLoaderReceiver() {
            super();
        }

        /**
         * Gives code that holds this receiver access to the enclosing service.
         */
        final AudioCacheService getService() {
            return AudioCacheService.this;
        }
    } // end AudioCacheLoaderReceiver

    /**
     * Accepts a saver broadcast only when its FILENAME equals savingFilename. Saved, cancelled and
     * error each resend their own event, end the save, and then start any pending load, so a
     * failed save does not stall a file switch requested through requestLoad.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dalvitix.dev1.radio9jastar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.extra.FILENAME");

                if ((filename == null) || !filename.equals(savingFilename))
                    return;
                broadcastSaved(filename);
                saving = false;
                savingFilename = "";
                // loadCache has already cleared pendingFilename when it matches. The extra clear
                // here also covers a load that loadCache skipped.
                if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
            } else if ("com.dalvitix.dev1.radio9jastar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.extra.FILENAME");

                if ((filename == null) || !filename.equals(savingFilename))
                    return;
                broadcastCancelled(filename);
                saving = false;
                savingFilename = "";
                if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
            } else if ("com.dalvitix.dev1.radio9jastar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.extra.FILENAME");

                if ((filename == null) || !filename.equals(savingFilename))
                    return;
                broadcastError();
                saving = false;
                savingFilename = "";
                if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
            }
        }

        public AudioCacheSaverReceiver() {
            super();
        }
    } // end AudioCacheSaverReceiver

    /**
     * Turns FileDownloader broadcasts into entry status changes and app-level AudioCache
     * broadcasts. URLs that are empty or absent from the current map are ignored, which includes
     * entries from a map replaced by a load.
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context,
                              final Intent   intent)
        {
            final String action = intent.getAction();

            if ("com.dalvitix.dev1.radio9jastar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.extra.FROM_URI");

                if ((fromUri == null) || (fromUri.length() <= 0) || !cache.contains(fromUri))
                    return;

                final String toPath = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.extra.TO_PATH");

                // DOWNLOADING is the status cancelDownload needs before it will send a cancel.
                cache.setStatus(fromUri, CacheStatus.DOWNLOADING);

                broadcastDownloading(fromUri, toPath);
            }

            if ("com.dalvitix.dev1.radio9jastar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.extra.FROM_URI");

                if ((fromUri == null) || (fromUri.length() <= 0) || !cache.contains(fromUri))
                    return;

                final String toPath = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.extra.TO_PATH");

                // The entry is marked cached before its status changes, so download's isCached
                // check can find the file from then on.
                cache.setCached(fromUri, true);
                cache.setStatus(fromUri, CacheStatus.DOWNLOADED);

                // autoplay is taken from the downloader's broadcast, which echoes the flag that
                // download put into its request.
                boolean      autoplay = intent.getBooleanExtra("com.dalvitix.dev1.radio9jastar.extra.AUTOPLAY", false);

                broadcastDownloaded(fromUri, toPath, autoplay);
            } else if ("com.dalvitix.dev1.radio9jastar.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.extra.FROM_URI");

                if ((fromUri == null) || (fromUri.length() <= 0) || !cache.contains(fromUri))
                    return;

                // Only the status changes. No AudioCache broadcast is sent for a cancelled
                // download.
                cache.setStatus(fromUri, CacheStatus.CANCELLED);
            } else if ("com.dalvitix.dev1.radio9jastar.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.extra.FROM_URI");

                if ((fromUri == null) || (fromUri.length() <= 0) || !cache.contains(fromUri))
                    return;

                // The ERROR status is set before either error broadcast, so a listener that reads
                // the status on receipt already sees ERROR.
                cache.setStatus(fromUri, CacheStatus.ERROR);

                final String errorMessage = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.extra.ERROR_MESSAGE");

                // Without a message a generic ERROR with an empty FILE is sent; otherwise the
                // message goes out with the URL as the FILE extra.
                if ((errorMessage == null) || (errorMessage.length() <= 0))
                    broadcastError();
                else
                    broadcastErrorMessage(fromUri, errorMessage);
            }
        }

        public FileDownloaderReceiver() {
            super();
        }

    } // end FileDownloaderReceiver

}
