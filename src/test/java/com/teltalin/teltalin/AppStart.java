package com.teltalin.teltalin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (not a test: run it with -Dtest=AppStart). Robolectric creates the real
 * TeltaLin_App and MainActivity from the manifest; the window is shown at once (the songbook's splash), then the
 * main looper runs for a few seconds. Each time the texts of the visible views are printed and the window is
 * written to target/screenshots/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {
    @Test
    public void run() throws Exception {
        setDeviceId(System.getProperty("device.id", "a1b2c3d4e5f60718"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        show("splash");
        long seconds = Long.getLong("start.seconds", 6);
        for (int i = 0; i < seconds * 10; i++) {
            idle(100);
            Thread.sleep(100);
        }
        show("start");
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("Dialog texts: " + texts(dialog.getWindow().getDecorView()));
    }

    private void show(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("Visible texts (" + name + "): " + texts(root));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("build.dir", "target"), "screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
