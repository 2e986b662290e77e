package com.cyleVan;

/**
 * Reads a live stream's statistics with {@link TrackResolver}. The result is null when they
 * could not be had.
 */
public class TrackResolveTask extends TrackInfoLoadTask<String> implements TrackResolver.ResolveListener
{
    private ResolvedTrack resolvedTrack;

    public TrackResolveTask(TrackInfoCallback callback)
    {
        super(callback);
    }

    @Override
    protected ResolvedTrack doInBackground(String... uris)
    {
        resolvedTrack = null;
        TrackResolver.resolve(uris[0], this);
        return resolvedTrack;
    }

    @Override
    public void onResolved(ResolvedTrack track)
    {
        resolvedTrack = track;
    }

    @Override
    public void onError(String streamUri, int errorCode)
    {
        resolvedTrack = null;
    }
}
