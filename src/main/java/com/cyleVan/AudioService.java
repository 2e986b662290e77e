package com.cyleVan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a Playlist with a MediaPlayer: assets from the playlist's assets folder,
 * remote files and live streams by their URL, or a remote file from the audio cache when it holds
 * it. Intents START, PLAY, PAUSE, STOP, PREV and NEXT drive it, a bound screen reads its state,
 * and every change is told through local broadcasts.
 * A notification shows while a track plays; tapping it opens the screen that owns the playlist.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlayerState
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "com.cyleVan.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.cyleVan.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.cyleVan.audio.action.STOP";
    private static final String ACTION_PREV = "com.cyleVan.audio.action.PREV";
    private static final String ACTION_NEXT = "com.cyleVan.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.cyleVan.extra.TRACK_INDEX";
    /** The ownerClassName of the playlist the track of a PLAY belongs to. */
    private static final String EXTRA_PLAYLIST_ID = "com.cyleVan.extra.PLAYLIST_ID";
    /** A PendingIntent that makes the playlist manager load that playlist. */
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.cyleVan.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "com.cyleVan.extra.TITLE";
    private static final String EXTRA_PLAYER_TYPE = "com.cyleVan.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.cyleVan.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.cyleVan.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.cyleVan.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.cyleVan.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.cyleVan.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.cyleVan.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.cyleVan.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.cyleVan.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.cyleVan.broadcast.ERROR";

    private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    private static final long POSITION_UPDATE_MILLIS = 1000;

    /**
     * The service that runs now, for the playlist managers' static calls; null when none runs.
     */
    private static volatile AudioService runningService;

    /**
     * Where the next track that gets ready starts, in milliseconds. It is used once and goes back
     * to 0.
     */
    public int startPosition;

    private LocalBroadcastManager broadcastManager;
    private Handler handler;

    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private int playerType;

    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /** The track the player holds and its index in the playlist; null and -1 when none. */
    private AudioItem currentItem;
    private int currentIndex = -1;
    /** True when the current track plays from its file in the audio cache. */
    private boolean playingCachedFile;

    /**
     * A PLAY whose playlist this service did not hold. It is played when that list arrives
     * through onPlaylistLoaded or onPlaylistExpanded, as long as autoplay stays enabled.
     */
    private Intent waitingPlayIntent;
    private boolean autoPlayEnabled;

    public static String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public static String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public static String getStopAction()
    {
        return ACTION_STOP;
    }

    public static String getPrevAction()
    {
        return ACTION_PREV;
    }

    public static String getNextAction()
    {
        return ACTION_NEXT;
    }

    /**
     * A playlist manager loaded a playlist. The running service takes it when it is a newer copy
     * of the list it plays, or when a PLAY waits for it.
     */
    public static void onPlaylistLoaded(Playlist loadedPlaylist)
    {
        handOver(loadedPlaylist);
    }

    /**
     * A playlist manager expanded a playlist; handled as onPlaylistLoaded.
     */
    public static void onPlaylistExpanded(Playlist expandedPlaylist)
    {
        handOver(expandedPlaylist);
    }

    /**
     * The managers call from their worker thread, so the list is handed over on the main thread.
     */
    private static void handOver(final Playlist newPlaylist)
    {
        final AudioService service = runningService;
        if (service != null && newPlaylist != null)
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    service.takePlaylist(newPlaylist);
                }
            });
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        runningService = this;
    }

    @Override
    public void onDestroy()
    {
        if (runningService == this)
            runningService = null;
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            // START only starts the service.
            if (ACTION_PLAY.equals(action))
                onPlayIntent(intent);
            else if (ACTION_PAUSE.equals(action))
                pause();
            else if (ACTION_STOP.equals(action))
                stop();
            else if (ACTION_PREV.equals(action))
                skip(false);
            else if (ACTION_NEXT.equals(action))
                skip(true);
        }
        return START_NOT_STICKY;
    }

    /* ------------------------------------------------------------------
     * Playback
     * ------------------------------------------------------------------ */

    private void onPlayIntent(Intent intent)
    {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && !isOwnedBy(playlist, playlistId))
        {
            // The track is in a list this service does not hold: have it loaded, and play the
            // track when it arrives.
            waitingPlayIntent = intent;
            autoPlayEnabled = true;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null)
            {
                try
                {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    e.printStackTrace();
                }
            }
            return;
        }
        play(index);
    }

    private static boolean isOwnedBy(Playlist list, String ownerClassName)
    {
        return list != null && ownerClassName != null && ownerClassName.equals(list.ownerClassName);
    }

    /**
     * Plays the track at index. When the player holds that track already, a paused track resumes
     * where it was and a playing or preparing one goes on. An index out of range starts the list
     * at the first track of its play order.
     */
    private void play(int index)
    {
        if (playlist == null)
            return;
        AudioItem item = playlist.getItem(index);
        if (item == null)
        {
            playlist.setCurrentIndex(-1);
            if (!playlist.advance(Playlist.AdvanceType.MANUAL))
                return;
            index = playlist.getCurrentIndex();
            item = playlist.getItem(index);
        }
        playlist.setCurrentIndex(index);
        if (player != null && index == currentIndex && AudioItem.isSameTrack(item, currentItem))
        {
            if (state == PlayerState.Paused)
            {
                player.start();
                setState(PlayerState.Playing);
                startPositionUpdates();
            }
            return;
        }
        prepare(index, item);
    }

    /**
     * Gives the track to a new player, which calls onPrepared when it can start.
     */
    private void prepare(int index, AudioItem item)
    {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        currentIndex = index;
        currentItem = item;
        playingCachedFile = false;
        setState(PlayerState.Preparing);
        broadcastTrackChanged(index);
        broadcastNowPlayingText(getTrackTitle());

        MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                // Asset tracks are named relative to the playlist's assets folder.
                String path = playlist != null && playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try
                {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally
                {
                    afd.close();
                }
            }
            else
            {
                // A track that the audio cache holds plays from its file.
                AudioCacheService cache = AudioCacheService.runningService;
                String path = cache != null && CacheConditions.canUseCachedFiles() && cache.hasCachedFile(item.uri)
                        ? cache.getItemFilePath(item.uri) : null;
                playingCachedFile = path != null && new File(path).exists();
                mediaPlayer.setDataSource(playingCachedFile ? path : item.uri);
            }
            mediaPlayer.prepareAsync();
        }
        catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e)
        {
            e.printStackTrace();
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        if (mp != player)
            return;
        if (startPosition > 0)
            mp.seekTo(startPosition);
        startPosition = 0;
        mp.start();
        setState(PlayerState.Playing);
        startPositionUpdates();
    }

    /**
     * The next track follows by the playlist's repeat mode and play order; when the list has
     * ended, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != player)
            return;
        handler.removeCallbacks(positionUpdater);
        if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC))
        {
            prepare(playlist.getCurrentIndex(), playlist.getCurrentItem());
        }
        else
        {
            releasePlayer();
            setState(PlayerState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (mp == player)
            fail(currentItem);
        // Handled, so no completion follows.
        return true;
    }

    /**
     * Stops on a track that cannot be played and tells why. The error comes after the state, so
     * the screen keeps the message that the Stopped state would clear.
     */
    private void fail(AudioItem item)
    {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcastError(getString(R.string.error_unable_to_play_track, titleOf(item)));
    }

    private void pause()
    {
        if (state == PlayerState.Playing && player != null)
        {
            player.pause();
            handler.removeCallbacks(positionUpdater);
            setState(PlayerState.Paused);
        }
    }

    /**
     * The track stays current, so a later PLAY of it starts it again from the beginning.
     */
    private void stop()
    {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    /**
     * Moves to the previous or next track of the playlist and plays it. A next chosen by the user
     * moves on under repeat ONE_TRACK too.
     */
    private void skip(boolean next)
    {
        if (playlist == null)
            return;
        boolean moved = next ? playlist.advance(Playlist.AdvanceType.MANUAL) : playlist.previous();
        if (moved)
            prepare(playlist.getCurrentIndex(), playlist.getCurrentItem());
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    /**
     * Takes a list from a playlist manager: the list a waiting PLAY asked for, then plays its
     * track; or a newer copy of the list being played, on which the current track is found again.
     */
    private void takePlaylist(Playlist newPlaylist)
    {
        if (waitingPlayIntent != null && autoPlayEnabled
                && isOwnedBy(newPlaylist, waitingPlayIntent.getStringExtra(EXTRA_PLAYLIST_ID)))
        {
            Intent intent = waitingPlayIntent;
            waitingPlayIntent = null;
            autoPlayEnabled = false;
            setPlaylist(newPlaylist);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (newPlaylist.isQueueable(index))
                play(index);
            else
                broadcastError(getString(R.string.error_unable_to_play_track, intent.getStringExtra(EXTRA_TITLE)));
        }
        else if (playlist != null && playlist.isSamePlaylist(newPlaylist) && !playlist.isIdentical(newPlaylist))
        {
            int index = -1;
            if (currentItem != null)
            {
                index = newPlaylist.indexOfItem(currentItem);
                if (index == -1)
                    index = newPlaylist.indexOfUri(currentItem.uri);
            }
            newPlaylist.setCurrentIndex(index);
            // The user's modes stay as they were.
            newPlaylist.repeatMode = playlist.repeatMode;
            newPlaylist.playOrder = playlist.playOrder;
            currentIndex = index;
            setPlaylist(newPlaylist);
        }
    }

    /* ------------------------------------------------------------------
     * State for the screen
     * ------------------------------------------------------------------ */

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * The list PLAY, PREV and NEXT work on. The track being played goes on until one of them.
     */
    public void setPlaylist(Playlist newPlaylist)
    {
        playlist = newPlaylist;
        if (newPlaylist != null)
            newPlaylist.playerState = state;
    }

    /**
     * Disabling drops a PLAY that waits for its playlist, so the screen's own choice is not
     * overridden when that list arrives later.
     */
    public void setAutoPlayEnabled(boolean enabled)
    {
        autoPlayEnabled = enabled;
        if (!enabled)
            waitingPlayIntent = null;
    }

    public PlayerState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    /**
     * True while a track is made ready, and also before the service has been given any track:
     * a new service is still getting ready to play.
     */
    public boolean isPreparing()
    {
        return state == PlayerState.Preparing || currentItem == null;
    }

    /**
     * True when the current track comes over the network (a remote file or a live stream), not
     * from the audio cache.
     */
    public boolean isStreaming()
    {
        return currentItem != null && !currentItem.isAsset() && !playingCachedFile;
    }

    public boolean hasTrack()
    {
        return currentItem != null;
    }

    /**
     * The track the player holds, or null when none.
     */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /**
     * The current track's title, or the no_track text when there is no track.
     */
    public String getTrackTitle()
    {
        if (currentItem == null)
            return getString(R.string.no_track);
        return titleOf(currentItem);
    }

    private String titleOf(AudioItem item)
    {
        if (item != null && item.title != null && item.title.length() > 0)
            return item.title;
        return getString(R.string.track_has_no_title);
    }

    /**
     * Elapsed time of the current track in milliseconds, or -1 when unknown.
     */
    public int getPosition()
    {
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused))
            return player.getCurrentPosition();
        return -1;
    }

    /**
     * Length of the current track in milliseconds, or -1 when unknown (not ready, or a live
     * stream).
     */
    public int getDuration()
    {
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused))
        {
            int duration = player.getDuration();
            return duration > 0 ? duration : -1;
        }
        return -1;
    }

    /**
     * Seeks in the current track. Before the track is ready, this sets where it starts.
     */
    public void seekTo(int position)
    {
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused))
            player.seekTo(position);
        else
            startPosition = position;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.PlayOrder getPlayOrder()
    {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    /* ------------------------------------------------------------------
     * Broadcasts and notification
     * ------------------------------------------------------------------ */

    private void setState(PlayerState newState)
    {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        updateNotification();
    }

    private void broadcastTrackChanged(int index)
    {
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText(String text)
    {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the elapsed time every second while playing.
     */
    private final Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (player != null && state == PlayerState.Playing)
            {
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, POSITION_UPDATE_MILLIS);
            }
        }
    };

    private void startPositionUpdates()
    {
        handler.removeCallbacks(positionUpdater);
        handler.postDelayed(positionUpdater, POSITION_UPDATE_MILLIS);
    }

    /**
     * The service is in the foreground with its notification while a track prepares or plays.
     */
    private void updateNotification()
    {
        if (state == PlayerState.Playing || state == PlayerState.Preparing)
            startForeground(NOTIFICATION_ID, buildNotification());
        else
            stopForeground(true);
    }

    private Notification buildNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setContentText(getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        if (playlist != null && playlist.ownerClassName != null)
        {
            // Opens the screen that owns the playlist.
            Intent intent = new Intent();
            intent.setClassName(this, playlist.ownerClassName);
            intent.putExtra(FROM_NOTIFICATION_EXTRA, true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                flags |= PendingIntent.FLAG_IMMUTABLE;
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
        }
        return builder.build();
    }
}
