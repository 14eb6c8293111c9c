package com.galmevel.musica;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.galmevel.musica.activities.KSBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.CatalogueServer;

/**
 * The README's start command (mvn -B test -Dtest=AppStart): starts the app as a user does, with the stand-in
 * server on this machine, then prints the main screen's text and saves its screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        CatalogueServer server = AppDriver.startServer();
        try {
            KSBaseActivity main = AppDriver.launchMain();
            // give the catalogue sync its time, as a user looking at the screen would
            AppDriver.waitFor(() -> true);
            // A fixed wait, then one more idle so that whatever the sync posted meanwhile is
            // applied.
            Thread.sleep(3000);
            AppDriver.idle();
            View screen = main.getWindow().getDecorView();
            // An explicit 1080x1920 measure and layout, so the screen fills the bitmap drawn
            // below.
            screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 1080, 1920);
            System.out.println("=== main screen ===");
            System.out.println(AppDriver.visibleText(screen));
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/main-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            // In finally, so the server and the app's player stop even when a step fails.
            server.stop();
        }
    }
}
