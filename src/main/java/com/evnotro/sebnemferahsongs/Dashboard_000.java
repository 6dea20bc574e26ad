/*
 * Configures a dashboard screen for DashboardActivity by overriding its layout, grid, analytics
 * and toolbar settings, and opens another activity when an item is clicked. Items are bound as
 * AudiosBinding through a DefaultItemBindingUtils that is created once and shared in a static
 * field. A click's position indexes the activity_000_classes string array, and the class name
 * found there is what Navigator.openActivity receives. When sharedElementTransitions is set, the
 * clicked item's views first get transition names keyed by the item id, before navigation and a
 * reset of ClickGuard's static state.
 */
package com.evnotro.sebnemferahsongs;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnotro.sebnemferahsongs.databinding.AudiosBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemBindingHost, ItemClickListener {

    /**
     * Constant true, so isRootDashboard always returns true and isParentReachable always returns
     * false.
     */
    private static final boolean rootDashboard = true;
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper ();
    /**
     * Static, so after its first creation in getItemBindingUtils one instance serves every
     * Dashboard_000.
     */
    private static DefaultItemBindingUtils itemBindingUtils;
    private boolean firstLaunch = true;
    private boolean pendingRestore = true;

    public static Intent createIntent (Context context) {
        Intent intent = new Intent (context, Dashboard_000.class);
        // FLAG_ACTIVITY_CLEAR_TOP makes Android finish any activities above an existing
        // Dashboard_000 in the task and deliver the intent to that instance, instead of stacking a
        // second copy.
        intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    // This will recursively clean up everything used in the layout.
    private void unbindDrawables (View view) {
        if (view != null) {
            Drawable d = view.getBackground ();
            if (d != null) {
                d.setCallback (null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount (); i++) {
                    unbindDrawables (((ViewGroup) view).getChildAt (i));
                }
                ((ViewGroup) view).removeAllViews ();
            }
        }
    }

    @Override
    protected DashboardAdapter createAdapter () {
        // This activity acts as both the binding host and the click listener for the adapter.
        return new DashboardAdapter (this, this, "16:9");
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString (R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Dashboard";
    }

    @Override
    protected int getBackgroundImageDrawableId () {
        // Android never issues 0 as a resource id, so this names no drawable, matching
        // getBackgroundImageEnabled returning false.
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled () {
        return false;
    }

    public AudiosBinding getBinding (ViewDataBinding binding) {
        // Class.cast throws ClassCastException for a binding of another type and passes null
        // through unchanged.
        return AudiosBinding.class.cast (binding);
    }

    @Override
    public String[] getClassNamesArray (Context context) {
        // Reads the same array as getParentClassNamesArray, but through the resources of the given
        // context rather than this activity.
        return context.getResources ().getStringArray (R.array.activity_000_classes);
    }

    @Override
    protected float getDecorationSize () {
        return 4;
    }

    @Override
    protected int getDecorationType () {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    public Class<AudiosBinding> getItemBindingClass () {
        return AudiosBinding.class;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils () {
        if (itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils ();
        }
        return itemBindingUtils;
    }

    @Override
    protected int getLayoutColumns () {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize () {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize () {
        return 0;
    }

    /**
     * Landscape may use up to 5 spans while portrait is capped at 4, the same number as
     * getLayoutMinSpans.
     */
    @Override
    protected int getLayoutMaxSpansLandscape () {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait () {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize () {
        return 180;
    }

    @Override
    protected int getLayoutMinSpans () {
        return 4;
    }

    @Override
    protected int getLayoutStyle () {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray () {
        return getResources ().getStringArray (R.array.activity_000_classes);
    }

    @Override
    protected boolean getShowAdsOnDashboard () {
        return true;
    }

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    @Override
    protected boolean isHiddenActivity () {
        return false;
    }

    @Override
    protected boolean isParentReachable () {
        // Because isRootDashboard returns true, the && short-circuits and
        // navigationHelper.canNavigateUp is never called here.
        return !isRootDashboard () && navigationHelper.canNavigateUp (this, "material");
    }

    @Override
    protected boolean isRootDashboard () {
        return rootDashboard;
    }

    @Override
    protected boolean isShareActionEnabled () {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setToolbarTitle (R.string.Dashboard_000_activity_title);
    }

    /**
     * itemViewType serves as an index into the classes array. The overload below passes the
     * adapter position here, so position 2 opens classes[2]. With a 3-entry array, position 3
     * fails the bounds check: nothing opens and ClickGuard is left untouched.
     */
    public void onItemClick (View view, int itemViewType, final long id, ViewDataBinding binding) {
        final String[] titles = getResources ().getStringArray (R.array.activity_000_titles);
        final String[] classes = getResources ().getStringArray (R.array.activity_000_classes);
        if (itemViewType < classes.length) {
            boolean isCollapsingToolbarEnabled = false;
            // sharedElementTransitions is inherited; when it is false, the else branch navigates
            // straight away without naming any views.
            if (sharedElementTransitions) {
                // The title's shared element name depends on the app bar layout of the target activity.
                int layoutAttrValue = ThemeUtils.getAttributeResourceId (ThemeUtils.resolveActivityTheme (this, classes [itemViewType]), R.attr.app_bar_layout);
                // Only the two collapsing layouts set the flag. The three standard layouts, and
                // any other value, keep the false default.
                switch (layoutAttrValue) {
                    case R.layout.collapsing_app_bar_with_image:
                        isCollapsingToolbarEnabled = true;
                        break;
                    case R.layout.collapsing_app_bar_no_image:
                        isCollapsingToolbarEnabled = true;
                        break;
                    case R.layout.standard_app_bar_with_image_outside:
                        isCollapsingToolbarEnabled = false;
                        break;
                    case R.layout.standard_app_bar_with_image_inside:
                        isCollapsingToolbarEnabled = false;
                        break;
                    case R.layout.standard_app_bar_no_image:
                        isCollapsingToolbarEnabled = false;
                }

                // Throws ClassCastException if the binding is not an AudiosBinding.
                AudiosBinding itemBinding = (AudiosBinding) binding;
                ConstraintLayout rootLayout = itemBinding.itemRoot;
                if (rootLayout != null) {
                    // Adding the id makes each row's name distinct: the item with id 7 gets
                    // "item_root_7".
                    ViewCompat.setTransitionName(rootLayout, "item_root_" + id);
                }
                // findViewById returns null when the window has no such background view.
                View status = findViewById(android.R.id.statusBarBackground);
                View nav = findViewById(android.R.id.navigationBarBackground);

                // This will hold the shared elements used for the transition of the views.
                List<Pair> result = new ArrayList<>(8);
                TextView titleView = itemBinding.itemTitle;
                if (titleView != null) {
                    ViewCompat.setTransitionName(titleView, "item_title_" + id);
                    // The title is paired with "collapsing_toolbar" for a collapsing target and
                    // with "toolbar" otherwise.
                    if (isCollapsingToolbarEnabled) {
                        result.add (Pair.create (titleView, "collapsing_toolbar"));
                    } else {
                        result.add (Pair.create (titleView, "toolbar"));
                    }
                }
                result.add (Pair.create (status, "android:status:background"));
                result.add (Pair.create (nav, "android:navigation:background"));
                // toolbar is an inherited field.
                result.add (Pair.create (toolbar, "toolbar"));

                String classToLoad = classes[itemViewType];

                final Pair[] transitionsArray = result.toArray (new Pair[result.size ()]);
                // Both branches open the class name taken from the same position.
                Navigator.openActivity(this, classToLoad);
            } else {
                Navigator.openActivity(this, classes [itemViewType]);
            }
            // Runs after either branch, but only for a position that passed the bounds check.
            ClickGuard.active = false;
            ClickGuard.counter = 0;
        }
    }

    @Override
    public void onItemClick (View view, ItemViewHolder holder) {
        // The holder's adapter position becomes the index into the classes array.
        onItemClick (view, holder.getAdapterPosition (), holder.getItemId (), holder.binding);
    }

    @Override
    protected void setContentView () {
        // Selects the vertical material dashboard layout resource.
        setContentView (R.layout.material_dashboard_vertical_main);
    }
}
