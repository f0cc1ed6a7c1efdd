package com.elnovia.mar345;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import eu.hansolo.enzo.Lcd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;

/**
 * The start: the detector's stand-in server and MainActivity in Robolectric, with the settings pointed
 * at it as a user would set them. Prints what the screen shows as it changes for -Dseconds (default 20),
 * then saves the screen as target/screen.png. -Dswipes=N presses the swipe button N times first.
 * Run: mvn -B test -Dtest=StartApp -Dseconds=20
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartApp {

    @Test
    public void run() throws Exception {
        // A seconds value that is not a number throws NumberFormatException before anything
        // starts.
        int seconds = Integer.parseInt(System.getProperty("seconds", "20"));
        Detector detector = new Detector(System.getProperty("type", "345"));
        detector.pointAppHere("admin", "mar345");
        Detector.prefs().edit().putString("interval_key", "1000").putBoolean("image_key", true)
                .putString("webcam_host_key", "127.0.0.1").putString("webcam_port_key", "" + detector.webcamPort).commit();
        System.out.println("Stand-in server on port " + detector.port + ", webcam on " + detector.webcamPort);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Integer.getInteger gives 0 when -Dswipes is absent or not a number, and then no swipe is
        // made.
        for (int i = 0; i < Integer.getInteger("swipes", 0); i++)
            activity.findViewById(R.id.swipeRight).performClick();
        long start = Instant.now().toEpochMilli();     // real time: Robolectric runs System's clock
        String last = "";
        int toasts = 0;
        int requests = 0;
        // Multiplying by 1000L keeps the product a long, so a large seconds value cannot overflow
        // int.
        while (Instant.now().toEpochMilli() - start < seconds * 1000L) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            double time = (Instant.now().toEpochMilli() - start) / 1e3;
            // Only the latest toast text is available, so if two toasts appear within one step
            // only the second is printed.
            if (ShadowToast.shownToastCount() > toasts)
                System.out.printf(Locale.US, "[%5.1f s] toast: %s%n", time, ShadowToast.getTextOfLatestToast());
            toasts = ShadowToast.shownToastCount();
            // requests keeps its place across steps, so each logged request is printed once, and
            // status polls are left out so that they do not fill the output.
            for (; requests < detector.log.size(); requests++)
                if (!detector.log.get(requests).equals("GET /stat"))
                    System.out.printf(Locale.US, "[%5.1f s] server: %s%n", time, detector.log.get(requests));
            String screen = String.format(Locale.US, "title: %s | page: %s | PHI %.3f DISTANCE %.3f IC1 %.2f | shutter %s",
                    activity.getActionBar().getTitle(),
                    ((TextView) activity.findViewById(R.id.ptitle)).getText(),
                    ((Lcd) activity.findViewById(R.id.Stsphi)).getValue(), ((Lcd) activity.findViewById(R.id.Stsdist)).getValue(),
                    ((Lcd) activity.findViewById(R.id.Stsic1)).getValue(),
                    ((ToggleButton) activity.findViewById(R.id.Shutter)).isChecked() ? "OPEN" : "CLOSED");
            // The summary is printed only when it differs from the last one.
            if (!screen.equals(last))
                System.out.printf(Locale.US, "[%5.1f s] %s%n", time, screen);
            last = screen;
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, and createBitmap throws if either
        // side is 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved the screen as target/screen.png");
        detector.stop();
    }
}
