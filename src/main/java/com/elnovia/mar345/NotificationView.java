package com.elnovia.mar345;

import android.app.Activity;

/**
 * Opened from a notification that Notify posts
 */
public class NotificationView extends Activity {
}
