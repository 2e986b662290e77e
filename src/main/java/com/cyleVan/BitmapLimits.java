package com.cyleVan;

/**
 * Largest bitmap a hardware-accelerated canvas can draw. MaxTextureSizeLinearLayout fills these
 * from the first accelerated canvas it draws on; until then they hold 2048, a texture size
 * that devices commonly support.
 */
public final class BitmapLimits
{
    public static volatile int maxBitmapWidth = 2048;
    public static volatile int maxBitmapHeight = 2048;

    private BitmapLimits()
    {
    }
}
