package com.calvonia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): the program from the launcher on, against the backend stand-in. It
 * prints each screen it reaches and, where the machine can draw (Robolectric's native graphics),
 * writes a PNG of the last one to target/last-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartProgram {

    @Test
    public void start() throws Exception {
        RunningApp app = RunningApp.start();
        System.out.println("backend stand-in: " + app.server.url());
        app.onScreen = activity -> System.out.println("screen: " + RunningApp.screen(activity));
        app.launch();
        Activity last = app.runUntil(() -> false, 8000);
        System.out.println("last screen: " + RunningApp.screen(last));
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            View decor = last.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/last-screen.png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + png.getAbsolutePath());
        } else {
            System.out.println("picture: none (this machine has no native graphics for Robolectric)");
        }
    }
}
