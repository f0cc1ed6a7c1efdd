package com.elnovia.mar345;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The detector's stand-in server, started as the README starts it, and what it logs */
class Detector {
    /**
     * Both ports are known free only when chosen. The server binds them itself.
     */
    int port;
    int webcamPort;
    final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private Process process;
    private BufferedReader out;

    Detector(String type) throws Exception {
        Rest.setToken("");          // the app keeps its link in static fields: each test starts unconnected
        Rest.setDisconnected();
        for (int tries = 1; ; tries++) {    // another socket can take a chosen port before the server binds it: choose again
            port = freePort();
            webcamPort = freePort();
            process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/Mar345Server.java",
                    "" + port, "" + webcamPort, type).redirectErrorStream(true).start();
            out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String first = out.readLine();
            // The first line must say the server is listening. Anything else, or end of output,
            // counts as a failed start.
            if (first != null && first.contains("listening"))
                break;
            process.destroy();
            if (tries == 3)
                throw new IllegalStateException("stand-in server did not start: " + first);
        }
        // Every later output line is kept, so tests can ask which requests arrived.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; )
                    log.add(line);
            } catch (Exception e) {
                log.add("closed");
            }
        });
        // Daemon, so a reader blocked on a dead server never holds the JVM open.
        reader.setDaemon(true);
        reader.start();
    }

    /** Points the app's settings at this server, as a user would set them */
    void pointAppHere(String user, String password) {
        prefs().edit().putString("hostname_key", "127.0.0.1").putString("port_key", "" + port)
                .putString("user_key", user).putString("password_key", password)
                .putString("interval_key", "250").commit();
    }

    /**
     * True if any logged line starts with the request, so a prefix such as GET /cmd/ matches every
     * command.
     */
    boolean received(String request) {
        // Iterating a synchronized list needs its lock held by hand.
        synchronized (log) {
            for (String line : log)
                if (line.startsWith(request))
                    return true;
        }
        return false;
    }

    void stop() throws Exception {
        process.destroy();
        process.waitFor();
        Rest.setDisconnected();
        Thread.sleep(600);      // the status thread sees the lost link and ends
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, its clock in step, until the condition holds or 15 s have passed */
    static boolean waitFor(BooleanSupplier condition) {
        Instant deadline = Instant.now().plusSeconds(15);       // real time: Robolectric runs System's clock
        while (Instant.now().isBefore(deadline)) {
            // Moves the looper's clock on 20 ms, then sleeps 20 ms of real time so the server and
            // background threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        // One last check after the deadline.
        return condition.getAsBoolean();
    }
}
