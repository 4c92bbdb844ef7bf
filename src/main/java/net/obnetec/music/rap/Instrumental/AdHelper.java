package net.obnetec.music.rap.Instrumental;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the ad service: it shows no ads, it only empties and hides the ad container.
 */
public final class AdHelper {

    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
