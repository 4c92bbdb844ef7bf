// Stand-in for the Android support library (android.support.v7.widget.GridLayoutManager):
// the stand-in RecyclerView lays out one item per row whatever the span count.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        setSpanCount(spanCount);
    }

    /**
     * Counts below 1 are accepted here; the support library throws on them.
     */
    public void setSpanCount(int spanCount) {
        // one column whatever the count (see the class comment)
    }
}
