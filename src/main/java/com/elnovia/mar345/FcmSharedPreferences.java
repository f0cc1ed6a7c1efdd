/*
 * Holds one pending push-registration id and a change flag in static fields: addId sets the flag
 * to 1, delId sets it to -1, and getId returns the id and, when it is not null, clears both, so
 * callers must read regChange before calling getId.
 */
package com.elnovia.mar345;

public class FcmSharedPreferences {
    public static final String REGISTRATION_COMPLETE = "REGISTRATION_COMPLETE";
    public static final String SENT_TOKEN_TO_SERVER = "SENT_TOKEN_TO_SERVER";
    public static final String REG_SUCCESS = "REG_SUCCESS";
    public static final String REG_ID = "";
    public static final String OLD_ID = "";
    public static String regid;
    public static int regChange;

    static public void addId(String id) {
        regid=id;
        regChange=1;
    }
    static public void delId(String id) {
        regid=id;
        regChange=-1;
    }

    static public String getId() {
        String result = regid;
        if (regid != null) {
            regid=null;
            regChange=0;
        }
        return result;
    }
}
