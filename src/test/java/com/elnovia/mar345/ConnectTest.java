/*
 * Robolectric tests of logging in, status polling and status parsing. They run MainActivity
 * against a detector server process, or call Rest directly against a one-off HttpServer. The
 * methods run in name order, so the refused login, whose status thread keeps retrying, runs after
 * the others. @After stops the detector server when one was started, and the HttpServer test stops
 * its own server.
 */
package com.elnovia.mar345;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ToggleButton;

import com.github.mikephil.charting.charts.LineChart;

import eu.hansolo.enzo.Lcd;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

/** A refused login leaves its status thread trying again: such tests come last in a class */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectTest {
    private Detector detector;

    @After
    public void stopDetector() throws Exception {
        if (detector != null)
            detector.stop();
    }

    @Test
    public void adminLogsInAndStatusFollowsTheServer() throws Exception {
        detector = new Detector("345");
        detector.pointAppHere("admin", "mar345");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // waitFor keeps the main looper running until the title shows the authorised
        // administrator, or gives up after 15 seconds.
        assertTrue(Detector.waitFor(() -> "mar345 - Administrator".equals(activity.getActionBar().getTitle())));
        assertTrue(ShadowToast.showedToast("Connected to " + detector.port + " @ 127.0.0.1"));
        assertTrue(detector.received("GET /auth/basic"));

        Lcd dist = activity.findViewById(R.id.Stsdist);
        Lcd ic1 = activity.findViewById(R.id.Stsic1);
        LineChart chart = activity.findViewById(R.id.ic_chart);
        // These values come from repeated status polls at the 250 ms interval set by pointAppHere.
        // More than two chart entries means at least three polls have been read.
        assertTrue(Detector.waitFor(() -> dist.getValue() == 150f && ic1.getValue() > 4f
                && chart.getData().getEntryCount() > 2));
        assertTrue(detector.received("GET /type"));
        assertFalse(((ToggleButton) activity.findViewById(R.id.Shutter)).isChecked());
    }

    @Test
    public void statusLinesEndingInAKeywordAreRead() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);    // a detector that ends lines early
        server.createContext("/", exchange -> {
            // Three of these lines are cut short after their keyword, while "IMAGE# 8" carries a
            // value.
            byte[] lines = "IDLE TASK\nPHI 10.000 XRAY\nDISTANCE\nIMAGE# 8\n".getBytes();
            exchange.sendResponseHeaders(200, lines.length);
            exchange.getResponseBody().write(lines);
            exchange.close();
        });
        server.start();
        Rest.setHost("127.0.0.1");
        // Binding port 0 lets the system choose a port, which is read back here.
        Rest.setPort(server.getAddress().getPort());
        Rest.setPaused(false);
        // A result of 0 means the command succeeded, and parsing the cut-short lines still sets
        // the image number to 8.
        assertEquals(0, Rest.sendcmd("stat"));
        assertEquals(8, Mar345status.getImageNumber());
        server.stop(0);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        detector = new Detector("345");
        detector.pointAppHere("admin", "wrong");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(Detector.waitFor(() -> "mar345 - Wrong user/password".equals(activity.getActionBar().getTitle())));
        assertFalse(Rest.isAuthorized());
        // The distance display stays at 0 because no status was read after the refusal.
        assertEquals(0f, ((Lcd) activity.findViewById(R.id.Stsdist)).getValue(), 0f);
    }
}
