/*
 * Launches the app as a launcher would and dumps its first screen. It queries the package manager
 * for a MAIN/LAUNCHER activity of this package and builds that activity with the launch intent. It
 * then lets background work settle, lays the window out at 480 by 800, prints the visible toolbar
 * titles and texts, and writes the drawing to a PNG. The test makes no assertions; its output is
 * the printed lines and the image.
 */
package com.evnotro.sebnemferahsongs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app the way its host does: the launcher activity is resolved from the manifest through
 * the package manager, started, its screen printed and drawn to target/screen.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Limiting the query to the app's own package keeps other launchers out of the result. The
        // first match is taken.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<android.content.pm.ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        ActivityInfo info = found.get(0).activityInfo;
        // Sets the component explicitly so that the started activity receives the same intent a
        // launcher would send.
        launch.setClassName(info.packageName, info.name);
        // Loads the class by its manifest name, so whichever activity the manifest marks as
        // launcher is the one started.
        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch)
                .setup().get();
        // Glide decodes the tile images on its own threads and hands them to the main looper.
        for (int i = 0; i < 40; i++) {
            // Forty rounds of ServiceHost.run with 50 ms pauses give roughly two seconds for work
            // done on other threads to reach the main looper and update the views.
            ServiceHost.get().run();
            Thread.sleep(50);
        }
        View decor = activity.getWindow().getDecorView();
        // EXACTLY specs fix the root at 480 by 800, the size of the bitmap below. This way layout
        // and drawing cover the same area.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        System.out.println("Started " + info.name);
        print(decor);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect on the image.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    /**
     * Walks the view tree depth-first in child order. A view that is not VISIBLE is skipped
     * together with its whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Toolbar) {
            System.out.println("Toolbar: " + ((Toolbar) view).getTitle());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
