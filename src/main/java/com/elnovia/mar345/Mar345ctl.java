/*
 * Runs as an AsyncTask that connects to a host through Rest, pinging until it answers or giving up
 * when autoconnect is off. It then sends credentials, syncs the push-notification registration and
 * starts a PeriodicWriter thread that polls with "stat" every sync_interval milliseconds. Host,
 * port, credentials, interval and push settings are read from SharedPreferences keys. Status
 * strings go through publishProgress to onProgressUpdate, which hands them to the delegate.
 * Connection state lives in a static field shared by every instance.
 */
package com.elnovia.mar345;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Controller for MAR345 instrument
 */

public class Mar345ctl extends AsyncTask<String, String, String> {
    private String LOGITAG = "CTRL";
    private boolean DEBUG = false;

    public AsyncResponse delegate = null;

    String dstAddress = "192.168.178.4";
    int dstPort = 8888;
    int sync_interval = 1000;
    SharedPreferences sPref = null;
    boolean autoconnect = true;
    /**
     * Static, so one value is shared by all Mar345ctl instances and outlives a single task.
     */
    private static boolean connected;
    /**
     * Milliseconds between reconnect attempts; 20000 is logged as 20.0 secs.
     */
    private int RETRY_INTERVAL = 20000;
    private float distance = -1.0f;
    private Thread pwt = null;

    Mar345ctl() {
    }

    Mar345ctl(SharedPreferences sharedPref) {
        sPref = sharedPref;
    }

    Mar345ctl(boolean connect) {
        autoconnect = connect;
    }

    public boolean isConnected () { return connected; }

    public void setAutoconnect(boolean connect)
    {
        autoconnect = connect;
    }

    public void setPortnumber(int nbr)
    {
        dstPort = nbr;
    }

    public void setHostname(String hname) { dstAddress = hname; }

    public int getInterval() { return sync_interval; }

    /**
     * Values below 1 fall back to the interval_key preference (default "1000"), so sPref must have
     * been set through the SharedPreferences constructor; for example, setInterval(0) with
     * interval_key "500" gives 500 ms.
     */
    public void setInterval(int inter) {
        if ( inter < 1) {
            sync_interval = Integer.parseInt(sPref.getString("interval_key","1000")); // Shared Preferences
            }
        else {
            sync_interval = inter;
            }
    }

    public class PeriodicWriter extends Thread {

        private boolean auth_ok = false;

        @Override
        public void run() {
            // The "type" query runs once, only when Rest already reports authorization; if Rest is
            // not connected at that point, the thread ends at once.
            if (Rest.isAuthorized()){
                if(!sendMessage("type")){
                    return;
                }
                publishProgress("MAR345TYPE");
                auth_ok = true;
            }
            while (true) {
                Log.d(LOGITAG, "PeriodicWriter: show @ " + sync_interval+ " auth: " + auth_ok );
                // While auth_ok is false the loop keeps calling authUser instead of polling, until
                // a login succeeds.
                if (auth_ok) {
                    if(!sendMessage("stat")){
                        Log.d(LOGITAG, "PeriodicWriter: cmd/show/net FINISHED");
                        return;
                    }
                    publishProgress("SHOW");
                }
                else {
                    auth_ok = authUser() && Rest.isAuthorized();
                    if (auth_ok)
                        publishProgress("AUTHORIZED");
                }
                // An interrupt, such as one from killTimeout, only cuts this wait short; the loop
                // goes on until sendMessage reports no connection.
                try {
                    Thread.sleep(sync_interval); // Wait sync_interval milliseconds
                } catch (InterruptedException e) {
                    Log.d(LOGITAG, "PeriodicWriter: Interrupt");
                }
            }
        }
    }


