package com.cyleVan;

/**
 * Attribute sets of the custom views, declared by hand because res/values/attrs.xml declares
 * their attributes without a declare-styleable.
 */
public final class ViewAttrs
{
    private ViewAttrs()
    {
    }

    public static final class Styleable
    {
        private Styleable()
        {
        }

        /**
         * Read by AspectRatioImageView by index: 0 aspectMatch (flags: width 1, height 2),
         * 1 heightRatio, 2 parentView (id of the ancestor the ratios apply to), 3 widthRatio.
         * obtainStyledAttributes needs the ids in ascending order, so attrs.xml declares the four
         * attributes in this order, one after another.
         */
        public static final int[] AspectRatioImageView = {
                R.attr.aspectMatch,
                R.attr.heightRatio,
                R.attr.parentView,
                R.attr.widthRatio
        };
    }
}
