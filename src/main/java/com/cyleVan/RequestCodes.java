package com.cyleVan;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. Each call gives a code not given before in this
 * process, so PendingIntents that differ only in their extras are not merged.
 */
public final class RequestCodes
{
    private static final AtomicInteger nextCode = new AtomicInteger(1);

    private RequestCodes()
    {
    }

    public static int next()
    {
        return nextCode.getAndIncrement();
    }
}
