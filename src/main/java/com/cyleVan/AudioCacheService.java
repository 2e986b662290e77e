/*
 * Runs an Android service that keeps an AudioCacheMap of downloaded audio files keyed by URI and
 * hands downloads, saves, loads and deletions to worker services, reporting the results through
 * local broadcasts. Requests arrive as start intents or as direct calls through the binder. The
 * work goes to FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, whose
 * result broadcasts return to the four inner receivers registered in onCreate. Those receivers
 * update item states in the current map, rebroadcast results under this service's own actions, and
 * count finished downloads down so the foreground notification is dropped and the map saved once
 * the count reaches zero. Maps are shared through a static filename-to-map registry, and
 * savingFile, loadingFile and queuedFile keep a save or load of the same filename from being
 * started twice.
 */
package com.cyleVan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusObserver
{
	/**
	 * Intent extra keys shared by requests to this service, by the intents passed on to the worker
	 * services and by the broadcasts sent back; senders and receivers must use these exact
	 * strings.
	 */
	public static final String AUDIO_CACHE_FILENAME_EXTRA = "com.example.extra.AUDIO_CACHE_FILENAME";
	public static final String AUTOPLAY_EXTRA = "com.cyleVan.extra.AUTOPLAY";
	public static final String AUTOPLAY_INTENT_EXTRA = "com.cyleVan.extra.AUTOPLAY_INTENT";
	public static final String FILE_EXTRA = "com.cyleVan.extra.FILE";
	public static final String FROM_URI_EXTRA = "com.cyleVan.extra.FROM_URI";
	public static final String TO_PATH_EXTRA = "com.cyleVan.extra.TO_PATH";
	public static final String FILENAME_EXTRA = "com.cyleVan.extra.FILENAME";
	public static final String ONLY_IF_CHANGED_EXTRA = "com.cyleVan.extra.ONLY_IF_CHANGED";
	public static final String STATUS_EXTRA = "com.cyleVan.extra.STATUS";
	public static final String ERROR_MESSAGE_EXTRA = "com.cyleVan.extra.ERROR_MESSAGE";
	public static final String MERGE_AND_DELETE_EXTRA = "com.example.extra.MERGE_AND_DELETE";

	/**
	 * Actions accepted by onStartCommand; an intent with any other action matches no branch, does
	 * nothing and still returns START_NOT_STICKY.
	 */
	public static final String START_ACTION = "com.cyleVan.AudioCache.action.START";
	public static final String SAVE_CACHE_ACTION = "com.cyleVan.AudioCache.action.SAVE_CACHE";
	public static final String LOAD_CACHE_ACTION = "com.cyleVan.AudioCache.action.LOAD_CACHE";
	public static final String SET_ITEM_ACTION = "com.cyleVan.AudioCache.action.SET_ITEM";
	public static final String DOWNLOAD_ACTION = "com.cyleVan.AudioCache.action.DOWNLOAD";
	public static final String DELETE_ACTION = "com.cyleVan.AudioCache.action.DELETE";

	/**
	 * Actions of the local broadcasts this service sends; each carries CATEGORY_DEFAULT, so a
	 * receiver's filter must list that category to match.
	 */
	public static final String SAVED_BROADCAST = "com.cyleVan.AudioCache.broadcast.SAVED";
	public static final String LOADED_BROADCAST = "com.cyleVan.AudioCache.broadcast.LOADED";
	public static final String DELETED_BROADCAST = "com.cyleVan.AudioCache.broadcast.DELETED";
	public static final String DOWNLOADED_BROADCAST = "com.cyleVan.AudioCache.broadcast.DOWNLOADED";
	public static final String DOWNLOADING_BROADCAST = "com.cyleVan.AudioCache.broadcast.DOWNLOADING";
	public static final String ALREADY_IN_CACHE_BROADCAST = "com.cyleVan.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String STATUS_CHANGE_BROADCAST = "com.cyleVan.AudioCache.broadcast.STATUS_CHANGE";
	public static final String ERROR_BROADCAST = "com.cyleVan.AudioCache.broadcast.ERROR";
	public static final String CANCELLED_BROADCAST = "com.cyleVan.AudioCache.broadcast.CANCELLED";

	// Prefix of the preference keys marking cache files that could not be found
	private static final String FILE_NOT_FOUND_TAG = "notfound_";
	/**
	 * Name of the private SharedPreferences file that holds the not-found marks.
	 */
	private static final String PREFS_IDENTIFIER = "AudioCacheService";

	/**
	 * Registry from cache filename to its in-memory map, created lazily by registerCacheMap; being
	 * static, it outlives each service instance, so a map registered before onDestroy can still be
	 * found by getCacheMap later.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	// The service that runs now, for AudioService to play cached files; null when none runs.
	static volatile AudioCacheService runningService;

	/**
	 * Capacity given to every AudioCacheMap this service creates.
	 */
	private static final int DEFAULT_CAPACITY = 1024;

	/**
	 * Channel id of the download notification; the channel itself is created in onCreate on API 26
	 * and later.
	 */
	private static final String CHANNEL_ID = "audio_cache";
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Downloads now holding the foreground notification: raised once per download that
	 * enqueueDownload starts and lowered when a download this service owns finishes, is cancelled
	 * or fails. Example: two enqueued downloads give 2; the first DOWNLOADED result leaves 1 and
	 * the notification stays, while the second reaches 0, saves if changed and calls
	 * stopForeground.
	 */
	private int activeDownloads;

	/**
	 * Sends every broadcast of this service and registers the receivers; it is set in onCreate, so
	 * no broadcast helper may run before that.
	 */
	LocalBroadcastManager localBroadcaster;
	/**
	 * Receivers for the worker services' broadcasts; a non-null field means registered, which
	 * onDestroy checks before unregistering each one.
	 */
	private FileDownloaderReceiver downloadStateReceiver;
	private AudioCacheSaverReceiver saveStateReceiver;
	private AudioCacheLoaderReceiver loadStateReceiver;
	private AudioCacheUpdaterReceiver updateStateReceiver;

	/**
	 * Optional second listener, told of each item state change after the STATUS_CHANGE broadcast
	 * when it is non-null.
	 */
	private CacheStatusObserver.StatusListener statusListener;

	// URIs of downloads enqueued by this service that have not finished yet.
	private Set<String> pendingDownloads;

	/**
	 * Filename of the cache file the current map belongs to, empty until setCurrentFile picks one.
	 * It is the default target of SAVE_CACHE and LOAD_CACHE requests and tags each download, so
	 * the receivers can tell whether a result belongs to this file.
	 */
	private String currentFile = "";
	/**
	 * Name of the save and of the load now running, or empty. startSaving and startLoading refuse
	 * a second request for the same name, and the receivers ignore results whose filename differs
	 * and clear the name once a matching result arrives.
	 */
	private String savingFile;
	private String loadingFile;
	/**
	 * Filename of a load that waits for the running save; the saver receiver starts it after
	 * SAVED, CANCELLED or ERROR, and startLoading clears it when it starts that same file itself.
	 */
	private String queuedFile = "";
	/**
	 * Wall-clock times compared by hasUnsavedChanges: each item status change and each applied
	 * load stamps lastChangeTime, and a SAVED result for savingFile stamps lastSaveTime. Example:
	 * a change at 1000 and a save at 1500 leave nothing unsaved, and a later change at 2000 makes
	 * 2000 > 1500 true again. Both start at 0, so nothing counts as unsaved before the first
	 * change.
	 */
	private long lastChangeTime;
	private long lastSaveTime;


	// Broadcasts the result of deleting a cached file.
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(final String uri, final String path, final boolean success)
		{
			if (success) {
				broadcastDeleted(uri, path);
			}
			else {
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};	
	/**
	 * Exists from construction, before onCreate runs; onCreate replaces it only when it is null or
	 * the shared EMPTY_CACHE_MAP, and onDestroy sets it to null.
	 */
	private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CAPACITY, mapListener);
	/**
	 * Installed as the statusListener of the current map. Each state change stamps lastChangeTime,
	 * so the next save-if-changed writes the map, then it rebroadcasts the state name and URI as
	 * STATUS_CHANGE and forwards the change to statusListener.
	 */
	private CacheStatusObserver.StatusListener cacheListener = new CacheStatusObserver.StatusListener() {
		@Override
		public void onStatusChanged(final String uri, final CacheItem.CacheState state)
		{
			lastChangeTime = System.currentTimeMillis();
			final Intent intent = new Intent();
			intent.setAction(STATUS_CHANGE_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(STATUS_EXTRA, state.name());
			intent.putExtra(FILE_EXTRA, uri);
			localBroadcaster.sendBroadcast(intent);
			if (statusListener != null) {
				statusListener.onStatusChanged(uri, state);
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must come first, because the receivers registered below and every broadcast helper use
		// localBroadcaster.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
		// The cache directory and the connection state need the app's context.
		CacheConditions.init(this);
		ConnectivityUtils.init(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; this one is low importance, hidden on the
		// lock screen and shows no badge, lights or vibration, so download progress does not alert
		// the user.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE_MAP) {
			cache = new AudioCacheMap(DEFAULT_CAPACITY, mapListener);
		}
		// From here on, every state change of the map reaches cacheListener and is broadcast.
		cache.statusListener = cacheListener;
		// Published only after the map and its listener are ready; onDestroy clears it only while
		// it still points at this instance.
		runningService = this;
		// Each receiver is created and registered once per instance, guarded by its null field.
		// Each filter lists the worker broadcasts its receiver handles, and CATEGORY_DEFAULT is
		// added so broadcasts that carry that category still match.
		if (downloadStateReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.cyleVan.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.cyleVan.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.cyleVan.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.cyleVan.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.cyleVan.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadStateReceiver = new FileDownloaderReceiver();
			if (downloadStateReceiver != null) {
				localBroadcaster.registerReceiver(downloadStateReceiver, filter);
			}
		}
		if (saveStateReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.example.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saveStateReceiver = new AudioCacheSaverReceiver();
			if (saveStateReceiver != null) {
				localBroadcaster.registerReceiver(saveStateReceiver, filter);
				savingFile = "";
			}
		}
		if (loadStateReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.example.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loadStateReceiver = new AudioCacheLoaderReceiver();
			if (loadStateReceiver != null) {
				localBroadcaster.registerReceiver(loadStateReceiver, filter);
				loadingFile = "";
			}
		}
		if (updateStateReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.example.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updateStateReceiver = new AudioCacheUpdaterReceiver();
			if (updateStateReceiver != null) {
				localBroadcaster.registerReceiver(updateStateReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// The action is read without a null check, so every start intent must carry one.
		final String action = intent.getAction();
		// Nothing to do when the service is only being started.
		if (action.equals(START_ACTION)) {
			// Nothing to do here.
		}
		// Save the current cache to disk.
		else if (action.equals(SAVE_CACHE_ACTION)) {
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			// An empty or missing FILENAME_EXTRA falls back to currentFile; if both are empty,
			// startSaving returns without doing anything.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			// With ONLY_IF_CHANGED set, the save is requested only when a change was stamped after
			// the last completed save; without it, the save is requested every time.
			if (!intent.getBooleanExtra(ONLY_IF_CHANGED_EXTRA, false) || hasUnsavedChanges()) {
				saveFile(filename);
			}
		}
		// Load the cache from the file specified by the FILENAME_EXTRA parameter.
		else if (action.equals(LOAD_CACHE_ACTION)) {
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			// Same fallback as for saving; startLoading then ignores an empty name or a name that
			// is already loading.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			startLoading(filename);
		}
		// Item updates are not handled here.
		else if (action.equals(SET_ITEM_ACTION)) {
		}
		// Enqueue a download for the URI specified by the FROM_URI_EXTRA parameter.
		else if (action.equals(DOWNLOAD_ACTION)) {
			final String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
			// OVERWRITE defaults to false, so a cached file whose data still exists is reported as
			// already cached instead of being downloaded again.
			final boolean overwrite = intent.getBooleanExtra("com.cyleVan.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
			enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
		}
		// Delete a file specified by the FROM_URI_EXTRA parameter.
		// It must already exist in the cache for the call to succeed.
		else if (action.equals(DELETE_ACTION)) {
			final String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
			deleteCacheFile(fromUri);
		}
		// Not sticky: after the system kills the service, it is not recreated until a new start or
		// bind.
		return Service.START_NOT_STICKY;
	}

	// Show the foreground download notification.
	private void startForegroundNotification(Notification notification)
	{
		// One call per started download; all downloads share one notification id, so a single
		// notification stands for the whole batch until the count returns to zero.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	// Saves the current list to disk if it has unsaved changes.
	private void saveIfChanged()
	{
		// Called when the last download ends and in onDestroy; it saves to currentFile, which
		// startSaving ignores while it is empty.
		if (!hasUnsavedChanges()) {
			return;
		}
		startSaving(currentFile, cache);
	}

	/**
	 * Saves the current map under the given name whenever startSaving's guards let it, whether or
	 * not anything changed.
	 */
	private void saveFile(final String filename)
	{
		startSaving(filename, cache);
	}

	// Writes the specified cache map to the provided file.
	private void startSaving(final String filename, final AudioCacheMap cache)
	{
		// Refuses a null or empty name, a null map, or a name already being saved. The map is
		// registered under the filename first because the intent carries only the filename, so the
		// map must be reachable through getCacheMap. ContextCompat.startForegroundService starts a
		// foreground service on API 26 and later and a plain service before that.
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFile)) {
			return;
		}
		final Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCacheMap(filename, cache);
		intent.putExtra(FILENAME_EXTRA, filename);
		savingFile = filename;
		ContextCompat.startForegroundService(this, intent);
	}

	// Loads the cache used for the provided file.
	void startLoading(final String filename)
	{
		// Refuses empty names and the name already loading. loadingFile stays set until the loader
		// receiver gets LOADED for the current file, CANCELLED, or a matching ERROR or
		// FILE_NOT_FOUND. Unlike the saver, the loader is started as a plain service.
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) {
			return;
		}
		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		loadingFile = filename;
		startService(intent);
		// A load started directly also satisfies a queued load of the same file, so the saver
		// receiver does not start it a second time.
		if (filename.equals(queuedFile)) {
			queuedFile = "";
		}
	}

	// Register or unregister the provided cache map to the specified filename.
	public static void registerCacheMap(final String filename, final AudioCacheMap map)
	{
		// Empty names are ignored and a null map removes the entry; a second put under the same
		// name replaces the earlier map.
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cacheMaps == null) {
			return;
		}
		if (map != null) {
			cacheMaps.put(filename, map);
		}
		else {
			cacheMaps.remove(filename);			
		}
	}

	// Returns the cache map associated with the provided filename
	static public AudioCacheMap getCacheMap(final String filename)
	{
		// Returns null also when nothing is registered under the name, which switchCacheFile takes
		// as the signal to create a fresh map and load it.
		if (filename == null || filename.length() <= 0 || cacheMaps == null) {
			return null;
		}
		return cacheMaps.get(filename);
	}

	// Loads the specified file in the background merge it into the current cache.
	// Deletes the file when loading completes.
	public void mergeAndDeleteFile(final String filename)
	{
		// filename must not be null, since length() is called first. Files already marked not
		// found in preferences are skipped, and so is the current file, so the current map is
		// never merged into itself. The loader receiver reads MERGE_AND_DELETE_EXTRA back from the
		// result broadcast to take its merge branch.
		if (filename.length() <= 0 || wasFileNotFound(this, filename) || filename.equals(currentFile)) {
			return;
		}
		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MERGE_AND_DELETE_EXTRA, true);
		startService(intent);
	}

	/**
	 * Registers the current map under currentFile before saving, so it can be found again by
	 * getCacheMap after setCurrentFile switches to another file.
	 */
	private void persistCurrent()
	{
		registerCacheMap(currentFile, cache);
		saveFile(currentFile);
	}

	/**
	 * Makes the map for filename the current one. With no registered map, a fresh empty map is
	 * registered at once and a load starts; the loaded contents arrive later through LOADED, which
	 * calls back here and finds the registered map. With a registered map, that map takes over
	 * this service's listeners and, when doMerge is set, receives the previous map's items.
	 * currentFile is set last in both cases.
	 */
	private void switchCacheFile(final String filename, final boolean doMerge)
	{
		final AudioCacheMap map = getCacheMap(filename);
		if (map == null) {
			cache = new AudioCacheMap(DEFAULT_CAPACITY, mapListener);
			cache.statusListener = cacheListener;
			registerCacheMap(filename, cache);
			startLoading(filename);
		}
		else {
			map.deleteListener = mapListener;
			map.statusListener = cacheListener;
			// The map != cache check keeps a map from being merged into itself, as when LOADED
			// calls back here while the registered map is already current.
			if (doMerge && cache != null && map != cache) {
				map.mergeFrom(cache);
			}
			cache = map;
		}
		currentFile = filename;		
	}

	// Sets the current cache file, loads its corresponding map
	// and stores the map of the previous file.
	public void setCurrentFile(final String filename)
	{
		// filename must not be null. The same name does nothing. With no previous file, the switch
		// merges, so items gathered before any file was chosen carry over. With a previous file,
		// that file is registered and saved first, then the switch runs without merging. Example:
		// currentFile "a" and a call with "b" saves "a" and then loads or adopts "b". When cache
		// is null, the switch runs directly without merging.
		if (filename.length() <= 0) {
			return;
		}
		if (cache != null) {
			// If the new file is the same as the current one, there's
			// nothing to do.
			if (filename.equals(currentFile)) {
				return;
			}
			if (currentFile == null || currentFile.length() <= 0) {
				// If no file was being used, we merge the cache
				// items with the contents of the new file, if they exist.
				switchCacheFile(filename, true);
				return;
			}
			// Otherwise, the map of the previous file is registered and saved.
			persistCurrent();
		}
		// Load or create the map for the new file without merging.
		switchCacheFile(filename, false);
	}

	private boolean hasUnsavedChanges()
	{
		// Strictly greater, so a change stamped in the same millisecond as the save result counts
		// as saved.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * The set is created lazily and set back to null by the receivers once it empties, so every
	 * reader must allow for null; adding a URI already present changes nothing.
	 */
	private void markPending(final String uri)
	{
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(uri);
	}

	boolean isPending(final String uri)
	{
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}

	// Enqueues the download of a file and returns whether the request was accepted.
	//
	// If the file is already cached and exists, it will not be redownloaded
	// if the overwrite flag is false.
	// The autoplay and autoplayIntent parameters are passed along so the player will
	// be able to automatically play the media as soon as it is cached.
	// Note that the download may only be enqueued if there is an Internet connection.
	public boolean enqueueDownload(final String uri, final boolean overwrite,
								   boolean autoplay, final PendingIntent autoplayIntent)
	{		
		// If the download was already enqueued, there is nothing to do.
		// The broadcasts that will be received will be the same.
		if (isPending(uri)) {
			return true;
		}
		// A null uri already got false from isPending above, and returns false here.
		if (cache == null || uri == null || uri.length() <= 0) {
			return false;
		}
		// Without overwrite, a cached entry whose file still exists gets state READY and an
		// ALREADY_IN_CACHE broadcast, and no download starts; if the file is gone, the code falls
		// through and downloads it again.
		if (!overwrite && cache.isCached(uri)) {
			final String toPath = cache.getFilePath(uri);
			final File file = new File(toPath);
			if (file.exists()) {
				cache.setState(uri, CacheItem.CacheState.READY);
				broadcastAlreadyCached(uri, toPath);
				return true;
			}
		}
		// Offline requests return false before any state change or notification count.
		if (!ConnectivityUtils.isConnected()) {
			return false;
		}
		// Only a download that starts holds the notification. The same notification id is later
		// updated by PROGRESS broadcasts.
		startForegroundNotification(getNotificationBuilder().setContentText("").build());
		// QUEUED is set before the downloader starts; cancelDownload acts only on items that are
		// QUEUED or DOWNLOADING.
		cache.setState(uri, CacheItem.CacheState.QUEUED);
		// Assign the path for this file.
		new File(cache.getDirectory()).mkdirs();
		// The target path lies in the cache directory created on the line above; it is stored on
		// the item and then read back into the intent.
		final String toPath = cache.buildFilePath(uri);
		cache.setFilePath(uri, toPath);
		final Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra(FROM_URI_EXTRA, uri);
		intent.putExtra(TO_PATH_EXTRA, cache.getFilePath(uri));
		intent.putExtra("com.cyleVan.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra(AUTOPLAY_EXTRA, autoplay);
		// currentFile tags the download so the receivers can tell whether the result belongs to
		// the current cache file or must go to AudioCacheUpdater under another file's name.
		intent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentFile);
		intent.putExtra("com.cyleVan.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			intent.putExtra(AUTOPLAY_INTENT_EXTRA, autoplayIntent);
		}
		// The downloader always receives false here; the overwrite argument only decided whether
		// the cached-file check above was skipped.
		intent.putExtra("com.cyleVan.extra.OVERWRITE", false);
		final ArrayList<String> mimeTypes = new ArrayList<String>();
		mimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.cyleVan.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
		startService(intent);
		// Marked pending only after startService, so a repeat request for the same URI returns
		// true at the top without starting a second download.
		markPending(uri);
		return true;
	}

	/**
	 * A plain download with no overwrite and no autoplay; it returns what enqueueDownload returns.
	 */
	public boolean downloadFile(final String uri)
	{
		return enqueueDownload(uri, false, false, null);
	}

	// Returns the notification builder used for downloading files.
	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused for every download: enqueueDownload clears the text, and the
		// PROGRESS handler sets the text and progress on this same instance.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	// Cancels the download of a file for the provided URI.
	// Only acts if the download is queued or in progress.
	public void cancelDownload(final String uri)
	{
		// Only QUEUED or DOWNLOADING items are cancelled. The result comes back as the
		// downloader's CANCELLED broadcast, whose handler sets the state and releases the
		// notification count; the intent carries currentFile so that handler can match it.
		if (cache == null || uri == null || uri.length() <= 0) {
			return;
		}
		final CacheItem.CacheState state = cache.getState(uri);
		if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING) {
			return;
		}
		final Intent intent = new Intent("com.cyleVan.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		intent.putExtra(FROM_URI_EXTRA, uri);
		intent.putExtra("com.cyleVan.extra.TIMESTAMP", System.currentTimeMillis());
		intent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentFile);
		startService(intent);
	}

	// Delete the cached file for a key specified by the FROM_URI_EXTRA parameter.
	// Calling the method will fail if the file is not marked as cached or the Internet is disconnected.
	public boolean deleteCacheFile(final String fromUri)
	{
		// Returns false for empty input, when offline, or for an item not marked cached. An empty
		// stored path returns true with no change. A missing file only clears the flag and sets
		// READY, with no broadcast. An existing file is deleted on a FileDeleteTask, and the flag,
		// state and broadcast follow in its callback, so true means only that the request was
		// handled.
		if (cache == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}
		// We can only delete the file if we are connected to the Internet.
		if (!ConnectivityUtils.isConnected()) {
			return false;
		}
		final boolean cached = cache.isCached(fromUri);
		if (!cached) {
			return false;
		}
		final String filePath = cache.getFilePath(fromUri);
		if (filePath == null || filePath.length() <= 0) {
			return true;
		}
		final File file = new File(filePath);
		if (!file.exists()) {
			cache.setFlag(fromUri, false);
			cache.setState(fromUri, CacheItem.CacheState.READY);
			return true;
		}
		new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
			@Override
			public void onDeleteResult(boolean success)
			{
				if (success) {
					cache.setFlag(fromUri, false);
					cache.setState(fromUri, CacheItem.CacheState.READY);
					broadcastDeleted(fromUri, filePath);
				}
				else {
					broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
				}
			}
		}).execute(filePath);	
		return true;
	}

	/**
	 * This and the accessors below fall back to an empty value or false while the map is null, as
	 * it is after onDestroy.
	 */
	public String getCacheDirectory()
	{
		return (cache != null) ? cache.getDirectory() : "";
	}

	public CacheItem getCacheItem(final String key)
	{
		return (cache != null) ? cache.getItem(key) : CacheItem.empty();
	}

	// Returns whether the cache has an entry for the key.
	public boolean isEntryPresent(final String key)
	{
		return (cache != null) ? cache.containsEntry(key) : false;
	}

	// Returns whether a file is available for a URL.
	public boolean hasCachedFile(final String key)
	{
		return (cache != null) ? cache.isCached(key) : false;
	}

	public void setItemFlag(final String key, final boolean value)
	{
		if (cache != null) {
			cache.setFlag(key, value);
		}
	}

	public void setItemProgress(final String key, final int progress)
	{	
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}

	public void setItemState(final String key, final CacheItem.CacheState state)
	{
		if (cache != null) {
			cache.setState(key, state);
		}
	}

	public void setItemProgressState(final String key, final int progress, final CacheItem.CacheState state)
	{
		if (cache != null) {
			cache.setProgressState(key, progress, state);
		}
	}

	public String getItemFilePath(final String key)
	{
		return (cache != null) ? cache.getFilePath(key) : "";
	}

	public String getItemFileName(final String key)
	{
		return (cache != null) ? cache.getFileName(key) : "";
	}

	@Override
	public boolean onUnbind(final Intent intent)
	{
		// Return true to force a call to onRebind.
		return true;
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before the final save, so a save started by saveIfChanged can
		// still run, but its SAVED result is no longer received here and lastSaveTime is not
		// updated by it.
		if (downloadStateReceiver != null) {
			localBroadcaster.unregisterReceiver(downloadStateReceiver);
			downloadStateReceiver = null;
		}
		if (saveStateReceiver != null) {
			localBroadcaster.unregisterReceiver(saveStateReceiver);
			saveStateReceiver = null;
			savingFile = "";
		}
		if (loadStateReceiver != null) {
			localBroadcaster.unregisterReceiver(loadStateReceiver);
			loadStateReceiver = null;
			loadingFile = "";
		}
		if (updateStateReceiver != null) {
			localBroadcaster.unregisterReceiver(updateStateReceiver);
			updateStateReceiver = null;
		}
		saveIfChanged();
		// The map may live on in the static registry, so its listeners are detached to stop it
		// calling into this destroyed instance.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		if (runningService == this) {
			runningService = null;
		}
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(final Intent intent)
	{
		// Each bind gets a new ServiceBinder wrapping this instance, through which clients call
		// the public methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Download broadcasts carry the URI under FROM_URI_EXTRA and the local file path under
	 * TO_PATH_EXTRA.
	 */
	void broadcastDownloaded(final String uri, final String path)
	{
		final Intent intent = new Intent();
		intent.setAction(DOWNLOADED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FROM_URI_EXTRA, uri);
		intent.putExtra(TO_PATH_EXTRA, path);
		localBroadcaster.sendBroadcast(intent);
	}

	private void broadcastAlreadyCached(final String uri, final String path)
	{
		final Intent intent = new Intent();
		intent.setAction(ALREADY_IN_CACHE_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FROM_URI_EXTRA, uri);
		intent.putExtra(TO_PATH_EXTRA, path);
		localBroadcaster.sendBroadcast(intent);
	}

	// Broadcast a message to the UI.
	void broadcastLoaded(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(LOADED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		localBroadcaster.sendBroadcast(intent);
	}

	// Broadcast a message to the UI.
	void broadcastCancelled(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(CANCELLED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		localBroadcaster.sendBroadcast(intent);
	}

	// Broadcast a message to the UI.
	void broadcastDeleted(final String uri, final String path)
	{
		final Intent intent = new Intent();
		intent.setAction(DELETED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FROM_URI_EXTRA, uri);
		intent.putExtra(TO_PATH_EXTRA, path);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with an empty FILE_EXTRA and no message; used for load and save failures, where
	 * no URI applies, and for download errors that arrive without text.
	 */
	void broadcastError()
	{
		// Broadcast a message to the UI.
		final Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILE_EXTRA, "");
		localBroadcaster.sendBroadcast(intent);		
	}

	void broadcastErrorMessage(final String uri, final String message)
	{
		// Broadcast a message to the UI.
		final Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(ERROR_MESSAGE_EXTRA, message);
		intent.putExtra(FILE_EXTRA, uri);
		localBroadcaster.sendBroadcast(intent);
	}

	// Register a file that could not be found.
	// This is used to avoid attempting to load the file in the future.
	private static void markFileNotFound(final Context context, final String filename)
	{
		if (filename == null || filename.length() <= 0) {
			return;
		}
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_IDENTIFIER, Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		final SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putBoolean(FILE_NOT_FOUND_TAG + filename, true);
		editor.apply();
	}

	// Returns whether a file could not be found.
	private static boolean wasFileNotFound(final Context context, final String filename)
	{
		if (filename == null || filename.length() <= 0) {
			return false;
		}
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_IDENTIFIER, Context.MODE_PRIVATE);
		if (prefs == null) {
			return false;
		}
		return prefs.getBoolean(FILE_NOT_FOUND_TAG + filename, false);
	}

	static int getDefaultCapacity()
	{
		return DEFAULT_CAPACITY;
	}

	/**
	 * Handles the downloader's broadcasts. isCurrent is true when the download was tagged with
	 * currentFile; a result also updates the current map when the map has an entry for the URI.
	 * The notification count is released only for downloads that are current or pending, so each
	 * started download is counted down once.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			final String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA);
			final boolean isCurrent = filename != null && filename.equals(currentFile);
			// Marks the URI pending, so a later enqueueDownload for it returns early, and
			// rebroadcasts the event as DOWNLOADING_BROADCAST.
			if ("com.cyleVan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.containsEntry(fromUri))) {
					final String toPath = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
					cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
					markPending(fromUri);
					// Re-broadcast to the UI.
					final Intent downloadingIntent = new Intent();
					downloadingIntent.setAction(DOWNLOADING_BROADCAST);
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra(FROM_URI_EXTRA, fromUri);
					downloadingIntent.putExtra(TO_PATH_EXTRA, toPath);
					localBroadcaster.sendBroadcast(downloadingIntent);
				}
			}
			// For a download belonging to this map: set the cached flag and DOWNLOADED state, send
			// the autoplay intent if requested (a cancelled PendingIntent is ignored), remove the
			// URI from pending, broadcast, and release the count.
			if ("com.cyleVan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// The cache is only updated if the download belongs to the
				// current file or to an entry of the current cache.
				final String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.containsEntry(fromUri)) {
						final String toPath = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
						cache.setFlag(fromUri, true);
						cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						final boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
						if (autoplay) {
							final PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (final PendingIntent.CanceledException e) {		
								}
							}
						}
						// If the download belongs to the current file or was enqueued by this
						// service, decrement the number of active downloads.
						final boolean decrement = isCurrent || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (decrement) {
							activeDownloads--;
							// The count is clamped at zero; on reaching zero the map is saved if
							// it changed and the foreground notification is removed.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download tagged with another cache file is handed to AudioCacheUpdater
					// with that file's name, the URI and the path. Its result comes back to
					// AudioCacheUpdaterReceiver. This also happens when the current map had an
					// entry and was updated above.
					if (!isCurrent) {
						final String toPath = intent.getStringExtra(TO_PATH_EXTRA);
						if (filename == null || filename.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) {
							return;
						}
						final Intent updateIntent = new Intent("com.example.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							// Every extra of the DOWNLOADED broadcast, the autoplay ones included,
							// is copied before the updater-specific keys are set.
							updateIntent.putExtras(intent.getExtras());
						}
						updateIntent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, filename);
						updateIntent.putExtra("com.example.extra.KEY", fromUri);
						updateIntent.putExtra("com.example.extra.PATH", toPath);
						ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
					}
				}
			}
			// Only the shared notification is updated; the item's progress in the map is not
			// changed here, and the long byte counts are narrowed to int for setProgress.
			if ("com.cyleVan.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
				if (fromUri == null || fromUri.length() <= 0 || !isCurrent && !cache.containsEntry(fromUri)) {
					return;
				}
				final long progress = intent.getLongExtra("com.cyleVan.extra.PROGRESS_BYTES", 0);
				final long total = intent.getLongExtra("com.cyleVan.extra.TOTAL_BYTES", 0);
				String path = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
				if (path != null) {
					// Shows only the last path segment: "/x/y/song.mp3" gives "song.mp3", with a
					// backslash tried when there is no slash, and a path with neither separator is
					// shown whole.
					int i = path.lastIndexOf('/');
					if (i < 0) {
						i = path.lastIndexOf('\\');
					}
					path = (i >= 0) ? path.substring(i + 1) : path;
				}
				else{
					path = "";
				}
				final Notification notification = getNotificationBuilder()
					.setContentText(path)
					.setProgress((int) total, (int) progress, false)
					.build();
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			// The state is set only for entries of the current map, and the count is released only
			// for current or pending downloads, so a pending URI that is unknown to the map only
			// releases the count.
			if ("com.cyleVan.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
				// A pending download still ends here when the current cache file has no entry for it.
				if (fromUri == null || fromUri.length() <= 0 || !isCurrent && !cache.containsEntry(fromUri) && !isPending(fromUri)) {
					return;
				}
				if (isCurrent || cache.containsEntry(fromUri)) {
					cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
				}
				if (isCurrent || isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			// Same matching as CANCELLED; the downloader's message is rebroadcast with the URI
			// when present, otherwise a generic error is sent.
			if ("com.cyleVan.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
				// A pending download still ends here when the current cache file has no entry for it.
				if (fromUri == null || fromUri.length() <= 0 || !isCurrent && !cache.containsEntry(fromUri) && !isPending(fromUri)) {
					return;
				}
				if (isCurrent || cache.containsEntry(fromUri)) {
					cache.setState(fromUri, CacheItem.CacheState.ERROR);
				}
				final String errorMessage = intent.getStringExtra(AudioCacheService.ERROR_MESSAGE_EXTRA);
				if (errorMessage != null && errorMessage.length() > 0) {
					final Intent errorIntent = new Intent();
					errorIntent.setAction(AudioCacheService.ERROR_BROADCAST);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra(ERROR_MESSAGE_EXTRA, errorMessage);
					errorIntent.putExtra(FILE_EXTRA, fromUri);
					localBroadcaster.sendBroadcast(errorIntent);
				}
				else {
					broadcastError();
				}
				if (isCurrent || isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads tagged with another cache file, without
	 * touching the current map. On SAVED, CANCELLED or ERROR, a URI still pending is removed and
	 * releases the count; it stays pending only if the DOWNLOADED handler did not already release
	 * it, so each download is counted down once. SAVED also sends the autoplay intent and
	 * broadcasts DOWNLOADED whether or not the URI was pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.example.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.example.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				final String toPath = intent.getStringExtra("com.example.extra.PATH");
				final boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
				if (autoplay) {
					final PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (final PendingIntent.CanceledException e) {		
						}
					}
				}
				if (isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(fromUri, toPath);
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				else {
					broadcastDownloaded(fromUri, toPath);
				}
			}
			else if ("com.example.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.example.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if (isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.example.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.example.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if (isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles the loader's results. A merge-and-delete LOADED adopts the map found under that
	 * filename, a normal LOADED is applied only for the current file, and CANCELLED, ERROR and
	 * FILE_NOT_FOUND clear loadingFile when their filename matches it.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.example.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				if (filename == null || filename.length() <= 0) {
					return;
				}
				final boolean mergeAndDelete = intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false);
				// The map registered under the loaded filename receives the current map's items,
				// becomes current, and is registered under currentFile. The source file is then
				// deleted in the background, marked not found, and dropped from the registry, and
				// a change is stamped so the next save-if-changed writes the merged map.
				if (mergeAndDelete) {
					// The current file is never merged into itself.
					if (filename == null || filename.length() <= 0 || filename.equals(currentFile)) {
						return;
					}
					final AudioCacheMap map = getCacheMap(filename);					
					if (map != null) {
						if (map != null) {
							map.deleteListener = mapListener;
							map.statusListener = cacheListener;
							if (map != cache && cache != null) {
								map.mergeFrom(cache);
							}
							cache = map;
							registerCacheMap(currentFile, cache);
						}
						// getFileStreamPath resolves the name inside the app's private files
						// directory; the deletion result is ignored.
						File file = getFileStreamPath(filename);
						final String filePath = file.getAbsolutePath();
						if (file.exists()) {
							new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
								@Override
								public void onDeleteResult(boolean success) {
								}
							}).execute(filePath);
						}
						// The mark keeps mergeAndDeleteFile from loading this file again, even if
						// the deletion failed.
						markFileNotFound(AudioCacheService.this, filename);
						if (filename != null && filename.length() > 0 && cacheMaps != null) {
							cacheMaps.remove(filename);
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				}
				else if (filename.equals(currentFile)) {
					switchCacheFile(filename, true);
					if (filename.equals(queuedFile)) {
						queuedFile = "";
					}
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					loadingFile = "";
				}
			}
			else if ("com.example.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if ("com.example.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Errors of merge-and-delete loads are ignored; other errors are reported only
				// when they match loadingFile, which is then cleared.
				if (!intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false)) {
					if (filename == null || !filename.equals(loadingFile)) {
						return;
					}
					broadcastError();
					loadingFile = "";
				}
			}
			else if ("com.example.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// For a merge-and-delete load, the file is marked so later merges skip it; for a
				// normal load, a matching name gets a generic error broadcast and clears
				// loadingFile.
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				if (intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false)) {
					markFileNotFound(AudioCacheService.this, filename);
				}
				else {
					if (filename == null || !filename.equals(loadingFile)) {
						return;
					}
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Handles the saver's results for savingFile only. SAVED stamps lastSaveTime and rebroadcasts
	 * the result. Every matching outcome clears savingFile and starts any queued load, so a load
	 * waiting on the save is not left behind.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.example.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				if (filename == null || !filename.equals(savingFile)) {
					return;
				}
				// Remember when the cache was last saved.
				lastSaveTime = System.currentTimeMillis();
				final Intent saveIntent = new Intent();
				saveIntent.setAction(SAVED_BROADCAST);
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra(FILENAME_EXTRA, filename);
				localBroadcaster.sendBroadcast(saveIntent);
				savingFile = "";
				if (queuedFile != null && queuedFile.length() > 0) {
					startLoading(queuedFile);
					queuedFile = "";					
				}
			}
			else if ("com.example.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoading(queuedFile);
						queuedFile = "";					
					}
				}
			}
			else if ("com.example.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoading(queuedFile);
						queuedFile = "";					
					}
				}
			}
		}
	}
}
