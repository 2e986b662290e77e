package com.cyleVan;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the statistics of a live stream from its server's 7.html page (SHOUTcast v1). The page's
 * body is one line: CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE.
 */
public final class TrackResolver
{
    public interface ResolveListener
    {
        void onResolved(ResolvedTrack track);

        /**
         * @param streamUri the stream whose statistics could not be had
         * @param errorCode {@link #ERROR_NO_PAGE}, {@link #ERROR_NOT_HTTP} or {@link #ERROR_BAD_PAGE}
         */
        void onError(String streamUri, int errorCode);
    }

    /** The server did not give the page. */
    public static final int ERROR_NO_PAGE = -1;
    /** The stream URI is not an HTTP URL, so there is no server to ask. */
    public static final int ERROR_NOT_HTTP = -2;
    /** The page is not a statistics page. */
    public static final int ERROR_BAD_PAGE = -3;

    private static final int TIMEOUT_MILLIS = 15000;
    // The page is a few hundred characters; more means the server sent something else.
    private static final int MAX_PAGE_CHARS = 8192;

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private TrackResolver()
    {
    }

    /**
     * Fetches and parses the statistics page of the stream's server, then tells the listener. It
     * blocks, so it runs off the main thread, and calls the listener on the calling thread.
     */
    public static void resolve(String streamUri, ResolveListener listener)
    {
        URL pageUrl;
        try
        {
            URL url = new URL(streamUri);
            if (!"http".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(url.getProtocol()))
            {
                listener.onError(streamUri, ERROR_NOT_HTTP);
                return;
            }
            // The page lies at the root of the server, whatever path the stream has.
            pageUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
        }
        catch (MalformedURLException ex)
        {
            listener.onError(streamUri, ERROR_NOT_HTTP);
            return;
        }

        String page;
        try
        {
            page = readPage(pageUrl);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            listener.onError(streamUri, ERROR_NO_PAGE);
            return;
        }

        ResolvedTrack track = parsePage(page);
        if (track != null)
            listener.onResolved(track);
        else
            listener.onError(streamUri, ERROR_BAD_PAGE);
    }

    private static String readPage(URL pageUrl) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)pageUrl.openConnection();
        try
        {
            // The server sends the audio stream instead of the page to clients that are not
            // browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + responseCode + " for " + pageUrl);

            InputStream in = connection.getInputStream();
            Reader reader = new InputStreamReader(in, "UTF-8");
            try
            {
                StringBuilder page = new StringBuilder();
                char[] buffer = new char[1024];
                int count;
                while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1)
                    page.append(buffer, 0, count);
                return page.toString();
            }
            finally
            {
                reader.close();
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * The track the page tells of, or null when the page does not hold the seven values.
     */
    static ResolvedTrack parsePage(String page)
    {
        Matcher matcher = BODY.matcher(page);
        if (!matcher.find())
            return null;
        // The song title is last and may itself hold commas.
        String[] values = matcher.group(1).split(",", 7);
        if (values.length < 7)
            return null;
        try
        {
            int currentListeners = Integer.parseInt(values[0].trim());
            int status = Integer.parseInt(values[1].trim());
            int peakListeners = Integer.parseInt(values[2].trim());
            int maxListeners = Integer.parseInt(values[3].trim());
            int uniqueListeners = Integer.parseInt(values[4].trim());
            int bitrate = Integer.parseInt(values[5].trim());
            // The server writes the title with HTML entities (&amp; and the like).
            String songTitle = Html.fromHtml(values[6].trim()).toString().trim();
            return new ResolvedTrack(songTitle, status, currentListeners, uniqueListeners,
                    peakListeners, maxListeners, bitrate);
        }
        catch (NumberFormatException ex)
        {
            return null;
        }
    }
}
