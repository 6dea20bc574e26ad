/*
 * Builds a grid dashboard when the activity is created. onCreate picks the column count from the
 * orientation and spaces the tiles evenly with list padding plus offsets on each tile. It then
 * installs the subclass's adapter and, if ads are enabled, a banner. Every layout and look setting
 * comes from the abstract getters, so a subclass supplies values rather than configuring the
 * RecyclerView itself.
 */
package com.evnotro.sebnemferahsongs;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;

/**
 * A screen of tiles in a grid; the subclass supplies the adapter and the layout settings.
 */
public abstract class DashboardActivity extends AndromoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // R.id.recycler has to be in the layout once super.onCreate returns, because this method
        // sets no content view.
        super.onCreate(savedInstanceState);
        RecyclerView recycler = findViewById(R.id.recycler);
        if (getBackgroundImageEnabled()) {
            recycler.setBackgroundResource(getBackgroundImageDrawableId());
        }
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The minimum is a floor: with a minimum of 2 and a portrait maximum of 3 there are 3
        // columns, and with a maximum of 1 there are still 2.
        int spans = Math.max(getLayoutMinSpans(), landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait());
        recycler.setLayoutManager(new GridLayoutManager(this, spans));
        // Half the spacing on every side of a tile, and on the list, puts the full spacing between tiles.
        final int half = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getDecorationSize(),
                getResources().getDisplayMetrics()) / 2);
        // Example: 8 dp at density 2 is 16 px, so half is 8. Neighbouring tiles get 8 + 8 = 16 px
        // between them, and edge tiles get 8 px of padding plus 8 px of offset.
        recycler.setPadding(half, half, half, half);
        recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(half, half, half, half);
            }
        });
        recycler.setAdapter(createAdapter());
        if (getShowAdsOnDashboard()) {
            AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Delegates to the inherited three-argument overload, passing whether the share action is
        // enabled.
        return onCreateOptionsMenu(getMenuInflater(), menu, isShareActionEnabled());
    }

    protected abstract RecyclerView.Adapter createAdapter();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    protected abstract int getLayoutColumns();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutStyle();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isRootDashboard();

    protected abstract boolean isShareActionEnabled();
}
