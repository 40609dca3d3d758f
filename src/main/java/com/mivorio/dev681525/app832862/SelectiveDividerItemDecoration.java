/*
 * Spaces and draws dividers between RecyclerView items in a linear list, vertical or horizontal,
 * and decides for each item whether a divider appears. The constructor loads the theme's list
 * divider and a padding size. getItemOffsets reserves room for the divider, the padding and the
 * edge spacing, and onDraw paints the divider into that room on each pass. Both call
 * shouldDrawDivider, which lets a view holder that implements DividerVisibility override the
 * default, so one holder answer drives both spacing and drawing.
 */
package com.mivorio.dev681525.app832862;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private int orientation;
    /**
     * Answer used for holders that do not implement DividerVisibility; no code in this class
     * assigns it, so it holds false.
     */
    private boolean showByDefault;
    /**
     * When true, position 1 rather than 0 counts as the first item for the leading edge offset.
     */
    private boolean hasHeader;
    private int padding;
    /**
     * Extra leading space on the first item and trailing space on the last item; set equal to
     * padding.
     */
    private int edgeOffset;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Takes the drawable from the theme's listDivider attribute, and the TypedArray is
        // recycled right after.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        // Only the two LinearLayoutManager orientations are accepted, and any other value fails at
        // construction.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }

        this.orientation = orientation;
        hasHeader = true;

        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeOffset = padding;
    }

    private boolean shouldDrawDivider(View child, RecyclerView parent) {
        boolean result = showByDefault;

        RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        if (holder instanceof DividerVisibility) {
            result = ((DividerVisibility)holder).isDividerVisible();
        }

        return result;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int childCount = parent.getAdapter().getItemCount();

        int top = 0;
        int bottom = 0;
        // The leading edge gets edgeOffset on the first item and the trailing edge gets it on the
        // last item; when one item is both, only the leading branch runs. In the horizontal case
        // top and bottom stand for the left and right insets.
        if (position == (hasHeader ? 1 : 0)) {
            top = edgeOffset;
        } else if (position == (parent.getAdapter().getItemCount()-1)) {
            bottom = edgeOffset;
        }

        // Example, vertical, hasHeader true, padding 16, divider height 2: position 1 with a
        // visible divider gets top 16 + 16 = 32, so the final inset top is 2 + 32 = 34. Position 0
        // never gets divider space.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            top = top + padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // The second set replaces the first, leaving divider size plus top as the leading
                // inset and bottom as the trailing inset.
                outRect.set(0, divider.getIntrinsicHeight() + top, 0, bottom);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + top, 0, bottom, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, top, 0, bottom);
            } else {
                outRect.set(top, 0, bottom, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left;
        int right;
        int top;
        int bottom;

        int childCount;
        int i;
        if (orientation == LinearLayoutManager.VERTICAL) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();

            childCount = parent.getChildCount();
            int dividerHeight = divider.getIntrinsicHeight();
            // Starts at index 1, so the first attached child gets no divider, whatever its adapter
            // position.
            for (i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);

                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // Adding 0.5 before the int cast rounds non-negative translations to the
                    // nearest pixel, so the divider follows animated items; it spans dividerHeight
                    // pixels down from the child's top edge less its top margin, across the
                    // parent's inner width.
                    top = (int)(child.getTranslationY() + 0.5f) + child.getTop() - params.topMargin;
                    bottom = top + dividerHeight;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        } else {
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();

            childCount = parent.getChildCount();
            int dividerWidth = divider.getIntrinsicWidth();
            for (i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);

                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    left = (int)(child.getTranslationX() + 0.5f) + child.getLeft() - params.leftMargin;
                    right = left + dividerWidth;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }

    /**
     * Implemented by view holders that decide for themselves whether a divider comes before them.
     */
    public interface DividerVisibility {
        boolean isDividerVisible();
    }
}
