package com.telsatia.cakecraze;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (run with: mvn test -Dtest=AppStart). The stand-in platform
 * server is started and the app pointed at it; MainActivity is launched from the manifest's
 * launcher entry, the logo video plays to its end and the game activity comes up with the AIR
 * stand-in. Prints the activity on top and writes a PNG of its window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            Activity top = driver.launchGame();
            System.out.println("Activity on top: " + top.getClass().getName()
                    + " (bridge port " + driver.bridgePort() + ", server " + driver.server.getBaseUrl() + ")");
            View window = top.getWindow().getDecorView();
            // Each side is at least 1 because Bitmap.createBitmap throws for a width or height of
            // 0, as a window that was never laid out would give.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            // Real pixels depend on the NATIVE graphics mode set on the class; Robolectric's
            // legacy mode draws nothing.
            window.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and FileOutputStream fails if target
            // does not exist there.
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png.getPath());
        }
    }
}
