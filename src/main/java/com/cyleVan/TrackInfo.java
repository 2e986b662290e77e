package com.cyleVan;

import android.media.MediaMetadataRetriever;

/**
 * The metadata a media file carries. Missing values are empty strings.
 */
public class TrackInfo
{
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    /**
     * Reads the metadata of the retriever's data source, which must already be set.
     */
    public TrackInfo(MediaMetadataRetriever retriever)
    {
        title = extract(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String extract(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }

    /**
     * The values that are present, one a line (title, artist, album, year); empty when none is.
     */
    public String getText()
    {
        StringBuilder text = new StringBuilder();
        String crlf = System.getProperty("line.separator");
        for (String value : new String[]{title, artist, album, year})
        {
            if (value.length() > 0)
            {
                if (text.length() > 0)
                    text.append(crlf);
                text.append(value);
            }
        }
        return text.toString();
    }
}
