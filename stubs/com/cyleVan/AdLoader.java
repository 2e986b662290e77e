// Stand-in for the ad network SDK: it keeps the calls the screens make and shows no ads.
package com.cyleVan;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Loads banner ads into a screen's ad container. No ad network is linked, so a load finds no ad
 * and the container stays hidden, as it does when a network has no ad to fill it.
 */
public final class AdLoader
{
    /**
     * The last container a banner was requested for, held weakly so a finished screen is not
     * kept alive.
     */
    private static WeakReference<Activity> bannerActivity = new WeakReference<>(null);
    private static WeakReference<LinearLayout> bannerContainer = new WeakReference<>(null);

    private AdLoader()
    {
    }

    /**
     * Requests a banner for the container. A null container (a layout without an ad slot) is
     * ignored.
     */
    public static void loadBanner(Activity activity, LinearLayout container)
    {
        if (container == null)
            return;
        bannerActivity = new WeakReference<>(activity);
        bannerContainer = new WeakReference<>(container);
        // No ad arrives, so nothing is added and the slot takes no space.
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }

    /**
     * Requests a new banner for the last container, if its screen is still alive.
     */
    public static void refresh()
    {
        Activity activity = bannerActivity.get();
        LinearLayout container = bannerContainer.get();
        if (activity != null && !activity.isFinishing() && container != null)
            loadBanner(activity, container);
    }
}
