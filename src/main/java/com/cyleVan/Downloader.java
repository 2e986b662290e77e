package com.cyleVan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Downloads a URL into a file. The data goes to "<file>.part" first and becomes the file only when
 * complete, so an error or a cancel leaves no partial file and keeps any file that was there.
 */
public final class Downloader
{
    /**
     * Follows a download. getBufferSize is asked after setTotalBytes, and progress is published
     * each time that many more bytes are written, and at the end.
     */
    public interface DownloadListener
    {
        int getBufferSize();

        // The length the server announces, or 0 when it announces none.
        void setTotalBytes(long totalBytes);

        // Returns true to cancel the download.
        boolean publishProgress(long progressBytes);
    }

    private Downloader()
    {
    }

    /**
     * @param acceptHeader the Accept request header, or null for none
     * @param unacceptableMimeTypes content types (without parameters, any case) that end the
     *                              download with an error, or null
     * @throws IOException on a failed connection, an HTTP status other than 2xx, an unacceptable
     *                     content type or a failed read or write, with a message saying which
     */
    public static void download(final String fromUri, final File toFile, final String acceptHeader,
                                final Collection<String> unacceptableMimeTypes, final DownloadListener listener) throws IOException
    {
        final File partFile = new File(toFile.getPath() + ".part");
        final URLConnection connection = new URL(fromUri).openConnection();
        boolean complete = false;
        try
        {
            if (acceptHeader != null && acceptHeader.length() > 0)
            {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            connection.connect();
            if (connection instanceof HttpURLConnection)
            {
                final HttpURLConnection http = (HttpURLConnection) connection;
                final int code = http.getResponseCode();
                if (code < 200 || code >= 300)
                {
                    final String message = http.getResponseMessage();
                    throw new IOException("HTTP " + code + ((message != null) ? " " + message : "") + ": " + fromUri);
                }
            }
            final String mimeType = baseMimeType(connection.getContentType());
            if (mimeType != null && unacceptableMimeTypes != null)
            {
                for (final String unacceptable : unacceptableMimeTypes)
                {
                    if (mimeType.equalsIgnoreCase(unacceptable))
                    {
                        throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                    }
                }
            }
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            final byte[] buffer = new byte[listener.getBufferSize()];
            long progressBytes = 0;
            final InputStream in = connection.getInputStream();
            try
            {
                final OutputStream out = new FileOutputStream(partFile);
                try
                {
                    int read = 0;
                    while (read >= 0)
                    {
                        // Fill the whole buffer, or up to the end of the data.
                        int filled = 0;
                        while (filled < buffer.length && (read = in.read(buffer, filled, buffer.length - filled)) >= 0)
                        {
                            filled += read;
                        }
                        if (filled > 0)
                        {
                            out.write(buffer, 0, filled);
                            progressBytes += filled;
                            if (listener.publishProgress(progressBytes))
                            {
                                return;
                            }
                        }
                    }
                }
                finally
                {
                    out.close();
                }
            }
            finally
            {
                in.close();
            }
            if (!partFile.renameTo(toFile))
            {
                throw new IOException("Unable to write " + toFile.getPath());
            }
            complete = true;
        }
        finally
        {
            if (!complete)
            {
                partFile.delete();
            }
            if (connection instanceof HttpURLConnection)
            {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    // "text/html; charset=UTF-8" gives "text/html".
    private static String baseMimeType(final String contentType)
    {
        if (contentType == null)
        {
            return null;
        }
        final int i = contentType.indexOf(';');
        return ((i >= 0) ? contentType.substring(0, i) : contentType).trim();
    }
}
