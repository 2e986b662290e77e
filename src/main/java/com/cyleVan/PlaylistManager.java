/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result to in-app receivers through local broadcasts. A cancel request is caught
 * earlier, on the main thread in onStartCommand, where it flags the instance and cancels the
 * active storage or expander so the worker can notice after its current step. Every status change
 * after construction goes through setStatus, which also persists it to shared preferences, so the
 * static helpers such as isExpanding can read it from any ContextWrapper. The static
 * currentPlaylist links the requests: a load or expand sets it, and expand and save read it.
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

/**
 * The PlaylistManager class is responsible for loading, expanding,
 * and saving a playlist.
 */
public class PlaylistManager extends IntentService {
	// Conventional namespace definitions
	private static final String	EXTRA_PREFIX	= "com.exampledev.PlaylistManager.extra.";
	private static final String	ACTION_PREFIX	= "com.exampledev.Audioplayer_1589052066_4550905b68.PlaylistManager.action.";
	private static final String	PERSISTANCE_PREFIX	= "com.exampledev.Audioplayer_1589052066_4550905b68.PlaylistManager";
	private static final String	BROADCAST_PREFIX	= "com.exampledev.Audioplayer_1589052066_4550905b68.PlaylistManager.broadcast.";

	// Properties that can be defined in Extra properties of an Intent
	private static final String	EXTRA_FILENAME						= EXTRA_PREFIX + "FILENAME";
	private static final String	EXTRA_MAX_AGE_MILLISECS				= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String	EXTRA_FILES_RES_ID					= EXTRA_PREFIX + "FILES_RES_ID";
	private static final String	EXTRA_TITLES_RES_ID					= EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String	EXTRA_DESCRIPTIONS_RES_ID			= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String	EXTRA_TRACK_TYPES_RES_ID			= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String	EXTRA_SAVE_AFTER_EXPANDING			= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String	EXTRA_STATUS						= EXTRA_PREFIX + "STATUS";
	private static final String	EXTRA_PLAYLIST_ID					= EXTRA_PREFIX + "PLAYLIST_ID";

	// Properties used in Broadcast messages by this service
	private static final String	BROADCAST_PLAYLIST_NOT_LOADED		= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String	BROADCAST_PLAYLIST_LOADED			= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String	BROADCAST_PLAYLIST_EXPANDED			= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String	BROADCAST_PLAYLIST_SAVED			= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String	BROADCAST_ERROR						= BROADCAST_PREFIX + "ERROR";

	// Actions that can be defined in a Intent
	private static final String	ACTION_LOAD							= ACTION_PREFIX + "LOAD";
	private static final String	ACTION_EXPAND						= ACTION_PREFIX + "EXPAND";
	private static final String	ACTION_SAVE							= ACTION_PREFIX + "SAVE";
	private static final String	ACTION_CANCEL						= ACTION_PREFIX + "CANCEL";

	private static final String	PLAYLIST_MANAGER					= "Audioplayer_1589052066_4550905b68_PlaylistManager";

	// values that can be saved in Preferences
	private static final String PREFERENCE_STATUS = "STATUS";

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The most recently loaded or expanded playlist. It is static so that it
	 * is available to any new PlaylistManager instances that get created.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaces the playlist shared by every instance; playlistBroadcast overwrites the same field
	 * after each successful load or expand.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// This instance of the PlaylistManager is always loading,
	// expanding or saving at most one playlist.
	private volatile Playlist.PlaylistStorage playlistStorage;

	// An expander is only needed when expanding
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public PlaylistManager() {
		super(PLAYLIST_MANAGER);
	}

	/**
	 * Set only by a cancel intent in onStartCommand, and checked by the load and expand branches.
	 */
	private volatile boolean cancelled;

	@Override
	public void onCreate() {
		super.onCreate();
		// LocalBroadcastManager only delivers to receivers registered in this app's process.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// The expander reads the playlist files of the assets through this context.
		Playlist.rememberContext(this);
	}

