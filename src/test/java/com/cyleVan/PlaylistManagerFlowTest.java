/*
 * Tests the Audio556044 playlist manager service. On request it expands, saves, loads or cancels
 * the screen's playlist, and it reports through local broadcasts and a readable status. Tests
 * either send intents with start or let the screen send them. They then call finish, which settles
 * the hosted services until the manager has stopped itself. record captures the broadcasts in
 * order for comparison. OtherPlaylistManagersTest shares record, setSavedTime, finish and
 * expandOnceCancelled, which is why these helpers take a manager class and prefixes instead of
 * this class's constants.
 */
package com.cyleVan;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screen's playlist through Audio556044_PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerFlowTest
{
    /**
     * An action or broadcast name is PREFIX, then "action." or "broadcast.", then a name. An extra
     * name is EXTRA followed by a name.
     */
    static final String PREFIX = "com.cyleVan.Audio556044.PlaylistManager.";
    static final String EXTRA = "com.cyleVan.PlaylistManager.extra.";
    /**
     * The file the screen's manager saves to and loads from, under the app's files directory.
     */
    static final String FILE = "Audio556044_playlist.json";
    static final long HOUR = 3600000L;
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshHost()
    {
        ServiceHost.reset();
    }

    /** Records each broadcast of the manager with the prefix as "NAME" or "NAME STATUS". */
    static List<String> record(Context app, String prefix, String extraPrefix)
    {
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // An IntentFilter matches only intents whose categories it lists in full. Adding the
        // default category lets broadcasts that carry it through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + name);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String status = intent.getStringExtra(extraPrefix + "STATUS");
                // prefix.length() + 10 skips the prefix and the 10 characters of "broadcast.",
                // leaving a name such as PLAYLIST_SAVED. A STATUS extra, if present, is appended
                // after a space.
                seen.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
        return seen;
    }

    /** Gives the saved playlist file another saved time. */
    static void setSavedTime(Context app, String file, long savedTime) throws Exception
    {
        File f = new File(app.getFilesDir(), file);
        // Rewrites only the savedTime field of the JSON file, so freshness checks can be tested
        // without waiting.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        Files.write(f.toPath(), json.put("savedTime", savedTime).toString().getBytes("UTF-8"));
    }

    private static List<String> titles(Activity activity)
    {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            titles.add(adapter.getItem(i).title);
        return titles;
    }

    private void start(String action, String file, Long maxAge)
    {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio556044_PlaylistManager.class);
        if (file != null)
            intent.putExtra(EXTRA + "FILENAME", file);
        if (maxAge != null)
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", (long) maxAge);
        app.startService(intent);
        finish(Audio556044_PlaylistManager.class);
    }

    /** Settles until the manager has handled its intents and stopped itself. */
    static void finish(Class<? extends Service> manager)
    {
        // i == 0 forces one round even if the manager has not been created yet. Rounds then repeat
        // while an instance is still hosted, at most 200 times.
        for (int i = 0; i < 200 && (i == 0 || ServiceHost.get(manager) != null); i++)
            ServiceHost.settle(50, 1000);
        ServiceHost.settle(50, 1000);
    }

    /** Hands an instance that took a CANCEL an EXPAND, as its thread does when the cancel comes first. */
    static void expandOnceCancelled(Class<? extends Service> manager, Intent cancel, Intent expand) throws Exception
    {
        // Builds and creates an instance directly, outside ServiceHost, so the two calls below
        // reach this exact object in order.
        ServiceController<? extends Service> controller = Robolectric.buildService(manager).create();
        // Start id 1 delivers the CANCEL first, as happens when it arrives ahead of a queued
        // EXPAND.
        controller.get().onStartCommand(cancel, 0, 1);
        // onHandleIntent is called through reflection, with access forced, on the test thread with
        // the EXPAND.
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(controller.get(), expand);
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
    }

    @Test
    public void firstStartExpandsAndSavesTheListAndASecondStartLoadsTheFile() throws Exception
    {
        List<String> seen = record(app, PREFIX, EXTRA);
        List<String> expanded = Arrays.asList("Tone A4", "Tone C5", "Tone E5", "Chime G5", "Chime C6");

        ActivityController<? extends Activity> first = StartApp.launch(null);
        finish(Audio556044_PlaylistManager.class);
        // With no saved file, the first load reports NOT_FOUND. The list is then expanded and
        // saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertEquals(expanded, titles(first.get()));
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        // Changing the repeat and shuffle modes and then stopping the screen causes one more save,
        // which the second launch must read back.
        shadowOf(first.get()).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(first.get()).clickMenuItem(R.id.shuffle_mode_on);
        seen.clear();
        first.pause().stop();
        finish(Audio556044_PlaylistManager.class);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), seen);
        first.destroy();

        seen.clear();
        ActivityController<? extends Activity> second = StartApp.launch(null);
        finish(Audio556044_PlaylistManager.class);
        // The second launch loads the saved file instead of expanding, then saves once more.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), seen);
        assertEquals(expanded, titles(second.get()));
        Playlist shown = Audio556044_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown.repeatMode);
        assertEquals(Playlist.PlayOrder.SHUFFLE, shown.playOrder);
        second.pause().stop().destroy();
        finish(Audio556044_PlaylistManager.class);
    }

    /** Refresh while Tone A4 plays, the screen stopped before the expansion ends: Tone C5 follows. */
    @Test
    public void anExpansionTheStoppedScreenMissesReachesTheService() throws Exception
    {
        // Each track lasts 1500 ms, so idling for 1600 ms below ends Tone A4.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        ActivityController<? extends Activity> screen = StartApp.launch(null);
        finish(Audio556044_PlaylistManager.class);
        ((RecyclerView) screen.get().findViewById(R.id.recycler)).getChildAt(0).performClick();
        ServiceHost.settle();
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        // The manager takes the EXPAND; the screen stops once the list is expanded, before it hears so.
        shadowOf(app.getMainLooper()).idle();
        // Polls for up to five seconds until the expansion has filled the current playlist. The
        // screen is then stopped before it handles any broadcast about the expansion.
        for (int i = 0; i < 500 && Audio556044_PlaylistManager.getCurrentPlaylist().size() == 0; i++)
            Thread.sleep(10);
        screen.pause().stop();
        finish(Audio556044_PlaylistManager.class);
        AudioService service = ServiceHost.get(AudioService.class);
        // When Tone A4 ends, the service moves to Tone C5 from the expanded list, even though the
        // stopped screen never heard of the expansion.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(service.isPlaying());
        assertEquals("Tone C5", service.getCurrentItem().title);
        screen.destroy();
    }

    @Test
    public void onlyAFreshFileLoads() throws Exception
    {
        List<String> seen = record(app, PREFIX, EXTRA);
        Audio556044_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio556044/playlist_0", "One")
                .expand(new String[] {"tone_a4.wav"}, new String[] {"Tone A4"}, new String[] {""}, new String[] {"asset"}).build());
        // Saves the one-track list so the loads below have a file whose saved time can be moved.
        start("SAVE", FILE, null);
        long now = System.currentTimeMillis();

        setSavedTime(app, FILE, now - 25 * HOUR);
        start("LOAD", FILE, null);
        // A saved time an hour in the future is also STALE under a 24-hour limit.
        setSavedTime(app, FILE, now + HOUR);
        start("LOAD", FILE, 24 * HOUR);
        // With no current list and a maximum age of 0, even a file 1000 hours old loads.
        Audio556044_PlaylistManager.setCurrentPlaylist(null);
        setSavedTime(app, FILE, now - 1000 * HOUR);
        start("LOAD", FILE, 0L);
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"), seen);
        assertEquals("tone_a4.wav", Audio556044_PlaylistManager.getCurrentPlaylist().uriAt(0));
        assertEquals(PlaylistStatus.FRESH, Audio556044_PlaylistManager.readStatus(app));
        Files.write(new File(app.getFilesDir(), FILE).toPath(), "not a playlist".getBytes("UTF-8"));
        start("LOAD", FILE, null);
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", seen.get(4));
        // A failed load does not leave the manager reporting that it is still loading.
        assertFalse(Audio556044_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void expandOrSaveWithoutWhatTheyNeedReportErrors() throws Exception
    {
        List<String> seen = record(app, PREFIX, EXTRA);
        Audio556044_PlaylistManager.setCurrentPlaylist(null);
        // With no current list and no arrays, the EXPAND fails, and the SAVE after it has no list
        // to write.
        start("EXPAND", FILE, null);
        start("SAVE", FILE, null);
        Audio556044_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio556044/playlist_0", "Empty").build());
        // A list exists now, but a SAVE without a file name still fails with ERROR_SAVING.
        start("SAVE", null, null);
        // A list without the arrays to expand it, then an EXPAND once cancelled.
        start("EXPAND", FILE, null);
        expandOnceCancelled(Audio556044_PlaylistManager.class, new Intent(PREFIX + "action.CANCEL"), new Intent(PREFIX + "action.EXPAND"));
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING", "ERROR ERROR_SAVING",
                "ERROR ERROR_EXPANDING", "ERROR CANCELLED_EXPANDING"), seen);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio556044_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception
    {
        List<String> seen = record(app, PREFIX, EXTRA);
        // A named pipe holds the load in its read until the test writes the file's text.
        File pipe = new File(app.getFilesDir(), FILE);
        pipe.getParentFile().mkdirs();
        // mkfifo makes a named pipe in place of the file, so this test needs a system that has
        // that command.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        app.startService(new Intent(PREFIX + "action.LOAD", null, app, Audio556044_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE));
        // Waits up to five seconds for the load to block in its read and report LOADING.
        for (int i = 0; i < 500 && Audio556044_PlaylistManager.readStatus(app) != PlaylistStatus.LOADING; i++)
        {
            shadowOf(app.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(PlaylistStatus.LOADING, Audio556044_PlaylistManager.readStatus(app));
        // The CANCEL arrives while the load is blocked, and writing a valid playlist afterwards
        // releases the read. The only broadcast must be CANCELLED_LOADING, not PLAYLIST_LOADED.
        app.startService(new Intent(PREFIX + "action.CANCEL", null, app, Audio556044_PlaylistManager.class));
        shadowOf(app.getMainLooper()).idle();
        try (FileOutputStream out = new FileOutputStream(pipe))
        {
            out.write(("{\"savedTime\":" + System.currentTimeMillis() + ",\"id\":\"x\",\"items\":[]}").getBytes("UTF-8"));
        }
        for (int i = 0; i < 200 && seen.isEmpty(); i++)
            ServiceHost.settle(50, 1000);
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), seen);
    }
}
