package com.alromex.songandlrics.wahyudev;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's base screen: lays out the subclass, sets up its toolbar and title, and leads up to a
 * parent screen when one can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds whether one of a screen's parent classes is a screen of this app.
     */
    public static class ParentChecker {

        /**
         * @param theme the look of the screens that count as parents
         */
        public boolean isParentReachable(AndromoActivity activity, String theme) {
            return activity.getParentClass() != null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the screen is laid out with its toolbar color, or -1 for none, and its primary
     * color.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int primaryColor);

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable())
                actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ads load once the screen has been drawn.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    public void onDelayedAdLoad() {
        AdManager.resume();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Finishes filling the options menu of a subclass.
     *
     * @param inflater the inflater the subclass filled it with
     * @param showsAppItems whether the app's own items are added too; this app has none
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showsAppItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = getParentClass();
        if (item.getItemId() == android.R.id.home && parent != null) {
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first of getParentClassNamesArray() that is a screen of this app, or null. */
    private Class<?> getParentClass() {
        for (String name : getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(name);
                if (Activity.class.isAssignableFrom(parent))
                    return parent;
            } catch (ClassNotFoundException e) {
                // Not part of this app
            }
        }
        return null;
    }
}
