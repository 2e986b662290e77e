package com.cyleVan;

/**
 * What a track info load found: a text about the track and, for a live stream, the statistics of
 * its server. A file's metadata leaves the statistics at zero.
 */
public class ResolvedTrack
{
    private static final ResolvedTrack EMPTY = new ResolvedTrack("");

    /**
     * The one instance that stands for "nothing found"; callers compare with it by identity.
     */
    public static ResolvedTrack empty()
    {
        return EMPTY;
    }

    private final String info;

    /** 1 while the stream's source is connected to the server, 0 when it is offline. */
    public final int onlineFlag;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** Kilobits per second. */
    public final int bitrate;

    /**
     * A file's track: only its information text.
     */
    public ResolvedTrack(String info)
    {
        this(info, 0, 0, 0, 0, 0, 0);
    }

    /**
     * A live stream's track: the song title as its information, and the server's statistics.
     */
    public ResolvedTrack(String info, int onlineFlag, int currentListeners, int uniqueListeners,
                         int peakListeners, int maxListeners, int bitrate)
    {
        this.info = info != null ? info : "";
        this.onlineFlag = onlineFlag;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /**
     * The information text, never null; empty when there is none.
     */
    public String getInfo()
    {
        return info;
    }
}
