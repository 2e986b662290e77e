package com.cyleVan;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not the current one: SET_DOWNLOADED sets the
 * entry KEY of the cache file AUDIO_CACHE_FILENAME_EXTRA to downloaded at PATH, in the map
 * registered under that name or else in the file itself, and saves the file. Broadcasts SAVED,
 * CANCELLED (neither a map nor the file is there) or ERROR, each carrying the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    static final String SET_DOWNLOADED_ACTION = "com.example.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String KEY_EXTRA = "com.example.extra.KEY";
    static final String PATH_EXTRA = "com.example.extra.PATH";

    static final String SAVED_BROADCAST = "com.example.AudioCacheUpdater.broadcast.SAVED";
    static final String CANCELLED_BROADCAST = "com.example.AudioCacheUpdater.broadcast.CANCELLED";
    static final String ERROR_BROADCAST = "com.example.AudioCacheUpdater.broadcast.ERROR";

    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    // AudioCacheService starts this as a foreground service, so it enters the foreground at once.
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (!SET_DOWNLOADED_ACTION.equals(intent.getAction()))
        {
            return;
        }
        final String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA);
        final String key = intent.getStringExtra(KEY_EXTRA);
        final String path = intent.getStringExtra(PATH_EXTRA);
        try
        {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
            {
                if (!getFileStreamPath(filename).exists())
                {
                    AudioCacheSaver.broadcast(this, CANCELLED_BROADCAST, intent, null);
                    return;
                }
                map = AudioCacheLoader.readMap(this, filename);
            }
            map.setFilePath(key, path);
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeMap(this, filename, map);
            AudioCacheSaver.broadcast(this, SAVED_BROADCAST, intent, null);
        }
        catch (final IOException | JSONException | IllegalArgumentException e)
        {
            AudioCacheSaver.broadcast(this, ERROR_BROADCAST, intent, e.getMessage());
        }
    }
}
