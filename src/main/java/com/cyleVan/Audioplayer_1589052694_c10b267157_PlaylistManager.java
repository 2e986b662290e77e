/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in the
 * volatile field and in private shared preferences, so the static getStatus, isLoading,
 * isExpanding and isSaving helpers can read progress from any context. A loaded or expanded
 * playlist becomes the static current playlist, which EXPAND and SAVE then read, so EXPAND fails
 * when none has been set. CANCEL is caught in onStartCommand on the main thread and flags the
 * storage and expander that onHandleIntent may be using.
 */
package com.cyleVan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589052694_c10b267157_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.sampledev.Audioplayer_1589052694_c10b267157.PlaylistManager.";
	private static final String ID_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ID_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ID_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ID_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ID_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ID_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ID_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ID_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ID_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.sampledev.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.sampledev.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.sampledev.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.sampledev.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.sampledev.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS = "STATUS";
	private static final String PLAYLIST_PREFERENCES = "com.sampledev.Audioplayer_1589052694_c10b267157.PlaylistManager";
	/**
	 * Default maximum age for a LOAD intent with no max-age extra; createLoadIntent instead passes
	 * 0, which turns the staleness check off.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;

	/**
	 * Written by the worker thread and read in onDestroy on the main thread, hence volatile; it
	 * stays UNKNOWN until the first request sets it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the storage of the latest load or save, so CANCEL and onDestroy can mark it cancelled
	 * while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set only by CANCEL in the shown code; LOAD checks it after loading and EXPAND checks it
	 * before expanding.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives this service instance and is shared with the rest of the package
	 * through the getter and setter.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1589052694_c10b267157_PlaylistManager() {
		super(Audioplayer_1589052694_c10b267157_PlaylistManager.class.getSimpleName());
	}
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1589052694_c10b267157_PlaylistManager.currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	@Override
    public void onCreate() {
        super.onCreate();
        // Every result and error broadcast goes through this instance, and onCreate runs before
        // any intent is handled.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // The expander reads the playlist files of the assets through this context.
        Playlist.rememberContext(this);
    } 
	@Override
	public void onDestroy() {
		// A running save is left to finish; loading and expanding are cancelled
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving())) {
			storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		} 
		// The expander is cancelled whether pending or running, whatever the status, unlike
		// storage, which is spared during a save.
		if(expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may still be busy with an
		// earlier intent, so CANCEL takes effect at once instead of waiting its turn in the queue.
		if(intent != null) {
			final String action = intent.getAction();
			if(ID_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}
				if(expandTask != null) {
					expandTask.cancel();
				}
		        // Stopping leads to onDestroy, which again cancels any loading or expanding still
		        // in progress.
		        stopSelf();
			}
		}
	    // The CANCEL intent is still queued by the superclass; onHandleIntent does nothing for it.
	    return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ID_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
            // A missing or empty name ends in ERROR_LOADING; with a null name the error broadcast
            // carries no filename extra.
            if(fileName == null || "".equals(fileName)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(fileName, null);
            	return;
            }
            final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
            // A cancel seen here wins over the load result, including a cancelled expander left
            // from an earlier EXPAND, even if loadPlaylist already passed a fresh playlist to
            // AudioService.
            if(cancelled || (storage != null && storage.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(fileName, null);
            	return;
            }
            // NOT_LOADED carries the status loadPlaylist set, such as STALE or NOT_FOUND, so
            // receivers can tell why nothing was loaded.
            if(loadedPlaylist == null) {
		    	Intent broadcastResult = new Intent();
		    	broadcastResult.setAction(ID_NOT_LOADED);
		    	broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
		    	broadcastResult.putExtra(EXTRA_STATUS, status.name());
		    	broadcastResult.putExtra(EXTRA_FILENAME, fileName);
		    	broadcaster.sendBroadcast(broadcastResult);
            	return;
            } 
            if(loadedPlaylist != null) {
		    	Intent broadcastResult = new Intent();
		    	broadcastResult.setAction(ID_LOADED);
		    	broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
		    	// The current playlist is replaced before the result intent goes to broadcaster.sendBroadcast,
		    	// so receivers reading getCurrentPlaylist see the new one.
		    	setCurrentPlaylist(loadedPlaylist);
		    	broadcastResult.putExtra(EXTRA_FILENAME, fileName);
		    	broadcastResult.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		    	broadcaster.sendBroadcast(broadcastResult);
            	return;
            }
		} else if (ID_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			if(playlist == null) {
		    	setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	broadcastError(null, null);
			} else {
				// Captured before expanding so the error broadcasts name the playlist that was
				// being expanded.
				final String currentId = playlist.id;
				// All four resource ids are required. A missing extra gives 0, and getStringArray
				// throws Resources.NotFoundException for that id, which ends in ERROR_EXPANDING.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null name passes this test, so saving is attempted and savePlaylist then ends
				// in ERROR_SAVING; an empty name skips saving.
				boolean save = !"".equals(fileName) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,  false);
				Playlist expandedPlaylist = null;
				// Only a cancel that arrived before expanding is caught here; one that arrives
				// during expansion is found through expandTask.isCancelled below.
				if(cancelled) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	broadcastError(null, playlist.id);
			    	return;
				} else {
					if(playlist != null) {
						Resources res = getResources();
						if(res != null) {
							// Kept in the field so CANCEL and onDestroy can reach the running
							// expander.
							expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(expandTask != null) {
								try {
						            final String[] files = res.getStringArray(filesResId);
						            final String[] titles = res.getStringArray(titlesResId);
						            final String[] descriptions = res.getStringArray(descriptionsResId);
						            final String[] trackTypes = res.getStringArray(trackTypesResId);
						            // The expanded playlist takes its location, category,
						            // language, version and owner from the playlist being
						            // expanded.
						            expandTask.location = playlist.location;
						            expandTask.category = playlist.category;
				                	expandTask.language = playlist.language;
				                	expandTask.version = playlist.version;
				                	expandTask.playerId = playlist.ownerClassName;
									expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				// Cancellation wins even when expansion produced a playlist; that playlist is then
				// dropped and the current one stays as it was.
				if((expandTask != null) && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentId);
				} else {
					if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before the broadcast and
						// before it replaces the current playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
					    if(expandedPlaylist != null) {
					    	Intent broadcastResult = new Intent();
					    	broadcastResult.setAction(ID_EXPANDED);
					    	broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
					    	setCurrentPlaylist(expandedPlaylist);
					    	broadcastResult.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					    	broadcaster.sendBroadcast(broadcastResult);
					    }
					    // Saving follows the EXPANDED broadcast, so status moves on to SAVING and
					    // then SAVED or ERROR_SAVING.
					    if(save) {
					    	savePlaylist(expandedPlaylist, fileName);
					    }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentId);
					}
				}
			}
		} else if (ID_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current; with none set, savePlaylist ends in
			// ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), fileName);
		} else if (ID_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	/**
	 * Returns null on cancel, failure, stale data, a missing file or an IOException. Status is set
	 * to the reason (ERROR_LOADING on failure), except on cancel, where it stays as it was.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		// Taken before loading, so the time spent reading the file does not count toward the
		// playlist's age.
		final long now = System.currentTimeMillis();
		storage = new Playlist.PlaylistStorage();
		if(storage != null) {
			try {
				storage.load(this, fileName);
				// A failed load sets ERROR_LOADING; a cancelled one returns null with status left
				// at LOADING.
				if(storage.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if(storage.isCancelled() || storage.isFailed()) {
					return null;
				}
				// a saved playlist older than maxAgeMillis, or dated in the future, is stale
				long age = now - storage.savedTime;
				// Example: with max 86,400,000 and savedTime 100,000,000 ms before now, age
				// exceeds max, so the result is STALE. A maxAgeMillis of 0 accepts any age.
				if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					loadedPlaylist = storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			} catch (FileNotFoundException e) {
				// A missing file is an expected case, so it sets NOT_FOUND without printing a
				// stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	/**
	 * A null playlist or a null or empty name ends in ERROR_SAVING. The storage is kept in its field
	 * so CANCEL can reach it, and onDestroy leaves it running while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if(playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistStorage(playlist);
			if(storage != null) {
				try {
					storage.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on a null playlist, a null or empty name, or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	private void setStatus(PlaylistStatus status) {
		// The preference copy lets other components read the status through getStatus without a
		// reference to this service.
		this.status = status;		
		putStatus(STATUS, status);
	}
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a getStatus call made right after setStatus
				// already sees the new value.
				editor.commit();
			}
		}
	}
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
		// A missing key gives UNKNOWN; a stored name that is not a PlaylistStatus constant makes
		// valueOf throw IllegalArgumentException.
		if(sp != null && sp.contains(STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as saving.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadManager = new Intent(ID_LOAD, null, context, Audioplayer_1589052694_c10b267157_PlaylistManager.class);
		loadManager.putExtra(EXTRA_FILENAME,  fileName);
		// A max age of 0 fails the maxAgeMillis > 0 test in loadPlaylist, so a saved playlist of
		// any age is accepted.
		loadManager.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadManager;
	}
	private void broadcastSaved(String fileName) {
    	Intent broadcastResult = new Intent();
    	broadcastResult.setAction(ID_SAVED);
    	broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastResult.putExtra(EXTRA_FILENAME, fileName);
    	broadcaster.sendBroadcast(broadcastResult);
	}
	/**
	 * Carries the current status name always, and the filename and playlist id only when they are
	 * not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
    	Intent broadcastResult = new Intent();
    	broadcastResult.setAction(ID_ERROR);
    	broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastResult.putExtra(EXTRA_STATUS, status.name());
    	if(fileName != null) {
    		broadcastResult.putExtra(EXTRA_FILENAME, fileName);
    	}
    	if(playlistId != null) {
    		broadcastResult.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcaster.sendBroadcast(broadcastResult);
	}
	/**
	 * The full action and broadcast names are private, so code outside this class can only match
	 * them through this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
