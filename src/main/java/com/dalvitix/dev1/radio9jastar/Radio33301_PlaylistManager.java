/*
 * Runs playlist jobs one after another in the background. LOAD reads a playlist file if it is
 * recent enough, EXPAND rebuilds the current playlist with tracks from four string-array
 * resources, and SAVE writes the current playlist to a file. Each job records its progress through
 * setStatus in a private shared-preferences entry, which the static readStatus and is... helpers
 * read back from any component. Each job reports its outcome as a broadcast, using broadcastError
 * for failures. The loaded or expanded playlist is kept in a static field shared by all instances.
 * CANCEL is acted on in onStartCommand on the calling thread, so it can flag a job the worker
 * thread is running.
 */
package com.dalvitix.dev1.radio9jastar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio33301_PlaylistManager extends IntentService {
    /**
     * Names the preferences file that holds the single STATUS entry; setStatus writes it and
     * readStatus reads it, so both must keep using this same name.
     */
    private static final String SHARED_PREFERENCES_TAG = "com.dalvitix.dev1.radio9jastar.Radio33301.PlaylistManager";

    /**
     * Shared by every instance and by callers through the static accessors below. LOAD and a
     * successful EXPAND replace it, while EXPAND and SAVE read it, so both of those fail with an
     * error status while it is null.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // The status of the current task
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns the status the last setStatus call stored, or UNKNOWN when none has been stored yet.
     * The stored value is an enum name passed to valueOf, which throws IllegalArgumentException
     * for a name matching no constant, so renaming a PlaylistStatus constant breaks statuses
     * stored under the old name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Like the two helpers below, this reflects only the last status written, so it stays true
     * from the moment EXPAND starts until that job records its outcome.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Whether this task has been cancelled or not.
    private volatile boolean cancelled;

    // The open playlistFile for reading or writing
    volatile private PlaylistFile playlistFile;

    // The playlistBuilder used to expand the playlist, if not null;
    volatile private PlaylistBuilder expander;

    /**
     * IntentService uses the name given here for its worker thread.
     */
    public Radio33301_PlaylistManager() {
        super("Radio33301_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Returns the playlist read from filename, or null when the file is missing, broken or too
     * old, or fails to open or read; the reason is left in status. The new PlaylistFile is stored
     * in the field before opening, so a CANCEL arriving on the main thread can mark its state. A
     * maxAgeMilliSecs of zero or less accepts a file of any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistFile = new PlaylistFile();
        long ageMilliSecs;

        if (playlistFile != null) {
            try {
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);

                boolean mustRead = false;

                if (!playlistFile.isMissing() && !playlistFile.isBroken()) {
                    ageMilliSecs = now - playlistFile.timestamp;

                    // Example: with the default limit of 86,400,000 ms, a file stamped 90,000,000
                    // ms before now is too old and becomes STALE. A timestamp later than now gives
                    // a negative age, which is also rejected.
                    mustRead = maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs);

                    if (!mustRead) {
                        // Playlist file is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }

                if (mustRead) {
                    playlist = playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                }

            } catch (FileNotFoundException exc) {
                // This clause must stay ahead of the IOException clause, because
                // FileNotFoundException extends IOException and Java rejects a subclass catch
                // placed after its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED with the filename. If playlist is
     * null, filename is null or empty, or the write throws, it sets ERROR_SAVING and broadcasts an
     * error instead. The status is SAVING while writing, which keeps onDestroy from cancelling
     * this file job.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the field so that onStartCommand and onDestroy can reach the running write.
        playlistFile = new PlaylistFile(playlist);

        if (playlistFile != null) try {
            playlistFile.write(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.dalvitix.dev1.radio9jastar.Radio33301.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);

        } catch (IOException exc) {
            exc.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent. That
     * is why CANCEL is handled here: the worker thread is busy with the current job and would
     * reach the queued CANCEL only after it. The running job sees the cancel through the cancelled
     * flag, the file state or the builder, and checks them once its work returns.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.dalvitix.dev1.radio9jastar.Radio33301.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = JobState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any file or builder job
                // that is still unfinished.
                stopSelf();
            }
        }

        // The CANCEL intent still goes to IntentService and is queued, and onHandleIntent then
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels unfinished work when the service is torn down. A file job is left alone while the
     * status is SAVING, so a save in progress can complete. The builder is cancelled if it is
     * running or already done.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isLoading() || playlistFile.isSaving()) {
                playlistFile.state = JobState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isDone()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Updates the in-memory status that broadcastError and onDestroy read, then persists it with
     * commit. Because commit writes synchronously, a readStatus call made after this returns sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_TAG, MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * IntentService runs each queued intent in turn on its single worker thread, so LOAD, EXPAND
     * and SAVE never overlap within one service instance. Each branch first records a working
     * status, then reports its outcome by broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.dalvitix.dev1.radio9jastar.Radio33301.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist;
                String filename = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is 24*60*60*1000 = 86,400,000 ms, one day.
                // Callers can pass zero or a negative value to accept a file of any age.
                long maxAge = intent.getLongExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);

                if (filename == null || "".equals(filename)) {
                    // We have no filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAge);

                // Checked before the result, so a cancel that arrives during loading wins even if
                // a playlist was read.
                if (cancelled || (playlistFile != null && playlistFile.state == JobState.CANCELLED) || (expander != null && expander.isCancelled())) {
                    // Loading was cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // The file was loaded successfully! yay

                    // broadcast that we have finished loading
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dalvitix.dev1.radio9jastar.Radio33301.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set before the broadcast is sent, so receivers that call getCurrentPlaylist
                    // see the new playlist.
                    currentPlaylist = playlist;
                    // The success broadcast carries only the filename; receivers get the playlist
                    // itself from the static field.
                    broadcastIntent.putExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(broadcastIntent);

                } else {
                    // The file could not be loaded... See status and filename

                    // broadcast the status
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dalvitix.dev1.radio9jastar.Radio33301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                    // or still LOADING for a broken file or one holding no playlist.
                    broadcastIntent.putExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(broadcastIntent);
                }

            } else if ("com.dalvitix.dev1.radio9jastar.Radio33301.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever LOAD or setCurrentPlaylist last stored, so there is
                // nothing to rebuild when that is null.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Captured before building so the cancel and error broadcasts below carry the id
                // of the playlist being expanded.
                String playlistId = currentPlaylist.getId();
                // Each resource id is 0 when its extra is absent. All four must be supplied,
                // because getStringArray throws Resources.NotFoundException for an id that names
                // no resource.
                int filesResourceId = intent.getIntExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResourceId = intent.getIntExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResourceId = intent.getIntExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResourceId = intent.getIntExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test, so with the flag set savePlaylist
                // still runs and reports ERROR_SAVING for it. An empty filename turns saving off
                // without any error.
                boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist expandedPlaylist = null;

                // A cancel already flagged on this service instance stops the job here, before any
                // builder is created or resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.getId());
                    return;
                } else {

                    Resources resources = getResources();

                    if (resources != null) {
                        // Kept in the field so that a CANCEL on the main thread can call cancel on
                        // it while build runs.
                        expander = new PlaylistBuilder(currentPlaylist.getId(), currentPlaylist.getSource());

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                            expandedPlaylist = expander
                                    .withName(currentPlaylist.getTitle())
                                    .withAuthor(currentPlaylist.getAuthor())
                                    .withImage(currentPlaylist.getImage())
                                    .withGenre(currentPlaylist.getGenre())
                                    .withTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Cancellation is tested before the result, so a builder cancelled during build
                // reports CANCELLED_EXPANDING even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null){
                    // The file was expanded successfully! yay

                    setStatus(PlaylistStatus.EXPANDED);

                    // broadcast that we have finished expanding
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dalvitix.dev1.radio9jastar.Radio33301.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaced before the broadcast so receivers read the expanded playlist
                    // through getCurrentPlaylist.
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());

                    sendBroadcast(broadcastIntent);

                    // The save runs after PLAYLIST_EXPANDED has been sent, so listeners see
                    // EXPANDED first and then PLAYLIST_SAVED or an error for the save.
                    if (saveAfterExpand) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    // The file could not be expanded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if ("com.dalvitix.dev1.radio9jastar.Radio33301.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and checks that currentPlaylist and the filename
                // are present, reporting ERROR_SAVING if either is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.FILENAME"));

            } else if ("com.dalvitix.dev1.radio9jastar.Radio33301.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    // Builds and broadcasts that an error has happened!!
    private void broadcastError(String filename, String playlistId) {
        // The STATUS extra is the status field at call time, so every caller sets the failing
        // status first. The filename and the playlist id are added only when non-null, so
        // receivers must allow either one to be absent.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvitix.dev1.radio9jastar.Radio33301.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra("com.dalvitix.dev1.radio9jastar.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(broadcastIntent);
    }
}
