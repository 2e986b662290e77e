/*
 * Shows a fixed audio playlist and plays it through a bound AudioService while a bound
 * AudioCacheService tracks downloads. onCreate builds the playlist from string-array resources or
 * has Audio556044_PlaylistManager load or expand it, and the manager answers by local broadcast.
 * onStart binds both services and registers four local receivers, and onStop saves the playlist,
 * unbinds and unregisters them. Service broadcasts drive the seek bar, time labels and title, and
 * SyncTask reconciles track cache states in the background. A per-track context menu covers info
 * lookups, downloads, sharing and setting ringtone, notification or alarm sounds behind a
 * permission chain.
 */
package com.cyleVan;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself with TrackListAdapter as the listener for row taps and row context menus, so
 * the adapter's callbacks arrive in onTrackSelected and onCreateTrackContextMenu; the same
 * instance handles the six control buttons wired in onCreate through onClick.
 */
public class Audio556044 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.OnTrackSelectedListener,
        TrackListAdapter.OnTrackContextMenuListener
{
    public Audio556044()
    {
        super();
    }

    private static AndromoActivity.ParentActivityHelper parentHelper = new AndromoActivity.ParentActivityHelper();

    @Override
    protected boolean isParentReachable() { return parentHelper.isParentReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio556044_activity_title);
    }

    /**
     * Keys in the getAppPreferences file; the stored values are enum constant names written by
     * setRepeatMode and setShuffleMode and parsed back with valueOf in getSavedRepeatMode and
     * getSavedPlaylistMode.
     */
    private static final String REPEAT_MODE_PREF_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREF_KEY = "PLAYLIST_MODE";

    private static boolean sRetainedFlag = true;

    /**
     * Lowercases the literal, so the result is "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }
    /**
     * Repeat and shuffle choices live in this named preferences file, which is separate from the
     * per-activity getPreferences store that restoreListPosition and savePlaylistPosition use for
     * the list position.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.cyleVan.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Delivers broadcasts inside this process; it is fetched in onCreate, before onStart registers
     * the receivers on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers one only when the field is null, and onStop unregisters it and sets the field
     * back to null, so a start never registers a second copy.
     */
    private com.cyleVan.Audio556044.AudioServiceReceiver audioServiceReceiver;
    private com.cyleVan.Audio556044.SetRingtoneReceiver setRingtoneReceiver;
    private com.cyleVan.Audio556044.PlaylistManagerReceiver playlistManagerReceiver;
    private com.cyleVan.Audio556044.AudioCacheServiceReceiver audioCacheServiceReceiver;

    // Toolbar background color (if present)
    private int toolbarBackgroundColor;

    @SuppressWarnings("unused")
    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * A swatchColor of -1 leaves the music controls background unchanged, but the buttons are
     * still recolored with the default swatch, and applyThemeColors treats a default swatch of -1
     * as a request to read the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultSwatchColor)
    {
        if (swatchColor != -1)
        {
            toolbarBackgroundColor = swatchColor;
            // May be null when the inflated controls have no view with this id, in which case only
            // the buttons are repainted.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarBackgroundColor);
        }
        // Repaint buttons
        applyThemeColors(defaultSwatchColor);
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 marks the style as not yet read; onCreate fills it once from IconUtils, and both share
     * actions use its style name for the generic listening text.
     */
    int iconStyle = -1; // not set

    /**
     * Builds the controls, restores dialog and refresh state, then obtains the playlist; the
     * service is not bound until onStart, so anything that needs it waits for playerConnection.
     */
    @SuppressWarnings("DataFlowIssue")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set here because onStart registers and onStop unregisters all receivers through
        // this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio556044_activity_title);

        // Inflate the music controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout; passing View.NO_ID keeps the id
        // declared on the inflated layout's root instead of overriding it.
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null)
                musicControls.setVisibility(View.GONE);
        }

        // Set click handlers for elements in the audio playback buttons
        if (playButton == null)
        {
            // Play and pause are cached in fields because updatePlayPauseButtons toggles their
            // visibility on each state change; the other buttons are only looked up here to attach
            // the listener.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // All buttons share this activity as listener; onClick tells them apart by view id.
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // Set up main list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // There is no null check, so the content layout must contain R.id.recycler;
        // setHasFixedSize tells RecyclerView that adapter changes do not resize the list view
        // itself.
        recyclerView.setHasFixedSize(true);
        // Configure list view
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set up icon style
        if (iconStyle == -1)
            iconStyle = IconUtils.getIconStyle(this);

        // Becomes true when the restored state holds an open info dialog or an unfinished info
        // lookup, which forces a zero maximum age on the playlist load below.
        boolean hasTrackInfo = false;

        if (savedInstanceState != null)
        {
            // Restore saved state
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            // Values come from the keys written in onSaveInstanceState; a key absent from the
            // bundle yields null, false or the given default.
            hasTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A saved item means an info lookup had not finished when the state was saved.
            if (trackInfoItem != null)
                hasTrackInfo = true;
            titleText = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            albumText = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            artistText = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            yearText = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            shoutcastText = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            descriptionText = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // setTrackTitle is used rather than setting the view directly so statusText and the
            // title label stay equal.
            if (statusText != null)
                setTrackTitle(statusText);

            // Restored so onCreateOptionsMenu can keep the refresh item and restart its spinner
            // once the new menu exists.
            startProgressWhenReady = savedInstanceState.getBoolean(PROGRESS_STATE_KEY);
            needRefreshAction = savedInstanceState.getBoolean(REFRESH_STATE_KEY);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_STATE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the launching intent names no track; a value of 0 or more is consumed once,
            // by playerConnection or by setupPlaylistAdapter, whichever first sees both a bound
            // service and a playlist.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_EXTRA, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }

        // If we aren't getting an expanded playlist from the playlist manager,
        // load the playlist
        playlistNeedsSync = false;
        // Only when the manager is idle does this instance decide how to get the playlist; if the
        // manager is already loading or expanding, its finished playlist arrives through
        // PlaylistManagerReceiver instead.
        if (!Audio556044_PlaylistManager.isLoadingOrExpanding(this))
        {
            // initFromResources reports, from the track types and files arrays, whether the
            // resource playlist must be expanded by the manager rather than built directly.
            playlistExpandable = Playlist.initFromResources(this,
                    R.array.Audio556044_track_types,
                    R.array.Audio556044_track_files);
            if (playlistExpandable)
            {
                // An expandable playlist gets the refresh menu action so the expansion can be
                // rerun from the menu.
                needRefreshAction = true;
                // Allow a day-old playlist unless track info is being shown or loaded
                long earliestTime = (!showingTrackInfo && !hasTrackInfo) ? 1 * 24 * 60 * 60 * 1000L : 0L;
                // The long literal keeps the product in long arithmetic: 1 * 24 * 60 * 60 * 1000 =
                // 86,400,000 ms.
                schedulePlaylistLoad(earliestTime);
            }
            else
            {
                // Otherwise build playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The playlist gets the same key, start type and player id as the one
                // expandPlaylist seeds; its play order and repeat mode come from the saved
                // preferences because playlist and service are both still null here.
                expander.key = "Audio556044/playlist_0";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio556044_track_files,
                        R.array.Audio556044_track_titles,
                        R.array.Audio556044_track_descriptions,
                        R.array.Audio556044_track_types);
                resourceExpander.startType = Playlist.StartType.AUTOMATIC;
                resourceExpander.playOrder = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playerId = getClass().getName();
                playlist = resourceExpander.build();
                // audioService is normally still null in onCreate, so the autoplay step of
                // setupPlaylistAdapter is skipped and playerConnection handles autoPlayTrack
                // later.
                setupPlaylistAdapter();
            }
        }
        else
        {
            // On a fresh start the flags are computed from resources; after recreation they were
            // already restored from the bundle and are left alone.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.initFromResources(this,
                        R.array.Audio556044_track_types,
                        R.array.Audio556044_track_files);
                // An expandable playlist needs the refresh action even while the manager is still
                // working on it.
                needRefreshAction = playlistExpandable;
            }
            // Set refresh state
            if (Audio556044_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Set the volume control stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load banner ad
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get screen orientation
        @SuppressWarnings("deprecation")
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation gives one of the Surface.ROTATION_ constants; it is read once per creation.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to take the highlight from the toolbar theme; a later
        // onToolbarSwatchReady may repaint with a swatch color.
        applyThemeColors(-1);
    }

    /**
     * Colors the playback controls; -1 takes the color from the toolbar theme.
     */
    private void applyThemeColors(int toolbarColor)
    {
        // A caller-supplied color wins; otherwise the toolbar theme's base color is used, and if
        // the theme attribute does not resolve, highlightColor keeps whatever it held before.
        if (toolbarColor == -1)
        {
            // Get toolbar theme color
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                highlightColor = ThemeUtils.getBaseColor(ThemeUtils.getThemeOf(this, toolbarThemeId));
            }
        }
        else
            highlightColor = toolbarColor;
        // The dimmed color starts equal to the highlight and is replaced by ThemeUtils.dimColor
        // when the toolbar theme resolves; without that theme, shuffle and repeat get the same
        // color as the other controls.
        dimmedColor = highlightColor;
        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            dimmedColor = ThemeUtils.dimColor(ThemeUtils.getThemeOf(this, toolbarThemeId), highlightColor);
        }

        // Recolor play button
        ImageView imageView = (ImageView)findViewById(R.id.play);
        // SRC_IN keeps the icon's shape and fills its pixels with the tint, so one drawable serves
        // any theme color.
        if (imageView != null)
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        // Recolor pause button
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        // Recolor track title label
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(highlightColor);

        // Recolor elapsed time label
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(highlightColor);

        // Recolor previous button
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        // Recolor next button
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        // Recolor shuffle button
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start dimmed here; updateShuffleIndicator and updateRepeatIndicator
        // switch them to highlightColor when their mode is on.
        if (imageView != null)
            imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);

        // Recolor repeat button
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);

        // Recolor total time label
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(highlightColor);
    }

    /**
     * Pairs with onStop: binds both services and registers the receivers that onStop releases,
     * then redraws the controls, which show the no-track state until the player connection arrives
     * and redraws them again.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Initialize player type
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stays set from the bind request until onStop clears it, so a second
        // onStart before the connection arrives does not issue another bind.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the binder arrives later
            // in playerConnection.onServiceConnected on the main thread.
            Intent serviceStartIntent = new Intent("com.cyleVan.audio.action.START", null, this, AudioService.class);
            serviceStartIntent.putExtra("com.cyleVan.extra.PLAYER_TYPE", 0);
            bindService(serviceStartIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // The audio cache is bound beside the player; onStop unbinds it.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Each filter lists the actions its receiver dispatches on; the DEFAULT category matches
        // broadcasts sent with that category or with none.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cyleVan.broadcast.STATE_CHANGED");
            filter.addAction("com.cyleVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyleVan.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyleVan.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyleVan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new com.cyleVan.Audio556044.AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cyleVan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyleVan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new com.cyleVan.Audio556044.SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cyleVan.Audio556044.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyleVan.Audio556044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyleVan.Audio556044.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyleVan.Audio556044.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyleVan.Audio556044.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new com.cyleVan.Audio556044.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        if (audioCacheServiceReceiver == null)
        {
            // The cache service's loaded broadcast makes AudioCacheServiceReceiver start a fresh
            // SyncTask.
            IntentFilter filter = new IntentFilter(AudioCacheService.LOADED_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new com.cyleVan.Audio556044.AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // This can be called after service is bound
        refreshPlaybackUi();
    }

    /**
     * Start values kept until applyThemeColors assigns theme colors; if the toolbar theme
     * attribute never resolves and no swatch arrives, the controls keep this value.
     */
    private int highlightColor = -536870913;
    private int dimmedColor = -536870913;

    /**
     * Bundle keys; each one written in onSaveInstanceState is read back in onCreate under the same
     * constant.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    private static final String PROGRESS_STATE_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_STATE_KEY = "NeedRefreshAction";
    private static final String EXPANDABLE_STATE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Extras read from the launching intent in onCreate.
     */
    private static final String AUTO_PLAY_EXTRA = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";

    /**
     * True from the moment loadTrackInfo shows the info dialog until its OK button or cancel
     * clears it; it gates bindTrackInfoViews and the scroll capture in onSaveInstanceState, and
     * survives recreation through the bundle.
     */
    boolean showingTrackInfo;

    /**
     * These serve both as runtime permission request codes and as pendingPermissionCode values,
     * and select RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM when the
     * permission chain finishes.
     */
    private static final int RINGTONE_WRITE_PERMISSION_CODE = 0x0001;
    private static final int NOTIFICATION_WRITE_PERMISSION_CODE = 0x0002;
    private static final int ALARM_WRITE_PERMISSION_CODE = 0x0003;

    // For handling permission callbacks and return from settings
    private int pendingPermissionCode = -1;
    /**
     * -1 in both means nothing is pending; the code holds one of the three request codes above and
     * the value holds the track index. They are not put in the bundle, so a pending action lasts
     * only as long as this instance.
     */
    private int pendingPermissionValue = -1;

    // Texts shown in the track info dialog
    String titleText;
    /**
     * Filled by loadTrackInfo on the main thread, read by bindTrackInfoViews, and carried across
     * recreation by onSaveInstanceState; loadTrackInfo sets artist, album and year to empty
     * strings, which hides their rows.
     */
    String albumText;
    String artistText;
    String yearText;
    String shoutcastText;
    String descriptionText;

    // Track whose info is being loaded
    AudioItem trackInfoItem;

    /**
     * The running lookup, kept so cancelling the progress dialog or onDestroy can cancel it;
     * resetTrackInfo clears it together with trackInfoItem, the item the lookup serves.
     */
    TrackInfoLoadTask loadingTask;

    // Last track URI whose info failed to load
    volatile String lastBadHtml;

    // Logic for working with playlist
    private boolean playlistExpandable;
    /**
     * When true, the next service connection starts track 0, and setupPlaylistAdapter with a bound
     * service starts it only when the service is preparing or paused on another playlist; both
     * paths clear it once handled.
     */
    private boolean playlistNeedsSync;

    // Current player type
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, and null when the refresh action is removed;
     * startRefreshAnimation falls back to setting startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set for
     * expandable playlists and kept across recreation.
     */
    private boolean needRefreshAction;

    /**
     * The activity's own playlist; it may be swapped for the service's copy in playerConnection or
     * for the manager's result in PlaylistManagerReceiver, and the adapter is pointed at each
     * replacement.
     */
    private Playlist playlist;

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    /**
     * Views found lazily by setCurrentTime, setTotalTime, setTrackTitle and refreshPlaybackUi;
     * onStop nulls titleView and seekBar so they are looked up again after the next start.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast is reused, so a new message replaces the text of one already on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /* ------------------------------------------------------------------
     * Audio cache
     * ------------------------------------------------------------------ */

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Runs on the main thread; startSyncTask cancels any task still running before starting a
         * new one, so repeated loaded broadcasts leave one reconciliation in flight.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A cache file was loaded: reconcile the tracks with the loaded map.
            startSyncTask();
        }
    }

    /**
     * Non-null from the cache connection until onStop; callers check for null and, for downloads
     * and deletes, fall back to starting the cache service with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * Set from bindService's result in onStart, before the connection arrives, so it also prevents
     * a second bind; onStop unbinds whenever it is set.
     */
    private boolean cacheServiceBound;
    private CacheStatusObserver cacheStatusObserver;

    /**
     * The cache connection mirrors the player connection but carries no playback logic; it only
     * prepares the cache files and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            // The binder hands back the service object through serviceRef, and later calls are
            // made directly on that object.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Merge persistent file into current instance
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio556044_cache.dat");
            startSyncTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // onServiceDisconnected only reports a lost connection; cacheService keeps its
            // reference, and clearing the flag lets the next onStart bind again.
            cacheServiceBound = false;
            cacheStatusObserver = null;
        }
    };

    private AudioService audioService;
    private boolean serviceBound;
    private boolean serviceBinding;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs on the main thread after bindService; it decides which playlist object the activity
        // and service share and runs any requested autoplay.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Redrawn first so the seek bar, times and title reflect what the service is already
            // doing before any playlist changes.
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist())
            {
                // A paused service on this playlist gets a blinking elapsed time, matching what
                // AudioServiceReceiver does on a Paused broadcast.
                if (audioService.getState() == AudioService.PlayerState.Paused)
                {
                    if (blinkHelper != null)
                        blinkHelper.startBlink();
                }
            }

            if (playlist != null && audioService != null)
            {
                // Activity resumed
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: an empty service receives this playlist; a service holding the same
                // playlist lends its copy to the activity; a service on some other playlist keeps
                // playing it untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Copy fresh playlist to service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlayEnabled(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Since the contents of the playlists should be the same,
                    // use the one in the service because it may have been
                    // updated by the playback service
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlayEnabled(false);
                    // Update adapter's reference to playlist, if present
                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // The launch extra wins over playlistNeedsSync; each branch clears what it used so
                // a later reconnection does not replay it.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistNeedsSync = false;
                }
                else if (playlistNeedsSync)
                {
                    // Start first track
                    playTrack(0);
                    playlistNeedsSync = false;
                }
            }

            // The indicators show the stored modes, since getPlaylistMode and getRepeatMode read
            // the preferences before any playlist or service value.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // audioService keeps its last reference; clearing serviceBound makes playTrack bind
            // again on the next play.
            serviceBound = false;
        }
    };

    /**
     * Asks the playlist manager to load the saved playlist.
     * @param earliestSyncTime Maximum age of the saved playlist in milliseconds.
     */
    private void schedulePlaylistLoad(long earliestSyncTime)
    {
        // Load metadata from JSON file
        Intent intent = new Intent("com.cyleVan.Audio556044.PlaylistManager.action.LOAD",
                null, this, Audio556044_PlaylistManager.class);
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, on which
        // PlaylistManagerReceiver calls expandPlaylist; the file name matches the one
        // savePlaylistState writes.
        intent.putExtra("com.cyleVan.PlaylistManager.extra.FILENAME", "Audio556044_playlist.json");
        intent.putExtra("com.cyleVan.PlaylistManager.extra.MAX_AGE_MILLISECS", earliestSyncTime);
        startService(intent);
    }

    private void savePlaylistState()
    {
        // Save metadata to JSON file
        Intent intent = new Intent("com.cyleVan.Audio556044.PlaylistManager.action.SAVE",
                null, this, Audio556044_PlaylistManager.class);
        intent.putExtra("com.cyleVan.PlaylistManager.extra.FILENAME", "Audio556044_playlist.json");
        // The playlist object is handed over through a static field on the manager rather than
        // inside the intent, and the SAVE action writes it to the same file that LOAD reads.
        Audio556044_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Start playlist manager to expand playlist
        Intent intent = new Intent("com.cyleVan.Audio556044.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio556044_PlaylistManager.class);
        // The manager starts from an empty playlist with this activity's key, start type, player
        // id and current modes, and fills it from the four resource arrays whose ids follow.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio556044/playlist_0";
        expander.startType = Playlist.StartType.AUTOMATIC;
        expander.playOrder = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.playerId = getClass().getName();
        Audio556044_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.cyleVan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio556044_track_files);
        intent.putExtra("com.cyleVan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio556044_track_titles);
        intent.putExtra("com.cyleVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio556044_track_descriptions);
        intent.putExtra("com.cyleVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio556044_track_types);
        intent.putExtra("com.cyleVan.PlaylistManager.extra.FILENAME", "Audio556044_playlist.json");
        // The manager saves the expanded playlist itself, which is why the PLAYLIST_EXPANDED
        // branch of PlaylistManagerReceiver does not call savePlaylistState.
        intent.putExtra("com.cyleVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until a PLAYLIST_EXPANDED broadcast, an ERROR_EXPANDING status or
        // onStop stops it.
        startRefreshAnimation();
    }

    /**
     * Create adapter on demand and restore the list position
     */
    private void setupPlaylistAdapter()
    {
        // Without a list view there is nothing to fill, and the autoplay step is skipped too.
        if (recyclerView == null)
            return;

        // The adapter is built once with this activity as all three listeners; later playlists
        // reuse it through setPlaylist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio556044));
        else
        {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll to the saved top visible item
        restoreListPosition();

        // Autoplay needs both a playlist and a bound service; otherwise playerConnection handles
        // autoPlayTrack and playlistNeedsSync once the service connects.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // Start player if preparing or if paused and the service
                // is not playing the desired list of tracks
                if (audioService.isPreparing() || audioService.isPaused() && !isSamePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Nothing was requested, so the method returns before the flag reset below.
                if (!playlistNeedsSync)
                    return;
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // Start player if preparing or if paused and the service
                // is not playing the desired list of tracks
                if (audioService.isPreparing() || audioService.isPaused() && !isSamePlaylist)
                {
                    playTrack(0);
                }
            }
            // Once setup is done, we can clear the flag
            playlistNeedsSync = false;
        }
    }

    /**
     * -1 means the launching intent requested no track.
     */
    private int autoPlayTrack = -1;

    /**
     * Gets called from TrackListAdapter after item selected
     * @param index Index of track to play
     */
    @Override
    public final void onTrackSelected(int index)
    {
        // Negative indices are ignored.
        if (index < 0)
            return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index)
    {
        // Update index now
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // The local index moves even when no service is bound, so the adapter highlights the
        // chosen row; playback itself needs the adapter item and a service object.
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            // Make sure we have playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlayEnabled(false);
            // Play the file now
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cyleVan.extra.TRACK_INDEX", index);
            // startService keeps playback running after onStop unbinds; when the service is not
            // bound, the same intent is reused below as the bind intent.
            startService(intent);
            // Clearing the cached title view makes the next refreshPlaybackUi rewrite the title,
            // since it only does so when titleView is null or the status shows no track.
            titleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Applies the mode to the service, the local playlist, the indicator and the preferences file
     * in that order; commit writes synchronously, and a null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        // Update display
        updateRepeatIndicator(repeatMode);
        // Store repeat mode
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString(REPEAT_MODE_PREF_KEY, repeatMode.name());
                ed.commit();
            }
        }
        // Show toast
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Turning shuffle on reshuffles the local playlist; turning it off only sets the order value
     * here.
     */
    private void setShuffleMode(Playlist.PlayOrder playlistMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.playOrder = playlistMode;
            if (playlistMode == Playlist.PlayOrder.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            // The service's playlist is shuffled only when its order differs from the freshly
            // shuffled local one, so the rows and the service keep the same order when they
            // already match.
            servicePlaylist.playOrder = playlistMode;
            if (playlistMode == Playlist.PlayOrder.SHUFFLE)
            {
                // Only shuffle if it wasn't already in the same order
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }
        // Update display
        updateShuffleIndicator(playlistMode);
        // Store playlist mode
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString(PLAYLIST_MODE_PREF_KEY, playlistMode.name());
                ed.commit();
            }
        }
        // Show toast
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * getSavedRepeatMode returns null only when there is no preferences object, because its lookup
     * defaults to OFF; the playlist, service and OFF fallbacks apply in that case alone.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * As with repeat, the saved value defaults to SEQUENTIAL, so the playlist and service
     * fallbacks apply only without a preferences object.
     */
    private Playlist.PlayOrder getPlaylistMode()
    {
        Playlist.PlayOrder playOrder = getSavedPlaylistMode();
        if (playOrder == null)
        {
            if (playlist != null)
                playOrder = playlist.playOrder;
            else if (audioService != null)
                playOrder = audioService.getPlayOrder();
            else
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
        }
        return playOrder;
    }

    /**
     * A stored string that names no RepeatMode constant makes valueOf throw
     * IllegalArgumentException; an absent key yields OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getAppPreferences();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF_KEY, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * An absent key yields SEQUENTIAL, and an unknown stored name makes valueOf throw.
     */
    private Playlist.PlayOrder getSavedPlaylistMode()
    {
        SharedPreferences prefs = getAppPreferences();
        return prefs != null ? Playlist.PlayOrder.valueOf(prefs.getString(PLAYLIST_MODE_PREF_KEY, Playlist.PlayOrder.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls the list view to the top visible item.
     */
    private void restoreListPosition()
    {
        // Reads the row saved by savePlaylistPosition, or 0 when none was saved; scrollToPosition
        // only brings that row into view.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int topIndex = prefs.getInt(INDEX_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(topIndex);
        }
    }

    private static final String INDEX_KEY = "listIndex";

    /**
     * Save the row index of the top visible item.
     */
    private void savePlaylistPosition()
    {
        // Called from onPause and before a refresh, so the top row survives both a restart and a
        // re-expansion.
        if (layoutManager != null)
        {
            // Get current top item and save it
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example an empty list or one row
            // taller than the view, and it is stored as 0.
            if (topIndex == RecyclerView.NO_POSITION)
                topIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null)
                {
                    prefsEdit.putInt(INDEX_KEY, topIndex);
                    if (playlist != null)
                    {
                        // Save the current state
                        prefsEdit.putString("playerState", playlist.playerState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    prefsEdit.commit();
                }
            }
        }
    }

    /* ------------------------------------------------------------------
     * Options menu
     * ------------------------------------------------------------------ */

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Runs after onCreate, so a startProgressWhenReady set in onCreate or restored from the
        // bundle can start the spinner on the refresh item here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share becomes an always-visible toolbar action with its own icon;
        // otherwise the item is removed.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // Make share an action
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Add refresh action if configured
        if (needRefreshAction)
        {
            // Keeping the item lets startRefreshAnimation swap in the progress view; removing it
            // leaves refreshMenuItem null, so the spinner only sets its flag.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs before each display of the menu, so the checked submenu entries follow mode changes
        // made with the buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null)
            {
                // Select either on or off depending on the playlist mode
                Playlist.PlayOrder playlistMode = getPlaylistMode();
                // Any order other than SEQUENTIAL counts as shuffle on.
                int id = playlistMode == Playlist.PlayOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null)
            {
                // Select the single item to match the repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                // The default branch covers OFF.
                switch (repeatMode)
                {
                    default: // Assumes OFF
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Left true, the item is passed on to the base class; the shuffle choices, and repeat
        // choices made without a playlist, keep it true.
        boolean doDefault = true;

        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                doDefault = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    doDefault = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    doDefault = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    doDefault = false;
                }
                break;

            case R.id.share:
            {
                String listeningText = "";
                AudioItem currentItem = null;
                if (audioService != null && audioService.hasTrack())
                {
                    // The service's title is used only when it has a track and the title is
                    // neither empty nor the no-track placeholder; a shareable current item then
                    // appends its URI after a space.
                    String trackTitle = audioService.getTrackTitle();
                    if(trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track)))
                            listeningText = getString(R.string.listening_to, trackTitle);
                    }
                    currentItem = audioService.getCurrentItem();
                    // If shareable, add link
                    if (currentItem != null && currentItem.isShareable())
                    {
                        if (listeningText.length() > 0)
                            listeningText += " ";
                        listeningText += currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the local playlist's current item is described by
                    // buildListeningText instead.
                    currentItem = playlist.getCurrentItem();
                    // Get song title and artist if possible
                    listeningText = buildListeningText(currentItem);
                }

                // If listening text is empty, use generic message
                if (listeningText.length() == 0)
                    listeningText = getString(R.string.listening_to, IconUtils.getStyleName(this, iconStyle));

                // Launch sharing activity
                Intent intent = new Intent(Intent.ACTION_SEND);
                // A text/plain send intent can be received by any app that accepts shared text.
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                doDefault = false;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    // Stop goes to the service even when it is playing another playlist.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                doDefault = false;
                break;
            }
            case R.id.refresh:
            {
                // The list position is saved first because the expanded playlist replaces the
                // adapter contents and restoreListPosition scrolls back to this row.
                savePlaylistPosition();
                // Restart manager
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                doDefault = false;
                break;
            }
        }

        return doDefault ? super.onOptionsItemSelected(item) : true;
    }

    private boolean isPlayingThisPlaylist()
    {
        // False with no service or no playlist; otherwise Playlist.isSamePlaylist decides. The
        // service broadcasts, the prev and next buttons, seeking and the play and pause buttons
        // all depend on this check.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /* ==================================================================
     * Context menu
     * ================================================================== */

    private boolean ringtoneMenuEnabled = true;
    /**
     * Flags that add and handle the ringtone, notification, alarm and share context entries and
     * the share toolbar action; the ringtone entry also requires isPhoneDevice.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        // Each entry carries the track index as its item id and the action as its group id, which
        // onContextItemSelected decodes; an invalid index adds no entries.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem track = playlist.getItem(trackIndex);
            // Set up context menu header and track info item
            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                // The info entry is added only when the track exists; the play, download, pause,
                // stop and delete groups handled in onContextItemSelected are not added by this
                // method.
                menu.add(CONTEXT_GROUP_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // If in use, add set ringtone menu item
            if (ringtoneMenuEnabled && isPhoneDevice())
                menu.add(CONTEXT_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            // If in use, add set notification menu item
            if (notificationMenuEnabled)
                menu.add(CONTEXT_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            // If in use, add set alarm sound menu item
            if (alarmMenuEnabled)
                menu.add(CONTEXT_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            // If in use, add share menu item
            if (shareMenuEnabled)
                menu.add(CONTEXT_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index; -1 goes to the base class.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Every handled group returns true even when a guard skips the work; unknown groups go to
        // the base class.
        switch(groupId)
        {
            default:
                return super.onContextItemSelected(item);

            case CONTEXT_GROUP_INFO:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null)
                    {
                        // The item is stored before showDialog because onPrepareDialog for the
                        // progress dialog reads trackInfoItem to start the lookup.
                        trackInfoItem = track;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_PLAY:
            {
                // Play and resume both restart the chosen track through playTrack.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_GROUP_RESUME:
            {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_GROUP_PAUSE:
            {
                if (audioService != null && playlist != null)
                {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    final boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    // Pause and stop act on the service as a whole, and only when it holds this
                    // playlist and the row is queueable.
                    if (isSamePlaylist && playlist.isQueueable(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlayEnabled(false);
                        // Pause the file now
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_STOP:
            {
                if (audioService != null && playlist != null)
                {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    final boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (isSamePlaylist && playlist.isQueueable(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlayEnabled(false);
                        // Stop the file now
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_DELETE_INFO:
            {
                boolean resetThatCurrent = false;
                if (audioService != null && playlist != null)
                {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    final boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    // When the service plays this playlist the player also seeks to 0, whichever
                    // track is current, and the row's cached progress is zeroed; otherwise only
                    // the cached progress is zeroed, and only with a bound cache.
                    if (isSamePlaylist && playlist.isQueueable(position))
                    {
                        // Seek to the start
                        audioService.startPosition = 0;
                        audioService.setAutoPlayEnabled(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.uriAt(position), 0);
                        resetThatCurrent = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.uriAt(position), 0);
                        resetThatCurrent = true;
                    }
                    // Update display
                    if (resetThatCurrent)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case CONTEXT_GROUP_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    // Live streams and non-downloadable tracks are skipped; without a bound cache
                    // the download is requested by intent with autoplay off.
                    if (track != null && track.isDownloadable() && !track.streamSource.isLive())
                    {
                        if (cacheService != null)
                            cacheService.downloadFile(track.uri);
                        else
                        {
                            // Invoke service
                            Intent intent = new Intent("com.cyleVan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyleVan.extra.FROM_URI", track.uri);
                            intent.putExtra("com.cyleVan.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.streamSource.isLive())
                    {
                        // Two distinct request codes keep the play PendingIntent and the
                        // playlist-reload PendingIntent apart, since PendingIntents differing only
                        // in extras are treated as the same.
                        int requestCode = RequestCodes.next();
                        // This intent starts the track once the download finishes; it names the
                        // track index, player type, owning playlist, manager prefix and title, and
                        // carries a reload intent for the playlist file.
                        Intent playIntent = new Intent("com.cyleVan.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.cyleVan.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.cyleVan.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.cyleVan.extra.PLAYLIST_ID", playlist.ownerClassName);
                        playIntent.putExtra("com.cyleVan.extra.PLAYLIST_MANAGER_PREFIX", Audio556044_PlaylistManager.getActionPrefix());
                        if (track.title != null && !track.title.isEmpty())
                            playIntent.putExtra("com.cyleVan.extra.TITLE", track.title);
                        // Intent that reloads the playlist
                        Intent updateIntent = Audio556044_PlaylistManager.createLoadIntent(this, "Audio556044_playlist.json");
                        playIntent.putExtra("com.cyleVan.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), updateIntent, PendingIntent.FLAG_IMMUTABLE));

                        // FLAG_IMMUTABLE keeps the intent's contents fixed when the system or
                        // another component fires it.
                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pending != null)
                        {
                            if (cacheService != null)
                                cacheService.enqueueDownload(track.uri, false, true, pending);
                            else
                            {
                                // Invoke service
                                Intent intent = new Intent("com.cyleVan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyleVan.extra.FROM_URI", track.uri);
                                intent.putExtra("com.cyleVan.extra.AUTOPLAY", true);
                                intent.putExtra("com.cyleVan.extra.AUTOPLAY_INTENT", pending);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            // Show error message
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            }
            case CONTEXT_GROUP_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem trackToDelete = playlist.getItem(position);
                    if (trackToDelete != null)
                    {
                        // The cached file is removed through the bound service, or through a
                        // DELETE intent when unbound.
                        if (cacheService != null)
                            cacheService.deleteCacheFile(trackToDelete.uri);
                        else
                        {
                            // Invoke service
                            Intent intent = new Intent("com.cyleVan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyleVan.extra.FROM_URI", trackToDelete.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
            {
                // Cancelling needs a bound cache; there is no intent fallback here.
                if (playlist != null && cacheService != null)
                {
                    AudioItem trackToCancel = playlist.getItem(position);
                    if (trackToCancel != null)
                    {
                        cacheService.cancelDownload(trackToCancel.uri);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_NOTIFICATION:
                if (notificationMenuEnabled)
                {
                    // Two permissions are needed in turn: WRITE_SETTINGS, granted on a settings
                    // screen, then runtime storage access. Example on API 23 or later without the
                    // first: requestWriteSettingsForAction, settings screen, onActivityResult,
                    // requestStorageForAction, permission dialog, onRequestPermissionsResult,
                    // setTrackAsSound.
                    if (canWriteSettings())
                        requestStorageForAction(NOTIFICATION_WRITE_PERMISSION_CODE, position);
                    else
                        requestWriteSettingsForAction(NOTIFICATION_WRITE_PERMISSION_CODE, position);
                }
                break;
            case CONTEXT_GROUP_RINGTONE:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        requestStorageForAction(RINGTONE_WRITE_PERMISSION_CODE, position);
                    else
                        requestWriteSettingsForAction(RINGTONE_WRITE_PERMISSION_CODE, position);
                }
                break;
            case CONTEXT_GROUP_ALARM:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        requestStorageForAction(ALARM_WRITE_PERMISSION_CODE, position);
                    else
                        requestWriteSettingsForAction(ALARM_WRITE_PERMISSION_CODE, position);
                }
                break;
            case CONTEXT_GROUP_SHARE:
            {
                if (shareMenuEnabled)
                {
                    // Separate toasts tell a missing playlist from a missing item; the chooser
                    // starts only when an intent was built.
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem sharedTrack = playlist.getItem(position);
                        if (sharedTrack != null)
                        {
                            String listeningText = buildListeningText(sharedTrack);
                            // If listening text is empty, use generic message
                            if (listeningText.length() == 0)
                                listeningText = getString(R.string.listening_to, IconUtils.getStyleName(this, iconStyle));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    // Launch sharing activity
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
        }

        return true;
    }

    /**
     * Stores the action and track first so the asynchronous paths can find them, then either runs
     * the action at once when storage is already granted, or requests it, after a rationale dialog
     * when the platform asks for one.
     */
    private void requestStorageForAction(int requestCode, int position)
    {
        // Save any data
        pendingPermissionCode = requestCode;
        pendingPermissionValue = position;
        // Handle permission request
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanatory UI, then permission is requested on return
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                switch (which)
                                {
                                    // The request code comes from the stored field because this
                                    // callback runs after requestStorageForAction has returned.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Audio556044.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Reset so we won't try again until the user tries again
                                        pendingPermissionCode = -1;
                                        pendingPermissionValue = -1;
                                        break;
                                    default:
                                        // Reset so we won't try again until the user tries again
                                        pendingPermissionCode = -1;
                                        pendingPermissionValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                // Reset both because we canceled
                                pendingPermissionCode = -1;
                                pendingPermissionValue = -1;
                            }
                        });
            }
            else
            {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Storage is already granted: the action runs at once and the pending state is
            // cleared.
            switch (requestCode)
            {
                case RINGTONE_WRITE_PERMISSION_CODE:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_WRITE_PERMISSION_CODE:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_WRITE_PERMISSION_CODE:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Clear stored parameters
            pendingPermissionCode = -1;
            pendingPermissionValue = -1;
        }
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by button constant; dismissing
     * with back or an outside touch reaches the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The track index comes from pendingPermissionValue, and both pending fields are reset
        // afterwards for every request code, including codes passed to the base class.
        switch (requestCode)
        {

            case RINGTONE_WRITE_PERMISSION_CODE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted.
                    setTrackAsSound(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_WRITE_PERMISSION_CODE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted.
                    setTrackAsSound(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_WRITE_PERMISSION_CODE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setTrackAsSound(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Reset after we handle the request
        pendingPermissionCode = -1;
        pendingPermissionValue = -1;
    }

    /**
     * Shows a dialog asking the user to grant the WRITE_SETTINGS permission
     * and sends an intent to the settings screen so the user can do so.
     * @param requestCode This is saved to be used in {@link #onActivityResult(int, int, Intent)}.
     * @param position This is saved to be used in {@link #onActivityResult(int, int, Intent)}.
     */
    private void requestWriteSettingsForAction(int requestCode, int position)
    {
        // Save any data
        pendingPermissionCode = requestCode;
        pendingPermissionValue = position;
        // Show rationale
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the settings screen
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens this app's own write-settings page, so
                                // the literal package name has to match the installed application
                                // id.
                                intent.setData(Uri.parse("package:com.cyleVan"));
                                startActivityForResult(intent, Audio556044.REQ_CODE_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Reset so we won't try again until the user tries again
                                pendingPermissionCode = -1;
                                pendingPermissionValue = -1;
                                break;
                            default:
                                // Reset so we won't try again until the user tries again
                                pendingPermissionCode = -1;
                                pendingPermissionValue = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Reset both because we canceled
                        pendingPermissionCode = -1;
                        pendingPermissionValue = -1;
                    }
                });
    }

    private static final int REQ_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Returns <code>true</code> if the current API is below level 23 or
     * Settings.System.canWrite(this) returns <code>true</code>.
     */
    private boolean canWriteSettings()
    {
        // Below API 23 write-settings access comes with the manifest permission, so no settings
        // screen is needed.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Context menu group ids; each entry's item id is the track index, so groups only need to
     * differ from each other.
     */
    private static final int CONTEXT_GROUP_INFO = 6;

    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_RESUME = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_DELETE_INFO = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;

    /**
     * The sound and share groups use 1 to 4, clear of the groups above.
     */
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;

    /* ==================================================================
     * Show download or stream information
     * ================================================================== */

    static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Managed dialog ids for showDialog and onCreateDialog; they are a separate number space from
     * the context menu groups.
     */
    static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Inflated each time onCreateDialog builds the info dialog; bindTrackInfoViews fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    void loadTrackInfo(final AudioItem item, final ResolvedTrack track)
    {
        // Callers include background task callbacks, so the state is cleared here and all dialog
        // work is posted to handler, which runs it on the main thread.
        resetTrackInfo();
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dismiss the progress dialog
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                    // Set the message to be displayed
                    String crlf = System.getProperty("line.separator");
                    // A null result or the ResolvedTrack.empty() object, compared by reference,
                    // shows the title only. Otherwise non-empty info follows the title after two
                    // platform line separators; example: title Song with info 128 kbps gives Song,
                    // a blank line, then 128 kbps.
                    if (track == null || track == ResolvedTrack.empty())
                    {
                        titleText = item.title;
                        shoutcastText = "";
                    }
                    else
                    {
                        // Set title fields
                        if (track.getInfo().length() > 0)
                            titleText = item.title + crlf + crlf + track.getInfo();
                        else
                            titleText = item.title;
                        // Set shoutcast info fields; only a live stream's server has them
                        if (!item.streamSource.isLive())
                            shoutcastText = "";
                        else
                            shoutcastText = (getString(track.onlineFlag != 0? R.string.metadata_status_online : R.string.metadata_status_offline))
                                    + crlf
                                    + getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners)
                                    + crlf
                                    + getString(R.string.metadata_peak_listeners, track.peakListeners)
                                    + crlf
                                    + getString(R.string.metadata_max_listeners, track.maxListeners)
                                    + crlf
                                    + getString(R.string.metadata_bitrate, track.bitrate);
                    }

                    // Artist, album and year are emptied, so their rows stay hidden. The
                    // statistics text built above exists only for live streams: online or offline
                    // by onlineFlag (nonzero is online), then current and unique listeners, peak,
                    // maximum and bitrate, one per line.
                    artistText = "";
                    albumText = "";
                    yearText = "";
                    descriptionText = item.description;

                    // The scroll offset is reset before showing, so a new result opens at the top.
                    prepareTrackInfoDialog();

                    // Show the dialog containing the result message
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which fills the views through
                    // bindTrackInfoViews.
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isDifferentBadHtml(item.uri);
                }
            });
    }

    /**
     * Vertical scroll of the info dialog's ScrollView; saved in the bundle, restored in onCreate
     * and applied by bindTrackInfoViews after layout.
     */
    int trackInfoScrollY;

    /**
     * Ends the load: no task runs and no item waits any more.
     */
    void resetTrackInfo()
    {
        // Called when a result arrives, when the progress dialog is cancelled with a running task,
        // and when an asset cannot be opened.
        loadingTask = null;
        // Forget in case of restart
        trackInfoItem = null;
    }

    /**
     * A newly filled info dialog opens scrolled to its top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    private boolean isDifferentBadHtml(String trackUri)
    {
        // lastBadHtml holds the live-stream URI whose last resolve returned null; a null URI gives
        // false, so onPrepareDialog shows such an item's title without a lookup.
        return (trackUri != null && !trackUri.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Called once per dialog id until removeDialog discards that dialog; onPrepareDialog then
        // runs before each showing.
        ProgressDialog progressDialog;
        Dialog alertDialog;

        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                // OK and cancel both end the showing state, which stops
                                // bindTrackInfoViews and the scroll capture.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return alertDialog;
            }
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // With a running task, cancel stops it with interruption allowed, forgets
                        // the item, and removes the dialog so the next lookup gets a freshly
                        // created one.
                        if (loadingTask != null)
                        {
                            // Cancel task
                            loadingTask.cancel(true);
                            resetTrackInfo();
                            // Dismiss the dialog
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the track info views from the texts while the info dialog is showing.
     */
    void bindTrackInfoViews()
    {
        // Fills nothing unless the info dialog is showing and inflated; the title row always
        // shows, with a placeholder when empty, while every other section hides its heading, line
        // and text when its text is null or empty.
        if (showingTrackInfo && trackInfoView != null)
        {
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                if (titleText != null && titleText.length() > 0)
                    textView.setText(titleText);
                else
                    textView.setText(getString(R.string.track_has_no_title));
            }

            // Show or hide artist
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (artistText != null && artistText.length() > 0)
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(artistText);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // Hide all elements
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            // Show or hide album
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (albumText != null && albumText.length() > 0)
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(albumText);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // Hide all elements
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            // Show or hide year
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (yearText != null && yearText.length() > 0)
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(yearText);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // Hide all elements
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            // Show or hide Shoutcast info
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (shoutcastText != null && shoutcastText.length() > 0)
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(shoutcastText);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // Hide all elements
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            // Show or hide description
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (descriptionText != null && descriptionText.length() > 0)
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(descriptionText);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the ScrollView has laid out the new
                    // text; scrolling earlier would be limited by the old content height.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            }
            else
            {
                // Hide all elements
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // For the progress dialog this starts the lookup matching the item type: live streams are
        // resolved unless that URI failed last time, assets are read from a file descriptor, and
        // other URIs go to StreamInfoTask. Each path ends in loadTrackInfo, which removes the
        // progress dialog.
        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
            {
                bindTrackInfoViews();
                break;
            }
            case TRACK_INFO_PROGRESS_DIALOG_ID:
            {
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    if (item.streamSource.isLive())
                    {
                        // Resolve stream metadata unless it failed before
                        if (isDifferentBadHtml(item.uri))
                        {
                            // Continue in background
                            trackInfoItem = item;
                            final TrackInfoLoadTask.TrackInfoCallback callback = new TrackInfoLoadTask.TrackInfoCallback()
                            {
                                @Override
                                public void onTaskDone(ResolvedTrack track)
                                {
                                    // A null result records the URI in lastBadHtml, so reopening
                                    // info for it skips the resolve and shows the title only.
                                    if (track == null)
                                        lastBadHtml = item.uri;
                                    loadTrackInfo(item, track);
                                }
                            };
                            TrackResolveTask task = new TrackResolveTask(callback);
                            loadingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            loadTrackInfo(item, ResolvedTrack.empty());
                        }
                    }
                    else
                    {
                        // Continue in background
                        trackInfoItem = item;
                        final TrackInfoLoadTask.TrackInfoCallback callback = new TrackInfoLoadTask.TrackInfoCallback()
                        {
                            @Override
                            public void onTaskDone(ResolvedTrack track)
                            {
                                loadTrackInfo(item, track);
                            }
                        };
                        if (item.isAsset())
                        {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            loadingTask = assetInfoTask;
                            try
                            {
                                String fileName = item.uri;
                                String folder = playlist.folder;
                                // Example: folder audio and uri a.mp3 open audio/a.mp3; a null or
                                // empty folder opens the uri as given.
                                fileName = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            }
                            catch (IOException ex)
                            {
                                ex.printStackTrace();
                                // An asset that cannot be opened still closes the progress dialog,
                                // through a posted loadTrackInfo with an empty result.
                                resetTrackInfo();

                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            loadTrackInfo(item, ResolvedTrack.empty());
                                        }
                                    });
                            }
                        }
                        else
                        {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            loadingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no item to look up, the progress dialog is removed on a later pass of
                    // the main loop, after showDialog has finished with it.
                    if (handler != null)
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                            }
                        });
                }

                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The settings screen returns no grant result, so canWriteSettings is checked again; the
        // stored action resumes only if both pending values are still set.
        if (requestCode == REQ_CODE_MANAGE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Update state to complete operation
                if (pendingPermissionCode != -1 && pendingPermissionValue != -1)
                    requestStorageForAction(pendingPermissionCode, pendingPermissionValue);
            }
            else
            {
                // Reset state to abandon operation
                pendingPermissionCode = -1;
                pendingPermissionValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /* ------------------------------------------------------------------
     * Handle ringtone, notification, and alarm sounds
     * ------------------------------------------------------------------ */

    private boolean isPhoneDevice()
    {
        // A missing TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE marks a
        // device without telephony.
        final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTrackAsSound(int index, int soundType)
    {
        // Checks run in this order, each with its own toast: mounted storage, a playlist, a valid
        // item, not a live stream, and for ringtones a phone device.
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.streamSource.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The work happens in SetRingtoneService, which receives the item, the
                        // playlist folder and the RingtoneManager type; its outcome comes back as
                        // the broadcasts SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cyleVan.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cyleVan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cyleVan.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType)
    {
        // Only the three RingtoneManager types used in this class are named; any other value
        // throws.
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    private static boolean isStorageMounted()
    {
        // Only MEDIA_MOUNTED passes; read-only media counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /* ------------------------------------------------------------------
     * Audio Service methods, intents, and listeners
     * ------------------------------------------------------------------ */

    /**
     * Builds a sharing text which could include the song title, artist, album and year.
     * @param item The track to reference; may be null.
     */
    private String buildListeningText(AudioItem item)
    {
        // The built text is always passed through the listening_to string; it is empty for a null
        // item or one with neither title nor URI.
        String listeningText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // If there is some additional information, incorporate it
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Example: title Song, artist A, no album, year 1999 gives Song (A, 1999);
                    // with only an album it gives Song (Album).
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                // If the track is shareable, add the link
                if (item.isShareable())
                {
                    // title is non-empty in this branch, so the link is always preceded by a
                    // space.
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                // Use title as listening text
                listeningText = title;
            }
            else
            {
                // Use URI if present
                if (item.uri != null && item.uri.length() > 0)
                    listeningText = item.uri;
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                // Play hands the service this playlist and starts at the playlist's current index,
                // resuming the highlighted track; without a playlist it asks for index 0.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Use the current index to resume the playlist
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.cyleVan.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.cyleVan.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (v.getId() == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause the file now
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (v.getId() == R.id.stop)
            {
                if (audioService != null)
                {
                    // Stop the file now
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (v.getId() == R.id.prev)
            {
                // While the service plays this playlist, prev and next go to the service;
                // otherwise they only move the local index and repaint the rows, without starting
                // playback.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (v.getId() == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (v.getId() == R.id.indicator_shuffle)
            {
                // Shuffle or unshuffle
                if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL)
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (v.getId() == R.id.indicator_repeat)
            {
                // Change repeat mode to: single, all, none
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each repeat tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS
                // back to OFF with a toast; the shuffle tap above treats any non-SEQUENTIAL order
                // as on and flips it.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // Save list position when app is backgrounded
    @Override
    public void onPause()
    {
        // The list position is saved on each pause so restoreListPosition can return to it later.
        super.onPause();
        savePlaylistPosition();
        // onRetainCustomNonConfigurationInstance sets this flag during recreation for a
        // configuration change, and the next pause clears it.
        retainingConfig = false;
    }

    // Set while the activity is being recreated after a configuration change
    private boolean retainingConfig;

    @Override
    protected void onRestart()
    {
        // Runs only when returning from the stopped state, not on first creation, so an expandable
        // playlist is checked against the manager's status here.
        super.onRestart();

        // If we have an expandable playlist, handle it here
        if (playlistExpandable)
        {
            AdLoader.refresh();
            // Check status of expanded playlist to decide what to do
            PlaylistStatus status = Audio556044_PlaylistManager.readStatus(this);
            // EXPANDED reruns the expansion; SAVED reloads the saved file; any other status leaves
            // the current playlist in place.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long earliestTime = 24 * 60 * 60 * 1000;
                // 24 * 60 * 60 * 1000 is computed in int and fits, since 86,400,000 is below
                // 2,147,483,647, then widens to long.
                schedulePlaylistLoad(earliestTime);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the banner into the same container that onCreate used.
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    /* Save the playlist, unbind from the audio service and unregister receivers. */
    @Override
    public void onStop()
    {
        // Undoes onStart: saves the playlist, cancels SyncTask, unbinds both services and
        // unregisters all four receivers, so no broadcast reaches this instance while it is
        // stopped.
        super.onStop();
        if (playlistExpandable)
        {
            // A save is requested only when the manager is neither saving nor expanding; an
            // expansion started by expandPlaylist saves on its own.
            if (!Audio556044_PlaylistManager.isSavingOrExpanding(this))
            {
                // Update metadata
                savePlaylistState();
            }
        }
        // Cancel the updater task
        if (syncTask != null)
        {
            // SyncTask reads activity fields and the cache service, so it is cancelled before the
            // cache binding goes away.
            syncTask.cancel(true);
            syncTask = null;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }

        // Unbinding leaves a service started with startService running, so playback continues in
        // the background. A binding whose connection has not arrived yet is let go too.
        if (serviceBound || serviceBinding)
        {
            // Unbind from service but don't stop it
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unregister receiver
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister receiver
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // Unregister receiver
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Unregister receiver
        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping the cached views makes refreshPlaybackUi and setTrackTitle look them up again
        // after the next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // A lookup still running is cancelled and forgotten along with its item.
        if (loadingTask != null)
        {
            loadingTask.cancel(true);
            loadingTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this destruction belongs to a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Save track info
        if (trackInfoItem != null)
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        // The in-progress item is stored only when present, so onCreate reads null when there was
        // none.
        savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is taken from the live view only while the info dialog is showing;
        // otherwise no key is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, titleText);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, albumText);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, artistText);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, yearText);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, shoutcastText);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, descriptionText);

        // These three flags let onCreate and onCreateOptionsMenu rebuild the refresh action and
        // its spinner.
        savedInstanceState.putBoolean(PROGRESS_STATE_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(REFRESH_STATE_KEY, needRefreshAction);
        savedInstanceState.putBoolean(EXPANDABLE_STATE_KEY, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean startProgressWhenReady;

    private void startRefreshAnimation()
    {
        // If menu item is present, show animation now, otherwise set the flag
        // so it can be kicked off when the menu is created
        if (refreshMenuItem != null)
        {
            // The action view replaces the refresh icon with the refresh_progress layout until
            // stopRefreshAnimation clears it.
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // If menu item is present, stop animation
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        // Clear the flag
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi()
    {
        // Looked up on each call because onStop clears the field; the method does nothing if the
        // layout has no seek bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Controls are live only while the service plays this playlist; otherwise the else
            // branch resets them to the no-track state.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    // The bar's range and progress use the service's duration and position values
                    // directly, and TimeFormatter formats the same values for the labels.
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when no view is cached, the status is null or it
                    // shows the no-track text, so a message set by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    // -1 means the service has no position yet; the bar and label start at zero
                    // instead.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    // While playing, progressUpdater is scheduled one second ahead and keeps
                    // rescheduling itself.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // Add handler to seek when the user drags the bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser)
                    {
                        // Only user drags seek, and only while the service still plays this
                        // playlist; the label follows the thumb in both cases.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Reset
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Blinking stops so the zeroed time stays visible.
                stopTimeBlink();

                // Turn off current item highlighting
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Last text passed to setTrackTitle; compared with the no-track string to tell a real title
     * from the placeholder, and saved in the bundle.
     */
    private String statusText;

    // Toggles the elapsed time label while blinking
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable()
    {
        // Each run flips the elapsed time label between visible and invisible; BlinkHelper decides
        // when to run it, and stopTimeBlink leaves the label visible.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The visibility the next blink step applies; it flips after each step.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the seek bar and elapsed time every second while playing
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Reschedules itself every 1000 ms only while the service reports playing, so a pause or
        // stop ends the loop, and a seekBar nulled by onStop ends it too.
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cyleVan.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.cyleVan.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Handles broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Runs on the main thread for the five actions registered in onStart, dispatched by action
         * string.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Immediately discard any update from inactive playlist
            if (!isPlayingThisPlaylist())
                return;

            if ("com.cyleVan.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.cyleVan.extra.STATE");
                intent.getIntExtra("com.cyleVan.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to name a PlayerState constant; a missing or unknown
                // name throws.
                switch (AudioService.PlayerState.valueOf(stateString))
                {
                    // Preparing shows the pause button and zeroes the time; Playing redraws
                    // everything; Paused starts the blink; Stopped zeroes the bar and blanks a
                    // real title.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                            blinkHelper.startBlink();
                        break;
                    case Stopped:
                        // onStop may have cleared the field, so the seek bar is found again.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                // Update display to reflect playback state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.cyleVan.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update progress bar and current time
                if (seekBar != null)
                {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.cyleVan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.cyleVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Update text
                String nowPlayingText = intent.getStringExtra("com.cyleVan.extra.NOW_PLAYING_TEXT");
                // If no text, assume not playing
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = Audio556044.this.getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                // An empty text becomes the no-track placeholder; a text that arrives while the
                // service is stopped and a real title is shown is replaced by an empty string.
                setTrackTitle(nowPlayingText);
            }
            else if ("com.cyleVan.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.cyleVan.broadcast.ERROR".equals(action))
            {
                // Show error in the track title
                String message = intent.getStringExtra("com.cyleVan.extra.ERROR_MESSAGE");
                // A missing error message leaves the title unchanged.
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Indicator drawables chosen by updateRepeatIndicator and updateShuffleIndicator.
     */
    private static final int REPEAT_ONE_IMAGE = R.drawable.ic_repeat_one_black_24dp;

    private static final int REPEAT_ALL_IMAGE = R.drawable.ic_repeat_black_24dp;

    private static final int REPEAT_OFF_IMAGE = R.drawable.ic_repeat_black_24dp;

    private static final int SHUFFLE_OFF_IMAGE = R.drawable.ic_shuffle_black_24dp;

    private void updatePlayPauseButtons(boolean showPause)
    {
        // A request to show pause is overridden when the service is not playing this playlist;
        // afterwards exactly one of the two buttons is visible whenever both exist.
        showPause = showPause && isPlayingThisPlaylist();
        // Make sure we have the play button
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // Show or hide the play button
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        // Make sure we have the pause button
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        // Show or hide the pause button
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIndicator(Playlist.PlayOrder playlistMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            // SHUFFLE keeps the current drawable and only tints it with highlightColor; every
            // other order sets the shuffle-off drawable in dimmedColor.
            switch (playlistMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(SHUFFLE_OFF_IMAGE));
                    button.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(SHUFFLE_OFF_IMAGE));
                    button.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            // OFF is dimmed; ONE_TRACK and ALL_TRACKS are highlighted, each with its own drawable.
            switch (repeatMode)
            {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(REPEAT_OFF_IMAGE));
                    button.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(REPEAT_ONE_IMAGE));
                    button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(REPEAT_ALL_IMAGE));
                    button.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(REPEAT_OFF_IMAGE));
                    button.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String toastMessage)
    {
        // Null or empty messages are ignored; the Toast is created on first use with empty text
        // and reused afterwards.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            // Show status as toast
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private void setTotalTime(String totalTime)
    {
        // The label is looked up once and cached; without the view the text is dropped.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTrackTitle(String trackTitle)
    {
        // statusText is updated even when the view is missing, so the bundle and later comparisons
        // still see the latest text.
        statusText = trackTitle;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(trackTitle);
    }

    // Stops blinking and leaves the elapsed time visible
    private void stopTimeBlink()
    {
        // Does nothing until setCurrentTime has looked up the elapsed time label.
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stopBlink();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    /**
     * The SyncTask in flight, or null; startSyncTask replaces it and onStop cancels it.
     */
    private SyncTask syncTask;

    // Brings the cache states of the tracks up to date; onStop cancels this.
    private void startSyncTask()
    {
        // Cancelling the previous task lets its loop stop at the next isCancelled check and keeps
        // its onPostExecute from running; the activity reference is set before execute because
        // doInBackground reads it at once.
        if (syncTask != null)
            syncTask.cancel(true);
        syncTask = new SyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    private boolean cachedFileExists(String fileName)
    {
        // False without a bound cache or a file name; otherwise checks for the file under the
        // cache directory. SyncTask calls this from its background thread.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Runs on the main thread for the manager's five actions; the LOADED and EXPANDED branches
         * install the new playlist the same way, and LOADED also saves it and starts a sync.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // When playlist is ready, use it to populate the adapter
            if ("com.cyleVan.Audio556044.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it compares the service with the old
                // playlist: true when the service has no playlist or holds the old version of this
                // one.
                boolean needsSwap = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get state variables we want to preserve
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes are read before the swap so the user's repeat and shuffle choices carry
                // over to the loaded playlist.
                Playlist.PlayOrder playOrder = getPlaylistMode();

                // Get loaded playlist
                Playlist loadedPlaylist = Audio556044_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Use loaded playlist in activity
                    playlist = loadedPlaylist;
                    // Restore user's settings
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    // Called after the field assignment, so its comparisons see the new playlist.
                    swapPlaylistIfNeeded(playlist);

                    setupPlaylistAdapter();
                    // Set up shuffle and repeat indicators to match the current playlist mode
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save current state in JSON
                    savePlaylistState();
                    // The service gets the playlist again when it had none or held the old
                    // version, including the case where swapPlaylistIfNeeded returned early.
                    if (needsSwap)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The audio cache may have loaded before the list: reconcile its tracks now.
                    startSyncTask();
                    // Set up the UI buttons based on state
                    refreshPlaybackUi();
                    // A paused service on this playlist restarts the blinking time, as after a
                    // fresh connection.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlayerState.Paused)
                        {
                            if (blinkHelper != null)
                                blinkHelper.startBlink();
                        }
                    }
                }
            }
            else if ("com.cyleVan.Audio556044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to expanding from the resources.
                expandPlaylist();
            }
            else if ("com.cyleVan.Audio556044.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean needsSwap = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get state variables we want to preserve
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getPlaylistMode();

                // Get expanded playlist
                Playlist loadedPlaylist = Audio556044_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Use loaded playlist in activity
                    playlist = loadedPlaylist;
                    // Restore user's settings
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    swapPlaylistIfNeeded(playlist);

                    setupPlaylistAdapter();
                    // Set up shuffle and repeat indicators to match the current playlist mode
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (needsSwap)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // We're done refreshing
                stopRefreshAnimation();
            }
            else if ("com.cyleVan.Audio556044.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.cyleVan.Audio556044.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Handle playlist error
                String errorStatus = intent.getStringExtra("com.cyleVan.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING changes the display, by stopping the spinner; loading and
                // saving errors are not acted on here. A status name matching no PlaylistStatus
                // constant makes valueOf throw.
                if (errorStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the new playlist to the audio service, keeping the current track
     * selected when the service is playing a matching playlist.
     */
    private void swapPlaylistIfNeeded(Playlist newPlaylist)
    {
        // Callers assign the field first, so playlist and newPlaylist are the same object here;
        // nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.clearCache();
                // An identical service playlist needs no index work; a service on a different
                // playlist is left alone and returns before it receives the new one.
                if (!servicePlaylist.isIdentical(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Locate current track
                    int newTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while its item is still the
                    // service's current item; otherwise that item is searched in the new list, by
                    // item and then by URI. Example: the service plays X at index 3 and the new
                    // list has X at 5, so index 5 is selected.
                    if (newTrackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem lastItem = audioService.getCurrentItem();
                        if (lastItem != null)
                        {
                            newTrackIndex = newPlaylist.indexOfItem(lastItem);
                            // If not in same spot, try to find same URI
                            if (newTrackIndex == -1)
                                newTrackIndex = newPlaylist.indexOfUri(lastItem.uri);
                        }
                        else
                            newTrackIndex = -1;
                    }
                    // Set index in new playlist, if valid
                    if (newPlaylist.isValidIndex(newTrackIndex))
                        newPlaylist.setCurrentIndex(newTrackIndex);
                }
                // Update player state
                newPlaylist.playerState = audioService.getState();
            }
            // Always make sure service has latest data
            audioService.setPlaylist(newPlaylist);
            // Each setPlaylist call in this class is followed by resetting startPosition to 0.
            audioService.startPosition = 0;
        }
    }

    /**
     * Brings the cache status of the playlist's tracks up to date with the
     * cached files and the player state.
     */
    final class SyncTask extends AsyncTask
    {
        /**
         * Raw AsyncTask: doInBackground reads the activity's playlist and service fields and calls
         * the cache service off the main thread, returning a Boolean; onPostExecute repaints the
         * list on the main thread when something changed.
         */
        Audio556044 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Repaints only for an uncancelled run that changed some cache entry while the list
            // view exists.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Nothing is done without a playlist and a bound cache, and the result false leaves
            // the list alone.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null)
            {
                // Both conditions are read once, so the whole pass uses the same answers.
                boolean canUseCachedFiles = CacheConditions.canUseCachedFiles();
                boolean canDownload = CacheConditions.canDownload();
                if (activity.audioService != null)
                {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty() rather than the service's item.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (activity.cacheService.isEntryPresent(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A file marked downloaded loses the mark when cached files may
                                // not be used or the file is gone; an entry in DOWNLOADED state
                                // without the mark gains it when the file is usable, and otherwise
                                // drops back to READY.
                                if (cacheItem.downloaded)
                                {
                                    if (!(canUseCachedFiles && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (canUseCachedFiles && activity.cachedFileExists(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.READY);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads start only when downloading is allowed and the
                                // track is downloadable and not live; a row marked PLAYING or
                                // STREAMING that is not the service's current track becomes
                                // STOPPED.
                                if (canDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.streamSource.isLive())
                                        activity.cacheService.downloadFile(track.uri);
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrent))
                                {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track becomes STREAMING or PLAYING while
                            // playing and PAUSED while paused, even without a cache entry; any
                            // other player state leaves it unchanged.
                            if (isSamePlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded mark is reconciled; queue and playback
                    // states are left alone. Example: a track marked downloaded whose file was
                    // deleted is unmarked and the run reports a change.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            if (activity.cacheService.isEntryPresent(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (canUseCachedFiles && activity.cachedFileExists(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (canUseCachedFiles && activity.cachedFileExists(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.READY);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
