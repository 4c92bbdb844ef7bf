// Stand-in for the Android support library (android.support.v7.widget.LinearLayoutManager):
// scrolls the RecyclerView's vertical list and reports its first completely visible item.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /**
     * Position of the first item wholly inside the visible area, or NO_POSITION.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.firstCompletelyVisibleItem();
    }

    @Override
    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToItem(position);
        }
    }
}
