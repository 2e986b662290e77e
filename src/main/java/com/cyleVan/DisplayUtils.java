package com.cyleVan;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen size queries.
 */
public final class DisplayUtils
{
    private DisplayUtils()
    {
    }

    /**
     * True for large and extra large screens (tablets).
     */
    public static boolean isLargeScreen(Context context)
    {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Width of the screen in pixels in the current orientation.
     */
    public static int getScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