	/**
	 * During SAVING the storage is left alone, so an active save is not marked CANCELLED; an
	 * expander is cancelled regardless of status.
	 */
	@Override
	public void onDestroy() {
		// Stop any loading still in progress unless a save is running
		if (status != PlaylistStatus.SAVING && playlistStorage != null
				&& (playlistStorage.isLoading() || playlistStorage.isSaving())) {
			playlistStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with an earlier request. The cancel intent is still handed to
	 * super, so it is queued and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;

				if (this.playlistStorage != null) {
					this.playlistStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}

				// stopSelf() without a start id stops the service regardless of queued intents,
				// and onDestroy then cancels whatever is still running.
				stopSelf();

			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Without the extra, the maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms;
			// createLoadIntent passes 0, which turns the staleness check off.
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMills = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000l);
				Playlist playlist = null;
				// A missing filename gives an error broadcast with no filename extra, because
				// broadcastError skips null.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					playlist = this.loadPlaylist(filename, maxAgeMills);

					// Cancellation is checked only after loadPlaylist returns, so a cancel that
					// arrives mid-load reports CANCELLED_LOADING even if a playlist came back and
					// AudioService.onPlaylistLoaded already ran.
					if (this.cancelled
							|| (this.playlistStorage != null && this.playlistStorage
									.isCancelled())
							|| (this.playlistExpander != null && this.playlistExpander
									.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist == null) {
						// The playlist could not be loaded; report the
						// current status to clients
						Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoaded.putExtra(EXTRA_STATUS, this.status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);
						this.localBroadcastManager.sendBroadcast(notLoaded);
					} else {
						this.playlistBroadcast(playlist, filename, BROADCAST_PLAYLIST_LOADED);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the static current playlist, so a load or setCurrentPlaylist
				// must come first; with none this ends in ERROR_EXPANDING.
				Playlist unexpandedPlaylist = currentPlaylist;
				String stringExpandedFilename = null;
				String expandedId = null;
				if (unexpandedPlaylist != null) {
					expandedId = unexpandedPlaylist.id;
					// If resource IDs were not defined in the Extras
					// properties, they resolve to 0 when retrieved here
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					stringExpandedFilename = intent
							.getStringExtra(EXTRA_FILENAME);

					// Only an empty filename is excluded here. A null filename with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(stringExpandedFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);

					Playlist expandedPlaylist = null;
					// An earlier cancel ends expansion before any resource arrays are read.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null,
								unexpandedPlaylist.id);
						return;
					} else {
						if (unexpandedPlaylist != null) {
							Resources res = this.getResources();
							if (res != null) {
								String[] files;
								String[] titles;
								String[] descriptions;
								String[] trackTypes;
								// A fresh expander is kept on the instance so onStartCommand and
								// onDestroy can cancel it while expand runs.
								this.playlistExpander = new Playlist.PlaylistExpander(
										unexpandedPlaylist.id,
										unexpandedPlaylist.name);
								if (this.playlistExpander != null) {
									// Each of the four ids must name a string-array resource.
									// Resources.getStringArray throws Resources.NotFoundException
									// for 0 or any other unknown id, and that ends in ERROR_EXPANDING.
									try {
										files = res.getStringArray(filesId);
										titles = res.getStringArray(titlesId);
										descriptions = res
												.getStringArray(descriptionsId);
										trackTypes = res.getStringArray(trackTypesId);
										this.playlistExpander.description = unexpandedPlaylist
												.description;
										this.playlistExpander.creator = unexpandedPlaylist
												.creator;
										this.playlistExpander.category = unexpandedPlaylist
												.category;
										this.playlistExpander.coverArt = unexpandedPlaylist
												.coverArt;
										this.playlistExpander.playerId = unexpandedPlaylist
												.ownerClassName;

										expandedPlaylist = this.playlistExpander
												.expand(files, titles, descriptions, trackTypes).build();
									} catch (Resources.NotFoundException e) {
										e.printStackTrace();
									}
								}

							}
						}
					}
					// A cancelled expander wins over any built playlist, so the result is
					// discarded and CANCELLED_EXPANDING is broadcast with the source playlist id.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedId);
					} else if (expandedPlaylist != null) {
						// On success the order is: status EXPANDED, AudioService notified, then
						// the broadcast makes the expanded playlist current, and only after that
						// the optional save moves the status to SAVING and then SAVED or
						// ERROR_SAVING.
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						playlistBroadcast(expandedPlaylist, null, BROADCAST_PLAYLIST_EXPANDED);

						if (saveAfterExpanding) {
							// Save the playlist to a file
							savePlaylist(expandedPlaylist, stringExpandedFilename);
						}
					} else {
						// Reached when expandedPlaylist stayed null, for example after a
						// NotFoundException from any of the four resource ids.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, expandedId);
					}

				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(stringExpandedFilename, expandedId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; savePlaylist sets SAVING again and handles
				// a null playlist or filename.
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}

	}

