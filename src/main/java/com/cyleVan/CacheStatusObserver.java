package com.cyleVan;

/**
 * Follows the cache status of tracks. An AudioCacheMap tells its StatusListener of every change
 * of an entry.
 */
public interface CacheStatusObserver
{
    interface StatusListener
    {
        /**
         * @param uri the track whose entry changed
         * @param state the entry's state after the change
         */
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
