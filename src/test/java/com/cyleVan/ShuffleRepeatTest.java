/*
 * Tests the shuffle and repeat controls against the AudioService instance that ServiceHost holds.
 * The indicator buttons and the options menu set the play order and repeat mode, shown by toasts,
 * by tinting like the play button and by the repeat-one icon. Modes chosen from the menu are
 * stored in preferences and must be in force and checked after a full restart. A shuffled order
 * must also walk back with prev and forward with next unchanged after the screen is recreated.
 * Each test assigns screen, which tearDown takes through pause, stop and destroy before settling
 * the services.
 */
package com.cyleVan;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

import static com.cyleVan.Playlist.PlayOrder.*;
import static com.cyleVan.Playlist.RepeatMode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ShuffleRepeatTest
{
    private ActivityController<? extends Activity> screen;
    private Activity activity;

    @Before
    public void setUp()
    {
        ServiceHost.reset(); // what an earlier test left
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    @After
    public void tearDown()
    {
        // Settling afterwards runs the destroy that ServiceHost posts for an unbound service;
        // menuModesSurviveRestart relies on it to see no service left.
        screen.pause().stop().destroy(); // unregisters its receivers
        ServiceHost.settle();
    }

    private void click(int id)
    {
        // Settling after the click means the service has acted on the button before the caller
        // reads its state.
        activity.findViewById(id).performClick();
        ServiceHost.settle();
    }

    /** Adds the playing track's title, then presses the button four times, adding each track's. */
    private void walk(int button, List<String> titles)
    {
        // Records five titles in all: the current one, then one after each of four presses.
        titles.add(ServiceHost.get(AudioService.class).getCurrentItem().title);
        for (int i = 0; i < 4; i++)
        {
            click(button);
            titles.add(ServiceHost.get(AudioService.class).getCurrentItem().title);
        }
    }

    /** Highlighted like the play button, not dimmed. */
    private boolean lit(int id)
    {
        // Lit means the same color filter as the play button; the check relies on the filters'
        // equals.
        return ((ImageView) activity.findViewById(R.id.play)).getColorFilter()
                .equals(((ImageView) activity.findViewById(id)).getColorFilter());
    }

    /** From the start: buttons set the modes, with toasts and indicators; next follows shuffle. */
    @Test
    public void buttonsSetModes() throws Exception
    {
        screen = StartApp.launch(null);
        activity = screen.get();
        // Held for the whole test; the screen is not restarted here, so this stays the playing
        // instance.
        AudioService service = ServiceHost.get(AudioService.class);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(2).performClick();
        ServiceHost.settle();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(SHUFFLE, service.getPlayOrder());
        assertTrue(lit(R.id.indicator_shuffle));
        // The playing track comes first in the new order; next plays each other one once.
        Set<String> played = new HashSet<>();
        for (int i = 0; i < 5; i++)
        {
            played.add(service.getCurrentItem().title);
            click(R.id.next);
        }
        // Five distinct titles in five steps: the starting track plus four next presses, none
        // repeated.
        assertEquals(5, played.size());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(SEQUENTIAL, service.getPlayOrder());
        assertFalse(lit(R.id.indicator_shuffle));

        // Starting from off, each press moves one step through ONE_TRACK, ALL_TRACKS and OFF; the
        // indicator is lit except at OFF, and only ONE_TRACK shows the repeat-one drawable.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {ONE_TRACK, ALL_TRACKS, OFF};
        for (int i = 0; i < 3; i++)
        {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(modes[i] != OFF, lit(R.id.indicator_repeat));
            // The resource the drawable was created from tells which icon is shown.
            int image = shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
            assertEquals(modes[i] == ONE_TRACK, image == R.drawable.ic_repeat_one_black_24dp);
        }
    }

    /** Menu modes are kept in the preferences, in force and checked on the next start. */
    @Test
    public void menuModesSurviveRestart() throws Exception
    {
        screen = StartApp.launch(null);
        activity = screen.get();
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // The modes are stored by name under these keys in this preferences file, which is what
        // the restarted screen reads.
        SharedPreferences prefs = activity.getSharedPreferences("com.cyleVan.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // The null check shows the service ended with the screen, so the next launch gets a new
        // one that can only know the modes from preferences.
        tearDown();
        assertNull(ServiceHost.get(AudioService.class));

        screen = StartApp.launch(null);
        activity = screen.get();
        AudioService service = ServiceHost.get(AudioService.class);
        assertEquals(SHUFFLE, service.getPlayOrder());
        assertEquals(ALL_TRACKS, service.getRepeatMode());
        assertTrue(lit(R.id.indicator_shuffle) && lit(R.id.indicator_repeat));
        // The restored modes must also show as checked menu items.
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    /** The shuffled order survives the screen's recreation: its SAVE is handled before the new screen's LOAD. */
    @Test
    public void shuffledOrderSurvivesRecreation() throws Exception
    {
        screen = StartApp.launch(null);
        activity = screen.get();
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        ServiceHost.settle();
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        ServiceHost.settle();
        List<String> order = new ArrayList<>();
        // Leaves the fifth title of order playing.
        walk(R.id.next, order);

        // The existing comment above the method explains the order of the old screen's save and
        // the new screen's load.
        screen = screen.recreate();
        activity = screen.get();
        ServiceHost.settle();
        List<String> back = new ArrayList<>(), again = new ArrayList<>();
        // Walking back from the fifth title with prev and reversing the list must give order
        // again; walking forward from the first title with next must repeat it.
        walk(R.id.prev, back);
        walk(R.id.next, again);
        Collections.reverse(back);
        assertEquals(order, back);
        assertEquals(order, again);
    }
}
