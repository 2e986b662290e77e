package com.cyleVan;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Picks the icon style that suits the toolbar theme: dark icons on a light bar, light icons on a
 * dark bar.
 */
public final class IconUtils
{
    public static final int ICON_STYLE_DARK = 0;
    public static final int ICON_STYLE_LIGHT = 1;

    private IconUtils()
    {
    }

    /**
     * ICON_STYLE_DARK when the toolbar theme (or, without one, the app theme) is a light theme,
     * otherwise ICON_STYLE_LIGHT.
     */
    public static int getIconStyle(Context context)
    {
        Resources.Theme theme = context.getTheme();
        int toolbarThemeId = ThemeUtils.resolveThemeAttr(context, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
            theme = ThemeUtils.getThemeOf(context, toolbarThemeId);
        TypedArray a = theme.obtainStyledAttributes(new int[]{R.attr.isLightTheme});
        try
        {
            return a.getBoolean(0, false) ? ICON_STYLE_DARK : ICON_STYLE_LIGHT;
        }
        finally
        {
            a.recycle();
        }
    }

    /**
     * The display name of an icon style.
     */
    public static String getStyleName(Context context, int iconStyle)
    {
        switch (iconStyle)
        {
            case ICON_STYLE_DARK:
                return context.getString(R.string.icon_style_dark);
            case ICON_STYLE_LIGHT:
                return context.getString(R.string.icon_style_light);
            default:
                throw new IllegalArgumentException("Invalid icon style: " + iconStyle);
        }
    }
}
