package com.cyleVan;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache of one cache file: track URI -> CacheItem (state, downloaded flag, file path and
 * name, progress). Setting anything on a URI makes its entry. Entries are kept least recently used
 * first; past the capacity the eldest entry that is not queued or downloading is dropped, its
 * downloaded file deleted and the deletion reported to the DeleteListener. Every change of an
 * entry is reported to the statusListener. The map may be used from several threads; listeners
 * are called outside its lock.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDelete(String uri, String path, boolean success);
    }

    /**
     * A map without capacity: it holds nothing and ignores what is set on it.
     */
    public static final AudioCacheMap EMPTY_CACHE_MAP = new AudioCacheMap(0, null);

    volatile CacheStatusObserver.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int capacity;
    // In access order, so iteration starts at the least recently used entry.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(final int capacity, final DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    // The entry of the key, or the empty item when there is none.
    public synchronized CacheItem getItem(final String key)
    {
        final CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean containsEntry(final String key)
    {
        return items.containsKey(key);
    }

    // Whether the entry of the URI is marked downloaded.
    public boolean isCached(final String uri)
    {
        return getItem(uri).downloaded;
    }

    public CacheItem.CacheState getState(final String uri)
    {
        return getItem(uri).state;
    }

    public String getFilePath(final String uri)
    {
        return getItem(uri).filePath;
    }

    public String getFileName(final String uri)
    {
        return getItem(uri).fileName;
    }

    public void setState(final String uri, final CacheItem.CacheState state)
    {
        change(uri, state, null, null, null);
    }

    public void setFlag(final String uri, final boolean downloaded)
    {
        change(uri, null, downloaded, null, null);
    }

    public void setFilePath(final String uri, final String path)
    {
        change(uri, null, null, path, null);
    }

    public void setProgress(final String uri, final int progress)
    {
        change(uri, null, null, null, progress);
    }

    public void setProgressState(final String uri, final int progress, final CacheItem.CacheState state)
    {
        change(uri, state, null, null, progress);
    }

    // The folder of the cached files, or "" before CacheConditions knows it.
    public String getDirectory()
    {
        final File directory = CacheConditions.getDirectory();
        return (directory != null) ? directory.getPath() : "";
    }

    /**
     * The path in the cache directory for the file of a URI: the name the URL suggests, after the
     * URI's hash so that files of the same name from different places stay apart. Example:
     * "http://host/a/song.mp3" gives "<directory>/5d1e7f2a_song.mp3".
     */
    public String buildFilePath(final String uri)
    {
        final String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Takes the entries of another map. An entry of the other map replaces this map's entry of the
     * same URI, except that a downloaded entry is not replaced by one that is not.
     */
    public void mergeFrom(final AudioCacheMap other)
    {
        if (other == null || other == this || capacity <= 0)
        {
            return;
        }
        final List<Map.Entry<String, CacheItem>> incoming = other.entries();
        final List<Map.Entry<String, CacheItem>> changed = new ArrayList<Map.Entry<String, CacheItem>>();
        final List<Map.Entry<String, CacheItem>> evicted;
        synchronized (this)
        {
            for (final Map.Entry<String, CacheItem> entry : incoming)
            {
                final CacheItem current = items.get(entry.getKey());
                final CacheItem item = entry.getValue();
                if (current != null && ((current.downloaded && !item.downloaded) || same(current, item)))
                {
                    continue;
                }
                items.put(entry.getKey(), item);
                changed.add(entry);
            }
            evicted = evict();
        }
        deleteFiles(evicted);
        for (final Map.Entry<String, CacheItem> entry : changed)
        {
            notifyChange(entry.getKey(), entry.getValue().state);
        }
    }

    // A copy of the entries, least recently used first.
    synchronized List<Map.Entry<String, CacheItem>> entries()
    {
        final List<Map.Entry<String, CacheItem>> list = new ArrayList<Map.Entry<String, CacheItem>>(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            list.add(new AbstractMap.SimpleImmutableEntry<String, CacheItem>(entry));
        }
        return list;
    }

    /**
     * The cache file format: {"items": [{"uri", "state", "downloaded", "path", "progress"}, ...]},
     * least recently used first.
     */
    synchronized String toJson() throws JSONException
    {
        final JSONArray array = new JSONArray();
        for (final Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            final CacheItem item = entry.getValue();
            final JSONObject object = new JSONObject();
            object.put("uri", entry.getKey());
            object.put("state", item.state.name());
            object.put("downloaded", item.downloaded);
            object.put("path", item.filePath);
            object.put("progress", item.progress);
            array.put(object);
        }
        final JSONObject root = new JSONObject();
        root.put("items", array);
        return root.toString();
    }

    // Reads a map written by toJson. An unknown state name throws IllegalArgumentException.
    static AudioCacheMap fromJson(final String json, final int capacity) throws JSONException
    {
        final AudioCacheMap map = new AudioCacheMap(capacity, null);
        final JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++)
        {
            final JSONObject object = array.getJSONObject(i);
            map.items.put(object.getString("uri"), new CacheItem(
                    CacheItem.CacheState.valueOf(object.getString("state")),
                    object.optBoolean("downloaded"),
                    object.optString("path"),
                    object.optInt("progress")));
        }
        return map;
    }

    // Sets the given parts (null: unchanged) of the URI's entry, making it when missing.
    private void change(final String uri, final CacheItem.CacheState state, final Boolean downloaded,
                        final String filePath, final Integer progress)
    {
        if (uri == null || capacity <= 0)
        {
            return;
        }
        final CacheItem item;
        final List<Map.Entry<String, CacheItem>> evicted;
        synchronized (this)
        {
            final CacheItem current = items.get(uri);
            final CacheItem base = (current != null) ? current : CacheItem.empty();
            item = new CacheItem((state != null) ? state : base.state,
                    (downloaded != null) ? downloaded : base.downloaded,
                    (filePath != null) ? filePath : base.filePath,
                    (progress != null) ? progress : base.progress);
            if (current != null && same(current, item))
            {
                return;
            }
            items.put(uri, item);
            evicted = evict();
        }
        deleteFiles(evicted);
        notifyChange(uri, item.state);
    }

    // Removes the eldest idle entries while the map is over capacity. Called holding the lock.
    private List<Map.Entry<String, CacheItem>> evict()
    {
        final List<Map.Entry<String, CacheItem>> evicted = new ArrayList<Map.Entry<String, CacheItem>>();
        final Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext())
        {
            final Map.Entry<String, CacheItem> entry = iterator.next();
            final CacheItem.CacheState state = entry.getValue().state;
            // A running download keeps its entry.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
            {
                continue;
            }
            evicted.add(new AbstractMap.SimpleImmutableEntry<String, CacheItem>(entry));
            iterator.remove();
        }
        return evicted;
    }

    private void deleteFiles(final List<Map.Entry<String, CacheItem>> evicted)
    {
        for (final Map.Entry<String, CacheItem> entry : evicted)
        {
            final CacheItem item = entry.getValue();
            if (!item.downloaded || item.filePath.length() <= 0)
            {
                continue;
            }
            final File file = new File(item.filePath);
            final boolean success = file.delete() || !file.exists();
            final DeleteListener listener = deleteListener;
            if (listener != null)
            {
                listener.onDelete(entry.getKey(), item.filePath, success);
            }
        }
    }

    private void notifyChange(final String uri, final CacheItem.CacheState state)
    {
        final CacheStatusObserver.StatusListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(uri, state);
        }
    }

    private static boolean same(final CacheItem a, final CacheItem b)
    {
        return a.state == b.state && a.downloaded == b.downloaded && a.progress == b.progress
                && a.filePath.equals(b.filePath);
    }
}
