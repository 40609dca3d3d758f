/*
 * Robolectric tests that build the app's custom views inside a real Activity and check what each
 * one does. The tests cover how a list behaves on detach, how an image view picks its measured
 * size, when a sliding panel hides, how much space a divider decoration leaves per row, and which
 * decode format Glide uses. Holder and Adapter supply the rows for both list tests. Each test gets
 * its own activity from the field initializer, because JUnit creates a new instance of the test
 * class for every test method.
 */
package com.mivorio.dev681525.app832862;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The small views and Glide's configuration, each in the app as a layout or Glide loads it. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /** A row holder that says whether its divider shows. */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerVisibility {
        /**
         * Fixed when the holder is built and returned by isDividerVisible, which is how the
         * decoration learns whether this row gets a divider.
         */
        final boolean divider;

        Holder(View view, boolean divider) {
            super(view);
            this.divider = divider;
        }

        @Override
        public boolean isDividerVisible() {
            return divider;
        }
    }

    /** Rows 10 px high; every row but the third shows a divider. */
    static class Adapter extends RecyclerView.Adapter<Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = new View(parent.getContext());
            // A fixed height of 10 px lets all four rows (40 px) fit inside the 500 px list, so
            // child index and adapter position stay the same.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
            // View type 0 shows a divider; only position 2 has type 1, so it is the single row
            // that hides its divider.
            return new Holder(view, viewType == 0);
        }

        @Override
        public int getItemViewType(int position) {
            // Splits rows by type so that onCreateViewHolder can give position 2 a holder with the
            // divider turned off.
            return position == 2 ? 1 : 0;
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
        }

        @Override
        public int getItemCount() {
            // Four rows give a first row, a last row, a hidden row and an ordinary row for the
            // offset assertions.
            return 4;
        }
    }

    /**
     * setup() drives the activity through create, start and resume, so views added to it are
     * attached to a window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(new Adapter());
        root.addView(list);

        // Removing the view detaches it from the window; adding it first is what makes a detach
        // happen at all.
        root.removeView(list);

        assertNull(list.getAdapter());
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawableToTheAllowedSize() {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(400);

        AspectRatioImageView byWidth = aspectView("width", drawable);
        // The width is exactly 300 and the image is 600 by 400, so the height is 300 * 400 / 600 =
        // 200.
        byWidth.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(200, byWidth.getMeasuredHeight());

        AspectRatioImageView byBoth = aspectView("width|height", drawable);
        // At full width (300) the image would be 200 tall, which exceeds the 100 allowed. The
        // height is limited to 100 and the width becomes 100 * 600 / 400 = 150.
        byBoth.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
        assertEquals(150, byBoth.getMeasuredWidth());
        assertEquals(100, byBoth.getMeasuredHeight());

        // In a window, the reference ancestor limits the width; with no such ancestor the specs do.
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.recycler);
        AspectRatioImageView limited = aspectView("width", drawable);
        reference.addView(limited);
        AspectRatioImageView alone = aspectView("width", drawable);
        FrameLayout root = new FrameLayout(activity);
        // The reference ancestor is 400 px wide, and widthRatio 0.5 gives 200 px. The height is
        // then 200 * 400 / 600 = 133.3, truncated to 133.
        root.addView(reference, new FrameLayout.LayoutParams(400, 1000));
        root.addView(alone);
        activity.setContentView(root);
        limited.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(133, limited.getMeasuredHeight());
        // This view is not under the reference id, so the exact 300 px spec sets the width and the
        // height stays at 200.
        alone.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(200, alone.getMeasuredHeight());
    }

    private AspectRatioImageView aspectView(String mode, ShapeDrawable drawable) {
        // referenceView names the same id that is set on the reference layout above.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, mode)
                .addAttribute(R.attr.referenceView, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setAdjustViewBounds(false);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void slidingPanelHidesWhenItsAnimationEnds() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.slideDuration, "500").build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);

        // Calls the listener directly, with no animation running, so only its end handling is
        // exercised.
        panel.hideListener.onAnimationEnd(null);

        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void dividerDecorationOffsetsRowsThatShowADivider() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new Adapter());
        activity.setContentView(list);
        // Measuring and laying out makes the list create its child views; without this, getChildAt
        // would return null in offsets.
        list.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 500);
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        // The expected sizes are read from the same resources and theme the decoration uses, so no
        // pixel values are hard-coded.
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        int divider = activity.obtainStyledAttributes(new int[] {android.R.attr.listDivider})
                .getDrawable(0).getIntrinsicHeight();

        // Position 0 is treated as the header and gets no offset on any side.
        assertEquals(new Rect(0, 0, 0, 0), offsets(decoration, list, 0));
        // The first row after the header: edge offset, padding and the divider.
        assertEquals(new Rect(0, divider + 2 * padding, 0, 0), offsets(decoration, list, 1));
        // A row whose holder hides its divider gets no space.
        assertEquals(new Rect(0, 0, 0, 0), offsets(decoration, list, 2));
        // The last row: the divider and padding above, the edge offset below.
        assertEquals(new Rect(0, divider + padding, 0, padding), offsets(decoration, list, 3));
    }

    private static Rect offsets(SelectiveDividerItemDecoration decoration, RecyclerView list, int position) {
        Rect rect = new Rect();
        // A fresh State is passed on each call, and the child index can stand for the adapter
        // position because no rows scroll out of view.
        decoration.getItemOffsets(rect, list.getChildAt(position), list, new RecyclerView.State());
        return rect;
    }

    @Test
    public void glideBuiltInTheAppDecodesArgb8888() throws Exception {
        // The first call to Glide.get builds the singleton from the app's Glide configuration.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The format is held in a private field, so the test reads it through reflection.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);

        assertSame(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
