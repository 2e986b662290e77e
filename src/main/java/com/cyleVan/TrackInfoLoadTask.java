package com.cyleVan;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background loads behind the track info dialog. The result goes to the callback on
 * the main thread; null means nothing could be found. A cancelled task delivers nothing.
 */
public abstract class TrackInfoLoadTask<Params> extends AsyncTask<Params, Void, ResolvedTrack>
{
    public interface TrackInfoCallback
    {
        void onTaskDone(ResolvedTrack track);
    }

    private final TrackInfoCallback callback;

    protected TrackInfoLoadTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ResolvedTrack track)
    {
        callback.onTaskDone(track);
    }

    /**
     * The metadata of a media file as a file's track, or null when the file could not be read.
     */
    protected static ResolvedTrack readMetadata(DataSource source)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            source.setOn(retriever);
            return new ResolvedTrack(new TrackInfo(retriever).getText());
        }
        catch (RuntimeException ex)
        {
            // setDataSource throws IllegalArgumentException or RuntimeException for a source it
            // cannot open or parse.
            ex.printStackTrace();
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Points a retriever at the file to read.
     */
    protected interface DataSource
    {
        void setOn(MediaMetadataRetriever retriever);
    }
}
