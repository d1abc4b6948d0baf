/*
 * Stand-in for the support library's GridLayoutManager, which no registry here serves: holds the
 * number of columns that the RecyclerView stand-in lays its items out in.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {

    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        // No check for a count below 1, which the support library rejects.
        this.spanCount = spanCount;
        requestLayout();
    }

    public int getSpanCount() {
        return spanCount;
    }
}
