/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Every step goes through setStatus,
 * which keeps the latest PlaylistStatus in a field and also writes its name to private shared
 * preferences. Other components can poll it with readStatus and the is… helpers. A loaded or
 * expanded playlist is kept in the static currentPlaylist, and later EXPAND and SAVE intents read
 * it, so a load or setCurrentPlaylist must come first. CANCEL is handled on the main thread in
 * onStartCommand, through volatile fields that the worker thread checks after each step.
 */
package com.cyleVan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.cyleVan.Playlist.PlaylistExpander;
import com.cyleVan.Playlist.PlaylistStorage;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio556044_PlaylistManager extends IntentService {

	public Audio556044_PlaylistManager() {
		super("Audio556044_PlaylistManager");
	}

	/**
	 * The field is static, so the playlist outlives any one service instance within the process
	 * and is shared by all of them.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// The expander reads the playlist files of the assets through this context.
		Playlist.rememberContext(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the storage is left uncancelled, so a save in progress can still complete.
		if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isLoading() || storage.isSaving()))
			storage.state = PlaylistStorage.StorageState.CANCELLED;

		// The expander is cancelled whether or not a save is running.
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {

			final String action = intent.getAction();
			// CANCEL acts here, before queuing, so it reaches work already in progress on the
			// worker thread. The cancelled flag is never cleared, so EXPAND intents later handled
			// by this instance are refused.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null)
					storage.state = PlaylistStorage.StorageState.CANCELLED;

				if (expander != null)
					expander.cancel();

				// stopSelf ends the service, which runs onDestroy and cancels any storage or
				// expander still active.
				stopSelf();
			}

		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent; there CANCEL
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, loaded playlists older than 24 hours count as stale;
				// createLoadIntent sends 0, which turns the check off.
				final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null filename gives an error broadcast with no filename extra.
				if ((filename == null)||("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist results = loadPlaylist(filename, maxage);

					// Cancellation is checked after the load and wins over any result. The
					// expander from an earlier EXPAND in the same instance is checked too.
					if (cancelled||((storage != null)&&storage.isCancelled())||((expander != null)&&expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (results != null) {

						if (results != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

							currentPlaylist = results;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, results.id);
							Audio556044_PlaylistManager.this.broadcastManager.sendBroadcast(broadcastIntent);
						}

					} else {
						// A null result without cancellation carries the status loadPlaylist set
						// (STALE, NOT_FOUND or ERROR_LOADING), so receivers can tell these cases
						// apart.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever playlist the last load, expansion or
				// setCurrentPlaylist left behind.
				final Playlist intermediate = currentPlaylist;
				if (intermediate == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {

					final String playlistId = intermediate.id;
					// Callers must supply all four array ids. The default of 0 is not a valid
					// resource, and getStringArray throws on it: the expansion ends in ERROR_EXPANDING.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int tracktypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename blocks the later save; a null one passes here and
					// ends in ERROR_SAVING inside savePlaylist.
					final boolean saveafter = (!("".equals(filename)))&&intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist results;
					// A cancel that arrives before the expander exists stops here, with no
					// expansion attempted.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, intermediate.id);
						return;
					} else if (intermediate != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(intermediate.id, intermediate.name);
							if (expander != null) {
								try {
									// The four arrays are read before any expander field is set,
									// so a missing resource leaves results null and ends in
									// ERROR_EXPANDING.
									final String[] files = resources.getStringArray(filesResourceId);
									final String[] titles = resources.getStringArray(titlesResourceId);
									final String[] descriptions = resources.getStringArray(descriptionsResourceId);
									final String[] tracktypes = resources.getStringArray(tracktypesResourceId);

									// The built playlist keeps the intermediate's metadata;
									// playerId comes from ownerClassName.
									expander.source = intermediate.source;
									expander.category = intermediate.category;
									expander.format = intermediate.format;
									expander.options = intermediate.options;
									expander.playerId = intermediate.ownerClassName;

									results = expander
										.expand(files, titles, descriptions, tracktypes)
										.build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
									results = null;
								}
							} else
								results = null;
						} else
							results = null;
					} else
						results = null;

					// An expander cancelled during expansion wins over a non-null result.
					if ((expander != null)&&expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (results != null) {
						// With save-after set, the status moves EXPANDED, then SAVING, then SAVED
						// or ERROR_SAVING, and each one is broadcast or stored in turn.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(results);

						if (results != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

							// Replacing the current playlist here means a following SAVE writes
							// the expanded version.
							currentPlaylist = results;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, results.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveafter)
							savePlaylist(results, filename);

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final Playlist intermediate = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing filename is reported by savePlaylist as
				// ERROR_SAVING.
				savePlaylist(intermediate, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}

		}
	}

	/**
	 * Not called on the UI thread
	 */
	private Playlist loadPlaylist(final String filename, final long maxage) {
		Playlist playlist = null;

		// Each load puts a fresh storage in the shared field, so onStartCommand and onDestroy
		// cancel the one now in use.
		storage = new PlaylistStorage();
		if (storage != null) {
			try {
				// The time is taken before the load, so time spent loading does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis();
				storage.load(this, filename);
				// A failed load that throws nothing returns null with ERROR_LOADING.
				if (!(storage.isCancelled()||storage.isFailed())) {
					final long storagetime = storage.savedTime;
					final long diff = now - storagetime;
					// Example: with maxage 86400000, a playlist saved 90000000 ms before now is
					// STALE and null is returned. A saved time in the future also counts as stale.
					// A maxage of 0 or below skips the check.
					if ((maxage > 0)&&((diff < 0)||(diff > maxage))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						//get playlist
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (storage.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must stay
				// first; a missing file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// The result is non-null only in the FRESH case.
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null)||(filename == null)||"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// The saving storage replaces the field; onDestroy leaves it uncancelled while the
			// status is SAVING.
			storage = new PlaylistStorage(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					// SAVED is reported only when save returns without throwing.
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so the stored status is current before any broadcast that
		// follows.
		saveStatus(PREFS_STATUS, status);
	}

	private void saveStatus(final String preferenceKey, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_PLAYLIST_MANAGER, android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			final android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(preferenceKey, value.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_PLAYLIST_MANAGER, android.content.Context.MODE_PRIVATE);
		// If nothing was ever stored, the result is UNKNOWN. valueOf throws
		// IllegalArgumentException for a stored name that is not in the enum.
		if ((prefs != null)&&prefs.contains(PREFS_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)||(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)||(status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(final android.content.Context context, final String filename) {
		final Intent result = new Intent(ACTION_LOAD, null, context, Audio556044_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the stale check in loadPlaylist.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	private void broadcastSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

		// Receivers get the status current at the time of the failure, which tells them which step
		// failed.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * The flag is set only by CANCEL and stays set for the rest of the instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistStorage storage;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private static Playlist currentPlaylist;

	private static final String ACTION_PREFIX = "com.cyleVan.Audio556044.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String EXTRA_PREFIX = "com.cyleVan.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * 24 hours in milliseconds.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private static final String SHARED_PREFERENCES_PLAYLIST_MANAGER = "com.sampledev.Audio556044.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
}
