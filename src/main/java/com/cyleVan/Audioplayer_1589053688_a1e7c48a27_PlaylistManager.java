/*
 * Runs playlist load, expand and save requests on a background worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. LOAD reads a stored playlist and keeps it
 * only if it is recent enough. EXPAND builds a full playlist from four string-array resources plus
 * the metadata of the current playlist. SAVE writes the current playlist to a file. The static
 * current playlist is the shared state: LOAD and EXPAND replace it, while EXPAND and SAVE read it,
 * so either needs an earlier LOAD or setCurrentPlaylist. Each status change is committed to shared
 * preferences so that other components can query progress through the static helpers.
 */
package com.cyleVan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589053688_a1e7c48a27_PlaylistManager extends IntentService {
    private static final String PACKAGE_ID = "com.example.Audioplayer_1589053688_a1e7c48a27.PlaylistManager";

    // Extras use a shorter prefix than the actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.example.PlaylistManager.extra.";

    /**
     * Extra keys are used both on request intents and on the broadcasts sent back, so callers and
     * receivers must use the same names.
     */
    private static final String RESULT_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String RESULT_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String RESULT_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Status is stored under the package id, so getStatus from any context reads the same
     * preferences file.
     */
    private static final String preferencesFilename = PACKAGE_ID;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistStorage playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Shared across service instances and callers; it holds the last playlist loaded, expanded or
     * set, and it is not cleared when the service is destroyed.
     */
    private static Playlist currentPlaylist = null;
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The expander reads the playlist files of the assets through this context.
        Playlist.rememberContext(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone: with status SAVING, the store is not marked cancelled,
        // but a running or pending expander is still cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving()))
                playlistStore.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /***
     * CANCEL requests are intercepted here on the main thread, because onHandleIntent runs on a
     * worker thread and handles one intent at a time. A flag is set, the running load or expand
     * operation is asked to stop and stopSelf() is called.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistStorage.StorageState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                stopSelf();
            }
        }

        // The CANCEL intent is still passed to super, which queues it; it later reaches
        // onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(RESULT_FILENAME);
                // The default limit is 1000*60*60*24 = 86,400,000 ms, one day; any value of zero
                // or less turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

                // A null filename ends here as well; broadcastError then leaves out the filename
                // extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that loaded just
                    // before a cancel is dropped and not broadcast.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static field is set before the broadcast goes out, so receivers
                            // that call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(RESULT_FILENAME, filename);
                            broadcastIntent.putExtra(RESULT_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status set by loadPlaylist, such as STALE or NOT_FOUND, tells
                        // receivers why no playlist came back.
                        broadcastIntent.putExtra(RESULT_STATUS, status.name());
                        broadcastIntent.putExtra(RESULT_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // The playlist to expand is taken from the static field rather than from the intent.
                Playlist currentPlaylist = Audioplayer_1589053688_a1e7c48a27_PlaylistManager.currentPlaylist;
                // The id is captured now because the static field is replaced once expansion
                // succeeds.
                final String currentPlaylistId = currentPlaylist == null ? null : currentPlaylist.id;
                // An absent extra gives 0, which names no resource, so getStringArray throws; the
                // catch leaves playlist null and the request ends in ERROR_EXPANDING.
                final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(RESULT_FILENAME);
                // A null filename is not excluded here; savePlaylist rejects it and broadcasts
                // ERROR_SAVING.
                final boolean saveWhenDone = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                else if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                        if (playlistExpander != null) {
                            try {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist inherits author, artwork, description and
                                // category from the current one, and its player id comes from the
                                // owner class name.
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.artwork = currentPlaylist.artwork;
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.category = currentPlaylist.category;
                                playlistExpander.playerId = currentPlaylist.ownerClassName;
                                playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Cancellation takes precedence over a built playlist, just as in the LOAD branch.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // The expanded playlist is handed to the audio service.
                    AudioService.onPlaylistExpanded(playlist);

                    // Then broadcast the expanded playlist.
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        Audioplayer_1589053688_a1e7c48a27_PlaylistManager.currentPlaylist = playlist;

                        broadcastIntent.putExtra(RESULT_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs only after the audio service and receivers have the playlist,
                    // and it moves the status on from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    if (saveWhenDone)
                        savePlaylist(playlist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }
            else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(RESULT_FILENAME));
            }
            else if (CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the stored playlist only when it was read without failure or cancellation and is
     * recent enough; otherwise it returns null, with the reason left in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Replacing the store field lets onStartCommand and onDestroy cancel this particular load.
        playlistStore = new Playlist.PlaylistStorage();
        if (playlistStore != null) {
            try {
                // The time is taken before load, so the age does not include the time spent
                // reading the file.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    final long fileAge = now - playlistStore.savedTime;
                    // Example: saved 3,600,000 ms ago with the one-day default, fileAge is
                    // 3,600,000, which is at most 86,400,000, so FRESH; a saved time later than
                    // now gives a negative age and STALE, unless the limit is zero or less.
                    if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Update the media library with the loaded playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (playlistStore.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException catch, since FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success returns early after broadcasting PLAYLIST_SAVED; every other path falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new store wraps the playlist, and onDestroy leaves it alone because status is now
            // SAVING.
            playlistStore = new Playlist.PlaylistStorage(playlist);
            if (playlistStore == null)
                return;
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * broadcastError reads the status field, so callers set the status first and broadcast after.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        persistStatus("STATUS", newStatus);
    }

    private void persistStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(preferencesFilename, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // this returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing was stored yet; otherwise it returns the last status written by
     * any instance.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferencesFilename, MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS"))
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age of 0 turns off the freshness check, so a playlist loaded through this intent is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Audioplayer_1589053688_a1e7c48a27_PlaylistManager.class);

        intent.putExtra(RESULT_FILENAME, filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private static final String ACTION_PREFIX = PACKAGE_ID + '.';

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(RESULT_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id extras are added only when present, so receivers must allow for
     * either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(RESULT_STATUS, status.name());
        if (filename != null)
            intent.putExtra(RESULT_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(RESULT_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1589053688_a1e7c48a27_PlaylistManager() {
        super("Audioplayer_1589053688_a1e7c48a27_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Actions are matched against these strings in onStartCommand and onHandleIntent.
     */
    public static final String LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Each broadcast is sent through LocalBroadcastManager, so only receivers in this app process
     * get it.
     */
    public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Sent for every failure and cancellation, with RESULT_STATUS telling which one happened.
     */
    public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
}
