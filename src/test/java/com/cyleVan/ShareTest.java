/*
 * Checks the text the screen shares as ACTION_SEND text/plain, from the options menu and from a
 * track's context menu. Before anything plays the menu shares the icon style's name, and after a
 * tap it shares the track. Tracks with different mixes of title, artist-like fields and year trace
 * how the listening text is built. A local HTTP server gives the remote tracks a reachable URL,
 * and sharedText reads and checks each shared intent.
 */
package com.cyleVan;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

import static com.cyleVan.AudioItem.StreamSource.ASSET;
import static com.cyleVan.AudioItem.StreamSource.REMOTE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest
{
    private HttpServer server;

    @Before
    public void setUp()
    {
        ServiceHost.reset();
        // Every data source reports a 1500 ms duration and no preparation delay, so a tapped row
        // prepares and plays at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    @After
    public void stopServer()
    {
        // Only listeningTextOfATrack creates a server.
        if (server != null)
            server.stop(0);
    }

    /** The text the screen shared: ACTION_SEND of text/plain. */
    private static String sharedText(Activity activity)
    {
        // Reading the next started activity pops it, so each share must be read exactly once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static void tapRow(Activity activity, int row)
    {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(row).performClick();
        // Lets the service receive the start and begin playing before the caller shares.
        ServiceHost.settle();
    }

    @Test
    public void menuShareSendsWhatIsPlaying() throws Exception
    {
        Activity activity = StartApp.launch(null).get();
        shadowOf(activity).clickMenuItem(R.id.share);
        // With nothing played yet, the menu shares the name of the current icon style.
        assertEquals("I'm listening to " + IconUtils.getStyleName(activity, IconUtils.getIconStyle(activity)),
                sharedText(activity));

        tapRow(activity, 0);
        shadowOf(activity).clickMenuItem(R.id.share);
        // After tapping row 0 the menu shares that track, the bundled Tone A4.
        assertEquals("I'm listening to Tone A4", sharedText(activity));
    }

    @Test
    public void listeningTextOfATrack() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A length of 0 makes HttpServer use chunked encoding, and closing at once sends an empty
        // body.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });
        server.start();
        String remote = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.wav";
        TrackInfoTest.savePlaylist(5,
                new AudioItem("a.wav", "Song", null, "A", "B", "1999", ASSET),
                new AudioItem("a.wav", "Song", null, "A", null, null, ASSET),
                new AudioItem("a.wav", "Song", null, "A", null, "1999", ASSET),
                new AudioItem("a.wav", "Song", null, null, "B", "1999", ASSET),
                new AudioItem("a.wav", "Song", null, null, null, "1999", ASSET),
                new AudioItem(remote, "Remote", null, "A", null, null, REMOTE),
                new AudioItem(remote, null, null, "A", null, null, REMOTE));
        Activity activity = StartApp.launch(null).get();

        // Worked example: the row with fields A, null and 1999 gives "Song (A, 1999)", since null
        // fields are skipped and the rest are joined with commas in parentheses; remote rows
        // append their URL, and with no title only the URL is shared.
        String[] expected = {"Song (A, B, 1999)", "Song (A)", "Song (A, 1999)", "Song (B, 1999)", "Song (1999)",
                "Remote (A) " + remote, remote};
        for (int row = 0; row < expected.length; row++)
        {
            TrackInfoTest.chooseFromContextMenu(activity, row, "Share");
            assertEquals("I'm listening to " + expected[row], sharedText(activity));
        }

        // Nothing plays: the menu shares the current track as the context menu does.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("I'm listening to Remote (A) " + remote, sharedText(activity));
        // While the service plays it: its title and link.
        tapRow(activity, 5);
        shadowOf(activity).clickMenuItem(R.id.share);
        // Compared with the context menu's text, "(A)" is absent here.
        assertEquals("I'm listening to Remote " + remote, sharedText(activity));

        // A screen whose playlist has not arrived yet tells so.
        ListView menu = TrackInfoTest.openContextMenu(activity, 0);
        MenuItem share = (MenuItem) menu.getAdapter().getItem(TrackInfoTest.position(menu, "Share"));
        // Built with create() only, this screen has no playlist yet; it is handed the share item
        // from the other screen's menu.
        Activity starting = Robolectric.buildActivity(Audio556044.class).create().get();
        starting.onContextItemSelected(share);
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(starting).getNextStartedActivity());
    }
}
