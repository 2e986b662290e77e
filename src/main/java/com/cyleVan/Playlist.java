package com.cyleVan;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * A list of tracks with a cursor, a play order and a repeat mode.
 *
 * The id names the playlist (two copies of one list have the same id) and is also the folder in
 * the assets that holds its asset tracks and playlist files.
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    /**
     * AUTOMATIC: when a track ends, the next one starts by itself. MANUAL: playback stops after
     * each track until the user picks the next.
     */
    public enum StartType { MANUAL, AUTOMATIC }

    /**
     * MANUAL: the user asked for the next track. AUTOMATIC: the track ended.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public final String id;
    public final String name;
    /** Assets folder of the asset tracks; the same as the id. */
    public final String folder;
    /** Class name of the screen that built the list. */
    public String ownerClassName;

    public StartType startType = StartType.AUTOMATIC;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    public String source;
    public String category;
    public String format;
    public String options;
    public String description;
    public String creator;
    public String coverArt;
    public String location;
    public String language;
    public String version;
    public String author;
    public String artwork;

    private final List<AudioItem> items;
    /** Item indices in shuffled play order; made on first use in SHUFFLE order. */
    private int[] shuffleOrder;
    private int currentIndex = -1;

    private static final Random random = new Random();

    /**
     * The application context the latest caller gave; the expander reads playlist files of the
     * assets through it.
     */
    private static Context appContext;

    /** Entries of playlist files read from the assets, by asset path. */
    private static final Map<String, List<AudioItem>> assetPlaylistCache = new HashMap<String, List<AudioItem>>();

    Playlist(String id, String name, List<AudioItem> items)
    {
        this.id = id;
        this.name = name;
        this.folder = id;
        this.items = new ArrayList<AudioItem>(items);
    }

    /* ------------------------------------------------------------------
     * Items and cursor
     * ------------------------------------------------------------------ */

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns null for an index out of range.
     */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * A track the player can be given: a valid index whose item has a uri.
     */
    public boolean isQueueable(int index)
    {
        AudioItem item = getItem(index);
        return item != null && item.uri != null && item.uri.length() > 0;
    }

    /**
     * Index of the first item that matches the given one, or -1.
     */
    public int indexOfItem(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).matches(item))
                return i;
        }
        return -1;
    }

    /**
     * Index of the first item with this uri, or -1.
     */
    public int indexOfUri(String uri)
    {
        if (uri == null)
            return -1;
        for (int i = 0; i < items.size(); i++)
        {
            if (uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /**
     * Index of the current track, or -1 when none is selected.
     */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * Selects a track by its index in the list; an index out of range selects none (-1).
     */
    public void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /* ------------------------------------------------------------------
     * Play order and advancing
     * ------------------------------------------------------------------ */

    /**
     * Makes a new random play order. The current track, if any, comes first, so the rest of the
     * list follows it.
     */
    public void shuffle()
    {
        int n = items.size();
        int[] order = new int[n];
        for (int i = 0; i < n; i++)
            order[i] = i;
        for (int i = n - 1; i > 0; i--)
        {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        if (isValidIndex(currentIndex))
        {
            for (int i = 0; i < n; i++)
            {
                if (order[i] == currentIndex)
                {
                    order[i] = order[0];
                    order[0] = currentIndex;
                    break;
                }
            }
        }
        shuffleOrder = order;
    }

    /**
     * True when both lists would play their tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other)
    {
        if (other == null || other.size() != size() || other.playOrder != playOrder)
            return false;
        if (playOrder == PlayOrder.SEQUENTIAL)
            return true;
        return java.util.Arrays.equals(playSequence(), other.playSequence());
    }

    /**
     * Moves the cursor to the track that plays next.
     * An AUTOMATIC advance (the track ended) stays on the track with repeat ONE_TRACK and stops
     * with start type MANUAL. After the last track the list wraps to the first with repeat
     * ALL_TRACKS; otherwise it ends there.
     * @return true when the cursor is on the track to play; false when the list ended (the cursor
     * is left where it was).
     */
    public boolean advance(AdvanceType advanceType)
    {
        int n = items.size();
        if (n == 0)
            return false;
        if (advanceType == AdvanceType.AUTOMATIC)
        {
            if (startType == StartType.MANUAL)
                return false;
            if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
                return true;
        }
        int next = positionOf(currentIndex) + 1;
        if (next >= n)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            next = 0;
        }
        currentIndex = itemAt(next);
        return true;
    }

    /**
     * Moves the cursor to the track played before the current one. Before the first track the
     * list wraps to the last with repeat ALL_TRACKS; otherwise it stays.
     * With no current track the first track is selected.
     * @return true when the cursor moved.
     */
    public boolean previous()
    {
        int n = items.size();
        if (n == 0)
            return false;
        int position = positionOf(currentIndex);
        if (position == -1)
        {
            currentIndex = itemAt(0);
            return true;
        }
        int prev = position - 1;
        if (prev < 0)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            prev = n - 1;
        }
        currentIndex = itemAt(prev);
        return true;
    }

    /**
     * The shuffled order, made when first needed; null in SEQUENTIAL order.
     */
    private int[] playSequence()
    {
        if (playOrder != PlayOrder.SHUFFLE)
            return null;
        if (shuffleOrder == null || shuffleOrder.length != items.size())
            shuffle();
        return shuffleOrder;
    }

    /**
     * Position of an item in the play order, or -1.
     */
    private int positionOf(int index)
    {
        if (!isValidIndex(index))
            return -1;
        int[] order = playSequence();
        if (order == null)
            return index;
        for (int i = 0; i < order.length; i++)
        {
            if (order[i] == index)
                return i;
        }
        return -1;
    }

    /**
     * Item at a position of the play order.
     */
    private int itemAt(int position)
    {
        int[] order = playSequence();
        return order == null ? position : order[position];
    }

    /* ------------------------------------------------------------------
     * Identity
     * ------------------------------------------------------------------ */

    /**
     * Two copies of one list (for example the service's and the screen's) have the same id.
     */
    public boolean isSamePlaylist(Playlist other)
    {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True only for this very object.
     */
    public boolean isIdentical(Object other)
    {
        return other == this;
    }

    /* ------------------------------------------------------------------
     * Resources and cache
     * ------------------------------------------------------------------ */

    /**
     * Tells whether the list named by these resource arrays must be expanded, that is whether
     * one of its entries is a playlist file (type "playlist", or a name ending in .m3u/.m3u8).
     */
    public static boolean initFromResources(Context context, int typesResId, int filesResId)
    {
        rememberContext(context);
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++)
        {
            if (isPlaylistEntry(at(types, i), files[i]))
                return true;
        }
        return false;
    }

    /**
     * Forgets the playlist files read from the assets.
     */
    public static void clearCache()
    {
        synchronized (assetPlaylistCache)
        {
            assetPlaylistCache.clear();
        }
    }

    static void rememberContext(Context context)
    {
        if (context != null)
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    static boolean isPlaylistEntry(String type, String file)
    {
        if (type != null && "playlist".equalsIgnoreCase(type.trim()))
            return true;
        if (file == null)
            return false;
        String path = file.toLowerCase(Locale.US);
        int query = path.indexOf('?');
        if (query >= 0)
            path = path.substring(0, query);
        return path.endsWith(".m3u") || path.endsWith(".m3u8");
    }

    private static String at(String[] array, int index)
    {
        return array != null && index < array.length ? array[index] : null;
    }

    /* ==================================================================
     * PlaylistExpander
     * ================================================================== */

    /**
     * Builds a playlist from resource arrays (files, titles, descriptions, track types) or from
     * the same arrays given directly. expand() replaces each playlist entry, a playlist file in
     * the playlist's assets folder or at a URL, by the tracks the file lists. It runs on a worker
     * thread and can be cancelled from another.
     */
    public static class PlaylistExpander
    {
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Id of the playlist; when set it takes the place of the id given to the constructor. */
        public String key;
        public StartType startType = StartType.AUTOMATIC;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Becomes the playlist's ownerClassName. */
        public String playerId;

        public String source;
        public String category;
        public String format;
        public String options;
        public String description;
        public String creator;
        public String coverArt;
        public String location;
        public String language;
        public String version;
        public String author;
        public String artwork;

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context)
        {
            this(null, null);
            rememberContext(context);
        }

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the entries of the resource arrays as they are, without expanding.
         */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId)
        {
            rememberContext(context);
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.StreamSource.fromType(at(types, i), files[i])));
            return this;
        }

        /**
         * Adds the entries, each playlist entry replaced by the tracks its file lists. A playlist
         * file that cannot be read fails the expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            if (state != State.PENDING)
                return this;
            state = State.RUNNING;
            try
            {
                for (int i = 0; i < files.length && state == State.RUNNING; i++)
                {
                    String file = files[i];
                    String type = at(types, i);
                    if (isPlaylistEntry(type, file))
                        items.addAll(readPlaylistFile(file, type, at(descriptions, i)));
                    else
                        items.add(new AudioItem(file, at(titles, i), at(descriptions, i),
                                AudioItem.StreamSource.fromType(type, file)));
                }
                if (state == State.RUNNING)
                    state = State.DONE;
            }
            catch (IOException e)
            {
                if (state == State.RUNNING)
                {
                    e.printStackTrace();
                    state = State.FAILED;
                }
            }
            return this;
        }

        public void cancel()
        {
            state = State.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean isFailed()
        {
            return state == State.FAILED;
        }

        /**
         * The playlist, or null when the expansion failed or was cancelled.
         */
        public Playlist build()
        {
            if (state == State.FAILED || state == State.CANCELLED)
                return null;
            Playlist playlist = new Playlist(key != null ? key : id, name, items);
            playlist.startType = startType;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = playerId;
            playlist.source = source;
            playlist.category = category;
            playlist.format = format;
            playlist.options = options;
            playlist.description = description;
            playlist.creator = creator;
            playlist.coverArt = coverArt;
            playlist.location = location;
            playlist.language = language;
            playlist.version = version;
            playlist.author = author;
            playlist.artwork = artwork;
            return playlist;
        }

        private String folder()
        {
            return key != null ? key : id;
        }

        /**
         * Reads an M3U file: a relative name is a file of the assets folder, a URL is fetched.
         */
        private List<AudioItem> readPlaylistFile(String file, String type, String entryDescription) throws IOException
        {
            if (AudioItem.isUrl(file))
            {
                HttpURLConnection c = (HttpURLConnection) new URL(file).openConnection();
                connection = c;
                try
                {
                    if (state != State.RUNNING)
                        throw new InterruptedIOException("Expansion cancelled");
                    int code = c.getResponseCode();
                    if (code / 100 != 2)
                        throw new IOException("HTTP " + code + " for " + file);
                    InputStream in = c.getInputStream();
                    try
                    {
                        return parseM3u(new InputStreamReader(in, StandardCharsets.UTF_8), file, type, entryDescription);
                    }
                    finally
                    {
                        in.close();
                    }
                }
                finally
                {
                    connection = null;
                    c.disconnect();
                }
            }

            String folder = folder();
            String assetPath = folder != null && folder.length() > 0 ? folder + "/" + file : file;
            synchronized (assetPlaylistCache)
            {
                List<AudioItem> cached = assetPlaylistCache.get(assetPath);
                if (cached != null)
                    return cached;
            }
            if (appContext == null)
                throw new IOException("No context to read " + assetPath);
            InputStream in = appContext.getAssets().open(assetPath);
            List<AudioItem> entries;
            try
            {
                entries = parseM3u(new InputStreamReader(in, StandardCharsets.UTF_8), file, type, entryDescription);
            }
            finally
            {
                in.close();
            }
            if (state == State.RUNNING)
            {
                synchronized (assetPlaylistCache)
                {
                    assetPlaylistCache.put(assetPath, Collections.unmodifiableList(entries));
                }
            }
            return entries;
        }

        /**
         * Lines are track locations, relative to the playlist file. #EXTINF gives the length
         * (-1 for a live stream) and title of the next track, #EXTART and #EXTALB its artist and
         * album. Tracks of a "live" entry are live streams.
         */
        private List<AudioItem> parseM3u(Reader reader, String playlistFile, String type, String entryDescription)
                throws IOException
        {
            List<AudioItem> result = new ArrayList<AudioItem>();
            BufferedReader lines = new BufferedReader(reader);
            boolean remote = AudioItem.isUrl(playlistFile);
            boolean liveEntry = AudioItem.StreamSource.fromType(type, playlistFile) == AudioItem.StreamSource.LIVE;
            int slash = playlistFile.lastIndexOf('/');
            String base = slash >= 0 ? playlistFile.substring(0, slash + 1) : "";
            String title = null;
            String artist = null;
            String album = null;
            boolean live = false;
            String line;
            while ((line = lines.readLine()) != null)
            {
                if (state != State.RUNNING)
                    throw new InterruptedIOException("Expansion cancelled");
                line = line.trim();
                if (line.startsWith("\uFEFF"))
                    line = line.substring(1);
                if (line.length() == 0)
                    continue;
                if (line.startsWith("#EXTINF:"))
                {
                    String info = line.substring(8);
                    int comma = info.indexOf(',');
                    String length = (comma >= 0 ? info.substring(0, comma) : info).trim();
                    int space = length.indexOf(' ');
                    if (space >= 0)
                        length = length.substring(0, space);
                    live = length.startsWith("-");
                    title = comma >= 0 ? info.substring(comma + 1).trim() : null;
                }
                else if (line.startsWith("#EXTART:"))
                    artist = line.substring(8).trim();
                else if (line.startsWith("#EXTALB:"))
                    album = line.substring(8).trim();
                else if (!line.startsWith("#"))
                {
                    String uri;
                    AudioItem.StreamSource kind;
                    if (AudioItem.isUrl(line))
                    {
                        uri = line;
                        kind = liveEntry || live ? AudioItem.StreamSource.LIVE : AudioItem.StreamSource.REMOTE;
                    }
                    else if (remote)
                    {
                        uri = new URL(new URL(playlistFile), line).toString();
                        kind = liveEntry || live ? AudioItem.StreamSource.LIVE : AudioItem.StreamSource.REMOTE;
                    }
                    else
                    {
                        uri = line.startsWith("/") ? line.substring(1) : base + line;
                        kind = AudioItem.StreamSource.ASSET;
                    }
                    if (title == null || title.length() == 0)
                        title = fileTitle(uri);
                    result.add(new AudioItem(uri, title, entryDescription, artist, album, null, kind));
                    title = null;
                    artist = null;
                    album = null;
                    live = false;
                }
            }
            return result;
        }

        /**
         * "music/Some%20Song.mp3" gives "Some Song".
         */
        private static String fileTitle(String uri)
        {
            String name = uri;
            int query = name.indexOf('?');
            if (query >= 0)
                name = name.substring(0, query);
            name = name.substring(name.lastIndexOf('/') + 1);
            int dot = name.lastIndexOf('.');
            if (dot > 0)
                name = name.substring(0, dot);
            return android.net.Uri.decode(name);
        }
    }

    /* ==================================================================
     * PlaylistStorage
     * ================================================================== */

    /**
     * Saves a playlist as JSON in a file of the app's files directory, with the time it was
     * saved, and loads it back. A load or save can be cancelled from another thread by setting
     * state to CANCELLED.
     */
    public static class PlaylistStorage
    {
        public enum StorageState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile StorageState state = StorageState.IDLE;
        /** Time the playlist was saved, in milliseconds since the epoch. */
        public long savedTime;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistStorage()
        {
        }

        public PlaylistStorage(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isLoading()
        {
            return state == StorageState.LOADING;
        }

        public boolean isSaving()
        {
            return state == StorageState.SAVING;
        }

        public boolean isCancelled()
        {
            return state == StorageState.CANCELLED;
        }

        public boolean isFailed()
        {
            return state == StorageState.FAILED;
        }

        /**
         * Reads the file and its saved time. A missing file throws FileNotFoundException; a file
         * that is not a saved playlist leaves the storage failed.
         */
        public void load(Context context, String filename) throws IOException
        {
            rememberContext(context);
            state = StorageState.LOADING;
            FileInputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    if (state == StorageState.CANCELLED)
                        return;
                    bytes.write(buffer, 0, count);
                }
            }
            finally
            {
                in.close();
            }
            try
            {
                JSONObject loaded = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                savedTime = loaded.getLong("savedTime");
                loaded.getJSONArray("items");
                json = loaded;
                if (state == StorageState.LOADING)
                    state = StorageState.LOADED;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                if (state == StorageState.LOADING)
                    state = StorageState.FAILED;
            }
        }

        /**
         * The loaded playlist, or null when nothing was loaded.
         */
        public Playlist getPlaylist(Context context)
        {
            rememberContext(context);
            if (playlist == null && json != null)
                playlist = fromJson(json);
            return playlist;
        }

        /**
         * Writes the playlist with the current time as its saved time.
         */
        public void save(Context context, String filename) throws IOException
        {
            rememberContext(context);
            state = StorageState.SAVING;
            long now = System.currentTimeMillis();
            String text;
            try
            {
                text = toJson(playlist, now).toString();
            }
            catch (JSONException e)
            {
                state = StorageState.FAILED;
                throw new IOException("Could not write playlist " + playlist.id, e);
            }
            if (state == StorageState.CANCELLED)
                throw new InterruptedIOException("Saving cancelled");
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try
            {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            catch (IOException e)
            {
                state = StorageState.FAILED;
                throw e;
            }
            finally
            {
                out.close();
            }
            savedTime = now;
            if (state == StorageState.SAVING)
                state = StorageState.SAVED;
        }

        private static JSONObject toJson(Playlist playlist, long savedTime) throws JSONException
        {
            JSONObject o = new JSONObject();
            o.put("savedTime", savedTime);
            o.put("id", playlist.id);
            o.put("name", playlist.name);
            o.put("ownerClassName", playlist.ownerClassName);
            o.put("startType", playlist.startType.name());
            o.put("playOrder", playlist.playOrder.name());
            o.put("repeatMode", playlist.repeatMode.name());
            o.put("currentIndex", playlist.currentIndex);
            o.put("source", playlist.source);
            o.put("category", playlist.category);
            o.put("format", playlist.format);
            o.put("options", playlist.options);
            o.put("description", playlist.description);
            o.put("creator", playlist.creator);
            o.put("coverArt", playlist.coverArt);
            o.put("location", playlist.location);
            o.put("language", playlist.language);
            o.put("version", playlist.version);
            o.put("author", playlist.author);
            o.put("artwork", playlist.artwork);
            if (playlist.shuffleOrder != null)
            {
                JSONArray order = new JSONArray();
                for (int index : playlist.shuffleOrder)
                    order.put(index);
                o.put("shuffleOrder", order);
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items)
            {
                JSONObject i = new JSONObject();
                i.put("uri", item.uri);
                i.put("title", item.title);
                i.put("description", item.description);
                i.put("artist", item.artist);
                i.put("album", item.album);
                i.put("year", item.year);
                i.put("type", item.streamSource.name().toLowerCase(Locale.US));
                items.put(i);
            }
            o.put("items", items);
            return o;
        }

        private static Playlist fromJson(JSONObject o)
        {
            JSONArray array = o.optJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int k = 0; array != null && k < array.length(); k++)
            {
                JSONObject i = array.optJSONObject(k);
                if (i == null)
                    continue;
                String uri = string(i, "uri");
                items.add(new AudioItem(uri, string(i, "title"), string(i, "description"),
                        string(i, "artist"), string(i, "album"), string(i, "year"),
                        AudioItem.StreamSource.fromType(string(i, "type"), uri)));
            }
            Playlist playlist = new Playlist(string(o, "id"), string(o, "name"), items);
            playlist.ownerClassName = string(o, "ownerClassName");
            playlist.startType = StartType.valueOf(o.optString("startType", StartType.AUTOMATIC.name()));
            playlist.playOrder = PlayOrder.valueOf(o.optString("playOrder", PlayOrder.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.setCurrentIndex(o.optInt("currentIndex", -1));
            playlist.source = string(o, "source");
            playlist.category = string(o, "category");
            playlist.format = string(o, "format");
            playlist.options = string(o, "options");
            playlist.description = string(o, "description");
            playlist.creator = string(o, "creator");
            playlist.coverArt = string(o, "coverArt");
            playlist.location = string(o, "location");
            playlist.language = string(o, "language");
            playlist.version = string(o, "version");
            playlist.author = string(o, "author");
            playlist.artwork = string(o, "artwork");
            JSONArray order = o.optJSONArray("shuffleOrder");
            if (order != null && order.length() == items.size())
            {
                playlist.shuffleOrder = new int[order.length()];
                for (int k = 0; k < order.length(); k++)
                    playlist.shuffleOrder[k] = order.optInt(k);
            }
            return playlist;
        }

        /**
         * JSON keeps no nulls here: a missing key reads as null.
         */
        private static String string(JSONObject o, String key)
        {
            return o.isNull(key) ? null : o.optString(key);
        }
    }
}
