/*
 * Tests the "Track info" entry of a row's context menu under Robolectric. Each test prepares a
 * source, either shadow metadata for a packaged asset or a local HttpServer standing in for a
 * stream server. Some tests also save a playlist file for the launch to load. The test then
 * long-presses a row, picks the entry, waits out the progress dialog and reads the info dialog's
 * texts. pageRequests counts page fetches, to show when a result is reused instead of fetched
 * again.
 */
package com.cyleVan;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * The dialog joins its lines with the platform line separator, so the expected texts are built
     * with it rather than with a literal newline.
     */
    static final String NL = System.getProperty("line.separator");
    private HttpServer server;
    /**
     * Counts only requests for /7.html; the tests assert it to show whether the app fetched the
     * page again or reused a result.
     */
    private final AtomicInteger pageRequests = new AtomicInteger();

    @Before
    public void freshHost()
    {
        ServiceHost.reset();
    }

    @After
    public void stopServer()
    {
        if (server != null)
            server.stop(0);
    }

    /** Long-presses a row, as the user does, and gives the context menu it opens. */
    static ListView openContextMenu(Activity activity, int row)
    {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // findViewByPosition returns a row only once it is laid out, so the list scrolls to it and
        // the main looper runs briefly before the long click.
        recycler.scrollToPosition(row);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(recycler.getLayoutManager().findViewByPosition(row).performLongClick());
        // The long click opens the context menu as an AlertDialog whose ListView holds the menu
        // items.
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    static int position(ListView menu, String title)
    {
        // Matches by visible title; a missing item fails the test instead of clicking a wrong row.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (title.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString()))
                return i;
        throw new AssertionError("no context menu item " + title);
    }

    static void chooseFromContextMenu(Activity activity, int row, String title)
    {
        ListView menu = openContextMenu(activity, row);
        menu.performItemClick(null, position(menu, title), 0);
    }

    /** Saves the screen's playlist file as its manager does, so a start loads it fresh. */
    static void savePlaylist(int currentIndex, AudioItem... items) throws Exception
    {
        Playlist playlist = new Playlist("Audio556044/playlist_0", null, Arrays.asList(items));
        // The tests pass -1, leaving no track selected.
        playlist.setCurrentIndex(currentIndex);
        new Playlist.PlaylistStorage(playlist).save(RuntimeEnvironment.getApplication(), "Audio556044_playlist.json");
    }

    /** A stream server: 7.html (to a browser's User-Agent) is this page, or 404 when null. */
    private String serve(final String page) throws Exception
    {
        // Port 0 lets the system pick a free port, which the return line reads back into the base
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // String.valueOf turns a missing header into "null", which does not start with
            // Mozilla, so that request gets the plain audio reply.
            boolean browser = String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")).startsWith("Mozilla");
            if (exchange.getRequestURI().getPath().equals("/7.html"))
                pageRequests.incrementAndGet();
            // Example: with a page, a browser gets the page and any other client gets "ICY 200 OK
            // audio"; with null, every client gets that text under status 404.
            byte[] body = (browser && page != null ? page : "ICY 200 OK audio").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Waits while the progress dialog shows; then the info dialog shows. */
    private static Dialog infoAfterProgress()
    {
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Bounded to 200 rounds, so a dialog that never closes fails the assertion below instead
        // of hanging the test.
        for (int i = 0; i < 200 && progress.isShowing(); i++)
            ServiceHost.settle(50, 1000);
        assertFalse(progress.isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    private static String text(Dialog dialog, int id)
    {
        TextView view = dialog.findViewById(id);
        // A hidden text view reads as null, which the tests assert for the sections the dialog
        // leaves out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsProgressThenTheAssetMetadata() throws Exception
    {
        // The metadata reader knows an asset by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio556044/playlist_0/tone_a4.wav");
        // Built the same way as the transform above, so the metadata added below matches what the
        // app reads for that asset.
        String asset = "asset@" + file.getStartOffset();
        file.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sine");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Activity activity = StartApp.launch(null).get();

        chooseFromContextMenu(activity, 0, "Track info");
        assertEquals("Getting track info…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        Dialog info = infoAfterProgress();
        // The title text is the item title, a blank line, then the file's title, artist and year.
        assertEquals("Tone A4" + NL + NL + "Sine" + NL + "Test tones" + NL + "2020", text(info, R.id.title_text));
        assertEquals("A half-second sine tone at 440 Hz", text(info, R.id.description_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsTheStatisticsOfItsServersPage() throws Exception
    {
        // Read against the asserts below: 12 listeners, 30 peak, 100 maximum, 8 unique, 128 kbps;
        // the rest is the song title, with &amp; decoded to &.
        String base = serve("<html><body>12,1,30,100,8,128,Song &amp; Dance, Live</body></html>");
        savePlaylist(-1, new AudioItem(base + "/live/stream", "Radio", "Live radio", AudioItem.StreamSource.LIVE));
        ActivityController<? extends Activity> controller = StartApp.launch(null);

        chooseFromContextMenu(controller.get(), 0, "Track info");
        Dialog info = infoAfterProgress();
        String statistics = "Stream is online" + NL + "Listeners: 12 (8 unique)" + NL + "Peak listeners: 30" + NL
                + "Maximum listeners: 100" + NL + "Bit rate: 128 kbps";
        assertEquals("Radio" + NL + NL + "Song & Dance, Live", text(info, R.id.title_text));
        assertEquals(statistics, text(info, R.id.shoutcast_text));
        assertEquals(1, pageRequests.get());

        // The dialog and its texts survive recreation, without a new request.
        controller.recreate();
        ServiceHost.settle();
        info = ShadowDialog.getLatestDialog();
        // The dialog must belong to the rebuilt activity, not the destroyed one.
        assertTrue(info.isShowing() && info.getOwnerActivity() == controller.get());
        assertEquals("Radio" + NL + NL + "Song & Dance, Live", text(info, R.id.title_text));
        assertEquals(statistics, text(info, R.id.shoutcast_text));
        assertEquals(1, pageRequests.get());
    }

    @Test
    public void failedStreamIsRememberedAndAFailedAssetShowsItsTitle() throws Exception
    {
        // With no page, every reply is a 404, so the stream fails.
        String base = serve(null);
        savePlaylist(-1, new AudioItem(base + "/stream", "Dead radio", "Gone", AudioItem.StreamSource.LIVE),
                new AudioItem("missing.wav", "Missing", "Not in the assets", AudioItem.StreamSource.ASSET));
        Activity activity = StartApp.launch(null).get();

        chooseFromContextMenu(activity, 0, "Track info");
        Dialog info = infoAfterProgress();
        assertEquals("Dead radio", text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        assertEquals(1, pageRequests.get());
        // button1 is the dialog's positive button; closing the dialog lets the next long press
        // open a fresh one.
        info.findViewById(android.R.id.button1).performClick();

        // Asked again, the failed stream shows its title at once, without asking its server.
        chooseFromContextMenu(activity, 0, "Track info");
        // No progress dialog is expected this time, so one idle of the main looper is enough for
        // the info dialog to show.
        shadowOf(activity.getMainLooper()).idle();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Dead radio", text(info, R.id.title_text));
        assertEquals(1, pageRequests.get());
        info.findViewById(android.R.id.button1).performClick();

        // Row 1 names an asset that is not packaged; the dialog still shows the saved title and
        // description.
        chooseFromContextMenu(activity, 1, "Track info");
        info = infoAfterProgress();
        assertEquals("Missing", text(info, R.id.title_text));
        assertEquals("Not in the assets", text(info, R.id.description_text));
    }
}
