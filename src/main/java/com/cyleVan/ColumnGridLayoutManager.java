package com.cyleVan;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * By default, GridLayoutManager requires that you set the span count statically.
 * However, we want the number of columns to vary based on allowed column width.
 * We therefore automatically determine the number of columns based on what will
 * span the width of the screen while minimizing the gap between the width of
 * each item and the allowed column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The weak reference keeps the view from being retained by the manager. It holds null while
     * the view is detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * This mirrors the last value passed to setSpanCount and is the starting point for the next
     * computeSpanCount.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        recyclerViewRef = new WeakReference<>(recyclerView);

        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null)
            return spanCount;

        // Width is 0 before the first layout, so the computation is deferred to a one-shot layout
        // listener.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanRefreshListener(recyclerView));
            return spanCount;
        }

        final Context context = recyclerView.getContext();

        // Only large screens adapt. Otherwise the span count is returned unchanged.
        if (DisplayUtils.isLargeScreen(context)) {
            final int viewWidth = recyclerView.getWidth();
            // spanCount must be above 0. Example: screen 1200, spanCount 3 gives a target of 400.
            // With a view width of 1000, 3 columns give 333 (off by 67) and 4 give 250 (off by
            // 150), so the loop stops and 3 is kept.
            final int targetSpanWidth = DisplayUtils.getScreenWidth(context) /spanCount;
            int spanGuess = spanCount;
            int bestGuess = Integer.MAX_VALUE;
            int previousGuess = Integer.MAX_VALUE;

            // Tries spanCount through spanCount + 8 and stops as soon as the difference starts
            // growing.
            for (int i = 0; i < 9; ++i) {
                int trySpanCount = spanCount + i;
                int guessSpanWidth = viewWidth / trySpanCount;
                int thisGuess = Math.abs(guessSpanWidth - targetSpanWidth);

                if (thisGuess < bestGuess) {
                    bestGuess = thisGuess;
                    spanGuess = trySpanCount;
                }
                else if (thisGuess > previousGuess)
                    break;

                previousGuess = thisGuess;
            }

            spanCount = spanGuess;
        }
        else
            recyclerView.getWidth();

        return spanCount;
    }

    /***
     * Recomputes the span count once the RecyclerView has been laid out.
     */
    protected final class SpanRefreshListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanRefreshListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16, so older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // When this manager is the view's layout manager, setSpanCount also updates the
            // spanCount field.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
