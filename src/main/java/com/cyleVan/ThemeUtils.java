package com.cyleVan;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes, mainly from the toolbar theme that the app theme names
 * in its toolbar_theme attribute.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource id an attribute of the context's theme refers to, such as the style named by
     * toolbar_theme, or 0 when the theme does not set the attribute.
     */
    public static int resolveThemeAttr(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        if (value.resourceId != 0)
            return value.resourceId;
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /**
     * The context's theme with the style themeResId applied over it, as a view styled with that
     * theme sees it.
     */
    public static Resources.Theme getThemeOf(Context context, int themeResId)
    {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The colour of a colour attribute in the context's theme, or 0 (transparent) when unset.
     */
    public static int getThemeColor(Context context, int attr)
    {
        return getThemeColor(context.getTheme(), attr);
    }

    /**
     * The colour of a colour attribute in a theme, or 0 (transparent) when unset.
     */
    public static int getThemeColor(Resources.Theme theme, int attr)
    {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        try
        {
            return a.getColor(0, 0);
        }
        finally
        {
            a.recycle();
        }
    }

    /**
     * The foreground colour of a theme: its primary text colour, which is also the colour of the
     * icons drawn on a bar of that theme. Black when the theme sets none.
     */
    public static int getBaseColor(Resources.Theme theme)
    {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try
        {
            return a.getColor(0, Color.BLACK);
        }
        finally
        {
            a.recycle();
        }
    }

    /**
     * The colour with the theme's disabled alpha applied (android:disabledAlpha, 0.5 when unset),
     * for controls that are shown but switched off.
     */
    public static int dimColor(Resources.Theme theme, int color)
    {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha;
        try
        {
            alpha = a.getFloat(0, 0.5f);
        }
        finally
        {
            a.recycle();
        }
        int dimmedAlpha = Math.round(Color.alpha(color) * alpha);
        return (color & 0x00ffffff) | (dimmedAlpha << 24);
    }
}
