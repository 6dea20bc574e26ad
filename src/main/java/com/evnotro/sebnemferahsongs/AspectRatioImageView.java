/*
 * Sizes an image view so its drawable keeps its own aspect ratio, filling the available width, the
 * available height, or the largest box that fits both, as chosen by two flag bits. The constructor
 * reads the flags, an optional ancestor id and two scale factors once. onMeasure takes the space
 * the parent offers minus padding, may shrink it to a scaled size of that ancestor, and then hands
 * EXACTLY specs to the normal image measuring. With no drawable, no intrinsic size, no flag or no
 * finite limit, it measures as a plain image view.
 */
package com.evnotro.sebnemferahsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean matchWidth;
	private final boolean matchHeight;

	// id of an ancestor view whose size (scaled by the ratios) limits this view
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, ViewAttrs.Styleable.AspectRatioImageView, defStyle, 0);

		// Bit 0x01 of the first attribute turns on width matching and bit 0x02 turns on height
		// matching, so a value of 3 sets both and 0 leaves normal measuring.
		matchWidth = (typedArray.getInt(0, 0) & 0x01) == 1;
		matchHeight = (typedArray.getInt(0, 0) & 0x02) == 2;

		referenceViewId = typedArray.getResourceId(2, -1);
		widthRatio = typedArray.getFloat(3, 1);
		heightRatio = typedArray.getFloat(1, 1);

		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		// Limits exclude padding, and padding is added back to the final measured size. An
		// UNSPECIFIED spec (a scrolling container's) sets no limit on its axis.
		double maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// The ancestor walk runs only when an id is set and at least one ratio differs from 1, so
		// an id with both ratios at 1 has no effect.
		if (referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			ViewGroup.LayoutParams layoutParams;

			View parent = (View) this.getParent();
			while (parent != null) {
				if (parent.getId() == referenceViewId) {
					layoutParams = parent.getLayoutParams();
					if (layoutParams != null) {
						double parentWidth;
						// A fixed layout size is preferred. MATCH_PARENT and WRAP_CONTENT are
						// negative, so for them the ancestor's last measured size is used.
						// Example: a layout width of 400, a ratio of 0.5 and padding of 20 give
						// 180.
						if (layoutParams.width > 0)
							parentWidth = layoutParams.width * widthRatio - paddingWidth;
						else
							parentWidth = parent.getMeasuredWidth() * widthRatio - paddingWidth;

						double parentHeight;
						if (layoutParams.height > 0)
							parentHeight = layoutParams.height * heightRatio - paddingHeight;
						else
							parentHeight = parent.getMeasuredHeight() * heightRatio - paddingHeight;

						// the reference view can only shrink the available space
						if (parentHeight > 0 && maxHeight > parentHeight)
							maxHeight = parentHeight;
						if (parentWidth > 0 && maxWidth > parentWidth)
							maxWidth = parentWidth;
					}
					// Only the nearest ancestor with the id is used, and if it has no layout
					// params nothing is limited.
					break;
				} else
					// The window root's parent is not a View, which ends the walk.
					parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}

		Drawable drawable = this.getDrawable();

		if (drawable != null) {
			if (matchWidth && matchHeight) {
				double imageWidth = drawable.getIntrinsicWidth();
				double imageHeight = drawable.getIntrinsicHeight();

				// A drawable with no intrinsic size reports -1, and with neither axis limited there
				// is nothing to fit, so both fall back to normal measuring.
				if (imageWidth > 0 && imageHeight > 0 && !Double.isInfinite(Math.min(maxWidth, maxHeight))) {
					// An infinite limit gives an infinite ratio, so the other axis decides.
					// Example: limits of 300 by 600 and a 100 by 50 image give ratios 3 and 12, so
					// the view is 300 by 150 plus padding.
					double ratioX = Math.abs(maxWidth / imageWidth);
					double ratioY = Math.abs(maxHeight / imageHeight);

					double ratio = Math.min(ratioX, ratioY);

					// Adding 0.5 before the int cast rounds to the nearest pixel.
					widthSize = (int) ((imageWidth * ratio) + 0.5) + paddingWidth;
					heightSize = (int) ((imageHeight * ratio) + 0.5) + paddingHeight;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (matchWidth) {
				double imageWidth = drawable.getIntrinsicWidth();
				if (imageWidth > 0 && !Double.isInfinite(maxWidth)) {
					double imageHeight = drawable.getIntrinsicHeight();

					// Only the height is forced and the width spec passes on unchanged. Example: a
					// width limit of 200 and a 100 by 50 image give a height of 100 plus padding.
					heightSize = (int) ((maxWidth * imageHeight / imageWidth) + 0.5) + paddingHeight;

					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (matchHeight) {
				double imageHeight = drawable.getIntrinsicHeight();
				if (imageHeight > 0 && !Double.isInfinite(maxHeight)) {
					double imageWidth = drawable.getIntrinsicWidth();

					// Mirrors the width case: the width follows the height limit and the height
					// spec passes on unchanged.
					widthSize = (int) ((maxHeight * imageWidth / imageHeight) + 0.5) + paddingWidth;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
