/*
 * Drives the app's start screen and the audio service together under Robolectric. Each test
 * launches the screen, acts on its views, menu items or context menu, and settles the hosted
 * services before asserting. Every media source reports a 1500 ms duration. Advancing the main
 * looper by 1600 ms therefore finishes a track, and a full track shows as 0:01. The service field
 * is fetched again after each settle, so it always names the instance the host currently runs.
 */
package com.cyleVan;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static com.cyleVan.AudioService.PlayerState.Stopped;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * tapRow reads the recycler's laid-out children, so the tall-screen qualifier keeps every row up
 * to index 4 on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PlaybackTest
{
    private ActivityController<? extends Activity> screen;
    private Activity activity;
    private AudioService service;

    @Before
    public void setUp()
    {
        ServiceHost.reset(); // what an earlier test left
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    @After
    public void tearDown()
    {
        screen.pause().stop().destroy(); // unregisters its receivers
        ServiceHost.settle();
    }

    private void start(Intent extras) throws Exception
    {
        screen = StartApp.launch(extras);
        activity = screen.get();
        settle();
    }

    private void settle()
    {
        ServiceHost.settle();
        service = ServiceHost.get(AudioService.class);
    }

    private void click(View view)
    {
        view.performClick();
        settle();
    }

    private void click(int id)
    {
        click(activity.findViewById(id));
    }

    /**
     * position is the index of a child view. It matches the track index only while every row is
     * laid out.
     */
    private void tapRow(int position)
    {
        click(((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position));
    }

    /**
     * The group id selects the action and the item id selects the track, so context(14, 1) plays
     * row 1.
     */
    private void context(int group, int position)
    {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        settle();
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id)
    {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Returns null unless the service is playing, so comparing a title also checks that playback
     * is running.
     */
    private String playing()
    {
        return service.isPlaying() ? service.getCurrentItem().title : null;
    }

    /**
     * Runs the main-looper tasks due within ms. This is how the tests move playback and the blink
     * timer forward.
     */
    private static void advance(long ms)
    {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** From the start: tap a row, its notification, pause (blinks), play, seek, menu Stop. */
    @Test
    public void tapPauseResumeSeekStop() throws Exception
    {
        start(null);
        tapRow(1);
        assertEquals("Tone C5", playing());
        assertEquals("Tone C5", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(1500, seekBar.getMax());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));

        // The foreground notification's content intent must reopen the screen and mark that it
        // came from the notification.
        PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
        Intent opens = shadowOf(tap).getSavedIntent();
        assertTrue(shadowOf(tap).isActivity() && opens.getBooleanExtra("fromNotification", false));
        assertEquals(Audio556044.class.getName(), opens.getComponent().getClassName());

        // After 1000 of the 1500 ms, the current time reads 0:01.
        advance(1000);
        assertEquals("0:01", text(R.id.time_current));
        click(R.id.pause);
        assertTrue(service.isPaused());
        int pausedAt = service.getPosition();
        // The paused time blinks: it is hidden half a second into the pause and shown again after
        // another half second.
        advance(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        advance(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        click(R.id.play);
        assertEquals("Tone C5", playing());
        // Resuming continues from the paused position, within 100 ms.
        assertTrue(Math.abs(service.getPosition() - pausedAt) < 100);

        long t = SystemClock.uptimeMillis();
        int x = seekBar.getWidth() / 2, y = seekBar.getHeight() / 2;
        // Drags the thumb from the left edge to the middle. Progress must land between a third and
        // two thirds of the 1500 ms track and equal the service position, which proves the drag
        // seeks.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        settle();
        int dragged = seekBar.getProgress();
        assertTrue(dragged > 500 && dragged < 1000 && dragged == service.getPosition());

        shadowOf(activity).clickMenuItem(R.id.stop);
        settle();
        assertEquals(Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("", text(R.id.track_title));
    }

    /** Prev and next move the service when it plays this list; otherwise only the cursor. */
    @Test
    public void prevNextMoveServiceOrOnlyTheCursor() throws Exception
    {
        start(null);
        tapRow(0);
        click(R.id.next);
        assertEquals("Tone C5", playing());
        click(R.id.prev);
        assertEquals("Tone A4", playing());

        // another screen's list
        Playlist other = new Playlist("o", "O", Arrays.asList(new AudioItem("x.wav", "X", null, AudioItem.StreamSource.ASSET)));
        // With another list playing, next moves only the screen's cursor to row 1. The service
        // stays on its own list and track.
        service.setPlaylist(other);
        click(R.id.next);
        assertTrue(((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).isActivated());
        assertSame(other, service.getPlaylist());
        assertEquals("Tone A4", playing());
    }

    /** An ended track is followed as repeat says; a manual next moves on under repeat one. */
    @Test
    public void endedTrackFollowsRepeatMode() throws Exception
    {
        start(null);
        click(R.id.indicator_repeat); // ONE_TRACK
        tapRow(3);
        // 1600 ms passes the end of the 1500 ms track, and under repeat-one the same track plays
        // again.
        advance(1600);
        assertEquals("Chime G5", playing());
        click(R.id.next);
        assertEquals("Chime C6", playing());
        click(R.id.indicator_repeat); // ALL_TRACKS
        advance(1600);
        // Under repeat-all, the end of the last track wraps to the first.
        assertEquals("Tone A4", playing());
        click(R.id.indicator_repeat); // OFF
        tapRow(4);
        advance(1600);
        // With repeat off, the end of the last row stops the service.
        assertEquals(Stopped, service.getState());
    }

    /** Back after a stop, unknown times show 0:00; an unplayable track's error is the title. */
    @Test
    public void unknownTimesAsZeroAndErrorInTitle() throws Exception
    {
        // Saved under the file name the screen's manager loads, so the screen shows these two
        // tracks instead of expanding its own. The error title at the end shows that lost.wav
        // cannot be played.
        Playlist saved = new Playlist("Audio556044/playlist_0", "Audio", Arrays.asList(
                new AudioItem("tone_a4.wav", "Tone A4", null, AudioItem.StreamSource.ASSET),
                new AudioItem("lost.wav", "Lost tone", null, AudioItem.StreamSource.ASSET)));
        new Playlist.PlaylistStorage(saved).save(RuntimeEnvironment.getApplication(), "Audio556044_playlist.json");
        start(null);
        tapRow(0);
        advance(1000);
        assertEquals("0:01", text(R.id.time_total));
        shadowOf(activity).clickMenuItem(R.id.stop);
        // The screen comes back after Stop, when no time is known, and must show 0:00 for both
        // times.
        screen.pause().stop();
        settle();
        screen.restart().resume();
        settle();
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));

        tapRow(1);
        assertEquals(Stopped, service.getState());
        assertEquals("Unable to play Lost tone", text(R.id.track_title));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() throws Exception
    {
        // AutoPlayTrack is a zero-based row, so 2 plays the third track, Tone E5.
        start(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Tone E5", playing());
    }

    /** Context groups Play 14, Pause 16, Resume 15, Stop 17; Pause ignores an unknown track. */
    @Test
    public void contextPlayPauseResumeStop() throws Exception
    {
        start(null);
        context(14, 1);
        assertEquals("Tone C5", playing());
        // Position 9 is past the five tracks, so this Pause changes nothing.
        context(16, 9);
        assertTrue(service.isPlaying());
        context(16, 1);
        assertTrue(service.isPaused());
        context(15, 1);
        assertEquals("Tone C5", playing());
        context(17, 1);
        assertEquals(Stopped, service.getState());
    }
}
