/*
 * Shared screen setup on top of AppCompatActivity. onCreate calls the subclass's setContentView
 * hook, then hides or keeps the support action bar and turns on Up when the subclass reports a
 * reachable parent. onPostCreate hands the theme's colorPrimary to onToolbarSwatchReady. Up
 * navigation is resolved by ParentChecker, which walks the subclass's list of parent class names
 * and builds an intent for the first one the package manager knows.
 */
package com.mivorio.dev614087.app1006563;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. The screen sets its layout in the setContentView() hook, which onCreate
 * calls before the action bar is set up, so findViewById works right after super.onCreate.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // isParentReachable is the subclass's answer; onOptionsItemSelected checks it again
            // and still needs ParentChecker to resolve a parent before it navigates.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the screen's onCreate, so its views exist. The swatch is the toolbar's
        // colour; -1 lets the screen take the text colour from the toolbar theme.
        if (isToolbarEnabled()) {
            TypedValue value = new TypedValue();
            if (getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
                onToolbarSwatchReady(value.data, -1);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent parent = ParentChecker.getParentIntent(this);
            if (parent != null) {
                // CLEAR_TOP with SINGLE_TOP brings an existing parent instance in the back stack
                // to the front instead of stacking a new copy, and finish() removes this screen.
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                return true;
            }
        }
        // Home with no resolvable parent, and every other item, falls through to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called at most once per creation, from onPostCreate, and only when the toolbar is enabled
     * and colorPrimary resolves.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * A parent is reachable when getParentClassNamesArray names an activity of this app, other
     * than the screen itself, that the package manager resolves.
     */
    public static class ParentChecker {
        public boolean isReachable(MivorioActivity activity, String style) {
            return getParentIntent(activity) != null;
        }

        static Intent getParentIntent(MivorioActivity activity) {
            for (String className : activity.getParentClassNamesArray()) {
                // The screen's own class is skipped, so listing it does not make a screen its own
                // parent.
                if (!className.equals(activity.getClass().getName())) {
                    ComponentName parent = new ComponentName(activity, className);
                    try {
                        // getActivityInfo serves only as an existence test. A name not declared in
                        // this app throws, the next name is tried, and the first declared one
                        // wins.
                        activity.getPackageManager().getActivityInfo(parent, 0);
                        return new Intent().setComponent(parent);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                }
            }
            // Null when the array is empty or no name resolves; the Up handler then defers to the
            // default handling.
            return null;
        }
    }
}
