/*
 * Runs the main screen of a remote mar345 controller: a welcome page fades into a ViewFlipper of
 * control pages (goniometer, an optional webcam stream, an optional image view and a collect form)
 * that the user changes by swiping or with the arrow buttons. A Mar345ctl status task started in
 * onCreate reports back through mar345Progress, which refreshes the display from the static state
 * held in Mar345status and switches user permissions and connection messages. User actions go out
 * through sendRest, which starts a new Rest task for each command string. The motor buttons send
 * move or abort commands and change the status task's interval, and doCollect stores a JSON
 * sequence in Mar345status before it sends "json". Preferences supply host, user, password, step
 * size and display choices, and a change listener reapplies them to the running status task.
 */
package com.elnovia.mar345;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.ortiz.touchview.TouchImageView;

import eu.hansolo.enzo.Lcd;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class MainActivity extends Activity implements AsyncResponse, SeekBar.OnSeekBarChangeListener,
                                                      OnChartValueSelectedListener, AdapterView.OnItemSelectedListener
{

    //------------------------- View flipper-related stuff
    /** The flipper. */
    private ViewFlipper flipper0 = null;
    /**
     * Inner flipper holding the control pages; pages may be removed from it in onCreate, so it
     * holds only the pages that are in use.
     */
    private ViewFlipper flipper1 = null;
    /** The main view. */
    private View page0;
    /**
     * Page views are looked up again inside the layout listeners, so these fields hold whatever
     * page was last resolved there.
     */
    private View page1;
    private View page1a;
    private View page1b;
    private View page1c;
    private View page1d;
    private View page1e;
    /** The ptitle. */
    private TextView ptitle = null;
    /**
     * Toggle buttons for the shutter and the four motor moves; each one flips its own checked
     * state before its click listener runs.
     */
    private ToggleButton shutter = null;
    private ToggleButton phineg = null;
    private ToggleButton distneg = null;
    private ToggleButton phipos = null;
    private ToggleButton distpos = null;
    private ToggleButton martin = null;
    private Button swipeLeft = null;
    private Button swipeRight = null;
    /** The touch start point. */
    private float initialX;

    /** The webcam Mjpeg instance; */
    private MjpegView mjpeg = null;

    /** The handler. */
    private Handler handler = new Handler();
    /**
     * Image loader currently scheduled on handler, or null when none is; startLoading and the
     * loader itself use this to keep a single loader running.
     */
    private Runnable runnable;

    /** Webcam stream state; use Webcam? ImageViewer? */
    private boolean stream_suspended = true;
    /**
     * Together with stream_suspended this tells startStreaming whether to open a new stream or
     * only resume playback of the existing one.
     */
    private boolean stream_paused = false;
    private int stream_error = 0;
    /**
     * Static, so the webcam and image choices made in onCreate stay in effect for every later
     * instance in the same process.
     */
    private static boolean use_webcam = true;
    private static boolean use_image = false;

    private static final Random RND = new Random();
    /**
     * Application context saved in onCreate and returned by getContext; it is null until the first
     * onCreate has run.
     */
    private static Context ctxt;
    /** Mar345ctl is the background process **/
    private static Mar345ctl mar345ctl = null;
    /**
     * Last known connection state, set by the CONNECTED and UNCONNECTED messages; updateUI shows a
     * lost connection only on a change from true to false.
     */
    private static boolean connected = false;
    private static boolean shutter_is_open = false;
    private static boolean mar345_is_active = false;
    /**
     * Read by the image loader on each run; clearing it stops the loader at its next run, without
     * removing the callback at once.
     */
    private static boolean is_loading = false;
    /**
     * One shared MediaPlayer for every instance, created once and reused by playSound.
     */
    private static MediaPlayer mp = null;

    private static int pctr = 0;
    private static boolean vibrate = false;
    /**
     * Counts calls to onCreate in this process: with 0 the welcome page is shown and flipped, and
     * any later value opens the control pages directly.
     */
    private static int called = 0;

    /** Current user access rights: 0-none; 1-mar345; 2-ADMIN; **/
    private static int user       = 0;
    /** LED toggle buttons **/
    private ToggleButton collect_go = null;
    /** LED status  buttons**/
    private Lcd stsic1 = null;
    private Lcd stsphi = null;
    private Lcd stsdist = null;

    /**
     * User name used in the "Action ignored" messages; setUIForUser keeps it current.
     */
    private String userString = "mar";
    private double distance = 0;
    private double phi = 0;
    /**
     * Step in distance units for the distance buttons; ChangePrefs reads it from dist_key.
     */
    private double diffdist = 50.0f;
    private double ic = 0;
    private final int MAR345_IDLE = 0;
    private final int MAR345_MOTOR = 1;
    private final int MAR345_OPTIC1 = 2;
    private final int MAR345_OPTIC2 = 3;
    private final int MAR345_FIND = 4;
    private final int MAR345_FINDC1 = 5;
    private final int MAR345_FINDC2 = 6;

    /** Last page shown **/
    private static View last_page = null;
    /**
     * Time of onCreate in milliseconds; addICReading measures the chart's x values from it.
     */
    private long start_time;

    /** protected variables */
    protected Typeface mTfLight;

    /** SharedPreferences **/
    private SharedPreferences sPref = null;
    /**
     * Held in a field because SharedPreferences keeps its change listeners only by weak reference,
     * so a listener without another reference could be collected.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sPrefListener;

    /** Re-start your app */
    public void restart() {
        // Starts a fresh instance of this activity and then closes every activity in the current
        // task.
        Intent dialogIntent = new Intent(this, com.elnovia.mar345.MainActivity.class);
        startActivity(dialogIntent);
        finishAffinity();
    }

    private String LOGITAG = "MAIN "; // for logging

    /**
     * Spinner and adapter for the scan mode; changeMar345Type swaps the adapter according to the
     * detector type that the status reports.
     */
    private Spinner scanmode_spinner;
    private ArrayAdapter<CharSequence> scanmode_adapter;

    // FCM Registration Interface ***********************************************************************
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Detector type codes compared against Mar345status.getMar345Type in changeMar345Type and
     * doCollect.
     */
    private final int DET_NONE   = 0x00;
    private final int DET_MAR345  = 0x01;
    private final int DET_MAR345S = 0x02;
    private final int DET_MAR345X = 0x03;
    private final int DET_DECTRIS = 0x04;

// Swipe gesture control
    private GestureDetector mGestureDetector;

    /** Welcome page -> control pages: stop the welcome flipping and set the background */
    View.OnLayoutChangeListener onLayoutChangeListener_flip_main = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Runs on every layout change of the outer flipper, so it must be cheap and must
            // tolerate being called many times for the same page.
            page0 = findViewById(R.id.welcome);
            page1 = findViewById(R.id.page1);
            Log.i(LOGITAG, "Flipping pages 0-1");
            // While the welcome page shows, only last_page is recorded; flipping itself is driven
            // by auto start.
            if (flipper0.getCurrentView() == page0) {
                Log.d("FLIP", "Welcome page");
                last_page = page0;
            }
            if (flipper0.getCurrentView() == page1) {
                Log.d("FLIP", "page1");
                // The first time the control page appears during automatic flipping, flipping
                // stops and the welcome page is removed, so it can never come back, not even by a
                // later flip.
                if (flipper0.isAutoStart() && flipper0.isFlipping()) {
                    flipper0.stopFlipping();
                    flipper0.setAutoStart(false);
                    flipper0.removeView(page0);
                }
                // The background is applied again each time page1 is laid out; changeBackground
                // writes USE_BITMAP and bkg_key, which the preference listener ignores, so this
                // does not loop.
                String bkg = sPref.getString("bkg_key", "2");
                changeBackground(bkg);
            }
        }
    };

    /** Control pages: set the title and start/stop webcam stream and image loading */
    View.OnLayoutChangeListener onLayoutChangeListener_flip_page1 = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // The stream and the loader are stopped before the page test, so only the page now
            // showing can start one of them, and a page that is left stops its own work.
            page1a = findViewById(R.id.page1a);
            page1b = findViewById(R.id.page1b);
            page1c = findViewById(R.id.page1c);
            page1d = findViewById(R.id.page1d);
            stopStreaming();
            stopLoading();
            // For example, swiping from the webcam page to the image page stops the stream here
            // and then starts the jpeg loader in the branch below.
            if (flipper1.getCurrentView() == page1a) {
                ptitle.setText("Goniometer");
            }
            else if (flipper1.getCurrentView() == page1b) {
                ptitle.setText("Web camera");
                startStreaming();
            }
            else if (flipper1.getCurrentView() == page1c) {
                ptitle.setText("Image");
                startLoading();
            }
            else if (flipper1.getCurrentView() == page1d) {
                ptitle.setText("Collect");
            }
            // last_page records the visible page, but nothing shown here reads it back.
            last_page = flipper1.getCurrentView();
        }
    };

    /**
     * Set up the UI, preferences and background tasks
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        // Builds the activity in an order that matters: views and flippers first, then preferences
        // and the shared context, then the pages that are not used are removed, then the chart,
        // and last the status task, whose listeners and user rights need the buttons found by
        // myUIIds.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        getActionBar().setDisplayShowTitleEnabled(true);

        //------------------------- View flipper-related stuff
        flipper0 = (ViewFlipper) findViewById(R.id.Flipper_main);
        flipper0.setInAnimation(this, android.R.anim.fade_in);
        flipper0.setOutAnimation(this, android.R.anim.fade_out);
        // A flip interval of 2234 ms with auto start cycles the welcome page into the control
        // page; the listener above stops it once page1 is reached.
        if (called==0) {            // welcome page
            flipper0.setFlipInterval(2234);
            flipper0.setAutoStart(true);
            flipper0.setDisplayedChild(flipper0.indexOfChild(findViewById(R.id.welcome)));
        }
        else {                      // control pages
            flipper0.setAutoStart(false);
            flipper0.setDisplayedChild(flipper0.indexOfChild(findViewById(R.id.page1)));
        }
        // Registered after the first displayed child is chosen so the listener sees the flipper in
        // its starting state.
        flipper0.addOnLayoutChangeListener(onLayoutChangeListener_flip_main);

        // Set swipe gesture controls
        CustomGestureDetector customGestureDetector = new CustomGestureDetector();
        mGestureDetector = new GestureDetector(this, customGestureDetector);

        // Auto start is off, so the control pages change only by swipe or by the arrow buttons.
        flipper1 = (ViewFlipper) findViewById(R.id.Flipper_page1);
        flipper1.setAutoStart(false);
        flipper1.addOnLayoutChangeListener(onLayoutChangeListener_flip_page1);

        // The arrow buttons give the same page changes as a fling: left shows the previous page
        // and right the next one.
        swipeLeft = (Button) findViewById(R.id.swipeLeft);
        swipeRight = (Button) findViewById(R.id.swipeRight);
        swipeLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                flipper1.showPrevious();
            }
        });
        swipeRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                flipper1.showNext();
            }
        });

    // Display the preference defaults for the very first time
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);
        PreferenceManager.setDefaultValues(this, R.xml.pref_notification, false);
        PreferenceManager.setDefaultValues(this, R.xml.pref_webcam, false);
        PreferenceManager.setDefaultValues(this, R.xml.pref_main, false);

        // The context is stored statically so that the helper classes can reach it through
        // getContext.
        sPref = PreferenceManager.getDefaultSharedPreferences(this);
        ctxt  = this.getApplicationContext();

        // "Foreground" is true while this activity is visible; onPause sets it back to false.
        sPref.edit().putBoolean("Foreground", true).apply();

        Boolean notification_push = sPref.getBoolean("notifications_push", false);

        Log.d(LOGITAG, "Initial notification_push= "+ notification_push);
        // Registration for push messages starts only when push is enabled in the preferences at
        // startup; later changes go through the preference listener.
        if( notification_push ) {
            startRegistrationService(true, false);
        }
    // Notification sound
        if (mp == null)
            mp = new MediaPlayer();

        // The LCD displays and motor toggles must be found before myListeners and enableButtons
        // use them.
        myUIIds();

    // Determine mode of operation
        String host = sPref.getString("webcam_host_key", "none");
        // A host that is empty or exactly "none" disables the webcam; the length test together
        // with contains makes "none" match only as the whole string.
        if (!(host.isEmpty() || (host.length() == 4 && host.contains("none")))) {
            use_webcam = true;
        }
        else {
            page1b = findViewById(R.id.page1b);
            if (page1b != null) {
                flipper1.removeView(page1b);
            }
            use_webcam = false;
        }

        // With image_key off the image page is removed, so flipper1 can never show page1c and
        // startLoading is never reached through it.
        use_image = sPref.getBoolean("image_key", false);
        if (!use_image)
            flipper1.removeView(findViewById(R.id.page1c));

        // font for the chart labels
        mTfLight = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf");

        // createICChart needs mTfLight, which is why the font is loaded first.
        createICChart();

        // Keys that change motion settings go to ChangePrefs, password_key goes to changeUser, and
        // the push switch restarts registration with both flags set to the new value.
        sPrefListener =
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
                        Log.d(LOGITAG, "sPrefListener: " + key);
                        if (key.equals("user_key")) {
                            // Most preference keys reapply settings to the live status task.
                            // password_key reauthorizes instead.
                            ChangePrefs(mar345ctl);
                        } else if (key.equals("x_key")) {
                            ChangePrefs(mar345ctl);
                        } else if (key.equals("chi_key")) {
                            ChangePrefs(mar345ctl);
                        } else if (key.equals("tth_key")) {
                            ChangePrefs(mar345ctl);
                        } else if (key.equals("password_key")) {
                            changeUser(mar345ctl);
                        } else if (key.equals("notifications_push")) {
                            Boolean push = sPref.getBoolean("notifications_push", false);
                            startRegistrationService(push, push);
                        } else if (key.equals("notifications_vibrate")) {
                            ChangePrefs(mar345ctl);
                        } else if (key.equals("USE_BITMAP")) {
                            Boolean use_bitmap = sPref.getBoolean("USE_BITMAP", false);
                        }
                    }
                };

        // Registered only after sPrefListener is assigned; until then preference writes reach no
        // listener.
        sPref.registerOnSharedPreferenceChangeListener(sPrefListener);
        vibrate = sPref.getBoolean("notifications_vibrate", false);

        // The MJPEG view is found once here; startStreaming and stopStreaming do nothing while it
        // is null.
        mjpeg = (MjpegView) findViewById(R.id.webcam);
        changeBackground(sPref.getString("bkg_key", "2"));

    // start measuring the time for an in/out reading
        start_time = System.currentTimeMillis();

        // Flipping starts only for the first instance, which matches the welcome setup above.
        if (called == 0) flipper0.startFlipping();

        // Incremented after the welcome decisions, so any recreation in the same process skips the
        // welcome page.
        called += 1;

        // Start background status task
        Mar345ctl server = new Mar345ctl(sPref);
        // Each onCreate starts a new status task and replaces the static mar345ctl, which sendRest
        // and updateUI use for the interval calls.
        server.execute();
        server.delegate = this;
        mar345ctl = server;

        // Listeners capture this task instance, so their interval changes act on the task created
        // by this onCreate.
        myListeners(mar345ctl);
        changeUser(mar345ctl);
        ChangePrefs(mar345ctl);

    // set adaptor for ScanMode spinner (changed in mar345Progress)
        scanmode_spinner = (Spinner) findViewById(R.id.collect_scanmode);
        // The first scan mode list is installed at once; a later MAR345TYPE message may replace it
        // through changeMar345Type.
        scanmode_adapter = ArrayAdapter.createFromResource(this, R.array.scanmode_mar345a, android.R.layout.simple_spinner_item);
        scanmode_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        scanmode_spinner.setAdapter(scanmode_adapter);
        scanmode_spinner.setOnItemSelectedListener(this);
        scanmode_spinner.setSelection(0,true );
    }

    /**
     * Shows the chosen scan mode in red bold, right-aligned text, and repeats it in a toast;
     * doCollect reads the position when the form is sent.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

        TextView tv = (TextView)view;
        tv.setTextColor(getResources().getColor(R.color.tomatored));
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setGravity(Gravity.RIGHT);

        Toast.makeText(this, parent.getItemAtPosition(pos).toString(),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Start point to the right of the end point is a swipe to the left, which shows the
            // next page; the opposite direction shows the previous one.
            if(e1.getX() > e2.getX()) {
                flipper1.showNext();
                if (flipper1.getCurrentView() == page1b )
                    Log.i(LOGITAG, "Showing webcam view");
            }
            if(e1.getX() < e2.getX()) {
                flipper1.showPrevious();
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    // enable touch event
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch events go to the gesture detector first, so flings anywhere on the activity can
        // change pages.
        mGestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /************************** MAIN MENU  **************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        Log.d(LOGITAG, "onDestroy()");
        // Releases the stream's camera memory before the activity is destroyed.
        if (mjpeg != null)
            mjpeg.freeCameraMemory();
        super.onDestroy();
        // stream_error is an instance field, so resetting it here affects only this instance.
        stream_error = 0;
    }

    /**
     * Refresh user and settings from preferences
     */
    @Override
    public void onResume() {
        // Runs on every return to the screen: marks the app as in front, lets Rest send status
        // requests again, authorizes again and reapplies settings.
        sPref.edit().putBoolean("Foreground", true).apply();
        Log.d(LOGITAG, "onResume called");

        // Rest is unpaused before super.onResume so that requests made while resuming are not
        // skipped.
        Rest.setPaused(false);
        super.onResume();

        // changeUser reads user_key and password_key again, so changes made in the settings screen
        // take effect here.
        changeUser(mar345ctl);
        if (user > 0) {
            ChangePrefs(mar345ctl);
        }
        // The image page's loader was stopped in onPause, so it restarts if that page is still
        // showing.
        if (flipper1.getCurrentView() == page1c)
            startLoading();

        boolean notification_push = sPref.getBoolean("notifications_push", false);
        // Without push enabled no receiver is registered, and onPause in turn unregisters only
        // when push is on.
        if (!notification_push)
            return;

        // register receiver that gets called when a message is sent
        LocalBroadcastManager.getInstance(this).registerReceiver(myBroadcastReceiver, new IntentFilter("update-message"));
        // clear all notifications
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notifications already shown are cleared because the app is now in front to show messages
        // as dialogs.
        manager.cancelAll();

    }

    /**
     * Pause background activity and the webcam stream
     */
    @Override
    public void onPause() {
        // Unregistering depends on the push switch in the same way registering in onResume does.
        Boolean notification_push = sPref.getBoolean("notifications_push", false);
        if (notification_push)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(myBroadcastReceiver);
        Log.d(LOGITAG, "onPause called");

        Rest.setPaused(true);
        // Motor readings are invalidated with -1 so that stale positions are not shown after the
        // pause.
        Mar345status.invalidateMotors(-1);
        stopLoading();
        // The status task keeps running, so its progress reaches the screen again after onResume;
        // while paused, Rest skips its status requests.
        super.onPause();
        sPref.edit().putBoolean("Foreground", false).apply();
        // A running stream is stopped and marked suspended, so the next startStreaming opens a new
        // stream instead of resuming.
        if (mjpeg != null && mjpeg.isStreaming()) {
            mjpeg.stopPlayback();
            stream_suspended = true;
        }
    }

    private void startLoading() {
        if (!use_image)
            return;

        // The flag is set before the runnable test, so a loader still scheduled after a stop and
        // restart keeps going instead of ending.
        is_loading = true;
        // A loader still scheduled goes on, so only one runs however often the page is shown
        if (runnable != null)
            return;
        Log.d(LOGITAG, "Start Loading jpeg ");
        // A fresh Handler is created, and setImageError also posts to it.
        handler = new Handler();

        // Mar345status gets the application context before the loader asks it for images.
        Mar345status.setContext(ctxt);

        Runnable loader = new Runnable() {
            @Override
            public void run() {
                // Polls every 5000 ms: a received jpeg is shown once and then cleared, so the same
                // bitmap is not set again at the next run.
                if (Mar345status.hasJpeg()) {
                    Bitmap bitmap = Mar345status.getJpeg();
                    Mar345status.setJpeg(null);
                    TouchImageView view = (TouchImageView) findViewById(R.id.image_view);
                    view.setImageBitmap(bitmap);
                }

                Log.d(LOGITAG, "Loading jpeg " + is_loading + " cur=" + Mar345status.getImageNumber() + " xf=" + Mar345status.getImageXfer());

                // When loading was stopped, the loader clears runnable and ends without
                // rescheduling, so the next startLoading can schedule a new one.
                if (!is_loading) {
                    runnable = null;
                    return;
                } else if (Mar345status.getImageXfer() == Mar345status.getImageNumber()) {
                    // When the transferred image number equals the current one, only the image
                    // name is requested.
                    sendRest("img/name");
                } else {
                    TextView img_msg = (TextView) findViewById(R.id.image_msg);
                    img_msg.setText(String.format(Locale.US, "%s", Mar345status.getImageName()));
                    // Otherwise xfer below 0 means nothing has been transferred yet, so the full
                    // jpeg is requested; for example xfer 4 and current 5 asks for "img/jpg/new".
                    if (Mar345status.getImageXfer() < 0)
                        sendRest("img/jpg");
                    else
                        sendRest("img/jpg/new");
                }
                // Rescheduled only on the paths that keep loading.
                handler.postDelayed(this, 5000);
            }
        };

        runnable = loader;
        // The first run comes 5000 ms after the start, not at once.
        handler.postDelayed(loader, 5000);
    }

    private void stopLoading() {
        // Only the flag is cleared; the loader ends itself at its next run.
        is_loading = false;
        Log.d(LOGITAG, "Stop Loading jpeg ");
    }

    private void startStreaming() {
        String host = sPref.getString("webcam_host_key", "none");
        String port = sPref.getString("webcam_port_key", "8081");

        if (!use_webcam)
            return;

        String URL = "http://" + host + ":" + port;
        Log.d(LOGITAG, "startStreaming " + URL + " => paused=" + stream_paused + " suspend=" + stream_suspended);
        if (mjpeg == null)
            return;

        // Resolution comes from the webcam_x_key and webcam_y_key preferences, 720 by 576 by
        // default; Integer.parseInt throws if a value is not numeric.
        int x = Integer.parseInt(sPref.getString("webcam_x_key", "720"));
        int y = Integer.parseInt(sPref.getString("webcam_y_key", "576"));
        mjpeg.setResolution(x,y);

        /**
         * Check the status of the mjpeg Stream function
         */
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Log.d(LOGITAG, "??? Webcam has_started=" + MjpegView.hasStarted());
                // Three seconds after the start, a stream that has not begun is taken as a wrong
                // pixel size setting and shown as an error message.
                if (!MjpegView.hasStarted()) {
                    TextView web_msg = (TextView) findViewById(R.id.webcam_msg);
                    web_msg.setText("ERROR: Check pixels in Settings->Webcam !");
                    web_msg.setTextColor(Color.parseColor("#a12312"));
                    web_msg.setBackgroundColor(Color.parseColor("#ffffff"));
                }
            }
        }, 3000);

        /**
         * Start a new MJPEG stream, or resume playback of the existing one
         */
        if (stream_suspended || !Webcam.isConnected()) {
            // A new Webcam task starts when the stream was stopped or the webcam is not connected;
            // otherwise a stopped stream only resumes playback.
            Log.d(LOGITAG, "startStreaming: new Stream");
            Webcam.setView(mjpeg);
            Webcam.setHost(URL);
            Webcam server = new Webcam();
            server.delegate = this;
            server.execute(URL);
            stream_suspended = false;
        } else if (!mjpeg.isStreaming()) {
            // Playback resumes only while Webcam still reports a connection; stream_paused is
            // cleared in either case.
            Log.d(LOGITAG, "startStreaming: start Playback");
            if (Webcam.isConnected()) {
                mjpeg.delegate = this;
                mjpeg.startPlayback();
            }
            stream_paused = false;
        }

        // This status text reflects the connection at call time; webcamProgress updates it later
        // when the task reports.
        TextView web_msg = (TextView) findViewById(R.id.webcam_msg);
        web_msg.setTextColor(Color.parseColor("#ffffff"));
        web_msg.setBackgroundColor(Color.parseColor("#a12312"));
        if (Webcam.isConnected()) {
            web_msg.setText("Connected @ " + Webcam.getHost());
        } else {
            web_msg.setText("NOT connected @ " + Webcam.getHost());
        }
    }

    private void stopStreaming() {
        if (mjpeg == null)
            return;

        // Stopping sets both flags, so the next start always builds a new Webcam task instead of
        // resuming.
        if (mjpeg.isStreaming()) {
            Log.d(LOGITAG, "stopStreaming");
            mjpeg.stopPlayback();
            stream_paused = true;
            stream_suspended = true;
        }
    }

    /**
     * Start the FCM registration service
     * @param register whether to register
     * @param tokenRefreshed whether the token was refreshed
     */
    public void startRegistrationService(boolean register, boolean tokenRefreshed) {
        Log.d(LOGITAG, "startRegistrationService reg="+register+"  tkr="+tokenRefreshed);
        // The registration service starts only if Play Services are available; otherwise only a
        // log line is written.
        if(FcmCommonUtils.checkPlayServices(this)) {
            Log.d(LOGITAG, "Starting Google Play Services..." );
            Intent intent = new Intent(this, RegistrationIntentService.class);
            intent.putExtra("register", register);
            intent.putExtra("tokenRefreshed", tokenRefreshed);
            startService(intent);
        }
        else {
            Log.d(LOGITAG, "ERROR starting Google Play Services..." );
        }
    }

    /**
     * Finds the displays and motor toggles that the listeners and updateUI use; the shutter and
     * Martin toggles are found elsewhere.
     */
    private void myUIIds() {
        ptitle = (TextView) findViewById(R.id.ptitle);

        stsic1 = (Lcd) findViewById(R.id.Stsic1);
        stsphi = (Lcd) findViewById(R.id.Stsphi);
        stsdist = (Lcd) findViewById(R.id.Stsdist);

        phineg = (ToggleButton) findViewById(R.id.Phineg);
        phipos = (ToggleButton) findViewById(R.id.Phipos);
        distneg = (ToggleButton) findViewById(R.id.Distneg);
        distpos = (ToggleButton) findViewById(R.id.Distpos);
        collect_go = (ToggleButton) findViewById(R.id.collect_go);
    }

    private void changeMar345Type() {
        // DET_MAR345 keeps the list installed in onCreate and shows the row, DET_MAR345S and
        // DET_MAR345X install their own lists, and any other type, including DET_NONE, hides the
        // scan mode row.
        if (Mar345status.getMar345Type() == DET_MAR345) {
            findViewById(R.id.row_scanmode).setVisibility(View.VISIBLE);
        }
        else if (Mar345status.getMar345Type() == DET_MAR345S) {
            // Replacing the adapter resets the choice to the first entry, and setSelection with
            // animate true reports that choice to onItemSelected.
            scanmode_spinner = (Spinner) findViewById(R.id.collect_scanmode);
            scanmode_adapter = ArrayAdapter.createFromResource(this, R.array.scanmode_mar345b, android.R.layout.simple_spinner_item);
            scanmode_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            scanmode_spinner.setAdapter(scanmode_adapter);
            scanmode_spinner.setOnItemSelectedListener(this);
            scanmode_spinner.setSelection(0,true );
        }
        else if (Mar345status.getMar345Type() == DET_MAR345X) {
            scanmode_spinner = (Spinner) findViewById(R.id.collect_scanmode);
            scanmode_adapter = ArrayAdapter.createFromResource(this, R.array.scanmode_mar345c, android.R.layout.simple_spinner_item);
            scanmode_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            scanmode_spinner.setAdapter(scanmode_adapter);
            scanmode_spinner.setOnItemSelectedListener(this);
            scanmode_spinner.setSelection(0,true );
        }
        else {
            findViewById(R.id.row_scanmode).setVisibility(View.GONE);
        }
    }
    /**
     * With true the shutter and motor toggles are enabled and every motion toggle is unchecked,
     * the rows lose their highlight and the LCD labels are reset; with false they are disabled and
     * collect_go is checked to show activity.
     */
    private void enableButtons(Boolean f) {
        shutter.setEnabled(f);
        phineg.setEnabled(f);
        phipos.setEnabled(f);
        distneg.setEnabled(f);
        distpos.setEnabled(f);
        // The unchecking here clears the toggles left on after a move, so an abort or an idle
        // report returns the page to its resting state.
        if (f) {
            collect_go.setChecked(false);
            phipos.setChecked(false);
            phineg.setChecked(false);
            distpos.setChecked(false);
            distneg.setChecked(false);
            findViewById(R.id.row_phi).setBackgroundColor(Color.TRANSPARENT);
            findViewById(R.id.row_dist).setBackgroundColor(Color.TRANSPARENT);
            stsphi.setLowerLeftText("PHI");
            stsdist.setLowerLeftText("DISTANCE");
        }
        else {
            collect_go.setChecked(true);
        }
    }

    /**
     * Maps a user name to a level: "none" gives 0 with the controls disabled, names containing
     * mar, User or Standard or equal to Default give 1, and every other name gives 2, for example
     * "admin".
     */
    private void setUIForUser(String thisUser) {
        shutter = (ToggleButton) findViewById(R.id.Shutter);
        martin = (ToggleButton) findViewById(R.id.Martin);

        Log.d(LOGITAG, "setUIForUser " + thisUser);
        userString = thisUser;
        // The buttons are looked up again here because setUIForUser can run from mar345Progress
        // before other lookups.
        if (thisUser.equals("none")) {
            user = 0;
            enableButtons(false);
            getActionBar().setTitle("mar345 - No user");
            Toast.makeText(getApplicationContext(), "No user permissions", Toast.LENGTH_LONG).show();
        }
        else if (thisUser.contains("mar") || thisUser.contains("User") || thisUser.contains("Standard")
                || thisUser.equals("Default")) {
            // Levels 1 and 2 both enable the controls; the level is kept in the static user for
            // onResume.
            user = 1;
            enableButtons(true);
            getActionBar().setTitle("mar345 - Default user");
            Toast.makeText(getApplicationContext(), "User is: mar345", Toast.LENGTH_LONG).show();
        }
        else {
            user = 2;
            getActionBar().setTitle("mar345 - Administrator");
            enableButtons(true);
            Toast.makeText(getApplicationContext(), "ADMINISTRATOR: all permissions granted", Toast.LENGTH_LONG).show();
        }
        Log.d(LOGITAG, "setUIForUser " + thisUser);
    }

    /**
     * Derives the role sent to Rest from user_key: any name containing "dmin" becomes admin, names
     * with Standard, mar, User or Default become mar345, and anything else becomes none; for
     * example "Admin" gives admin.
     */
    private void changeUser(Mar345ctl server) {
        sPref.edit();

        String role = "mar345";
        String password = sPref.getString("password_key", "mar345");
        String nuser = sPref.getString("user_key", "mar345");

        Log.i(LOGITAG, "changeUser to: " + nuser);

        // The "dmin" test comes first, so a name such as "AdminUser" becomes admin, not mar345.
        if (nuser.contains("dmin")) {
            role = "admin";
        } else if (nuser.contains("Standard") || nuser.contains("mar") || nuser.contains("User")
                || nuser.contains("Default")) {
            role = "mar345";
        } else
            role = "none";
        // User and password are set on Rest before authUser, so authorization uses the new values.
        Rest.setUser(role);
        Rest.setPass(password);
        Log.i(LOGITAG, "changeUser to: " + role);

        /** re-authorize user **/
        if (server != null)
            server.authUser();
    }

    /**
     * Reapplies motion settings to the status task: the poll interval, the distance step and saved
     * positions of 200.0 for distance and 0.0 for phi.
     */
    private void ChangePrefs(Mar345ctl server) {
        // vibrate is read before the null test, so it is updated even when no task exists yet.
        vibrate = sPref.getBoolean("notifications_vibrate", false);
        String interval = sPref.getString("interval_key", "1000");
        String thisuser = sPref.getString("user_key", "mar345");

        if (server == null)
            return;

        // interval_key is parsed as an integer, 1000 by default; a value that is not numeric
        // throws here.
        server.setInterval(Integer.parseInt(interval));
        // For example dist_key "25.0" makes each distance button move by 25.
        diffdist = Double.parseDouble(sPref.getString("dist_key", "50.0"));
        Mar345status.saveMotorPos(Motor.DISTANCE.ordinal(), 200.0);
        Mar345status.saveMotorPos(Motor.PHI.ordinal(), 0.0);
        if (!thisuser.contains("none")) {
            Log.i(LOGITAG, "ChangePrefs DISTANCE: " + diffdist);
        }
    }

