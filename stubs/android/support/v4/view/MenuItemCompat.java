// Stand-in for the Android support library: android.support.v4.view.MenuItemCompat, only the members the app calls.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }
}
