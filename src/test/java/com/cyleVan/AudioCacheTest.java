/*
 * Drives the audio cache through the Audio556044 screen in Robolectric, against the local server
 * in Downloads. setUp builds the server and an old cache map in which b already has a file. Each
 * test then calls start(), which saves a three-track playlist and that map, launches the app and
 * waits until the screen has taken the map file. Tests act through select(), which feeds context
 * menu items to the screen, and check the broadcasts heard, the cache service's entries, files on
 * disk and the download notification. tearDown stops the server before the screen, so no /slow
 * response stays held.
 */
package com.cyleVan;

import android.app.*;
import android.content.*;
import android.net.*;
import android.os.Looper;
import com.cyleVan.CacheItem.CacheState;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import java.io.File;
import java.time.Duration;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The audio cache: the screen's cache service, its context menu groups, its rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    private Downloads server;
    private String a, b, slow;
    private Context app;
    private ActivityController<?> screen;
    private AudioCacheMap old;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        ServiceHost.reset(); // what an earlier test left
        String prefix = "com.cyleVan.AudioCache.broadcast.";
        // Each response is 2000 bytes, sent as two writes of 1000. Only the three cache broadcasts
        // are recorded, so heard() lists no progress or error broadcasts.
        server = new Downloads(2000, 1000, prefix + "DOWNLOADED", prefix + "ALREADY_IN_CACHE", prefix + "DELETED");
        a = server.url("a.mp3");
        b = server.url("b.mp3");
        slow = server.url("slow.mp3");
        // The cache map registry is static.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // An old cache where b is downloaded; a test may add entries before start().
        old = new AudioCacheMap(10, null);
        // b's file exists, though empty, and the old map points to it, so the tests expect b to
        // count as cached from the first start.
        cached("").mkdirs();
        cached("b.mp3").createNewFile();
        old.setFilePath(b, cached("b.mp3").getPath());
        old.setFlag(b, true);
    }

    @After
    public void tearDown()
    {
        server.stop();
        screen.pause().stop().destroy();
        // settle runs only after server.stop() has counted down release, since a held /slow
        // response would keep it waiting.
        ServiceHost.settle();
    }

    private File cached(String name)
    {
        return new File(app.getFilesDir(), "audio_cache/" + name);
    }

    /** Saves a playlist of a, b, slow and the old cache; starts the screen. */
    private AudioCacheService start() throws Exception
    {
        List<AudioItem> items = new ArrayList<>();
        for (String uri : new String[] {a, b, slow})
            items.add(new AudioItem(uri, uri, "", AudioItem.StreamSource.REMOTE));
        Playlist playlist = new Playlist("Audio556044/playlist_0", null, items);
        playlist.ownerClassName = Audio556044.class.getName();
        new Playlist.PlaylistStorage(playlist).save(app, "Audio556044_playlist.json");
        // The map goes under the screen's own file name. Waiting until that file is gone is how
        // start() knows the screen has read it at launch, before it hands back the cache service.
        AudioCacheSaver.writeMap(app, "Audio556044_cache.dat", old);
        screen = StartApp.launch(null);
        Downloads.until(() -> !app.getFileStreamPath("Audio556044_cache.dat").exists());
        return ServiceHost.get(AudioCacheService.class);
    }

    private Notification notification()
    {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    private void select(int group, int track)
    {
        // The item id is the track's index in the playlist start() saved (0 a, 1 b, 2 slow). The
        // tests vary the group id to choose among the screen's context actions, and idling
        // afterwards runs what the screen posted.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        ((Audio556044) screen.get()).onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> heard()
    {
        // Each recorded broadcast as its last action word plus the source URI, for example
        // "DOWNLOADED " followed by slow's URL.
        return server.said("com.cyleVan.extra.FROM_URI");
    }

    /** The first start reconciles the old cache: a's file is gone, slow is queued. */
    @Test
    public void firstStartReconcilesTheOldCacheThenDownloadFromTheContextMenu() throws Exception
    {
        // a is marked downloaded but its file is never created, and slow is left queued.
        old.setFilePath(a, cached("a.mp3").getPath());
        old.setFlag(a, true);
        old.setState(slow, CacheState.QUEUED);
        // Counting release down before start() means slow's download is not held, so it can finish
        // during start-up.
        server.release.countDown();
        AudioCacheService cache = start();
        Downloads.until(() -> !heard().isEmpty());
        // Only slow was fetched at start. a, whose file is missing, counts as not cached and was
        // not fetched, while b with its file is kept.
        assertEquals(Arrays.asList("DOWNLOADED " + slow), heard());
        assertTrue(cache.hasCachedFile(b) && !cache.hasCachedFile(a));
        select(12, 0);
        Downloads.until(() -> heard().size() > 1);
        CacheItem item = cache.getCacheItem(a);
        // The saved file holds the server's full 2000 bytes.
        assertEquals(2000, cached(item.fileName).length());
        assertTrue(item.downloaded && item.state == CacheState.DOWNLOADED);
        assertEquals(Arrays.asList("DOWNLOADED " + slow, "DOWNLOADED " + a), heard());
        // No download notification remains once both downloads are done.
        assertNull(notification());
    }

    @Test
    public void aCachedFileIsSavedNotFetchedAgainNotDeletedOfflineAndResetWhenGone() throws Exception
    {
        AudioCacheService cache = start();
        // Asks the service to write its map to the registered file audio_cache.dat; reading that
        // file back shows b as cached.
        app.startService(new Intent(AudioCacheService.SAVE_CACHE_ACTION, null, app, AudioCacheService.class));
        Downloads.until(() -> app.getFileStreamPath("audio_cache.dat").exists());
        assertTrue(AudioCacheLoader.readMap(app, "audio_cache.dat").isCached(b));
        select(12, 1);
        // b already has a file, so asking for it gives ALREADY_IN_CACHE and sends no request to
        // the server.
        assertEquals(Arrays.asList("ALREADY_IN_CACHE " + b), heard());
        // With the network reported disconnected, the next two selections must send no request.
        // The assertion after them expects a to have no entry, b still cached and still only one
        // broadcast heard.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, 1, 0, true, NetworkInfo.State.DISCONNECTED));
        select(12, 0);
        select(19, 1);
        assertTrue(server.requests.isEmpty() && heard().size() == 1 && !cache.isEntryPresent(a) && cache.hasCachedFile(b));
        assertNull(notification());
        // Removing b's file and restarting the screen makes the cache stop reporting b; until
        // pumps the main looper until it does.
        cached("b.mp3").delete();
        screen.stop().restart();
        Downloads.until(() -> !cache.hasCachedFile(b));
        assertFalse(cache.hasCachedFile(b));
    }

    @Test
    public void downloadAndPlayThenResetProgressDeleteAndCancel() throws Exception
    {
        List<DataSource> played = new ArrayList<>();
        // Records every data source the shadow player is asked to play, each given a 60-second
        // duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        AudioCacheService cache = start();
        select(11, 0);
        Downloads.until(() -> !heard().isEmpty());
        ServiceHost.settle();
        AudioService player = ServiceHost.get(AudioService.class);
        // The player runs a from the local file, not as a stream.
        assertTrue(player.isPlaying() && a.equals(player.getCurrentItem().uri) && !player.isStreaming());
        select(17, 0);
        select(14, 0);
        DataSource file = DataSource.toDataSource(cache.getItemFilePath(a));
        // Exactly two plays are recorded, and both used the cached file path.
        assertEquals(Arrays.asList(file, file), played);
        cache.setItemProgress(a, 5000);
        // Three seconds of main-looper time run any messages posted with delays up to that, before
        // group 18 is checked to bring both the player position and the stored progress back to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        select(18, 0);
        assertTrue(player.getPosition() == 0 && cache.getCacheItem(a).progress == 0);
        select(19, 0);
        Downloads.until(() -> heard().size() > 1);
        // The second broadcast is the deletion of a, and its file must be gone afterwards.
        assertEquals("DELETED " + a, heard().get(1));
        assertFalse(new File(cache.getItemFilePath(a)).exists() || cache.hasCachedFile(a));
        select(12, 2);
        // slow's first half arrives and the server then holds the rest, so the entry stays
        // DOWNLOADING and the notification shows.
        Downloads.until(() -> cache.getCacheItem(slow).state == CacheState.DOWNLOADING);
        assertNotNull(notification());
        select(13, 2);
        // release comes only after the cancel, so the download is still running when it is
        // cancelled. The entry must end CANCELLED with no file left.
        server.release.countDown();
        ServiceHost.settle();
        assertEquals(CacheState.CANCELLED, cache.getCacheItem(slow).state);
        assertFalse(new File(cache.getItemFilePath(slow)).exists());
    }

    @Test
    public void aDownloadThatOutlivesTheScreenIsRecordedThroughTheUpdater() throws Exception
    {
        AudioCacheService cache = start();
        select(12, 2);
        Downloads.until(() -> cache.getCacheItem(slow).state == CacheState.DOWNLOADING);
        screen.stop();
        // With the screen stopped, this intent names audio_cache.dat. When slow then finishes, the
        // finished download must show up in that file, read back below, and not only in the
        // service.
        app.startService(new Intent(AudioCacheService.LOAD_CACHE_ACTION, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.FILENAME_EXTRA, "audio_cache.dat"));
        shadowOf(Looper.getMainLooper()).idle();
        server.release.countDown();
        Downloads.until(() -> !heard().isEmpty());
        assertEquals(Arrays.asList("DOWNLOADED " + slow), heard());
        assertTrue(AudioCacheLoader.readMap(app, "audio_cache.dat").isCached(slow));
    }

    @Test
    public void downloadsThatFailOrAreCancelledAfterTheCacheFileChangedEndAndCanBeAskedAgain() throws Exception
    {
        AudioCacheService cache = start();
        cache.downloadFile(server.url("missing.mp3"));
        cache.downloadFile(slow);
        cache.setCurrentFile("other.dat");
        // Waits until both requests reach the server, so the cancel arrives while slow is in
        // flight and the 404 has been served.
        Downloads.until(() -> server.requests.size() == 2);
        app.startService(new Intent("com.cyleVan.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(AudioCacheService.FROM_URI_EXTRA, slow));
        server.release.countDown();
        ServiceHost.settle();
        assertNull(notification());
        cache.downloadFile(slow);
        Downloads.until(() -> !heard().isEmpty());
        // Only the retried download is heard: neither the 404 nor the cancelled attempt sent one
        // of the three recorded broadcasts.
        assertEquals(Arrays.asList("DOWNLOADED " + slow), heard());
    }
}
