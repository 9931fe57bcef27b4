/*
 * Starts the app's launcher activity under Robolectric the way a launcher intent would, both for
 * the settings tests and for a picture of the first screen. launch finds the activity in the
 * manifest and drives it to the visible state; start draws its window into a bitmap and writes it
 * out as a PNG.
 */
package com.dornerel.vocalpitchmonitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: under Robolectric, the manifest's launcher activity is started as Android starts it,
 * and a picture of its window is written to target/start.png. Run it with
 * mvn -B test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Resolves the launcher activity from the manifest and takes it to the visible state. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // Null when the manifest names no launcher activity for this package, and the next line
        // then throws NullPointerException.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(context, info.activityInfo.name);
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, in that order.
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    @Test
    public void start() throws Exception {
        View window = launch().get().getWindow().getDecorView();
        // The decor view must already have a size; Bitmap.createBitmap throws
        // IllegalArgumentException when the width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must exist, or
        // FileOutputStream throws FileNotFoundException.
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the started app: " + file.getAbsolutePath());
    }
}