	/**
	 * Returns a playlist only when loading succeeds and the file is fresh. On every other path it
	 * returns null, and the status is left at LOADING after a cancel, at STALE, NOT_FOUND or
	 * ERROR_LOADING otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMills) {
		// Stored on the instance so a cancel or onDestroy can mark this storage CANCELLED while
		// load runs.
		this.playlistStorage = new Playlist.PlaylistStorage();
		Playlist playlist = null;
		if (this.playlistStorage != null) {
			try {
				// The time is taken before loading, so age counts from the start of the load.
				long now = System.currentTimeMillis();
				this.playlistStorage.load(this, filename);
				// A cancelled load leaves the status at LOADING; onHandleIntent then changes it to
				// CANCELLED_LOADING.
				if (this.playlistStorage.isCancelled()) {
					// The loading process was stopped before it finished
				} else if (this.playlistStorage.isFailed()) {
					// There was an error loading the playlist
					// playlist will be null
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Loading succeeded. But is it stale?
					long age = now - this.playlistStorage.savedTime;
					// With maxAge 86,400,000, a file saved 90,000,000 ms ago gives an age above
					// the limit, so the result is STALE and null. A negative age (saved time in
					// the future) is also stale, and a maxAge of 0 or less accepts any age.
					if (maxAgeMills > 0 && (age < 0 || age > maxAgeMills)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.playlistStorage
							.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// The playlist file does not exist
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		return playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else
			try {
				this.setStatus(PlaylistStatus.SAVING);
				// A new storage wraps the playlist and replaces the field, so onDestroy sees a
				// saving storage rather than the previous load's.
				this.playlistStorage = new Playlist.PlaylistStorage(playlist);
				if (this.playlistStorage != null) {
					this.playlistStorage.save(this, filename);

					// SAVED is reached only when save returns without an IOException.
					this.setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
	}

	/**
	 * The status is kept both in memory and in preferences, and broadcastError reads the in-memory
	 * copy, so callers set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus value) {
		this.status = value;
		writePreference(PREFERENCE_STATUS, value);
	}

	/**
	 * Stores a status under the given name in the service's preferences.
	 */
	private void writePreference(String name, PlaylistStatus value) {
		SharedPreferences preferences = this.getSharedPreferences(PERSISTANCE_PREFIX, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor e = preferences.edit();
			if (e != null) {
				e.putString(name, value.name());
				// commit() writes synchronously, so readStatus in another component sees the new
				// value once setStatus returns.
				e.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN when nothing has been stored yet. Values are written only by writePreference
	 * using enum names, so valueOf can map them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = cw.getSharedPreferences(
				PERSISTANCE_PREFIX, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
			result = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS,
				PlaylistStatus.UNKNOWN.name()));

		}
		return result;
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.LOADING
			|| s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.SAVING
			|| s == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(
			ACTION_LOAD, null,
			context,
			PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 makes loadPlaylist accept a saved playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Notifies clients that a Playlist has been loaded or expanded and makes
	 * it the current playlist.
	 */
	private void playlistBroadcast(Playlist playlist, String filename, String broadcastAction) {
		Intent intent = new Intent();
		intent.setAction(broadcastAction);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Keep the playlist available to later instances of PlaylistManager
		currentPlaylist = playlist;

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		// playlist.id is read without a check, so the playlist must be non-null; both callers pass
		// a built or loaded playlist.
		intent.putExtra(EXTRA_PLAYLIST_ID,  playlist.id);

		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Notifies clients the the saving of a Playlist has completed successfully.
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Notifies clients there was an error with the background processing
	 * currently being done.
	 */
	private void broadcastError(String filename, String expandedId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name reflects the setStatus call made just before, for example
		// CANCELLED_EXPANDING or ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (expandedId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedId);
		}
		this.localBroadcastManager.sendBroadcast(intent);
    }

	/**
	 * The returned string is a prefix shared by ACTION_PREFIX and BROADCAST_PREFIX but not by
	 * EXTRA_PREFIX, whose namespace differs.
	 */
	public static String getActionPrefix() {
		return "com.exampledev.Audioplayer_1589052066_4550905b68.PlaylistManager.";
	}
}
