/*
 * A LinearLayout that reads a slide duration from XML, loads a fade animation and holds a listener
 * that hides the panel when an animation ends. SavedState writes a visibility int to the parcel
 * after the superclass state and reads it back in the same order.
 */
package com.mivorio.dev681525.app832862;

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
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // slideDuration falls back to 300 when it is unset.
        this.duration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Sets the panel to GONE, taking it out of layout, only when the animation finishes, so the
     * fade stays visible while it runs.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }
        @Override
        public final void onAnimationRepeat(Animation animation) {}
        @Override
        public final void onAnimationStart(Animation animation) {}
    };

    static class SavedState extends View.BaseSavedState {
        int visibility;

        /**
         * Lets the framework rebuild a SavedState, or an array of them, from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        /**
         * Reads fields in the order writeToParcel wrote them: superclass state first, then
         * visibility.
         */
        private SavedState(Parcel in) {
            super(in);
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }
    }
}
