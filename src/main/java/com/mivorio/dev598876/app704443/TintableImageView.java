/*
 * An ImageView that tints its drawable by setting a color filter from a ColorStateList and a
 * PorterDuff mode. The list comes from the tint attribute at construction or from setTintList
 * later. When the drawable state changes and the list is stateful, the color for the new state is
 * applied again.
 */
package com.mivorio.dev598876.app704443;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its color with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);

    }

    private void applyTint() {
        if (tintList != null) {
            // Uses the color for the current drawable state, falling back to 0 (transparent) when
            // no state in the list matches. With a null list nothing is set, and any earlier
            // filter stays.
            super.setColorFilter(
                    tintList.getColorForState(
                            getDrawableState(), 0
                    ), tintMode
            );
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // A null context skips attribute loading. A resource that cannot be found is swallowed,
        // which leaves tintList as it was, null at construction.
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

                // A non-zero id is resolved through AppCompatResources. A zero id means a literal
                // color or an absent attribute, which is read directly and gives null when absent.
                int resource = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (resource != 0) {
                    tintList = AppCompatResources.getColorStateList(context, resource);
                } else {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                }

                a.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException ex) {
            // do nothing
        }
    }

    public final void setTintList(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;

        // Unlike applyTint, this also clears the filter for a null list, so passing null removes a
        // tint.
        if (tintList != null) {
            // Only set the color filter if we have a valid color tint.
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            // If our new color tint is null we clear any previous color filter.
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // super runs first so that getDrawableState already returns the new state. A non-stateful
        // list yields the same color in every state, so it is not applied again.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
