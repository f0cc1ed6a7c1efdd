/*
 * Opens the HTTP URL passed to execute on a background thread and keeps it only when the response
 * is multipart/x-mixed-replace. On success it sets connected and, on the UI thread, passes the
 * buffered stream to the view registered with setView, starts playback and reports "WEBCAM_OK". A
 * wrong content type reports "WEBCAM_MJPEG" and a failed connection reports "WEBCAM_ERROR", both
 * through progress updates. The view, the host and the connected flag are static and shared by all
 * instances.
 */
package com.elnovia.mar345;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Connects to the webcam's MJPEG stream and hands it to the MjpegView
 */
public class Webcam extends AsyncTask<String, String, InputStream> {
    private static String LOGITAG = "WEBCAM";

    public AsyncResponse delegate = null;
    private static MjpegView view = null;
    private static String host = "";
    private static boolean connected = false;

    public static void setView(MjpegView v) { view = v; }

    public static void setHost(String h) { host = h; }

    public static String getHost() { return host; }

    public static boolean isConnected() { return connected; }

    @Override
    protected InputStream doInBackground(String... url) {
        try {
            // Only the first argument is used. The read timeout also covers reads made later by
            // the playback thread.
            HttpURLConnection conn = (HttpURLConnection) new URL(url[0]).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.connect();
            String type = conn.getContentType();
            Log.d(LOGITAG, "Stream " + url[0] + " type=" + type);
            // A missing content type counts as not MJPEG.
            if (type == null || !type.startsWith("multipart/x-mixed-replace")) {
                conn.disconnect();
                connected = false;
                publishProgress("WEBCAM_MJPEG");
                return null;
            }
            connected = true;
            return new BufferedInputStream(conn.getInputStream());
        } catch (Exception e) {
            Log.d(LOGITAG, "Cannot connect to " + url[0] + ": " + e);
            connected = false;
            publishProgress("WEBCAM_ERROR");
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(String... msg) {
        if (delegate != null)
            delegate.webcamProgress(msg);
    }

    @Override
    protected void onPostExecute(InputStream stream) {
        // Nothing is played when the connection was refused or no view was registered.
        if (stream == null || view == null)
            return;
        // The view gets the same delegate, so its playback errors reach the same receiver.
        view.delegate = delegate;
        view.setSource(stream);
        view.startPlayback();
        if (delegate != null)
            delegate.webcamProgress("WEBCAM_OK");
    }
}
