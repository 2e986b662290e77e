package com.cyleVan;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a remote media file from its URL.
 */
public class StreamInfoTask extends TrackInfoLoadTask<String>
{
    public StreamInfoTask(TrackInfoCallback callback)
    {
        super(callback);
    }

    @Override
    protected ResolvedTrack doInBackground(String... uris)
    {
        final String uri = uris[0];
        return readMetadata(new DataSource()
        {
            @Override
            public void setOn(MediaMetadataRetriever retriever)
            {
                // The form with headers takes a URL; the one-argument form takes a file path.
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
        });
    }
}
