package com.cyleVan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset file. The task closes the descriptor it is given.
 */
public class AssetInfoTask extends TrackInfoLoadTask<AssetFileDescriptor>
{
    public AssetInfoTask(TrackInfoCallback callback)
    {
        super(callback);
    }

    @Override
    protected ResolvedTrack doInBackground(AssetFileDescriptor... files)
    {
        final AssetFileDescriptor file = files[0];
        try
        {
            return readMetadata(new DataSource()
            {
                @Override
                public void setOn(MediaMetadataRetriever retriever)
                {
                    // An asset is a part of the APK file, so its offset and length are needed.
                    retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                }
            });
        }
        finally
        {
            try
            {
                file.close();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
