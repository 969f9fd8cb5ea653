/*
 * Image view that sizes itself from its drawable's intrinsic aspect ratio, using a ratioMode
 * attribute read once in the constructor. onMeasure takes the space offered by the measure specs
 * minus padding and may cap it to a fraction of a chosen ancestor's size. It then derives height
 * from width, derives width from height, or fits the drawable inside both, and hands exact specs
 * to ImageView's own measuring. With no drawable, no mode set, or a non-positive intrinsic
 * dimension, it measures as a plain ImageView.
 */
package com.mivorio.dev598876.app704443;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
								int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// ratioMode is a bit set: 1 derives height from width, 2 derives width from height, and
		// 3 fits the drawable inside both.
		useWidthRatio = ((a.getInt(R.styleable.AspectRatioImageView_ratioMode, 0) & 1) == 1);
		useHeightRatio = ((a.getInt(R.styleable.AspectRatioImageView_ratioMode, 0) & 2) == 2);
		// No id means no ancestor cap. Ratios default to 1.0, and if both stay at 1.0 the cap is
		// skipped too.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_parentWidthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_parentHeightRatio, 1.0f);
		// The attribute values are copied into final fields first, so nothing reads the TypedArray
		// after it is recycled.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Sum of top and bottom padding. It is subtracted so the ratio math works on the content
		// box, and added back to each exact spec.
		int paddingTop = getPaddingTop()+getPaddingBottom();
		int paddingWidth = getPaddingLeft()+getPaddingRight();

		// The spec size is taken whatever the mode, so an UNSPECIFIED spec can give 0, or a
		// negative value once padding is removed.
		double fixedWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double fixedHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingTop;

		if ((parentId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			// Walks up the ancestor chain until a view with the configured id is found.
			View parent = (View)getParent();
			while (parent != null) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
					if (parentParams != null) {
						// A positive explicit layout size wins. MATCH_PARENT, WRAP_CONTENT or 0
						// fall back to the ancestor's last measured size. Example: ancestor
						// measured 400 px wide, widthRatio 0.5, horizontal padding 20 gives
						// 400*0.5-20 = 180.
						double newFixedWidth = (parentParams.width > 0) ?
								(parentParams.width * widthRatio) - paddingWidth :
								(parent.getMeasuredWidth() * widthRatio) - paddingWidth;
						double newFixedHeight = (parentParams.height > 0) ?
								(parentParams.height * heightRatio) - paddingTop :
								(parent.getMeasuredHeight() * heightRatio) - paddingTop;

						// The cap only ever lowers the size and ignores non-positive results:
						// fixedHeight 500 with a cap of 300 becomes 300, and a cap of -10 leaves
						// 500.
						fixedHeight = (newFixedHeight > 0.0) && (fixedHeight > newFixedHeight) ? newFixedHeight : fixedHeight;
						fixedWidth = (newFixedWidth > 0.0) && (fixedWidth > newFixedWidth) ? newFixedWidth : fixedWidth;
					}
					// Stops at the first ancestor with a matching id, even one without layout
					// params.
					break;
				}
				parent = (View)parent.getParent();
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			if (useWidthRatio && useHeightRatio) {
				double dIntrinsicWidth = d.getIntrinsicWidth();
				double dIntrinsicHeight = d.getIntrinsicHeight();
				if ((dIntrinsicWidth > 0) && (dIntrinsicHeight > 0)) {
					// Takes the smaller scale so the drawable fits both ways. Example: 300x300
					// space and a 600x400 drawable give scales 0.5 and 0.75, so 0.5 and a 300x200
					// result. Math.abs keeps the scale non-negative when padding made a size
					// negative.
					double scaleToFit = Math.min(Math.abs(fixedWidth / dIntrinsicWidth),
							Math.abs(fixedHeight / dIntrinsicHeight));
					double desiredWidth = dIntrinsicWidth * scaleToFit;
					double desiredHeight = dIntrinsicHeight * scaleToFit;
					// The +0.5 rounds to the nearest pixel before truncation, padding is added
					// back, and EXACTLY makes ImageView take these sizes as they are.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(((int) (desiredWidth + 0.5)) + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(((int) (desiredHeight + 0.5)) + paddingTop, MeasureSpec.EXACTLY)
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useWidthRatio) {
				double dIntrinsicWidth = d.getIntrinsicWidth();
				if (dIntrinsicWidth > 0) {
					// Width keeps the incoming spec while height follows the drawable's ratio.
					// Example: fixedWidth 300 with a 200x100 drawable gives 300*100/200 = 150 plus
					// vertical padding.
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(((int) (((fixedWidth * d.getIntrinsicHeight()) / dIntrinsicWidth) + 0.5) + paddingTop), MeasureSpec.EXACTLY)
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useHeightRatio) {
				double dIntrinsicHeight = d.getIntrinsicHeight();
				if (dIntrinsicHeight > 0) {
					// Mirror of the width case: height keeps its spec and width is fixedHeight
					// times intrinsic width over intrinsic height, plus horizontal padding.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(((int) (((fixedHeight * d.getIntrinsicWidth()) / dIntrinsicHeight) + 0.5) + paddingWidth), MeasureSpec.EXACTLY),
							heightMeasureSpec
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// ratioMode 0 (the default) applies no ratio.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