    /**
     * Returns false only when Rest reports no connection; an exception from sendcmd is printed and
     * the result is still true.
     */
    boolean sendMessage(String msg) {
        if(!Rest.isConnected()){
            return false;
        }
        try {
            Rest.sendcmd(msg);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return true;
    }


    /**
     * Credentials come from user_key and password_key, with defaults when unset. The result says
     * only whether the auth/basic command was handed to Rest, so callers check Rest.isAuthorized
     * separately.
     */
    boolean authUser(){
        if(!Rest.isConnected()){
            return false;
        }

        Rest.setUser(sPref.getString("user_key","admin"));
        Rest.setPass(sPref.getString("password_key","mar345"));
        Log.d(LOGITAG, "authUser >>>" + sPref.getString("user_key","admin") + "<<<");
        return (sendMessage("auth/basic"));
    }

    public void killTimeout() {
        if (pwt != null) {
            Log.d(LOGITAG,"Interrupting PeriodicWriter");
            pwt.interrupt();
        }
    }

    /**
     * Returns the InterruptedException instead of throwing it, or null after a full wait, so
     * callers test for non-null to detect an interrupt.
     */
    private static Exception sleep (long time){
        try {
            Thread.sleep(time); // Do nothing for `time` milliseconds
        } catch (InterruptedException e) {
            Log.d("KILL","Sleep: Interrupt exception");
            return e;
        }
        return null;
    }

    @Override
    protected String doInBackground(String... params) {
        // The loop repeats only after a failed ping; once connected, it runs setup, starts the
        // writer thread and returns.
        while (true) {

            if (!Rest.isConnected()) {
                // Host and port are re-read from preferences on every attempt; port_key must parse
                // as an int, or parseInt throws NumberFormatException.
                String hn = sPref.getString("hostname_key", "192.168.178.4");
                String pn = sPref.getString("port_key", "8888");
                dstAddress = hn;
                dstPort = Integer.parseInt(pn);

                Log.d(LOGITAG, "Trying port " + dstPort + " @ " + dstAddress);
                int sendret = 0;
                Rest.setHost(dstAddress);
                Rest.setPort(dstPort);
                try {
                    sendret = Rest.sendcmd("ping");
                    publishProgress("PING");

                } catch(Exception e) {
                    // A thrown exception is treated like a negative reply, so both paths reach the
                    // retry branch below.
                    sendret = -99;
                }
                finally {
                    if (sendret < 0) {
                        Log.d(LOGITAG,"Cannot PING " + dstAddress);
                    }
                }

                if (sendret < 0) {
                    if (connected) {
                        Log.i(LOGITAG, "Trying to reconnect to " + dstAddress + " @ " + dstPort + ", in " + (double) RETRY_INTERVAL / 1000 + " secs");
                    } else {
                        Log.i(LOGITAG, "Not yet connected to " + dstAddress + " @ " + dstPort + ", retrying in " + (double) RETRY_INTERVAL / 1000 + " secs");
                        }
                    connected = false;
                    publishProgress("UNCONNECTED");
                    // With autoconnect off, the task gives up after the first failed ping.
                    if (!autoconnect) {
                        return null;
                    }
                    // An interrupt or a cancel during the wait ends the task.
                    try {
                        if (sleep(RETRY_INTERVAL) != null || isCancelled())
                            return null;
                    } catch (Exception e) {
                        Thread.currentThread().interrupt();
                    }
                    continue;

                }
            }
            Log.i(LOGITAG, "Connected to " + dstAddress + " @ " + dstPort);
            connected = true;
            publishProgress("CONNECTED");

            authUser();
            // Short pause after sending credentials, before Rest.isAuthorized is checked.
            sleep(300);

            if (Rest.isAuthorized()){
                publishProgress("AUTHORIZED");
            }
            else {
                publishProgress("UNAUTHORIZED");
            }

            String regId = sPref.getString(FcmSharedPreferences.REG_ID, "");
            String oldId = sPref.getString(FcmSharedPreferences.OLD_ID, "");
            Boolean regSuccess=sPref.getBoolean(FcmSharedPreferences.REG_SUCCESS, false);
            Boolean push=sPref.getBoolean("notifications_push", false);
            // With REG_SUCCESS true and push on, the stored id is added if it is longer than one
            // character. With push off, it is deleted, falling back to the old id when the current
            // one is too short.
            if ( regSuccess && push && regId.length() > 1 ) {
                sendMessage("cmd/fcm/add/" + regId);
            }
            else {
                if( regSuccess && !push) {
                    if (regId.length() > 1) {
                        sendMessage("cmd/fcm/del/" + regId);
                    } else {
                        if (oldId.length() > 1) {
                            sendMessage("cmd/fcm/del/" + oldId);
                        }
                    }
                }
            }
            // regChange is read before getId because getId resets it to 0; for example, after
            // addId("abc") this sends cmd/fcm/add/abc and clears the pending id.
            if (FcmSharedPreferences.regChange != 0) {
                if (FcmSharedPreferences.regChange > 0) {
                    sendMessage("cmd/fcm/add/" + FcmSharedPreferences.getId());
                } else {
                    sendMessage("cmd/fcm/del/" + FcmSharedPreferences.getId());
                }
            }

            // Overrides any value given to setInterval before the task ran.
            sync_interval = Integer.parseInt(sPref.getString("interval_key","1000")); // Read via SharedPreferences
            pwt = new PeriodicWriter();
            pwt.start();
            return "";
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // delegate must be set before the task publishes progress; only mar345Progress is called,
        // on the UI thread as AsyncTask does for progress updates.
        delegate.mar345Progress(values);
    }

    @Override
    protected void onPostExecute(String result) {
    }
}