// Draw something
    public static Bitmap drawableToBitmap(Drawable bkg)
    {
        // A BitmapDrawable hands back its own bitmap; any other drawable is drawn once onto a new
        // ARGB_8888 bitmap of its intrinsic size.
        if(bkg instanceof BitmapDrawable){
            return ((BitmapDrawable)bkg).getBitmap();
        }

        // createBitmap requires a positive width and height, so the drawable must report an
        // intrinsic size.
        Bitmap map = Bitmap.createBitmap(bkg.getIntrinsicWidth(),
                bkg.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(map);
        bkg.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        bkg.draw(canvas);
        return map;
   }

    /**
     * Maps the bkg_key value to a background: "1" selects a plain color, "3", "4" and "5" select
     * diamond, leather and wood, and any other value, such as the default "2", selects titan.
     */
    private void changeBackground(String newBg) {

        SharedPreferences.Editor editor = sPref.edit();
        int rsrc = 0;
        Bitmap bg = null;

        // Choose a color background
        if (newBg.equals("1")) {
            // The color choice leaves rsrc at 0, so no bitmap is made and the page keeps its
            // current background.
            editor.putBoolean("USE_BITMAP", false).apply();
            editor.putString("bkg_key", "1").apply();
        }
        else {                       // select picture background
            if (newBg.equals("3"))
                rsrc = R.drawable.bg_diamond;
            else if (newBg.equals("4"))
                rsrc = R.drawable.bg_leather;
            else if (newBg.equals("5"))
                rsrc = R.drawable.bg_wood;
            else
                rsrc = R.drawable.bg_titan;
        }

        // obtain resource background and set/scale the new drawable
        if (rsrc != 0 ) {
            // The chosen resource is converted to a bitmap only to check that it can be drawn;
            // USE_BITMAP is set true when that succeeds.
            Drawable rdw = ContextCompat.getDrawable(getApplicationContext(), rsrc);

            if (rdw != null) {
                bg = drawableToBitmap(rdw);
                if (bg != null) {
                    BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(), bg);
                    backgroundDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

                    editor.putBoolean("USE_BITMAP", true).apply();
                }
            }
        }

    // Set layout Orientation and change background
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The orientation is locked to the one in effect now, so turning the device no longer
            // rotates the screen.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Set the new background layout resource
        final LinearLayout top_layout = (LinearLayout) findViewById(R.id.page1);
        // The layout gets the resource itself, and only when the bitmap step above succeeded.
        if (bg != null)
            top_layout.setBackgroundResource(rsrc);

// For development purposes **********************************************
        int screenLayout = this.getResources().getConfiguration().screenLayout;
        // Screen size, density and the shutter button height are only logged.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;

        DisplayMetrics metrics2 = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics2);
        int densityDPI = metrics2.densityDpi;
        Log.i(LOGITAG, "Screen size    is: " + screenHeight + " x " + screenWidth + " @ " + densityDPI + " dpi");

        shutter = (ToggleButton) findViewById(R.id.Shutter);
        Log.i(LOGITAG, "Height of shutter button " + shutter.getHeight());

    }

    /**
     * Sound plays only while push notifications are on; a null asset name plays the default
     * notification ringtone instead of an asset file.
     */
    private void playSound(String sound_in_assets) {
        Boolean notify_me = sPref.getBoolean("notifications_push", false);
        if (!notify_me) {
            Log.d(LOGITAG, "Notifications play is OFF");
            return;
        }

        // A sound still playing is stopped so that the new one replaces it.
        if (mp.isPlaying()) {
            mp.stop();
        }
        if (sound_in_assets != null) {
            try {
                // reset returns the MediaPlayer to its idle state, which setDataSource requires,
                // so the same player can be reused for each sound.
                mp.reset();
                AssetFileDescriptor afd = getAssets().openFd(sound_in_assets);
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                mp.prepare();
                mp.start();
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        else {
            try
            {
                // Any failure of the default ringtone is only printed, so a missing ringtone does
                // not stop the caller.
                Uri noise = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Log.d(LOGITAG, "Playing default sound " + noise + " requested=");
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), noise);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares current and target positions after scaling by 1000 and truncating to int, so values
     * that agree to the thousandth count as equal; for example 90.0004 and 90.0 both give 90000,
     * unchecks the toggle and shows a toast.
     */
    private boolean onTarget(int which, double to, ToggleButton me) {
        if ((int)(Mar345status.getMotorPos(which,false)*1000) == (int)(to*1000) ) {
            me.setChecked(false);
            String msg = String.format(Locale.US, "%s ALREADY on target at %1.3f", Mar345status.getMotorName(which), to);
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    /**
     * Chooses a move target from the current and saved positions: moving closer, a position within
     * 0.010 of min goes to the saved position and any other goes to max.
     */
    private double getTarget (int which, double min, double max, boolean closer) {
        double v = Mar345status.getMotorPos(which,false);
        double s = Mar345status.getMotorSavedPos(which);

        Log.d(LOGITAG, "getTarget v:"+v+" s:"+s+" min:"+min+" max:"+max);
        // For example, with min 10, max 100 and closer set, v 10.005 returns the saved position,
        // while v 50 returns 100.
        if (closer) {
        if (v <= min + 0.010)
            return s;                // move to saved position
        else
            return max;
        }
        else {
        // The other direction mirrors this: within 0.010 of max goes to the saved position,
        // otherwise to min.
        if (v >= max - 0.010)
            return s;                // move to saved position
        else
            return min;
        }
    }

    private void shakeIt() {
        // From API 26 a 50 ms one-shot with amplitude 10 of the 1 to 255 range is used; older
        // versions call the plain 50 ms vibrate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(50, 10));
        }
        else {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
        }
    }
    /**
     * Attaches the click handlers for the shutter and the four motor toggles; each one first
     * checks access, and on refusal restores the toggle's previous state because the button has
     * already flipped itself.
     */
    private void myListeners(final Mar345ctl server) {

        if (server == null) return;

        // The shutter toggle is looked up here because myUIIds does not find it.
        shutter = (ToggleButton) findViewById(R.id.Shutter);
    //  Shutter open/close ------------------------------------------------------------------------------------------------------------------------------
        shutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOGITAG, "SHUTTER checked=" + shutter.isChecked() + " vib=" + vibrate);

                // The shutter needs only a connection, while the motor buttons below need
                // authorization.
                if (!Rest.isConnected() ) {
                    if (vibrate)
                        shakeIt();

                    // Undoes the flip that the toggle made on its own before onClick ran.
                    shutter.setChecked(!shutter.isChecked());
                    String msg = "Action ignored for user " + userString;
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                } else {
                    if (vibrate)
                        shakeIt();

                    // The checked state after the click selects the command: checked sends open
                    // and unchecked sends close.
                    if (shutter.isChecked()) {
                        Log.d(LOGITAG, "SHUTTER is checked");
                        sendRest("cmd/shutter/open");
                    } else {
                        Log.d(LOGITAG, "SHUTTER is unchecked");
                        sendRest("cmd/shutter/close");
                    }

                    // When the poll interval is 2000 or more, the status task's killTimeout is
                    // called 990 ms later.
                    if (server.getInterval()>1999)
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                server.killTimeout();
                        }
                    }, 990);
                }
            }
        });
    // PHI moves by 90 degrees ------------------------------------------------------------------------------------------------------------------------------
        phineg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Refused when Rest has no authorization; the toggle is set back and a toast names
                // the user.
                if (!Rest.isAuthorized() ) {
                    if (vibrate)
                        shakeIt();

                    phineg.setChecked(!phineg.isChecked());
                    String msg = "Action ignored for user " + userString;
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }
                else {
                    // Rounds the current phi to the nearest multiple of 90, which is the base for
                    // the move.
                    double iphi = Mar345status.getMotorPos(Motor.PHI.ordinal(), false);
                    // For example phi 100 gives 90 and the target is 0; phi 10 gives 0.
                    double phi = nearest90(iphi);
                    // A base of 0 becomes 360, so the target 360 minus 90 stays positive: phi 10
                    // moves to 270 rather than to -90.
                    if (phi < 1) phi += 360;
                    if (vibrate)
                        shakeIt();

                    // Checked means the move starts; unchecking the same button sends an abort.
                    if (phineg.isChecked()) {
                        String msg = String.format("Moving PHI to %1.3f", (phi - 90));
                        stsphi.setLowerLeftText(msg);
                        Log.d(LOGITAG, "PHINEG is checked  vib="+vibrate);
                        // Locale.US keeps a decimal point in the command path, while the display
                        // text above uses the device locale.
                        msg = String.format(Locale.US, "cmd/move/phi/%1.3f", (phi - 90));
                        sendRest(msg);
                        // All the controls are disabled and then this one is enabled again, so the
                        // only action left during the move is to abort it.
                        enableButtons(false);
                        phineg.setEnabled(true);
                        // The status task's interval is changed for the duration of the move.
                        server.setInterval(501);
                        findViewById(R.id.row_phi).setBackgroundColor(Color.parseColor("#a12312"));
                    } else {
                        // Aborting re-enables the controls; sendRest sees "abort" and sets the
                        // interval to -1.
                        enableButtons(true);
                        Log.d(LOGITAG, "PHINEG is unchecked vib="+vibrate);
                        // Formats a constant string, so the command is always "cmd/abort".
                        String msg = String.format("cmd/abort");
                        sendRest(msg);
                        findViewById(R.id.row_phi).setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        });

        phipos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same access rule and undo as the negative phi button.
                if (!Rest.isAuthorized() ) {
                    if (vibrate)
                        shakeIt();

                    phipos.setChecked(!phipos.isChecked() );
                    String msg = "Action ignored for user " + userString;
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }
                else {
                    double iphi = Mar345status.getMotorPos(Motor.PHI.ordinal(), false);
                    // For example phi 280 gives 270 and the target is 360.000.
                    double phi = nearest90(iphi);
                    if (phi > 359) phi -= 360;
                    if (vibrate)
                        shakeIt();

                    // Mirrors the negative button with a move of plus 90 and its own interval
                    // value.
                    if (phipos.isChecked()) {
                        String msg = String.format("Moving PHI to %1.3f", (phi + 90));
                        stsphi.setLowerLeftText(msg);
                        enableButtons(false);
                        phipos.setEnabled(true);
                        server.setInterval(502);
                        Log.d(LOGITAG, "PHIPOS is checked");
                        // The command carries three decimals, for example "cmd/move/phi/180.000".
                        msg = String.format(Locale.US, "cmd/move/phi/%1.3f", (phi + 90));
                        sendRest(msg);
                        findViewById(R.id.row_phi).setBackgroundColor(Color.parseColor("#a12312"));
                    } else {
                        enableButtons(true);
                        Log.d(LOGITAG, "PHIPOS is unchecked");
                        String msg = String.format("cmd/abort");
                        sendRest(msg);
                        findViewById(R.id.row_phi).setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        });
    //    distneg -----------------------------------------------------
        distneg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same access rule and undo as the phi buttons.
                if (!Rest.isAuthorized() ) {
                    if (vibrate)
                        shakeIt();
                    distneg.setChecked(!distneg.isChecked());
                    String msg = "Action ignored for user " + userString;
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }
                else {
                    if (vibrate)
                        shakeIt();

                    if (distneg.isChecked()) {
                        // The new distance is the current one minus the step, kept at 10 or more;
                        // for example 100 with a step of 50 gives 50, while 40 gives 10.
                        double dist = Mar345status.getMotorPos(Motor.DISTANCE.ordinal(), false);
                        double ndist = dist - diffdist;
                        if (ndist < 10) ndist = 10;
                        String msg = String.format("Moving DISTANCE to %1.1f", ndist);
                        stsdist.setLowerLeftText(msg);

                        // The saved distance is set to -9999999.0 before the move is sent.
                        Mar345status.saveMotorPos(Motor.DISTANCE.ordinal(), -9999999.0);
                        msg = String.format(Locale.US, "cmd/move/distance/%1.1f", ndist);
                        sendRest(msg);
                        enableButtons(false);
                        distneg.setEnabled(true);
                        // As with phi, only this toggle stays enabled so that the move can be
                        // aborted.
                        server.setInterval(751);
                        findViewById(R.id.row_dist).setBackgroundColor(Color.parseColor("#a12312"));
                    } else {
                        // Unchecking sends an abort and clears the row highlight.
                        enableButtons(true);
                        String msg = String.format("cmd/abort");
                        sendRest(msg);
                        findViewById(R.id.row_dist).setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        });
    //    distpos -----------------------------------------------------
        distpos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same access rule and undo as the other motor buttons.
                if (!Rest.isAuthorized() ) {
                    if (vibrate)
                        shakeIt();

                    distpos.setChecked(!distpos.isChecked() );
                    String msg = "Action ignored for user " + userString;
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }
                else {
                    if (vibrate)
                        shakeIt();

                    if (distpos.isChecked()) {
                        double dist = Mar345status.getMotorPos(Motor.DISTANCE.ordinal(), false);
                        // The target is the current distance plus the step, for example 150 plus
                        // 50 gives 200, sent with one decimal.
                        double ndist = dist + diffdist;
                        String msg = String.format("Moving DISTANCE to %1.1f", ndist);
                        stsdist.setLowerLeftText(msg);

                        msg = String.format(Locale.US, "cmd/move/distance/%1.1f", ndist);
                        // The saved distance is set to -9999999.0 before the move is sent, as in
                        // the negative button.
                        Mar345status.saveMotorPos(Motor.DISTANCE.ordinal(), -9999999.0);
                        sendRest(msg);
                        enableButtons(false);
                        distpos.setEnabled(true);
                        server.setInterval(752);
                        findViewById(R.id.row_dist).setBackgroundColor(Color.parseColor("#a12312"));
                    } else {
                        enableButtons(true);
                        String msg = String.format("cmd/abort");
                        sendRest(msg);
                        findViewById(R.id.row_dist).setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        });
    }

    //------------------------------------------------------------------------
    //                           Main Menu
    //------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // The settings screen edits the shared preferences, so its changes come back through
        // sPrefListener and onResume.
        if (id == R.id.action_settings) {
            Intent settingsActivity = new Intent(this, SettingsActivity.class);
            startActivity(settingsActivity);
            return true;
        } else if (id == R.id.action_about) {
            try {
                // The about item shows the package version name and code in a toast restyled in
                // red on white.
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
                String versionName = packageInfo.versionName;
                int versionCode = packageInfo.versionCode;
                String label = "mar345 version name" + ": " + versionName + "\nmar345 version code" + ": " + versionCode;
                Toast versiontoast = Toast.makeText(MainActivity.this, label, Toast.LENGTH_LONG);
                TextView v = (TextView) versiontoast.getView().findViewById(android.R.id.message);
                v.setTextColor(Color.parseColor("#a12312"));
                versiontoast.getView().setBackgroundColor(Color.parseColor("#ffffff"));
                versiontoast.show();
            } catch (PackageManager.NameNotFoundException nnfe) {
                Log.e(getClass().getSimpleName(), "Name not found", nnfe);
            }
        }
        // Items other than settings, the about item included, fall through to the superclass
        // handler.
        Log.d(LOGITAG, "main:onOptionsItemSelected::" + id);
        return super.onOptionsItemSelected(item);
    }

    //----------------------------------------------------------------------------------
    //                           Callbacks for background tasks
    //----------------------------------------------------------------------------------

    /** Current application context **/
    public static Context getContext() { return ctxt; }

    /**
     * Posts an empty runnable to handler.
     */
    public void setImageError() {
        handler.post(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /** Create a notification **/
    private void Notify(String notificationTitle, String notificationMessage){
        // The notification opens NotificationView when tapped.
        Intent intent = new Intent(this, NotificationView.class);
        // The current time cast to int serves as the request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, 0);

        // Auto-cancel removes the notification when it is tapped; sound and vibration are added
        // through the defaults flags.
        Notification notification = new Notification.Builder(this).
                setContentTitle(notificationTitle).
                setContentText(notificationMessage).
                setSmallIcon(R.drawable.mar345control).
                setContentIntent(pendingIntent).
                setVibrate(new long[] {500,500}).
                setShowWhen(true).
                setAutoCancel(true).setWhen(System.currentTimeMillis()).build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        // The same id 0 is used each time, so a new notification replaces the one before.
        notificationManager.notify(0, notification);
    }

    // Build a popup dialog
    private void myAlert(String mytitle, String mytext)
    {
        // Shows a modal dialog with the given title and text and a single Close button that
        // cancels it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(mytitle);
        builder.setMessage(mytext);

        builder.setIcon(R.drawable.ic_notification);
        builder.setNegativeButton("Close",new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();

            }
        });

        builder.show();
    }

    //*****  The REST call generator
    public void sendRest (String message) {
        // An abort sets the status interval to -1 before the command is sent; this needs the
        // static mar345ctl, which onCreate sets.
        if (message.contains("abort"))
            mar345ctl.setInterval(-1);  // allow status interruptions
        // Each message runs on its own Rest task, so commands are not queued behind each other.
        Rest mar345rest = new Rest();
        mar345rest.execute(message);
        mar345rest.delegate = this;
    }

    private float mod360 (double d) {
        // Rounding the number of turns down keeps the result in [0,360) for negative input too,
        // e.g. -30 gives r=-1 and the result 330, and -390 gives r=-2 and again 330.
        int r = (int)Math.floor(d/360);
        return (float)(d - r*360.0);
    }

    // Nearest multiple of 90 degrees; positions from 315 up give 0
    private double nearest90 (double phi) {
        // Walks bands 90 wide centered on 0, 90, 180 and 270: [-45,45) gives 0, [45,135) gives 90,
        // [135,225) gives 180 and [225,315) gives 270.
        float pos = mod360(phi);
        double dist = -45.0;
        // With i = 405 the loop ends, so positions of 315 or more reach the final return.
        for (double i = 45.0; i <= 361; i += 90.0) {
            if ((pos >= dist) && (pos < i))
                return dist + 45.0;
            dist = i;
        }
        return 0;
    }

    //****  Refresh the UI from the latest status
    private void updateUI () {

        // Shows a loss of connection once, on the change from connected to not connected, and then
        // clears the flag.
        if ((Rest.isConnected() == false) && (connected == true))  {  // lost connection
            String hostname = sPref.getString("hostname_key","192.168.178.4");
            String port = sPref.getString("port_key","8888");
            connected = false;
            String msg = "Not connected to " + port + " @ " + hostname;
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG ).show();
            getActionBar().setTitle("mar345 - Disconnected");
        }

    // Update all motor positions
        for (int i=0; i<2; i++) {
            // Index 0 is shown as phi and index 1 as distance.
            double pos = Mar345status.getMotorPos(i, true);
            // Positions below -999999.0 are skipped, so a sentinel such as -9999999.0 never
            // reaches the displays.
            if (pos < -999999.0)
                continue;

            if (i == 0) {               // PHI
                // Phi is folded into [0,360) for display, for example -30 shows as 330.
                pos = mod360(pos);
                stsphi.setValue((float)pos);
            }
            else if (i == 1) {          // DISTANCE
                stsdist.setValue((float)pos);
            }
        }

    // Update IC1 display and chart
        double ic1 = Mar345status.getIC();
        // Each status update adds one point to the IC1 chart.
        stsic1.setValue((float) ic1);
        addICReading(ic1);

    // Update shutter state as needed
        if (Mar345status.shutter_is_open() != shutter_is_open) {
            // The shutter and Martin toggles follow the status only when it changes, so a user's
            // pending click is not overridden on every update.
            shutter_is_open = Mar345status.shutter_is_open();
            shutter.setChecked(shutter_is_open);
            if (shutter_is_open) {
                martin.setChecked(true);
            } else {
                martin.setChecked(false);
            }
            // A shutter change sets the status interval to -1.
            mar345ctl.setInterval(-1);  // allow status interruptions
        }

        // Toggle enabled/disabled buttons as needed
        if (Mar345status.mar345_is_active() != mar345_is_active) {
            // Only the change from active to idle acts: the interval is set to -1, the controls
            // come back and the motor positions are saved.
            mar345_is_active = Mar345status.mar345_is_active();
            if (!mar345_is_active) {
                mar345ctl.setInterval(-1);  // allow status interruptions
                enableButtons(true);
                saveMotorPositions();
            }
        }
    }

    /** Each motor's current position becomes its saved one */
    private void saveMotorPositions() {
        // Each motor in the Motor enum is saved with the value -9999999.0.
        for (Motor m : Motor.values())
            Mar345status.saveMotorPos(m.ordinal(), -9999999.0);
    }

    @Override
    public void restProgress(String... msg) {
        // Rest progress is only logged.
        Log.d(LOGITAG, "restProgress: >>>" + msg[0] + "<<< len=" + msg.length);
    }

    /** Receives a webcamProgress activity and displays the message (if webcam activity is used) */
    @Override
    public void webcamProgress(String... msg) {
        // Maps the Webcam task's status strings to the text under the stream: OK shows the host,
        // ERROR shows no connection and MJPEG points to a wrong resolution.
        TextView web_msg = (TextView) findViewById(R.id.webcam_msg);

        Log.d(LOGITAG, "webcamProgress: >>>" + msg[0] + "<<< len=" + msg.length);
        if (msg[0].equals("WEBCAM_OK")) {            //  STATUS: OK
            web_msg.setText("Connected @ " + Webcam.getHost());
        }
        else if (msg[0].equals("WEBCAM_ERROR")) {    //  STATUS: ERROR -  Webcam connection
            web_msg.setText("NOT connected @ " + Webcam.getHost());
        }
        else if (msg[0].equals("WEBCAM_MJPEG")) {    //  STATUS: ERROR - Streaming
            web_msg.setText("ERROR: Check resolution @ " + Webcam.getHost());
        }
    }

    @Override
    public void mar345Progress(String... msg) {

        // Dispatches on the first string from the status task; the exact matches come first, then
        // "NEXT" and "VERSION" match as substrings, so longer messages containing those words also
        // land there.
        String m = msg[0];

        // OPEN and CLOSED set both the shutter and the Martin toggle without sending any command.
        if (m.equals("OPEN")) {
            shutter.setChecked(true);
            martin.setChecked(true);
        } else if (m.equals("CLOSED")) {
            shutter.setChecked(false);
            martin.setChecked(false);
        } else if (m.equals("SHOW")) {
            // SHOW is the periodic status report that refreshes every display.
            updateUI();
        } else if (m.equals("MAR345TYPE")) {
            changeMar345Type();
        } else if (m.equals("IDLE")) {
            enableButtons(true);
        } else if (m.equals("ACTIVE")) {
            enableButtons(false);

        } else if (m.contains("NEXT")) {
                // NEXT messages must carry at least three strings, since msg[1] and msg[2] are
                // read.
                Log.d(LOGITAG, "mar345Progress: >>>" + msg[1] + " " + msg[2] + "<<<");

        } else if (m.contains("VERSION")) {
              // VERSION carries the firmware version in msg[1].
              Log.d(LOGITAG, "mar345Progress: >>>>>>" + msg[0] + "<<<" + msg[1]);
              Boolean push_enabled = sPref.getBoolean("notifications_push", false);
              // The warning appears only while push is enabled and a version was reported.
              if (msg[1] != null && push_enabled) {
                  String warning = "This version of the app requires a firmware upgrade if you want to receive push notifications!\n\nCurrent firmware version: " + msg[1] + "\nMinimum required: 1.9.0";
                  myAlert("WARNING", warning);
              }
          } else if (m.equals("UNCONNECTED")) {
            // Sets the disconnected state and title directly, without waiting for updateUI.
            connected = false;
            String hostname = sPref.getString("hostname_key", "192.168.178.4");
            String port = sPref.getString("port_key", "8888");
            String msg1 = "Not connected to " + port + " @ " + hostname;
            Toast.makeText(getApplicationContext(), msg1, Toast.LENGTH_LONG).show();
            getActionBar().setTitle("mar345 - Disconnected");
        } else if (m.equals("CONNECTED")) {
            connected = true;
            String hostname = sPref.getString("hostname_key", "192.168.178.4");
            String port = sPref.getString("port_key", "8888");
            String msg1 = "Connected to " + port + " @ " + hostname;
            Toast.makeText(getApplicationContext(), msg1, Toast.LENGTH_LONG).show();
        } else if (m.equals("DEAD")) {
            Toast.makeText(getApplicationContext(), "Connection has died", Toast.LENGTH_LONG).show();
        } else if (m.equals("PASSERROR")) {
            Toast.makeText(getApplicationContext(), "Wrong password", Toast.LENGTH_LONG).show();
            // A wrong password or failed authorization drops the rights to none, disabling the
            // controls, and then sets a title of its own after setUIForUser's.
            setUIForUser("none");
            getActionBar().setTitle("mar345 - read-only");
        } else if (m.equals("UNAUTHORIZED")) {
            Toast.makeText(getApplicationContext(), "Authorization has failed", Toast.LENGTH_LONG).show();
            setUIForUser("none");
            getActionBar().setTitle("mar345 - Wrong user/password");
        } else if (m.equals("AUTHORIZED")) {
            Toast.makeText(getApplicationContext(), "Authorization OKAY!", Toast.LENGTH_LONG).show();
            // The user strings passed to setUIForUser are chosen to fall into its levels: "admin"
            // gives 2, "mar" gives 1 and "none" gives 0.
            setUIForUser("admin");
            getActionBar().setTitle("mar345 - Administrator");
        } else if (m.equals("MARUSER")) {
            setUIForUser("mar");
            getActionBar().setTitle("mar345 - Default user");
        } else if (m.equals("NOUSER")) {
            setUIForUser("none");
            getActionBar().setTitle("mar345 - read-only");
        } else if (m.equals("ADMINUSER")) {
            setUIForUser("admin");
            getActionBar().setTitle("mar345 - Administrator");
        }
    }

    // ****** JSON sequence start generation
    public void doCollect(View v)
    {
        // Reads the collect form, checks that the frame numbers are integers and that time and
        // dphi are numbers, and then builds the JSON for the sequence; the first invalid field
        // shows an error dialog and stops.
        int id = v.getId();

        EditText s_frm = (EditText) findViewById(R.id.collect_nfrm);
        EditText f_frm = (EditText) findViewById(R.id.collect_ffrm);
        EditText t_dphi = (EditText) findViewById(R.id.collect_dphi);
        EditText t_root = (EditText) findViewById(R.id.collect_root);
        EditText t_time = (EditText) findViewById(R.id.collect_time);

        // scanmode stays -1 unless the detector type is known, and then the "mode" field is left
        // out.
        int scanmode = -1;
        if (Mar345status.getMar345Type() != DET_NONE) {
            Spinner dropdown = (Spinner) this.findViewById(R.id.collect_scanmode);
            // The spinner position, not its text, is what gets sent as the mode.
            scanmode = dropdown.getSelectedItemPosition();
            String selectedItemText = dropdown.getSelectedItem().toString();
            String [] tokens = selectedItemText.split(" ");

            if (tokens.length > 0)
                selectedItemText = tokens[0];
        }

        // Validate input *********************************************************************************************************************
        // starting frame must be an integer
        try {
            // Parsing only checks the text; the JSON below inserts the text as typed.
            Integer.parseInt(f_frm.getText().toString());
        }
        catch (NumberFormatException e) {
            myAlert("ERROR", String.format(Locale.US, "Invalid STARTING FRAME: %s", f_frm.getText().toString()));
            return;
        }
        // number of frames must be an integer
        try {
            Integer.parseInt(s_frm.getText().toString());
        }
        catch (NumberFormatException e) {
            myAlert("ERROR", String.format(Locale.US, "Invalid NUMBER OF FRAMES: %s", s_frm.getText().toString()));
            return;
        }
        // exposure time must be a number
        try {
            Float.parseFloat(t_time.getText().toString());
        }
        catch (NumberFormatException e) {
            myAlert("ERROR", String.format(Locale.US, "Invalid TIME: %s", t_time.getText().toString()));
            return;
        }
        // dphi must be a number
        try {
            // Any text that Double.parseDouble accepts passes this check.
            Double.parseDouble(t_dphi.getText().toString());
        }
        catch (NumberFormatException e) {
            myAlert("ERROR", String.format(Locale.US, "Invalid DPHI: %s", t_dphi.getText().toString()));
            return;
        }

        // escape the root path for use inside a JSON string
        String root = t_root.getText().toString().replace("\\", "\\\\").replace("\"", "\\\"");

        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again; for example a root a"b becomes a\"b inside the string.
        String json = String.format (Locale.US, "{\"dir\":\"auto\",\"root\":\"%s\"", root);
        // For example, mode 1 and the fields 10, 1, 60 and 0.5 give
        // {"dir":"auto","root":"x","mode":1,"nfrm":10,"ffrm":1,"time":60,"dphi":0.5, and so on.
        if (scanmode >= 0) {
            json = String.format(Locale.US, "%s,\"mode\":%d", json, scanmode);
        }
        // The counts and numbers are written unquoted, so they appear as JSON numbers.
        json = String.format (Locale.US, "%s,\"nfrm\":%s,\"ffrm\":%s,\"time\":%s,\"dphi\":%s",
                json, s_frm.getText().toString(), f_frm.getText().toString(), t_time.getText().toString(),
                t_dphi.getText().toString());

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        // US symbols keep a decimal point whatever the device locale; phi gets three decimals and
        // distance two, for example "phi":90.000,"distance":150.00}.
        DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);
        DecimalFormat df3 = new DecimalFormat("#0.000", otherSymbols);
        // The current motor positions are added as the last fields of the object, which is then
        // closed.
        double p = Mar345status.getMotorPos(Motor.PHI.ordinal(), false);
        double d = Mar345status.getMotorPos(Motor.DISTANCE.ordinal(), false);
        json = String.format(Locale.US, "%s,\"phi\":%s,\"distance\":%s}",
                json, df3.format(p), df.format(d));
        // The JSON is stored in Mar345status before the "json" command is sent, so the Rest task
        // reads it from there.
        Mar345status.setJson(json);
        sendRest("json");

        }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean rev)
    {
        // The X seek bar is shown one higher than its progress and the Y bar as it is; the chart
        // is then redrawn.
        tvX.setText("" + (mSeekBarX.getProgress() + 1));
        tvY.setText("" + (mSeekBarY.getProgress()));

        // redraw
        icChart.invalidate();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Finishes this activity in the background step and starts a new instance once the task
     * completes.
     */
    public class RestartApp extends AsyncTask<Void,Void,Void>
    {
        @Override
        protected Void doInBackground(Void... voids)
        {
            MainActivity.this.finish();
            return null;
        }
        @Override
        protected void onPostExecute(Void result)
        {
            // onPostExecute runs on the main thread, which starts the new instance.
            final Intent intent = new Intent(MainActivity.this, MainActivity.class);
            startActivity(intent);
        }
    }

    //----------------------------------------- Handling Push recipient
    private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            Log.d(LOGITAG, "BroadcastReceiver::onReceive called");
            // Handles "update-message" broadcasts registered in onResume: title and body come from
            // the extras and are shown as a dialog.
            String title = intent.getExtras().getString("title");
            String body = intent.getExtras().getString("body");
            myAlert(title, body);
            // null asks playSound for the default notification ringtone, heard only while push is
            // enabled.
            playSound(null);
        }
    };

    //**************************************************Interactive Chart with IC1 values
    @Override
    public void onValueSelected(Entry e, Highlight h) {
        Log.i("Entry selected", e.toString());
        // Centers the chart on the tapped entry over 500 ms, on the axis of that entry's dataset.
        icChart.centerViewToAnimated(e.getX(), e.getY(), icChart.getData().getDataSetByIndex(h.getDataSetIndex()).getAxisDependency(), 500);
    }

    @Override
    public void onNothingSelected() {
        Log.i("Nothing selected", "Nothing selected.");
    }

    /**
     * Chart of IC1 readings over time; addICReading appends to its first dataset.
     */
    private LineChart icChart;
    private SeekBar mSeekBarX, mSeekBarY;
    private TextView tvX, tvY;

    /**
     * Sets up the IC1 chart with one empty red line dataset on the left axis, touch, drag and
     * pinch zoom, and a legend and axes in the light font.
     */
    public void createICChart() {
        tvX = (TextView) findViewById(R.id.tvXMax);
        tvY = (TextView) findViewById(R.id.tvYMax);
        mSeekBarX = (SeekBar) findViewById(R.id.seekBar1);
        mSeekBarY = (SeekBar) findViewById(R.id.seekBar2);

        // Sets the starting values of the two seek bars shown next to the chart.
        mSeekBarX.setProgress(45);
        mSeekBarY.setProgress(100);

        mSeekBarY.setOnSeekBarChangeListener(this);
        mSeekBarX.setOnSeekBarChangeListener(this);

        icChart = (LineChart) findViewById(R.id.ic_chart);
        // This activity receives value selection and clearing events from the chart.
        icChart.setOnChartValueSelectedListener(this);

        icChart.getDescription().setEnabled(false);

        // enable touch gestures
        icChart.setTouchEnabled(true);

        // enable scaling and dragging
        icChart.setDragDecelerationFrictionCoef(0.9f);
        icChart.setDragEnabled(true);
        icChart.setScaleEnabled(true);
        icChart.setDrawGridBackground(false);
        icChart.setHighlightPerDragEnabled(true);

        // if disabled, scaling can be done on x- and y-axis separately
        icChart.setPinchZoom(true);

        // set an alternative background color
        icChart.setBackgroundColor(Color.LTGRAY);

        // The dataset starts with no entries; points arrive one at a time through addICReading.
        LineDataSet set1 = new LineDataSet(null, "IC1");
        // create a dataset and give it a type
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setColor(Color.argb(255, 255, 0, 0));
        set1.setCircleColor(Color.WHITE);
        set1.setLineWidth(2f);
        set1.setHighLightColor(Color.rgb(244, 117, 117));
        set1.setDrawCircles(false);
        set1.setDrawValues(false);

        // The legend can be styled only after data is set, as the later comment notes.
        LineData data = new LineData(set1);

        // set data
        icChart.setData(data);
        // The x animation runs over 2500 ms.
        icChart.animateX(2500);

        // get the legend (only possible after setting data)
        Legend l = icChart.getLegend();

        // modify the legend ...
        l.setForm(Legend.LegendForm.CIRCLE);
        l.setTypeface(mTfLight);
        l.setTextSize(16f);
        l.setTextColor(Color.BLACK);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);

        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(true);

        // X labels are hidden, since the x values are seconds since onCreate rather than readable
        // times.
        XAxis xAxis = icChart.getXAxis();
        xAxis.setTypeface(mTfLight);
        xAxis.setTextSize(20f);
        xAxis.setTextColor(Color.argb(255, 0, 0, 0));
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawLabels(false);

        // The left axis, used by the IC1 dataset, is drawn in red with grid lines.
        YAxis leftAxis = icChart.getAxisLeft();
        leftAxis.setTypeface(mTfLight);
        leftAxis.setTextColor(Color.argb(255, 255, 0, 0));
        leftAxis.setTextSize(20f);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGranularityEnabled(true);

        // The right axis is styled without grid or zero line.
        YAxis rightAxis = icChart.getAxisRight();
        rightAxis.setTypeface(mTfLight);
        rightAxis.setTextColor(Color.argb(255, 0, 0, 128));
        rightAxis.setTextSize(20f);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawZeroLine(false);
        rightAxis.setGranularityEnabled(false);
    }

    /**
     * Appends one reading at x equal to the seconds since onCreate; for example start_time 1000 ms
     * and a current time of 61500 ms give x = 60.5.
     */
    private void addICReading(double ic1) {
        LineData data = icChart.getData();
        ILineDataSet set = data.getDataSetByIndex(0);

        // A missing first dataset makes the chart build itself again through createICChart.
        if (set == null) {
            createICChart();
            set = data.getDataSetByIndex(0);
        }

        double millis = System.currentTimeMillis() / 1000.0 - start_time / 1000.0;
        // Entries go to dataset 0, the IC1 line.
        data.addEntry(new Entry((float) millis, (float) ic1), 0);
        // Both the data object and the chart are told about the change, so the axis ranges are
        // recomputed before drawing.
        data.notifyDataChanged();

        // let the chart know it's data has changed
        icChart.notifyDataSetChanged();

        // limit the number of visible entries
        icChart.setVisibleXRangeMaximum(120);

        // move to the latest entry
        icChart.moveViewToX((float) millis);
    }

    /**
     * Fills the first dataset with count points at x = 0 to count - 1, each a random value in [50,
     * 50 + range/2); for example a range of 100 gives values from 50 up to 100.
     */
    private void setData(int count, float range) {

        ArrayList<Entry> values = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            // Math.random is in [0,1), so the top of the range is never reached.
            float val = (float) (Math.random() * (range / 2f)) + 50f;
            values.add(new Entry(i, val));
        }

        LineDataSet set1;

        // An existing first dataset gets its values replaced; otherwise a new IC1 dataset with the
        // same style as in createICChart is created.
        if (icChart.getData() != null &&
                icChart.getData().getDataSetCount() > 0) {
            set1 = (LineDataSet) icChart.getData().getDataSetByIndex(0);
            set1.setValues(values);
            icChart.getData().notifyDataChanged();
            icChart.notifyDataSetChanged();

        } else {
            // create a dataset and give it a type
            set1 = new LineDataSet(values, "IC1");
            // Same style as the dataset that createICChart builds.
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(Color.argb(255, 255, 0, 0));
            set1.setCircleColor(Color.WHITE);
            set1.setLineWidth(2f);
            set1.setHighLightColor(Color.rgb(244, 117, 117));
            set1.setDrawCircles(false);
            set1.setDrawValues(false);
            // create a data object with the datasets
            LineData data = new LineData(set1);

            // set data
            icChart.setData(data);
        }
    }

    /**
     * Second line chart field, set up only by createOChart.
     */
    private LineChart oChart;

    /**
     * Styles the view with the ic_chart id with touch and pinch zoom off, an empty IC1 dataset and
     * 11-point legend and axis text.
     */
    public void createOChart() {
        // Looks up the same ic_chart id that icChart uses.
        oChart = (LineChart) findViewById(R.id.ic_chart);
        oChart.setOnChartValueSelectedListener(this);

        oChart.getDescription().setEnabled(false);

        // enable touch gestures
        oChart.setTouchEnabled(false);

        // enable scaling and dragging
        oChart.setDragDecelerationFrictionCoef(0.9f);
        oChart.setDragEnabled(true);
        oChart.setScaleEnabled(true);
        oChart.setDrawGridBackground(false);
        oChart.setHighlightPerDragEnabled(true);

        // if disabled, scaling can be done on x- and y-axis separately
        oChart.setPinchZoom(false);

        // set an alternative background color
        oChart.setBackgroundColor(Color.LTGRAY);

        LineDataSet set1 = new LineDataSet(null, "IC1");
        // create a dataset and give it a type
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setColor(Color.argb(255, 255, 0, 0));
        set1.setCircleColor(Color.WHITE);
        set1.setLineWidth(2f);
        set1.setHighLightColor(Color.rgb(244, 117, 117));
        set1.setDrawCircles(false);

        LineData data = new LineData(set1);

        // set data
        oChart.setData(data);
        oChart.animateX(2500);

        // get the legend (only possible after setting data)
        Legend l = oChart.getLegend();

        // modify the legend ...
        l.setForm(Legend.LegendForm.CIRCLE);
        l.setTypeface(mTfLight);
        l.setTextSize(11f);
        l.setTextColor(Color.BLACK);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);

        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(true);

        XAxis xAxis = oChart.getXAxis();
        xAxis.setTypeface(mTfLight);
        xAxis.setTextSize(11f);
        xAxis.setTextColor(Color.argb(255, 0, 0, 0));
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawLabels(false);

        YAxis leftAxis = oChart.getAxisLeft();
        leftAxis.setTypeface(mTfLight);
        leftAxis.setTextColor(Color.argb(255, 255, 0, 0));
        leftAxis.setDrawGridLines(true);
        leftAxis.setGranularityEnabled(true);

        YAxis rightAxis = oChart.getAxisRight();
        rightAxis.setTypeface(mTfLight);
        rightAxis.setTextColor(Color.argb(255, 0, 0, 128));
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawZeroLine(false);
        rightAxis.setGranularityEnabled(false);
    }
}
