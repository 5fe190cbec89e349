package com.zenritec.rave.ife;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.activity.LaunchActivity;
import com.zenritec.rave.ife.activity.LoginActivity;
import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.activity.TermsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command: runs the app from its launcher against the stand-in server, through the
 * startup, and saves a PNG of each screen it reaches (target/screens/<activity>.png). On the terms
 * screen it taps "agree", as a first-time user does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws IOException {
        StandIn.configure(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        while (!(activity instanceof MainActivity)) {
            activity = StandIn.next(activity).get();
            save(activity);
            if (activity instanceof TermsActivity) {
                activity.findViewById(R.id.ra_terms_agree_button).performClick();
            } else if (activity instanceof LoginActivity) {
                activity.findViewById(R.id.ra_login_button).performClick();
            }
        }
        StandIn.settle(3000);
        save(activity);
    }

    private static void save(Activity activity) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens", activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + activity.getClass().getSimpleName() + " -> " + file);
    }
}
