package net.obnetec.music.rap.Instrumental;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens: sets the content view, the action bar (title, Up arrow) and the
 * colours of the music controls, and gives the hooks the screens override.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Tells whether the manifest declares a parent screen to navigate up to.
     */
    public static class ParentResolver {

        public ParentResolver() {
        }

        /**
         * Only the manifest's parent declaration decides this; navigationStyle is never consulted.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return activity.getParentActivityIntent() != null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // onOptionsItemSelected checks the same condition, so the Up arrow and its handling
            // stay in step.
            if (isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The subclass has inflated its controls by now.
        int color = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
        // A resolved colour of 0 is passed on as -1, the "none" value of onToolbarSwatchReady; the
        // text colour is always none here.
        onToolbarSwatchReady(color != 0 ? color : -1, -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is consumed only when a parent is reachable; otherwise the click goes on to the
        // framework.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            onNavigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the subclasses once they have inflated their own items into the menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        // Always true; the inflater, menu and flag are not used at this level.
        return true;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Colours of the toolbar, -1 for none.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();
}
