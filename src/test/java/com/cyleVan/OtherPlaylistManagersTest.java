/*
 * Runs one sequence of expand, save, load and failure steps against three more playlist managers
 * through check. check builds every intent from the manager's own action and extra prefixes. It
 * reads results through the static accessors passed in. Broadcasts are recorded with
 * PlaylistManagerFlowTest.record and compared as a name plus a status. A running audio service
 * shows whether an expansion reaches the list it plays.
 */
package com.cyleVan;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

/** The other three playlist managers, each through its own actions. */
@RunWith(RobolectricTestRunner.class)
public class OtherPlaylistManagersTest
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Has an id and a title but no items, because it is built without an expand. Any items seen
     * later therefore came from the manager.
     */
    final Playlist unexpanded = new Playlist.PlaylistExpander("Audio556044/playlist_0", "Shipped").build();

    @Before
    public void onlyTheManagerRuns() throws Exception
    {
        // Drops service instances an earlier test left, so get and finish see only this test's
        // services.
        ServiceHost.reset();
        // As in a process where no screen ran: nothing has handed Playlist a context.
        Field context = Playlist.class.getDeclaredField("appContext");
        context.setAccessible(true);
        context.set(null, null);
        Playlist.clearCache();
        unexpanded.ownerClassName = Audio556044.class.getName();
    }

    @Test
    public void playlistManager() throws Exception
    {
        PlaylistManager.setCurrentPlaylist(unexpanded);
        // The action and broadcast prefix and the extra prefix differ for each manager, so check
        // builds every intent and extra name from these two strings.
        check(PlaylistManager.class, "com.exampledev.Audioplayer_1589052066_4550905b68.PlaylistManager.",
                "com.exampledev.PlaylistManager.extra.", PlaylistManager::getCurrentPlaylist,
                PlaylistManager::createLoadIntent, PlaylistManager::readStatus);
    }

    @Test
    public void audioplayer1589052694Manager() throws Exception
    {
        Audioplayer_1589052694_c10b267157_PlaylistManager.setCurrentPlaylist(unexpanded);
        check(Audioplayer_1589052694_c10b267157_PlaylistManager.class, "com.sampledev.Audioplayer_1589052694_c10b267157.PlaylistManager.",
                "com.sampledev.PlaylistManager.extra.", Audioplayer_1589052694_c10b267157_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1589052694_c10b267157_PlaylistManager::createLoadIntent, Audioplayer_1589052694_c10b267157_PlaylistManager::getStatus);
    }

    @Test
    public void audioplayer1589053688Manager() throws Exception
    {
        Audioplayer_1589053688_a1e7c48a27_PlaylistManager.setCurrentPlaylist(unexpanded);
        check(Audioplayer_1589053688_a1e7c48a27_PlaylistManager.class, "com.example.Audioplayer_1589053688_a1e7c48a27.PlaylistManager.",
                "com.example.PlaylistManager.extra.", Audioplayer_1589053688_a1e7c48a27_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1589053688_a1e7c48a27_PlaylistManager::createLoadIntent, Audioplayer_1589053688_a1e7c48a27_PlaylistManager::getStatus);
    }

    /**
     * current, loadIntent and status cover accessors that the managers name differently, such as
     * readStatus in one manager and getStatus in the others.
     */
    private void check(Class<? extends Service> manager, String prefix, String extra, Supplier<Playlist> current,
                       BiFunction<Context, String, Intent> loadIntent, Function<ContextWrapper, PlaylistStatus> status) throws Exception
    {
        // Registered before any intent is sent, so no broadcast from this manager is missed.
        List<String> seen = PlaylistManagerFlowTest.record(app, prefix, extra);
        // The audio service plays the list that is expanded.
        app.startService(new Intent("com.cyleVan.audio.action.START", null, app, AudioService.class));
        ServiceHost.settle();
        // Handing the service the unexpanded object lets the check at the end of this step see
        // whether the expansion reached the list being played.
        ServiceHost.get(AudioService.class).setPlaylist(unexpanded);
        // SAVE_AFTER_EXPANDING makes the manager write expanded.json at once. That is why
        // PLAYLIST_SAVED follows PLAYLIST_EXPANDED and the status reads SAVED.
        run(manager, new Intent(prefix + "action.EXPAND", null, app, manager)
                .putExtra(extra + "FILES_RES_ID", R.array.Audio556044_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio556044_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio556044_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio556044_track_types)
                .putExtra(extra + "FILENAME", "expanded.json").putExtra(extra + "SAVE_AFTER_EXPANDING", true));
        Playlist expanded = current.get();
        assertEquals(Arrays.asList("Tone A4 tone_a4.wav", "Tone C5 tone_c5.wav", "Tone E5 tone_e5.wav",
                "Chime G5 chime_g5.wav", "Chime C6 chime_c6.wav"), items(expanded));
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        assertEquals(items(expanded), items(ServiceHost.get(AudioService.class).getPlaylist()));

        run(manager, new Intent(prefix + "action.SAVE", null, app, manager).putExtra(extra + "FILENAME", "saved.json"));
        run(manager, loadIntent.apply(app, "saved.json"));
        // The load builds a new Playlist from the file rather than handing back the one already in
        // memory.
        assertNotSame(expanded, current.get());
        assertEquals(items(expanded), items(current.get()));
        assertEquals(Audio556044.class.getName(), current.get().ownerClassName);
        assertEquals(PlaylistStatus.FRESH, status.apply(app));

        // missing.json was never written, so this load ends in NOT_FOUND.
        run(manager, loadIntent.apply(app, "missing.json"));
        // Moving the saved time 25 hours back makes the next LOAD, which gives no maximum age,
        // report STALE.
        PlaylistManagerFlowTest.setSavedTime(app, "saved.json", System.currentTimeMillis() - 25 * PlaylistManagerFlowTest.HOUR);
        run(manager, new Intent(prefix + "action.LOAD", null, app, manager).putExtra(extra + "FILENAME", "saved.json"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED", "PLAYLIST_LOADED",
                "PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE"), seen);
        assertEquals(PlaylistStatus.STALE, status.apply(app));
        // Each manager keeps its own status. The Audio556044 manager never ran here, so it still
        // reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio556044_PlaylistManager.readStatus(app));

        // A file that is no playlist, an EXPAND without its arrays, an EXPAND once cancelled.
        seen.clear();
        // Overwriting the saved file with text that is not JSON makes the next load fail with
        // ERROR_LOADING.
        Files.write(new File(app.getFilesDir(), "saved.json").toPath(), "not a playlist".getBytes("UTF-8"));
        run(manager, loadIntent.apply(app, "saved.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(app));
        // An EXPAND without the four array extras cannot expand, so it reports ERROR_EXPANDING.
        run(manager, new Intent(prefix + "action.EXPAND", null, app, manager));
        PlaylistManagerFlowTest.expandOnceCancelled(manager, new Intent(prefix + "action.CANCEL"), new Intent(prefix + "action.EXPAND"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_EXPANDING", "ERROR CANCELLED_EXPANDING"), seen);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(app));
    }

    /**
     * Blocks until the manager has stopped itself, so the assertions after it see every broadcast
     * and status this intent caused.
     */
    private void run(Class<? extends Service> manager, Intent intent)
    {
        app.startService(intent);
        PlaylistManagerFlowTest.finish(manager);
    }

    /**
     * Turns each item into its title and uri, for example "Tone A4 tone_a4.wav", so lists compare
     * by content and not by object.
     */
    private static List<String> items(Playlist playlist)
    {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++)
            items.add(playlist.getItem(i).title + " " + playlist.uriAt(i));
        return items;
    }
}
