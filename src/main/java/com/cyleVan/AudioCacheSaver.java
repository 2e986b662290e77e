package com.cyleVan;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the AudioCacheMap registered under FILENAME_EXTRA to the app file of that name and
 * broadcasts SAVED, CANCELLED (no map is registered under the name any more) or ERROR, each
 * carrying the request's extras.
 */
public class AudioCacheSaver extends IntentService
{
    static final String SAVED_BROADCAST = "com.example.AudioCacheSaver.broadcast.SAVED";
    static final String CANCELLED_BROADCAST = "com.example.AudioCacheSaver.broadcast.CANCELLED";
    static final String ERROR_BROADCAST = "com.example.AudioCacheSaver.broadcast.ERROR";

    // The notification channel AudioCacheService makes.
    static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    // AudioCacheService starts this as a foreground service, so it enters the foreground at once.
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null)
        {
            broadcast(this, CANCELLED_BROADCAST, intent, null);
            return;
        }
        try
        {
            writeMap(this, filename, map);
            broadcast(this, SAVED_BROADCAST, intent, null);
        }
        catch (final IOException | IllegalArgumentException e)
        {
            broadcast(this, ERROR_BROADCAST, intent, e.getMessage());
        }
    }

    /**
     * Writes the map to the app file (see AudioCacheMap.toJson for the format) through a
     * temporary file, so the file is always whole.
     */
    static void writeMap(final Context context, final String filename, final AudioCacheMap map) throws IOException
    {
        final String json;
        try
        {
            json = map.toJson();
        }
        catch (final JSONException e)
        {
            throw new IOException(e);
        }
        // One writer at a time, as the saver and the updater may write the same file.
        synchronized (AudioCacheSaver.class)
        {
            final File file = context.getFileStreamPath(filename);
            final File tempFile = new File(file.getPath() + ".tmp");
            final OutputStream out = new FileOutputStream(tempFile);
            try
            {
                out.write(json.getBytes("UTF-8"));
            }
            finally
            {
                out.close();
            }
            if (!tempFile.renameTo(file))
            {
                tempFile.delete();
                throw new IOException("Unable to write " + file.getPath());
            }
        }
    }

    // The request's extras go with the broadcast, with the error message if there is one.
    static void broadcast(final Context context, final String action, final Intent request, final String errorMessage)
    {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null)
        {
            intent.putExtras(request.getExtras());
        }
        if (errorMessage != null)
        {
            intent.putExtra(AudioCacheService.ERROR_MESSAGE_EXTRA, errorMessage);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    static Notification buildNotification(final Context context)
    {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
