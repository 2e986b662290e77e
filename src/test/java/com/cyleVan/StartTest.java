/*
 * Checks the screen a user first sees. StartApp.launch starts the manifest's launcher activity and
 * lets its services settle. The test then reads the titles from the list's TrackListAdapter, the
 * text of the first row as drawn, which controls are visible and the track title line.
 */
package com.cyleVan;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.util.*;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    /** The launcher activity shows the expanded list, the controls and "No track". */
    @Test
    public void startsWithShippedListControlsAndNoTrack() throws Exception
    {
        ServiceHost.reset(); // what an earlier test left
        ActivityController<? extends Activity> screen = StartApp.launch(null);
        Activity activity = screen.get();
        // The manifest must name Audio556044 as the launcher, since launch takes the first
        // activity that answers the launcher intent.
        assertTrue(activity instanceof Audio556044);

        RecyclerView list = activity.findViewById(R.id.recycler);
        TrackListAdapter adapter = (TrackListAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            titles.add(adapter.getItem(i).title);
        // The M3U entry "More tones" became its two chimes.
        assertEquals(Arrays.asList("Tone A4", "Tone C5", "Tone E5", "Chime G5", "Chime C6"), titles);
        // Reads the bound row view rather than the adapter, so the check fails if the list was
        // never laid out.
        assertEquals("Tone A4", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        // Nothing plays at start, so pause stays hidden while play, checked above, is visible.
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        screen.pause().stop().destroy(); // unregisters its receivers
    }
}
