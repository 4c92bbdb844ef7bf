/*
 * Subscribes a receiver on the app's LocalBroadcastManager that appends each matching intent to
 * the caller's list, for the tests to inspect.
 */
package net.obnetec.music.rap.Instrumental;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

/** Test helper: records the local broadcasts of the given actions, registered as the activities register theirs. */
final class LocalBroadcasts {
    static void record(Context context, final List<Intent> into, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if each category it carries is in the filter, so this admits
        // intents with the default category as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                into.add(intent);
            }
        }, filter);
    }
}
