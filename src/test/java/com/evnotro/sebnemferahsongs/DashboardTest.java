package com.evnotro.sebnemferahsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnotro.sebnemferahsongs.databinding.AudiosBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private final Application app = RuntimeEnvironment.getApplication();

    // The launcher as the host finds it: resolved through the package manager, started and laid out.
    private Dashboard_000 launch() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        launch.setClassName(app, found.get(0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        return (Dashboard_000) activity;
    }

    private static boolean showsUp(AppCompatActivity activity) {
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    // Job 1, 2, 4: the launcher shows its titled toolbar and a grid of tiles; tapping the first opens
    // the activity named first in activity_000_classes, at once since the interstitial has no ad.
    @Test
    public void launcherShowsTilesAndFirstTileOpensAudio() throws Exception {
        Dashboard_000 dashboard = launch();
        assertEquals(app.getString(R.string.Dashboard_000_activity_title),
                ((Toolbar) dashboard.findViewById(R.id.toolbar)).getTitle().toString());

        RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
        String[] titles = app.getResources().getStringArray(R.array.activity_000_titles);
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        assertEquals(titles.length, recycler.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            AudiosBinding binding = (AudiosBinding)
                    ((ItemViewHolder) recycler.getChildViewHolder(recycler.getChildAt(i))).binding;
            assertEquals(titles[i], binding.itemTitle.getText().toString());
        }
        // Portrait: the larger of the minimum spans and the portrait maximum.
        assertEquals(4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        // 4 dp spacing: half on the list's padding (density 1 here).
        assertEquals(2, recycler.getPaddingLeft());
        assertEquals(1, recycler.getItemDecorationCount());

        assertNull(shadowOf(app).getNextStartedActivity());
        recycler.getChildAt(0).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(app.getPackageName() + ".Audio298702", started.getComponent().getClassName());
    }

    // A fitted image in a vertical scroller (unspecified height) fills the width at the image's ratio;
    // a reference id that no ancestor has ends the walk at the window root.
    @Test
    public void fittedImageFillsWidthInScrollerWithoutReferenceAncestor() throws Exception {
        Dashboard_000 dashboard = launch();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, "matchWidth|matchHeight")
                .addAttribute(R.attr.referenceView, "@id/item_title")
                .addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView image = new AspectRatioImageView(dashboard, attrs);
        image.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        ((ViewGroup) dashboard.findViewById(R.id.contentAdLayout)).addView(image);
        image.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(400, image.getMeasuredWidth());
        assertEquals(200, image.getMeasuredHeight());
    }

    // Landscape takes its own maximum of spans.
    @Test
    @Config(qualifiers = "land")
    public void gridTakesLandscapeSpansInLandscape() throws Exception {
        RecyclerView recycler = (RecyclerView) launch().findViewById(R.id.recycler);
        assertEquals(5, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
    }

    // A position past activity_000_classes starts nothing.
    @Test
    public void tapPastClassesArrayStartsNothing() throws Exception {
        Dashboard_000 dashboard = launch();
        RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
        View tile = recycler.getChildAt(0);
        int past = app.getResources().getStringArray(R.array.activity_000_classes).length;
        dashboard.onItemClick(tile, past, 0, ((ItemViewHolder) recycler.getChildViewHolder(tile)).binding);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // Up is offered only by an activity listed in its parent's classes (not the root dashboard), and
    // Up goes back to the dashboard, clearing what lies above it.
    @Test
    public void upShownForListedActivityAndReturnsToDashboard() throws Exception {
        assertFalse(showsUp(launch()));

        Audio298702 audio = Robolectric.buildActivity(Audio298702.class).setup().get();
        assertTrue(showsUp(audio));
        assertTrue(audio.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(app).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    // The dashboard's share action sends a plain text naming the app.
    @Test
    public void shareSendsAppName() throws Exception {
        Dashboard_000 dashboard = launch();
        Toolbar toolbar = (Toolbar) dashboard.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.share));
        assertTrue(dashboard.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.share)));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(app.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
