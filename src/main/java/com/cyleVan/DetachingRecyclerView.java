package com.cyleVan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that lets go of its adapter once it is detached from its window
 */

public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Reattaching leaves this view with no adapter, so one must be set again before it shows any
     * content.
     */
    @Override
    public void onDetachedFromWindow() {
        // Super runs first so the view finishes its own detach before the adapter and its views
        // are dropped.
        super.onDetachedFromWindow();

        //Detaches the adapter so that its views are released along with this view
        swapAdapter(null, true);
    }
}
