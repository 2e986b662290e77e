/*
 * Records into BitmapLimits the largest bitmap size a hardware-accelerated canvas accepts, the
 * first time the layout draws. The constructors enable drawing so that onDraw runs, and that first
 * pass turns drawing off again.
 */
package com.cyleVan;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            BitmapLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
            BitmapLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
        }

        // Turned off even on a software canvas, so only the first draw can record limits.
        setWillNotDraw(true);
    }

}
