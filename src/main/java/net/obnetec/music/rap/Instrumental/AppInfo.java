package net.obnetec.music.rap.Instrumental;

import android.content.Context;

/**
 * The application code and the store text that names the app in shared texts.
 */
public final class AppInfo {

    public static int getAppId(Context context) {
        return 0;
    }

    public static String getAppName(Context context, int appId) {
        return context.getString(R.string.app_name)
                + " https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }
}
