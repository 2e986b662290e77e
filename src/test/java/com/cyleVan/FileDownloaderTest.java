/*
 * Starts FileDownloader with intents built from the shared extra names and checks, through the
 * Downloads server and the broadcasts it records, the request the downloader sends, the order of
 * broadcasts, the files left on disk and cancelling. Each test goes through run(), which clears
 * the recorded broadcasts, starts the service and pumps the main looper until the expected final
 * action appears.
 */
package com.cyleVan;

import android.content.*;
import android.os.Looper;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import java.io.File;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** FileDownloader against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
    private static final String X = "com.cyleVan.extra.", B = "com.cyleVan.FileDownloader.broadcast.";
    /**
     * STEP is 2,097,152 bytes, so the 5,000,000-byte file is sent as a first chunk of that size
     * and a rest of 2,902,848, and the tests expect three progress reports.
     */
    private static final int SIZE = 5_000_000, STEP = 2048 * 1024;
    private Downloads server;
    private Context app;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        ServiceHost.reset();
        // Only these five actions are recorded, in the order they arrive.
        server = new Downloads(SIZE, STEP, B + "DOWNLOADING", B + "PROGRESS", B + "DOWNLOADED", B + "ERROR", B + "CANCELLED");
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    private Intent request(String path, File to)
    {
        Intent intent = new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", server.url(path));
        intent.putExtra(X + "TO_PATH", to.getPath()).putExtra(X + "ACCEPT_HEADER", "audio/*");
        // text/html is listed as refused, which page.html, served as text/html, triggers in the
        // error test.
        intent.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        // Every broadcast for this request must carry timestamp 1000 back, and cancels are judged
        // against it.
        return intent.putExtra(X + "TIMESTAMP", 1000L);
    }

    private List<String> actions()
    {
        return server.said(null);
    }

    private String last(String extra)
    {
        // The string extra of the most recent broadcast.
        return server.heard.get(server.heard.size() - 1).getStringExtra(X + extra);
    }

    private void run(Intent request, String end) throws InterruptedException
    {
        server.heard.clear();
        app.startService(request);
        // run returns once the end action is heard, not when the service has gone idle.
        Downloads.until(() -> actions().contains(end));
    }

    @Test
    public void downloadsWithTheAcceptHeaderProgressAndTheRequestExtras() throws Exception
    {
        File file = new File(app.getFilesDir(), "song.mp3");
        run(request("song.mp3", file), "DOWNLOADED");
        // The Accept header reached the server as given.
        assertEquals(Arrays.asList("/song.mp3 audio/*"), server.requests);
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
        for (int i = 1; i <= 3; i++)
            assertEquals(Math.min(i * STEP, SIZE), server.heard.get(i).getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(file.getAbsolutePath(), last("TO_PATH"));
        assertEquals(SIZE, file.length());
        for (Intent intent : server.heard)
            assertEquals(1000, intent.getLongExtra(X + "TIMESTAMP", 0));
    }

    @Test
    public void aRefusedTypeAndAnHttpErrorEndInErrorWithoutAFile() throws Exception
    {
        File file = new File(app.getFilesDir(), "x.mp3");
        for (String path : new String[] {"page.html", "missing.mp3"})
        {
            // page.html is refused for its type and missing.mp3 for its 404. Each gives
            // DOWNLOADING then ERROR with a message, and leaves neither the file nor its .part.
            run(request(path, file), "ERROR");
            assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());
            assertFalse(last("ERROR_MESSAGE").isEmpty());
            assertFalse(file.exists() || new File(file + ".part").exists());
        }
        // The last pass was the 404, so its message names the code.
        assertTrue(last("ERROR_MESSAGE").contains("404"));
        // A request with no extras at all.
        run(new Intent(app, FileDownloader.class), "ERROR");
        // With no extras there is no DOWNLOADING broadcast, only ERROR.
        assertEquals(Arrays.asList("ERROR"), actions());
    }

    @Test
    public void aCancelForTheRunningUriNotOlderThanTheDownloadStopsItAndNothingElse() throws Exception
    {
        File file = new File(app.getFilesDir(), "slow.mp3"), queued = new File(app.getFilesDir(), "song.mp3");
        // The slow download stops after its first PROGRESS and stays there until release; the song
        // request queues behind it.
        run(request("slow.mp3", file), "PROGRESS");
        app.startService(request("song.mp3", queued));
        Intent cancel = new Intent("com.cyleVan.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        app.startService(new Intent(cancel).putExtra(X + "FROM_URI", server.url("other.mp3")));
        for (long timestamp : new long[] {999, 1001})
        {
            app.startService(new Intent(cancel).putExtra(X + "FROM_URI", server.url("slow.mp3")).putExtra(X + "TIMESTAMP", timestamp));
            shadowOf(Looper.getMainLooper()).idle();
            // The running download carries timestamp 1000. The cancel at 999 is older and leaves
            // cancelled false, and the one at 1001 sets it. The earlier cancel for other.mp3 must
            // not have set it either.
            assertEquals(timestamp > 1000, ServiceHost.get(FileDownloader.class).progressListener.cancelled);
        }
        server.release.countDown();
        // Releasing the held response lets the cancelled download end, and settle waits for the
        // queued song as well.
        ServiceHost.settle();
        // The queued download still runs, and the cancels are not taken for downloads.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "CANCELLED", "DOWNLOADING", "PROGRESS", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
        // The cancelled download leaves no file and no .part, while the queued one is complete.
        assertFalse(file.exists() || new File(file + ".part").exists());
        assertEquals(SIZE, queued.length());
    }

    @Test
    public void aFolderTargetTakesTheFileNameFromTheUrlAndKeepsItWithoutOverwrite() throws Exception
    {
        File folder = new File(app.getFilesDir(), "music"), file = new File(folder, "song.mp3");
        folder.mkdirs();
        // With a folder as TO_PATH, the file takes the URL's last segment, song.mp3.
        run(request("song.mp3", folder), "DOWNLOADED");
        assertEquals(file.getAbsolutePath(), last("TO_PATH"));
        assertEquals(SIZE, file.length());
        server.requests.clear();
        // With OVERWRITE false and the file present, DOWNLOADED comes alone, with no DOWNLOADING,
        // and no request reaches the server.
        run(request("song.mp3", folder).putExtra(X + "OVERWRITE", false), "DOWNLOADED");
        assertEquals(Arrays.asList("DOWNLOADED"), actions());
        assertTrue(server.requests.isEmpty());
    }
}
