package com.cyleVan;

import java.util.Locale;

/**
 * Formats play times given in milliseconds as "m:ss".
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * 65000 gives "1:05" and an hour and a quarter gives "75:00". Minutes are not split into
     * hours. A negative time (-1 is "unknown") gives "0:00".
     */
    public static String format(int millis)
    {
        if (millis < 0)
            millis = 0;
        int totalSeconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
