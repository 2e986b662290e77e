/*
 * Builds each widget and helper from the README examples by hand and checks its measured size,
 * span count, detaching or drawing under Robolectric. NATIVE graphics mode gives real bitmaps,
 * canvases and render nodes, which the texture-size and Glide tests draw or decode with. Tests
 * that need a window take a bare Activity from setupActivity and idle the main looper so that
 * layout happens.
 */
package com.cyleVan;

import android.app.*;
import android.graphics.*;
import android.support.v7.widget.*;
import android.view.ViewGroup;
import android.widget.*;

import com.bumptech.glide.Glide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;

import java.io.*;
import java.util.concurrent.*;

import static android.os.Looper.getMainLooper;
import static android.view.View.MeasureSpec.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Runs the README's "Library pieces" examples. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryPiecesTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aspectRatioImageView()
    {
        LinearLayout bar = new LinearLayout(app);
        bar.setId(R.id.music_controls);
        bar.setLayoutParams(new ViewGroup.LayoutParams(600, 200));
        // The parent with id music_controls is 600×200. The expected width 150 is 0.25 × 600, and
        // the height 75 is that width at the 600×300 bitmap's 2:1 shape, which is below 0.75 × 200
        // = 150.
        AspectRatioImageView cover = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "width|height").addAttribute(R.attr.widthRatio, "0.25")
                .addAttribute(R.attr.heightRatio, "0.75").addAttribute(R.attr.parentView, "@id/music_controls").build());
        cover.setImageBitmap(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888));
        bar.addView(cover);
        bar.measure(makeMeasureSpec(600, EXACTLY), makeMeasureSpec(200, EXACTLY));
        assertEquals(150, cover.getMeasuredWidth());
        assertEquals(75, cover.getMeasuredHeight());

        // In a window, with an id that no ancestor has: the walk ends at the window, with no cap.
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView free = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "width").addAttribute(R.attr.widthRatio, "0.25")
                .addAttribute(R.attr.parentView, "@id/recycler").build());
        free.setImageBitmap(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888));
        activity.setContentView(free, new ViewGroup.LayoutParams(400, 400));
        shadowOf(getMainLooper()).idle();
        // Only the height is asserted. 200 matches the image's 2:1 shape at the 400-pixel width
        // the content was given.
        assertEquals(200, free.getMeasuredHeight());
    }

    private int spanCountTwoScreensWide()
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView grid = new RecyclerView(activity);
        // Returns the span count the manager holds after one layout of a grid twice the screen's
        // width, starting from 3.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        grid.setLayoutManager(layoutManager);
        activity.setContentView(grid, new ViewGroup.LayoutParams(2 * DisplayUtils.getScreenWidth(activity), 400));
        shadowOf(getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "large")
    public void columnGridOnLargeScreen()
    {
        // A large configuration yields 6 columns at that width.
        assertEquals(6, spanCountTwoScreensWide());
    }

    @Test
    public void columnGridOnSmallScreen()
    {
        // The default configuration keeps the 3 given, even at twice the screen width.
        assertEquals(3, spanCountTwoScreensWide());
    }

    @Test
    public void detachingRecyclerView()
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>()
        {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) { return new RecyclerView.ViewHolder(new TextView(app)) {}; }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            public int getItemCount() { return 3; }
        };
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(getMainLooper()).idle();
        // All three rows are laid out before the view is removed.
        assertEquals(3, list.getChildCount());

        ((ViewGroup) list.getParent()).removeView(list);
        // Once the view is removed from its parent, it holds no adapter and the adapter has no
        // observers left.
        assertNull(list.getAdapter());
        assertFalse(adapter.hasObservers());
    }

    /** A layout in a window's frame; drawing the frame draws the layout as a window does. */
    private FrameLayout frame()
    {
        FrameLayout frame = new FrameLayout(app);
        // The child is sized 10×10 by hand because the frame is never measured by a window.
        frame.addView(new MaxTextureSizeLinearLayout(app, null), 10, 10);
        frame.getChildAt(0).layout(0, 0, 10, 10);
        return frame;
    }

    @Test
    public void maxTextureSizeLinearLayout()
    {
        // Both limits start at 2048, and drawing on a bitmap-backed Canvas leaves them at that
        // value.
        BitmapLimits.maxBitmapWidth = BitmapLimits.maxBitmapHeight = 2048;
        frame().draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(2048, BitmapLimits.maxBitmapWidth);

        FrameLayout window = frame();
        // Drawing into a RenderNode's recording canvas copies that canvas's maximum bitmap size
        // into BitmapLimits, and the test expects that size to differ from 2048.
        RenderNode node = new RenderNode("window");
        node.setPosition(0, 0, 10, 10);
        RecordingCanvas canvas = node.beginRecording();
        window.draw(canvas);
        assertEquals(canvas.getMaximumBitmapWidth(), BitmapLimits.maxBitmapWidth);
        assertEquals(canvas.getMaximumBitmapHeight(), BitmapLimits.maxBitmapHeight);
        assertNotEquals(2048, BitmapLimits.maxBitmapWidth);
        // After the width is reset to 2048, a second draw of the same layout on the same canvas
        // leaves it at 2048, so the limits are not read again on that draw.
        BitmapLimits.maxBitmapWidth = 2048;
        window.draw(canvas);
        node.endRecording();
        assertEquals(2048, BitmapLimits.maxBitmapWidth);
    }

    @Test
    public void glideConfiguration() throws Exception
    {
        File jpeg = new File(app.getCacheDir(), "cover.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg))
        {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The blocking get() runs on another thread while this thread pumps the main looper, for
        // up to 500 rounds of 10 ms, so Glide's main-thread work can proceed.
        Future<Bitmap> target = Glide.with(app).load(jpeg).asBitmap().into(64, 32);
        Future<Bitmap> decoded = Executors.newSingleThreadExecutor().submit(() -> target.get());
        for (int i = 0; i < 500 && !decoded.isDone(); i++)
        {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The 64×32 JPEG must decode to an ARGB_8888 bitmap.
        assertEquals(Bitmap.Config.ARGB_8888, decoded.get().getConfig());
    }
}
