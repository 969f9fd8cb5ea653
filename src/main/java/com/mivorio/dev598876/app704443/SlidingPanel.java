/*
 * A LinearLayout that, when inflated from XML, reads a duration attribute and prepares a fade
 * animation with that duration. The animation's listener hides the panel with GONE when the
 * animation ends. SavedState carries a single int through a Parcel, after the base view state.
 */
package com.mivorio.dev598876.app704443;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

  /**
   * Fade duration in milliseconds. The constructor overwrites it with the styled attribute.
   */
  private int animationDuration = 300;
  private boolean animating = false;
  private Animation fadeAnimation = null;

  public SlidingPanel(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray a = context.obtainStyledAttributes(attrs,
            R.styleable.SlidingPanel,
            0, 0);
    // When the attribute is absent, the 300 default is kept.
    animationDuration = a.getInt(
            R.styleable.SlidingPanel_animationDuration, 300
    );
    // The TypedArray goes back to the pool here and must not be read after this line.
    a.recycle();

    fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    fadeAnimation.setDuration(animationDuration);
    // animationListener is a field initializer, which runs after super() and before this
    // constructor body, so it is already non-null here.
    fadeAnimation.setAnimationListener(animationListener);

  }

  static class SavedState extends BaseSavedState {
    int savedValue;

    /**
     * Reads in the same order writeToParcel writes: superclass state first, then the int.
     */
    private SavedState(Parcel in) {
      super(in);
      this.savedValue = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);
      out.writeInt(this.savedValue);
    }

    /**
     * Rebuilds SavedState instances when the Parcel is read back.
     */
    public static final Parcelable.Creator<SavedState> CREATOR
            = new Parcelable.Creator<SavedState>() {
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }

  Animation.AnimationListener animationListener = new Animation.AnimationListener() {
    @Override
    public void onAnimationStart(Animation animation) { }

    @Override
    public void onAnimationEnd(Animation animation) {
      // GONE rather than INVISIBLE, so the panel also gives up its layout space once the fade
      // ends.
      SlidingPanel.this.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) { }
  };

}
