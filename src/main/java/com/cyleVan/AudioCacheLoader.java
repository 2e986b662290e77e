package com.cyleVan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the app file FILENAME_EXTRA into the AudioCacheMap registered under that name; the
 * file's entries are merged in (AudioCacheMap.mergeFrom). With MERGE_AND_DELETE_EXTRA a map is
 * made and registered when none is, for AudioCacheService to merge and drop. Broadcasts LOADED,
 * FILE_NOT_FOUND, CANCELLED (a plain load whose name has no registered map) or ERROR, each
 * carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
    static final String LOADED_BROADCAST = "com.example.AudioCacheLoader.broadcast.LOADED";
    static final String FILE_NOT_FOUND_BROADCAST = "com.example.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String CANCELLED_BROADCAST = "com.example.AudioCacheLoader.broadcast.CANCELLED";
    static final String ERROR_BROADCAST = "com.example.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
        final boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.MERGE_AND_DELETE_EXTRA, false);
        final AudioCacheMap loaded;
        try
        {
            loaded = readMap(this, filename);
        }
        catch (final FileNotFoundException e)
        {
            AudioCacheSaver.broadcast(this, FILE_NOT_FOUND_BROADCAST, intent, null);
            return;
        }
        catch (final IOException | JSONException | IllegalArgumentException e)
        {
            AudioCacheSaver.broadcast(this, ERROR_BROADCAST, intent, e.getMessage());
            return;
        }
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null)
        {
            map.mergeFrom(loaded);
        }
        else if (mergeAndDelete)
        {
            AudioCacheService.registerCacheMap(filename, loaded);
        }
        else
        {
            AudioCacheSaver.broadcast(this, CANCELLED_BROADCAST, intent, null);
            return;
        }
        AudioCacheSaver.broadcast(this, LOADED_BROADCAST, intent, null);
    }

    // Reads a map written by AudioCacheSaver.writeMap from the app file.
    static AudioCacheMap readMap(final Context context, final String filename) throws IOException, JSONException
    {
        final File file = context.getFileStreamPath(filename);
        final InputStream in = new FileInputStream(file);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) >= 0)
            {
                bytes.write(buffer, 0, read);
            }
        }
        finally
        {
            in.close();
        }
        return AudioCacheMap.fromJson(bytes.toString("UTF-8"), AudioCacheService.getDefaultCapacity());
    }
}
