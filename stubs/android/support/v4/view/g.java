// Stand-in for the Android support library: MenuItemCompat under the obfuscated name the callers use.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    /**
     * Collapses the item's action view.
     */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /**
     * Expands the item's action view.
     */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
