/*
 * Launches the launcher activity under Robolectric with native graphics on a 360x640 dp xhdpi
 * screen, while the web host serves files from stubs/content. It then draws the activity's decor
 * view into a bitmap and writes it as a PNG. The package manager supplies the launcher, so the
 * activity pictured is whichever one the manifest marks as launcher. Nothing is asserted: the
 * output is the file and the printed path.
 */
package com.mivavex.radio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import webhost.WebHostStandIn;

/**
 * The start: Robolectric, the app's host here, opens the activity that the manifest names as
 * launcher, with the web hosts' stand-in serving the app, and saves a picture of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        // Started before the activity is built, so fetches made during setup can reach it.
        WebHostStandIn.start(new File("stubs/content"));
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible, so the decor view is laid
        // out and has a real size when it is read.
        View screen = Robolectric.buildActivity(launcher, launch).setup().get().getWindow().getDecorView();
        // At xhdpi (2 px per dp) the configured screen gives a bitmap of about 720 by 1280 pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file.getAbsolutePath());
    }
}
