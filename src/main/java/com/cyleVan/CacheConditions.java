package com.cyleVan;

import android.content.Context;

import java.io.File;

/**
 * Where the audio cache keeps its files, and whether they may be used and downloads made. The
 * files live in the folder "audio_cache" of the app's files; init names it.
 */
public final class CacheConditions
{
    private static final String DIRECTORY_NAME = "audio_cache";

    private static volatile File directory;

    private CacheConditions()
    {
    }

    public static void init(final Context context)
    {
        directory = new File(context.getApplicationContext().getFilesDir(), DIRECTORY_NAME);
    }

    // The cache directory, or null before init.
    public static File getDirectory()
    {
        return directory;
    }

    // Cached files may be used while the cache directory is there. It is made when missing.
    public static boolean canUseCachedFiles()
    {
        final File dir = directory;
        return dir != null && (dir.isDirectory() || dir.mkdirs());
    }

    // Downloads may be made into a usable cache directory over a live connection.
    public static boolean canDownload()
    {
        return canUseCachedFiles() && ConnectivityUtils.isConnected();
    }
}
