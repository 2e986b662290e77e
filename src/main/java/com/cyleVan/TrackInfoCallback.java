package com.cyleVan;

/**
 * Receives the metadata read for a track; null when none could be read.
 */
public interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo trackInfo);
}
