package com.renvafen.ilbas2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content layout and title, sets up ads where they are
 * enabled, and applies the theme colours once the subclass has built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A value computed once, on first use.
     */
    public static class LazyFlag {
        public boolean initialized;
        public boolean value;
    }

    public abstract String[] getActivityClasses();

    protected abstract String getActionBarTitle();

    protected abstract boolean isAdEnabled();

    protected abstract void applyContentLayout();

    /**
     * Colours the screen's own controls. -1 leaves a colour to the subclass.
     */
    protected void applyThemeColors(int actionBarColor, int colorPrimary) {
    }

    public void setupAds() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyContentLayout();
        setTitle(getActionBarTitle());
        if (isAdEnabled()) {
            setupAds();
        }
    }

    /**
     * Runs after the subclass's onCreate, so the views it inflates are there to be coloured.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        applyThemeColors(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
    }

    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
}
