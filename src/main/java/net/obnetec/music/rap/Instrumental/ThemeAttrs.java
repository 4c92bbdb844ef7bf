package net.obnetec.music.rap.Instrumental;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and style ids from the current theme, and the screen metrics the column grid needs.
 */
public final class ThemeAttrs {

    /**
     * The colour the attribute gives, or 0.
     */
    public static int resolveColor(Context ctx, int attr) {
        return color(ctx, attr, 0);
    }

    /**
     * The resource id the attribute points to, or 0.
     */
    public static int resolveResourceId(Context ctx, int attr) {
        TypedArray a = ctx.obtainStyledAttributes(new int[] { attr });
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    public static Context obtainStyle(Context ctx, int styleResId) {
        return new ContextThemeWrapper(ctx, styleResId);
    }

    public static int primaryTextColor(Context styled) {
        return color(styled, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    public static int secondaryTextColor(Context styled, int fallback) {
        return color(styled, android.R.attr.textColorSecondary, fallback);
    }

    public static boolean isTablet(Context ctx) {
        return ctx.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Width in px of the phone screen (360dp) the nominal span counts are meant for.
     */
    public static int getReferenceWidth(Context ctx) {
        return Math.round(360 * ctx.getResources().getDisplayMetrics().density);
    }

    private static int color(Context ctx, int attr, int fallback) {
        TypedArray a = ctx.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
