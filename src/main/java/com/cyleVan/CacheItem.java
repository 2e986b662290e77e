package com.cyleVan;

import java.io.File;

/**
 * The cache entry of one track: its state, whether its file is downloaded, the file's path and
 * name, and the saved playback progress. Entries never change: AudioCacheMap replaces an entry by
 * a new one, so an item read from the map can be kept and read on any thread.
 */
public class CacheItem
{
    /**
     * Download states, and the play states the screen sets for the track being played.
     */
    public enum CacheState
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem(CacheState.READY, false, "", 0);

    public final CacheState state;
    public final boolean downloaded;
    public final String filePath;
    // The last part of filePath, the name of the file in the cache directory.
    public final String fileName;
    public final int progress;

    CacheItem(final CacheState state, final boolean downloaded, final String filePath, final int progress)
    {
        this.state = state;
        this.downloaded = downloaded;
        this.filePath = (filePath != null) ? filePath : "";
        this.fileName = new File(this.filePath).getName();
        this.progress = progress;
    }

    // The entry of a track the cache does not know: READY, not downloaded, no file.
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
