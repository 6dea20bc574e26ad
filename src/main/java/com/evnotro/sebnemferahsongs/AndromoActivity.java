package com.evnotro.sebnemferahsongs;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;

import java.util.Arrays;

/**
 * Base of every screen: sets the content view, puts the theme's app bar at the top and offers Up
 * to the dashboard.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected View toolbar;
    protected boolean sharedElementTransitions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            // The theme's app_bar_layout goes into the stub at the top of each screen layout.
            ViewStub stub = findViewById(R.id.app_bar_stub);
            stub.setLayoutResource(ThemeUtils.resolveThemeAttr(this, R.attr.app_bar_layout));
            stub.inflate();
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar((Toolbar) toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    // Adds the share action when asked; the share text names the app.
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShareAction) {
        if (addShareAction) {
            MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.share);
            item.setIcon(R.drawable.ic_share_black_24dp);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            startActivity(Dashboard_000.createIntent(this));
            return true;
        }
        if (item.getItemId() == R.id.share) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, AppNames.getAppName(this, -1));
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    // Called with the app bar image's colors (action, background); -1 when a color is missing.
    protected void onToolbarSwatchReady(int action, int background) {
    }

    // Whether the activity's own simple class name is listed among its parent classes.
    private static boolean isListed(AndromoActivity activity) {
        return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getSimpleName());
    }

    public static class ThemeHelper {
        public boolean isReachable(AndromoActivity activity, String style) {
            return isListed(activity);
        }
    }

    public static class NavigationHelper {
        public boolean canNavigateUp(AndromoActivity activity, String style) {
            return isListed(activity);
        }
    }
}
