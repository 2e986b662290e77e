package com.cyleVan;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the content view through setContentView(), sets up the
 * action bar (title, Up button towards a parent screen), reports the bar colour to the screen
 * once it is created, and calls onDelayedAdLoad() once the screen is showing.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    private final Handler adHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by onDelayedAdLoad, so the delayed load runs once per screen instance.
     */
    private boolean delayedAdLoadDone;

    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public void run()
        {
            if (!isFinishing())
                onDelayedAdLoad();
        }
    };

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * True when the action bar shows an Up button leading to a parent screen.
     */
    protected abstract boolean isParentReachable();

    /**
     * Class names of the possible parent screens, the first one declared in the app wins.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Name of the screen in analytics events.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * Kind of the screen in analytics events.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * A detail screen is opened from a list; Up returns to that list by finishing.
     */
    protected abstract boolean isDetailActivity();

    /**
     * False hides the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * True lets the base colour the status bar with the bar colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Reports the bar colour once the screen is created.
     * @param swatchColor Background colour of the bar, -1 when the theme sets none.
     * @param defaultSwatchColor Colour of text and icons on the bar, -1 without a toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int defaultSwatchColor);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            if (isToolbarEnabled())
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                actionBar.hide();
        }
    }

    /**
     * The bar colour is reported here, after the subclass's onCreate has built its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        Resources.Theme toolbarTheme = getTheme();
        int defaultSwatchColor = -1;
        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            toolbarTheme = ThemeUtils.getThemeOf(this, toolbarThemeId);
            defaultSwatchColor = ThemeUtils.getBaseColor(toolbarTheme);
        }
        int swatchColor = ThemeUtils.getThemeColor(toolbarTheme, R.attr.colorPrimary);
        // 0 means colorPrimary is not set
        if (swatchColor == 0)
            swatchColor = -1;

        if (getHandleCustomWindowColor() && swatchColor != -1
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(swatchColor);

        onToolbarSwatchReady(swatchColor, defaultSwatchColor);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Posted, so the ads load after the screen is showing
        if (!delayedAdLoadDone)
            adHandler.post(delayedAdLoad);
    }

    @Override
    protected void onPause()
    {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /**
     * Called once the screen is showing; subclasses load their ads here and call super.
     */
    public void onDelayedAdLoad()
    {
        delayedAdLoadDone = true;
    }

    /**
     * Sets the title of the screen and of its action bar.
     */
    protected void setToolbarTitle(int titleResId)
    {
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleResId);
    }

    /**
     * Finishes building the options menu the subclass inflated with inflater.
     * @param tintIcons True tints the item icons with the colour of text on the bar.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons)
    {
        if (tintIcons)
        {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            Resources.Theme toolbarTheme = toolbarThemeId != 0 ? ThemeUtils.getThemeOf(this, toolbarThemeId) : getTheme();
            int color = ThemeUtils.getBaseColor(toolbarTheme);
            for (int i = 0; i < menu.size(); i++)
            {
                MenuItem item = menu.getItem(i);
                Drawable icon = item.getIcon();
                if (icon != null)
                {
                    icon = DrawableCompat.wrap(icon.mutate());
                    DrawableCompat.setTint(icon, color);
                    item.setIcon(icon);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A detail screen finishes back to its list. Another screen opens its parent, reusing the
     * parent instance already in the task, and finishes.
     */
    private void navigateUp()
    {
        if (!isDetailActivity())
        {
            ComponentName parent = ParentActivityHelper.findParentActivity(this, getParentClassNamesArray());
            if (parent != null)
            {
                Intent intent = new Intent();
                intent.setComponent(parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }
        finish();
    }

    /**
     * Works out whether a screen's parent can be reached through the Up button. One instance
     * serves one screen class and remembers the answer.
     */
    public static class ParentActivityHelper
    {
        /**
         * The navigation style whose screens reach their parent through the Up button of the
         * action bar.
         */
        public static final String NAVIGATION_STYLE_MATERIAL = "material";

        private Boolean parentDeclared;

        /**
         * True when the navigation style uses the Up button and one of the activity's parent
         * class names is an activity of this app.
         */
        public boolean isParentReachable(AndromoActivity activity, String navigationStyle)
        {
            if (!NAVIGATION_STYLE_MATERIAL.equals(navigationStyle))
                return false;
            if (parentDeclared == null)
                parentDeclared = findParentActivity(activity, activity.getParentClassNamesArray()) != null;
            return parentDeclared;
        }

        /**
         * The first of the class names that the app declares as an activity, or null. A name
         * starting with '.' or without any '.' is taken relative to the app's package.
         */
        static ComponentName findParentActivity(Context context, String[] classNames)
        {
            if (classNames == null)
                return null;
            PackageManager packageManager = context.getPackageManager();
            for (String className : classNames)
            {
                if (className == null || className.length() == 0)
                    continue;
                if (className.startsWith("."))
                    className = context.getPackageName() + className;
                else if (className.indexOf('.') == -1)
                    className = context.getPackageName() + "." + className;
                ComponentName component = new ComponentName(context, className);
                try
                {
                    packageManager.getActivityInfo(component, 0);
                    return component;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // Not an activity of this app; try the next name
                }
            }
            return null;
        }
    }
}
