package com.velrorel.dandr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.velrorel.dandr.base.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.time.Duration;

import shopbackend.ShopBackend;

// Starts the app in its host: `mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
// The backend stand-in runs on 127.0.0.1, MainActivity starts under Robolectric, and the first
// screen is written to target/start-screen.png (drawn with native graphics on x86-64, see pom.xml)
// and its texts printed.
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        ShopBackend backend = ShopBackend.start();
        try {
            MainActivity activity = Host.start(backend);
            // the welcome texts fade in over the first seconds
            Host.advance(Duration.ofSeconds(2));
            View window = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Backend stand-in: " + backend.url());
            System.out.println("Screen written to target/start-screen.png; texts on screen:");
            for (String text : Host.texts(window)) {
                System.out.println("  " + text);
            }
        } finally {
            backend.stop();
        }
    }
}
