package com.gardenex.community;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.gardenex.community.server.CommunityServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start runner, a host stand-in: starts the app as a device does (CommunityApplication, then
 * the launcher activity) under Robolectric with native graphics, against the community server
 * stand-in, and saves a PNG of each screen it shows under target/screens/.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        CommunityServer server = CommunityHost.serve(RuntimeEnvironment.getApplication());
        try {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            for (int step = 0; step < 40; step++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            File screens = new File(System.getProperty("screens.dir", "target/screens"));
            screens.mkdirs();
            save(activity.getWindow().getDecorView(), new File(screens, "01-start.png"));
            int index = 2;
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                save(dialog.getWindow().getDecorView(), new File(screens, String.format("%02d-dialog.png", index++)));
            }
        } finally {
            server.close();
        }
    }

    private static void save(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
