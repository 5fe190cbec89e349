/*
 * Runs the full startup against the local server as a test and saves a PNG of each screen reached,
 * named after its activity class, under target/screens.
 */
package com.zenritec.rave.ife;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The start command: runs the app from its launcher against the stand-in server, through the
 * startup, and saves a PNG of each screen it reaches (target/screens/<activity>.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws IOException {
        // The main screen is saved twice: when first reached inside launch(), then after it has
        // settled, overwriting the first image.
        save(StandIn.launch(StartApp::save));
    }

    private static void save(Activity activity) {
        View view = activity.getWindow().getDecorView();
        // Sizes are raised to at least 1 pixel, as a bitmap cannot be made with zero width or
        // height, e.g. for a view not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens", activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println("screen: " + activity.getClass().getSimpleName() + " -> " + file);
    }
}
