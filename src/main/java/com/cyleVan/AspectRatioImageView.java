/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio. The constructor reads the
 * XML attributes once into final fields. onMeasure then takes the space offered by the measure
 * specs, minus padding, as a limit for the content area. It can cap that limit by a fraction of a
 * named ancestor's size. It then rewrites one or both specs as EXACTLY sizes computed from the
 * drawable's intrinsic dimensions, and lets ImageView finish measuring with them.
 */
package com.cyleVan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		// When an attribute is absent, the defaults are: aspectMatch 0 (match neither side),
		// parentView -1 (no ancestor cap), and both ratios 1.0.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectMatch is a bit set: bit 1 matches the width and bit 2 matches the height, so a
		// value of 3 fits both.
		matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
		matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}
	@Override protected void onMeasure(final int widthSpec, final int heightSpec) {
		final int padding = this.getPaddingLeft() + this.getPaddingRight();
		final int vPadding = this.getPaddingTop() + this.getPaddingBottom();
		double ratioAdjustedMaxWidth = MeasureSpec.getSize(widthSpec) - padding;
		double ratioAdjustedMaxHeight = MeasureSpec.getSize(heightSpec) - vPadding;
		// The ancestor cap is considered only when an id was given and at least one ratio differs
		// from 1.0. With both ratios at 1.0, parentView is ignored.
		if ((parentId != -1) && (widthRatio != 1.0 || heightRatio != 1.0)) {
			double parentMaxWidth = 0;
			double parentMaxHeight = 0;
			View view = (View)getParent();
			View parent = null;
			// Walks up the parent chain until an id matches. If nothing matches, no cap applies.
			// The chain ends at the window, whose parent is not a View.
			while (view != null) {
				if (view.getId() == parentId) {
					parent = view;
					break;
				}
				view = (view.getParent() instanceof View) ? (View)view.getParent() : null;
			}
			if (parent != null) {
				ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
				if (parentLayoutParams != null) {
					// MATCH_PARENT and WRAP_CONTENT are negative constants, so they fall back to
					// the ancestor's measured size, which is 0 until it has been measured.
					// Example: parent width 400, widthRatio 0.5, padding 20 gives a cap of 180.
					if (parentLayoutParams.width > 0) //set explicitly
						parentMaxWidth = parentLayoutParams.width * widthRatio - padding;
					else //wrap_content or match_parent
						parentMaxWidth = parent.getMeasuredWidth() * widthRatio - padding;
					if (parentLayoutParams.height > 0) //set explicitly
						parentMaxHeight = parentLayoutParams.height * heightRatio - vPadding;
					else //wrap_content or match_parent
						parentMaxHeight = parent.getMeasuredHeight() * heightRatio - vPadding;
					// A cap applies only when it is positive and tighter than the spec, so an
					// unmeasured ancestor (cap 0 or below) changes nothing.
					if ((parentMaxWidth > 0) && (ratioAdjustedMaxWidth > parentMaxWidth))
						ratioAdjustedMaxWidth = parentMaxWidth;
					if ((parentMaxHeight > 0) && (ratioAdjustedMaxHeight > parentMaxHeight))
						ratioAdjustedMaxHeight = parentMaxHeight;
				}
			}
		}
		final Drawable drawable = this.getDrawable();
		if (drawable != null) {
			if (matchWidth && matchHeight) {
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				final double intrinsicHeight = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so scaling would be meaningless;
				// default measuring is used instead.
				if ((intrinsicWidth <= 0) || (intrinsicHeight <= 0)) {
					super.onMeasure(widthSpec, heightSpec);
					return;
				}
				final double scaleX = Math.abs(ratioAdjustedMaxWidth / intrinsicWidth);
				final double scaleY = Math.abs(ratioAdjustedMaxHeight / intrinsicHeight);
				// The smaller scale makes the image fit both limits. Example: limits 300x400 and
				// intrinsic 600x300 give scaleX 0.5 and scaleY 1.333, so scale is 0.5 and the
				// content is 300x150, padding is added back, and both specs become EXACTLY.
				final double scale = Math.min(scaleX, scaleY);
				// Adding 0.5 before the cast rounds a non-negative size to the nearest pixel.
				final int newWidth = (int)(intrinsicWidth * scale + 0.5);
				final int newHeight = (int)(intrinsicHeight * scale + 0.5);
				final int newWidthSpec = MeasureSpec.makeMeasureSpec(newWidth + padding, MeasureSpec.EXACTLY);
				final int newHeightSpec = MeasureSpec.makeMeasureSpec(newHeight + vPadding, MeasureSpec.EXACTLY);
				super.onMeasure(newWidthSpec, newHeightSpec);
				return;
			} else if (matchWidth) {
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				final double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicWidth <= 0) {
					super.onMeasure(widthSpec, heightSpec);
					return;
				}
				// Width stays as the caller's spec, but height is derived from the possibly capped
				// width limit. Example: a width limit of 300 and intrinsic 600x300 give a height
				// of 150 plus vertical padding.
				final int newWidthSpec = widthSpec;
				final int newHeight = (int)(ratioAdjustedMaxWidth * intrinsicHeight / intrinsicWidth + 0.5);
				final int newHeightSpec = MeasureSpec.makeMeasureSpec(newHeight + vPadding, MeasureSpec.EXACTLY);
				super.onMeasure(newWidthSpec, newHeightSpec);
				return;
			} else if (matchHeight) {
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				final double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight <= 0) {
					super.onMeasure(widthSpec, heightSpec);
					return;
				}
				final int newHeightSpec = heightSpec;
				// This mirrors the width case: a height limit of 200 and intrinsic 600x300 give a
				// width of 400 plus horizontal padding.
				final int newWidth = (int)(ratioAdjustedMaxHeight * intrinsicWidth / intrinsicHeight + 0.5);
				final int newWidthSpec = MeasureSpec.makeMeasureSpec(newWidth + padding, MeasureSpec.EXACTLY);
				super.onMeasure(newWidthSpec, newHeightSpec);
				return;
			} else {
				// With neither match bit set, the view measures like a plain ImageView, and the
				// ancestor cap computed above has no effect.
				super.onMeasure(widthSpec, heightSpec);
				return;
			}
		}
		// Without a drawable there is no ratio to keep.
		super.onMeasure(widthSpec, heightSpec);
	}
	/**
	 * Both flags are set from bits of the aspectMatch attribute.
	 */
	private final boolean matchWidth;
	private final boolean matchHeight;
	/**
	 * A value of -1 means no ancestor is searched.
	 */
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
}
