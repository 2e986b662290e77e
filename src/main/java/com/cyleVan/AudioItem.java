package com.cyleVan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri of an asset is a path relative to the playlist's assets
 * folder; remote files and live streams have a full URL.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where the audio comes from. The names, in lower case, are the values of a playlist's
     * track types array ("asset", "remote", "live"); the type "playlist" marks an entry that
     * the expander replaces by the tracks it lists.
     */
    public enum StreamSource
    {
        NONE, ASSET, REMOTE, LIVE;

        public boolean isLive()
        {
            return this == LIVE;
        }

        /**
         * An unknown type is taken from the uri: a URL is a remote file, anything else an asset.
         */
        public static StreamSource fromType(String type, String uri)
        {
            if (type != null)
            {
                for (StreamSource source : values())
                {
                    if (source != NONE && source.name().equalsIgnoreCase(type.trim()))
                        return source;
                }
            }
            return isUrl(uri) ? REMOTE : ASSET;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final StreamSource streamSource;

    private static final AudioItem EMPTY = new AudioItem("", "", "", null, null, null, StreamSource.NONE);

    public AudioItem(String uri, String title, String description, StreamSource streamSource)
    {
        this(uri, title, description, null, null, null, streamSource);
    }

    public AudioItem(String uri, String title, String description, String artist, String album, String year,
                     StreamSource streamSource)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.streamSource = streamSource != null ? streamSource : StreamSource.NONE;
    }

    /**
     * The one shared item that stands for "no track"; it matches no track of a playlist.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return streamSource == StreamSource.ASSET;
    }

    /**
     * Only remote files can be downloaded into the audio cache.
     */
    public boolean isDownloadable()
    {
        return streamSource == StreamSource.REMOTE;
    }

    /**
     * Remote files and live streams have a URL that can be shared; assets have none.
     */
    public boolean isShareable()
    {
        return (streamSource == StreamSource.REMOTE || streamSource == StreamSource.LIVE) && isUrl(uri);
    }

    /**
     * True when the other item is the same entry: same uri, title, description and source.
     */
    public boolean matches(AudioItem other)
    {
        return other != null && equal(uri, other.uri) && equal(title, other.title)
                && equal(description, other.description) && streamSource == other.streamSource;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b)
    {
        return a != null && a.matches(b);
    }

    static boolean isUrl(String uri)
    {
        if (uri == null)
            return false;
        String lower = uri.toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    private static boolean equal(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString()
    {
        return title != null && title.length() > 0 ? title : String.valueOf(uri);
    }

    /* Parcelable */

    protected AudioItem(Parcel in)
    {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        streamSource = StreamSource.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(streamSource.name());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
