// Stand-in for the Android support library (android.support.v4.app.FragmentActivity):
// an Activity that hands the retained non-configuration object to onRetainCustomNonConfigurationInstance().
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
