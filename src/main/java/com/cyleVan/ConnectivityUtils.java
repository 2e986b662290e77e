package com.cyleVan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network connection state. init gives it the application context; until then there is no
 * connection to report.
 */
public final class ConnectivityUtils
{
    private static volatile Context appContext;

    private ConnectivityUtils()
    {
    }

    public static void init(final Context context)
    {
        appContext = context.getApplicationContext();
    }

    // Whether the active network is connected.
    public static boolean isConnected()
    {
        final Context context = appContext;
        if (context == null)
        {
            return false;
        }
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
        {
            return false;
        }
        final NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
