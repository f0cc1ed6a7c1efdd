/*
 * Decodes a stream of JPEG frames on a background thread and draws the latest frame. startPlayback
 * takes the stream given to setSource and starts a thread running play. That thread cuts frames
 * out with readFrame, decodes each one and scales it to width by height, then posts it to the UI
 * thread, where onDraw draws it at the top-left corner. stopPlayback only clears the streaming
 * flag, so the loop ends before its next frame and the thread closes the stream. A read or decode
 * error sends "WEBCAM_MJPEG" to the delegate on the UI thread.
 */
package com.elnovia.mar345;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays an MJPEG stream: each JPEG frame is decoded, scaled to the set resolution and drawn
 */
public class MjpegView extends View {
    private static String LOGITAG = "MJPEG";

    public AsyncResponse delegate = null;
    /**
     * Static, so it is shared by every MjpegView. It is cleared by startPlayback and set on the UI
     * thread when a decoded frame is posted.
     */
    private static boolean started = false;
    /**
     * Volatile because the UI thread and the playback thread both write it and the loop in play
     * reads it.
     */
    private volatile boolean streaming = false;
    private InputStream source = null;
    /**
     * Only assigned on the UI thread through post, and read there by onDraw.
     */
    private Bitmap frame = null;
    /**
     * The output size for each scaled frame is 720 by 576 unless setResolution changes it. A
     * change takes effect from the next decoded frame.
     */
    private int width = 720;
    private int height = 576;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Whether a frame has been shown since playback started */
    public static boolean hasStarted() { return started; }

    public boolean isStreaming() { return streaming; }

    public void setResolution(int x, int y) {
        width = x;
        height = y;
    }

    public void setSource(InputStream in) { source = in; }

    /**
     * Does nothing without a source, or while a thread is still streaming, so each view runs at
     * most one playback thread at a time.
     */
    public void startPlayback() {
        if (source == null || streaming)
            return;
        started = false;
        streaming = true;
        // The running thread works on its own reference, so stopPlayback clearing source does not
        // touch a stream that is being read.
        final InputStream in = source;
        new Thread(new Runnable() {
            public void run() {
                play(in);
            }
        }).start();
    }

    /** The stream is closed by the playback thread at its next frame */
    public void stopPlayback() {
        streaming = false;
        source = null;
    }

    public void freeCameraMemory() {
        stopPlayback();
        // onDraw skips recycled bitmaps, so a frame drawn after this point does not use freed
        // memory.
        if (frame != null)
            frame.recycle();
        frame = null;
    }

    private void play(InputStream in) {
        try {
            byte[] jpeg;
            // The flag is checked only between frames, so a stop takes effect once the current
            // readFrame returns. A null frame means the stream has ended.
            while (streaming && (jpeg = readFrame(in)) != null) {
                Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                // An undecodable frame ends playback through the catch block below, the same way a
                // read error does.
                if (bmp == null)
                    throw new IOException("frame is not a JPEG");
                final Bitmap scaled = Bitmap.createScaledBitmap(bmp, width, height, true);
                post(new Runnable() {
                    public void run() {
                        frame = scaled;
                        started = true;
                        invalidate();
                    }
                });
            }
        } catch (Exception e) {
            Log.d(LOGITAG, "Playback stopped: " + e);
            post(new Runnable() {
                public void run() {
                    if (delegate != null)
                        delegate.webcamProgress("WEBCAM_MJPEG");
                }
            });
        } finally {
            // Reset even after an error, so a later startPlayback can start a new thread.
            streaming = false;
            try {
                in.close();
            } catch (IOException e) {
                Log.d(LOGITAG, "close: " + e);
            }
        }
    }

    /** Reads the next JPEG, from its start marker FFD8 to its end marker FFD9 */
    private static byte[] readFrame(InputStream in) throws IOException {
        // Bytes before the first FF D8 pair are dropped. After that pair every byte is kept until
        // FF D9 arrives. For example, 00 FF D8 AA FF D9 gives FF D8 AA FF D9.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int prev = -1, b;
        while ((b = in.read()) != -1) {
            if (out.size() == 0) {
                if (prev == 0xFF && b == 0xD8) {
                    out.write(0xFF);
                    out.write(0xD8);
                }
            } else {
                out.write(b);
                if (prev == 0xFF && b == 0xD9)
                    return out.toByteArray();
            }
            prev = b;
        }
        // The stream ended: any partial frame is discarded.
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The frame is drawn unscaled at the origin, already sized by setResolution.
        if (frame != null && !frame.isRecycled())
            canvas.drawBitmap(frame, 0, 0, paint);
    }
}
