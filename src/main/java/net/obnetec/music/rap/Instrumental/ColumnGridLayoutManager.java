/*
 * A GridLayoutManager that, on tablets, replaces the requested span count with the count, from the
 * request up to eight more, whose column width best matches a reference width divided by the
 * request. On other devices the request is used as is. setSpanCount stores the request in
 * spanCount, while the computed count goes straight to the superclass, so each recomputation
 * starts from the request. The count is computed when the manager is attached to a RecyclerView,
 * and again after the next layout if the view had no width yet.
 */
package net.obnetec.music.rap.Instrumental;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the manager does not keep the view alive. It is cleared on detach, after which
     * computeSpanCount returns the request unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef
            = new WeakReference<>(null);

    protected int spanCount;

        public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener requires API 16
            if (Build.VERSION.SDK_INT < 16) {
                // The listener removes itself before recomputing, so it runs once. If the width is
                // still 0, computeSpanCount registers a new one.
                recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }
            // Calls super directly so the computed value does not overwrite the requested
            // spanCount.
            ColumnGridLayoutManager.super
                    .setSpanCount(computeSpanCount(spanCount));
        }
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        final int recyclerWidth = recyclerView.getWidth();
        if (recyclerWidth == 0) {
            // The view is not laid out yet: recompute once it has a width
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return spanCount;
        }
        final Context context = recyclerView.getContext();
        final boolean isTablet = ThemeAttrs.isTablet(context);
        if (isTablet) {
            // Example: a reference width of 1200 and a request of 3 give a target of 400. In a
            // 1600-wide view, 3 columns are 533 wide (off by 133) and 4 are 400 (off by 0). 5
            // columns are 320 (off by 80, which is worse than and larger than the last
            // difference), so the loop stops and returns 4.
            int minDiff = Integer.MAX_VALUE;
            int optimalSpanCount = spanCount;
            int lastDiff = Integer.MAX_VALUE;

            // Target column width for the given span count
            final int itemWidth = ThemeAttrs.getReferenceWidth(context) / spanCount;

            // Try up to 9 span counts starting from the given one and keep the one
            // whose column width is closest to the target width
            for (int i = 0; i < 9; i++) {
                int currentSpanCount = spanCount + i;
                int columnWidth = recyclerWidth / currentSpanCount;
                int currentDiff = Math.abs(columnWidth - itemWidth);

                if (currentDiff < minDiff) {
                    minDiff = currentDiff;
                    optimalSpanCount = currentSpanCount;
                } else {
                    // The search stops as soon as a difference that did not improve is also larger
                    // than the previous one.
                    if (currentDiff > lastDiff) break;
                }
                lastDiff = currentDiff;
            }

            return optimalSpanCount;
        }
        else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        // Reference view
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // Set span count
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The request is kept so later recomputations, on attach or after layout, start from it.
        this.spanCount = spanCount;
    }
}
