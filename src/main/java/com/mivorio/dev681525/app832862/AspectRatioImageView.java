package com.mivorio.dev681525.app832862;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself so that its drawable keeps its aspect ratio, optionally limited by the size of a
 * reference ancestor view.
 */

public class AspectRatioImageView extends ImageView {

    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int referenceViewId;
    /**
     * A number between 0 and 1 that represents a percentage of the width of the reference view to use to limit the
     * width of this view. If 1, limit to the width of the reference view, if 0 don't limit based on the reference view.
     **/
    private final double widthRatio;
    /**
     * A number between 0 and 1 that represents a percentage of the height of the reference view to use to limit the
     * height of this view. If 1, limit to the height of the reference view, if 0 don't limit based on the reference
     * view.
     **/
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 1 of the mode fits the width, bit 2 fits the height.
        int mode = a.getInt(R.styleable.AspectRatioImageView_fitMode, 0);
        // Mode 3 sets both flags and the drawable is fitted to both limits, mode 0 sets neither
        // and the view measures like a plain ImageView.
        fitWidth = ((mode & 1) == 1);
        fitHeight = ((mode & 2) == 2);
        // -1 means no reference ancestor, and the ancestor search in onMeasure is then skipped.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        // Both ratios default to 1.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        // Every attribute is read before recycling, because the TypedArray must not be used
        // afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();
        final int horizontalPadding = paddingLeft + paddingRight;
        final int verticalPadding = paddingTop + paddingBottom;
        // Limits refer to the content area. For example, a 300 px spec with 20 px of horizontal
        // padding allows 280.
        double maxAllowedWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxAllowedHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        // First, check if we should limit based on our parents' size
        if (referenceViewId != -1 && (widthRatio != 0 || heightRatio != 0)) {
            View parent = this.getParent() instanceof View ? (View) this.getParent() : null;
            while (parent != null) {
                // The nearest ancestor with the id wins. If none matches, the limits stay as given
                // by the specs.
                if (parent.getId() == referenceViewId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout size is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured size is used instead.
                        // Example: width 400, ratio 0.5, padding 20 gives 180.
                        double desiredMaxWidth = (layoutParams.width > 0 ? layoutParams.width : parent
                                .getMeasuredWidth()) * widthRatio
                                - horizontalPadding;
                        double desiredMaxHeight = (layoutParams.height > 0 ? layoutParams.height * heightRatio
                                - verticalPadding : parent.getMeasuredHeight() * heightRatio - verticalPadding);

                        // A limit can only tighten the spec. A non-positive result, such as a
                        // ratio of 0, is ignored.
                        if (desiredMaxWidth > 0 && maxAllowedWidth > desiredMaxWidth) {
                            maxAllowedWidth = desiredMaxWidth;
                        }
                        if (desiredMaxHeight > 0 && maxAllowedHeight > desiredMaxHeight) {
                            maxAllowedHeight = desiredMaxHeight;
                        }
                    }
                    break;
                }
                // The walk ends at the window's root, whose parent is no View.
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            // In case the aspect ratio will be limited based on both width and height, we need to ensure that both limits are met
            if (fitWidth && fitHeight) {
                double drawableWidth = d.getIntrinsicWidth();
                double drawableHeight = d.getIntrinsicHeight();
                // Drawables with no intrinsic size report -1, so measuring falls back to the plain
                // specs.
                if (drawableWidth > 0 && drawableHeight > 0) {
                    // Scale by the smaller of the two ratios between the allowed size and the intrinsic size.
                    double scale = Math.min(Math.abs(maxAllowedWidth / drawableWidth),
                            Math.abs(maxAllowedHeight / drawableHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
                    // back after scaling.
                    int calculatedWidth = (int) (drawableWidth * scale + 0.5) + horizontalPadding;
                    int calculatedHeight = (int) (drawableHeight * scale + 0.5) + verticalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(calculatedWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(calculatedHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
                double drawableWidth = d.getIntrinsicWidth();
                // The width spec is passed through unchanged. Only the height is forced. Example:
                // allowed width 300 with a 600x400 drawable gives height 200 plus padding.
                if (drawableWidth > 0) {
                    // Derive the height from the allowed width and the drawable's aspect ratio.
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                    (int) (maxAllowedWidth * d.getIntrinsicHeight() / drawableWidth + 0.5)
                                            + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                double drawableHeight = d.getIntrinsicHeight();
                // This mirrors the fitWidth branch: the height spec is kept and an exact width is
                // derived from it.
                if (drawableHeight > 0) {
                    // Derive the width from the allowed height and the drawable's aspect ratio.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int) (maxAllowedHeight * d.getIntrinsicWidth() / drawableHeight + 0.5)
                                            + horizontalPadding,
                                    MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
