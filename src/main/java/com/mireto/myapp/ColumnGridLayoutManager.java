package com.mireto.myapp;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * RecyclerView.LayoutManager implementation which provides similar functionality to {@link android.widget.GridView}.
 *
 * This class is a <b>modified version</b> of a {@link android.support.v7.widget.GridLayoutManager GridLayoutManager} which automatically
 * detects the number of columns in the view depending on the available width. Its aim is to preserve the width of a column as
 * close as possible to a preferred width, when the RecyclerView is laid out.
 *
 * This class is a subclass of {@link android.support.v7.widget.GridLayoutManager GridLayoutManager} so it preserves all of its
 * functionality; the number of columns is recomputed by <code>computeSpanCount()</code> when the LayoutManager is attached to
 * the RecyclerView and once the RecyclerView has been laid out.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Reference to the associated RecyclerView.
     * If it holds null, it means this LayoutManager is not attached to a RecyclerView.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * The current number of columns in the RecyclerView.
     * Updated each time {@link #setSpanCount(int)} is called.
     */
    protected int spanCount;

    /**
     * The number of columns given at construction, from which every recomputation starts.
     */
    protected final int initialSpanCount;

    /**
     * Creates a vertical GridLayoutManager
     *
     * @param context Current context, will be used to access resources.
     * @param spanCount The number of columns in the grid.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        initialSpanCount = spanCount;
    }

    /**
     * This is the key method which differentiates this implementation from its parent class GridLayoutManager.
     *
     * If the RecyclerView has been not yet laid out, it returns the same initialColumnCount but with an added
     * onGlobalLayoutListener (to be able to get the size of the RecyclerView when ready). Once it is laid out,
     * this method will be called again, and this time it can proceed with the real computation.
     *
     * After that, the method computes a "perfect" spanCount: the one that will increment the real spanCount by some
     * predefined values (from 0 to 8) and analyze its resulting width of columns. Among all these possible values,
     * it will send back the one which results in a column's width closer to the preferred grid width divided by
     * initialColumnCount.
     *
     * @param initialColumnCount The starting number of columns.
     * @return The "ideal" number of columns, which will be set as the new number of columns in the RecyclerView.
     */
    protected final int computeSpanCount(int initialColumnCount) {
        // Weak reference: after detach, or if the view has been collected, the count is left
        // unchanged.
        RecyclerView recyclerView = recyclerViewRef.get();

        // If we don't have a reference to the RecyclerView, there's nothing to do
        if (recyclerView == null) {
            return initialColumnCount;
        }

        int viewWidth = recyclerView.getWidth();

        // If it is the first time, the recyclerView has not been yet laid out, so we return the same
        //   column count, but we add an onGlobalLayoutListener to the RecyclerView, in order to later
        //   check back the correct width and be able to make the layout correctly (see GlobalLayoutListener).
        if (viewWidth == 0) {
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return initialColumnCount;
        }

        // Get the desired column width
        Context context = recyclerView.getContext();
        if (ColumnWidthSettings.isEnabled(context)) {
            // Example: a preferred grid width of 1200 with 3 initial columns gives a desired
            // column width of 400.
            int desiredColumnWidth = ColumnWidthSettings.getPreferredGridWidth(context) / initialColumnCount;

            int bestPossibleColumnCount = initialColumnCount;
            int bestColumnWidthDifference = Integer.MAX_VALUE;
            int previousColumnWidthDiff = Integer.MAX_VALUE;
            // Only counts from initialColumnCount up to initialColumnCount + 8 are tried. The
            // result is never smaller than the initial count.
            for (int extraColumns = 0; extraColumns < 9; extraColumns++) {
                int possibleColumnCount = initialColumnCount + extraColumns;
                // Example: with a width of 1080, 3 columns gives 360 (a difference of 40 from 400)
                // and 4 gives 270 (a difference of 130). The loop stops there and 3 is returned.
                int realColumnWidth = viewWidth / possibleColumnCount;

                int columnWidthDiff = Math.abs(realColumnWidth - desiredColumnWidth);

                if (columnWidthDiff < bestColumnWidthDifference) {
                    bestColumnWidthDifference = columnWidthDiff;
                    bestPossibleColumnCount = possibleColumnCount;
                } else {
                    // Column width only shrinks as the count grows. Once the difference rises
                    // above the previous one, it cannot improve again, so the search stops.
                    if (columnWidthDiff > previousColumnWidthDiff) {
                        break;
                    }
                }

                // This holds the previous candidate's difference, not the best one, so the stop
                // test compares neighbouring counts.
                previousColumnWidthDiff = columnWidthDiff;
            }

            return bestPossibleColumnCount;
        } else {
            return initialColumnCount;
        }
    }

    /**
     * Replacing of the method from GridLayoutManager. The same with it, but also saving a reference to the RecyclerView itself.
     *
     * @param recyclerView
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // Kept weak so that the layout manager does not keep a detached RecyclerView alive.
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Recomputed on every attach from the initial count. If the view is not yet laid out, this
        // only registers the listener.
        setSpanCount(computeSpanCount(initialSpanCount));
    }

    /**
     * Replacing of the method from GridLayoutManager. The same with it, but releasing the reference to the RecyclerView.
     *
     * @param recyclerView
     */
    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Replacing of the method from GridLayoutManager. The same with it, but also updating the columns number.
     *
     * @param spanCount
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Cached as the count that is currently applied.
        this.spanCount = spanCount;
    }

    /**
     * GlobalLayoutListener implementation class.
     *
     * When the RecyclerView is laid out, two things are executed:
     * 1) The onGlobalLayoutListener attached to it is removed, since it is to be used only once as the correct width is known.
     * 2) The real process of computation of the number of columns is called.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;
        private final ViewTreeObserver observer;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
            this.observer = recyclerView.getViewTreeObserver();
        }
        @Override
        public final void onGlobalLayout() {
                // Removed first so the listener fires only once. Otherwise setSpanCount would
                // trigger another layout and a new recomputation each time.
                removeListener(recyclerView);
                GridLayoutManager lm = (GridLayoutManager)recyclerView.getLayoutManager();
                // Starts from the initial count, so repeated runs give the same number of columns
                // for the same width.
                lm.setSpanCount(computeSpanCount(initialSpanCount));
            }

        private void removeListener(View recyclerView) {
            // The observer it was added to; once the view is detached, the view hands out another.
            ViewTreeObserver vto = observer.isAlive() ? observer : recyclerView.getViewTreeObserver();
            // Before Jelly Bean, only the older removeGlobalOnLayoutListener name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                vto.removeGlobalOnLayoutListener(this);
            } else {
                vto.removeOnGlobalLayoutListener(this);
            }
        }
    }


}
