/*
 * Grid layout manager that picks its column count from the measured RecyclerView width whenever it
 * is attached to a window. If the view has no width yet, it registers a one-shot global layout
 * listener that recomputes the count after layout. The stored spanCount field feeds each
 * recomputation, and the override of setSpanCount keeps that field in step with the superclass.
 */
package com.soltazo.alkahf;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Points at the attached RecyclerView only between attach and detach, and holds null
     * otherwise, so computeSpanCount then returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView;
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerView = new WeakReference<>(null);
    }

    /**
     * Tries initialSpanCount through initialSpanCount + 8 columns and keeps the count whose column
     * width is closest to the reference width divided by the stored spanCount.
     */
    protected final int computeSpanCount(int initialSpanCount) {
        int spanCount = initialSpanCount;
        RecyclerView recycler = recyclerView.get();

        if (recycler != null) {
            // A zero width means layout has not happened yet, so the choice is deferred to the
            // listener and the initial count is returned for now.
            if (recycler.getWidth() == 0) {
                ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ColumnLayoutListener(recycler);
                recycler.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            } else {
                Context context = recycler.getContext();

                if (DisplayHelper.usesAdaptiveColumns(context)) {
                    int availableWidth = recycler.getWidth();
                    int requiredItemWidth = DisplayHelper.getReferenceWidth(context) / spanCount;
                    int spread = Integer.MAX_VALUE;
                    int previousSpread = Integer.MAX_VALUE;

                    // Example with width 1000, reference 600 and spanCount 2 (target 300): 2
                    // columns give a gap of 200, 3 give 33, and 4 give 50, so the loop stops with
                    // 3.
                    for (int index = 0; index < 9; index++) {
                        int numberOfColumns = initialSpanCount + index;
                        int dividedAvailableWidth = availableWidth / numberOfColumns;
                        int effectiveSpread = Math.abs(dividedAvailableWidth - requiredItemWidth);
                        int effectiveSpreadDelta = (effectiveSpread - previousSpread);

                        if (effectiveSpread < spread) {
                            spanCount = numberOfColumns;
                            spread = effectiveSpread;
                        } else if (effectiveSpreadDelta > 0) {
                            // Stop at first sign of an increase (local minimum)
                            break;
                        }

                        previousSpread = effectiveSpread;
                    }
                }
            }
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<>(recyclerView);
        // Recomputes from the count that was set last, now that a view exists to measure.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Holds a strong reference to its RecyclerView until it fires once.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Unregisters itself first so that later layout passes do not recompute again.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // The result is applied through the view's current layout manager, which must be a
            // GridLayoutManager for this cast to succeed.
            GridLayoutManager gridLayoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(computeSpanCount(spanCount));
        }

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
    }
}
