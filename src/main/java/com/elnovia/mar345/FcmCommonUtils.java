package com.elnovia.mar345;

import android.app.Activity;
import android.util.Log;

public class FcmCommonUtils {

    private static final String TAG = "FcmCommonUtils";

    /**
     * Whether push registration can run on this device. Google Play services are not asked: the
     * push service used here needs none, so they count as available.
     */
    public static boolean checkPlayServices(Activity activity) {
        Log.d(TAG, "checkPlayServices: available for " + activity.getLocalClassName());
        // Always true, so callers go on to register; the activity is used only for its name in the
        // log.
        return true;
    }
}
