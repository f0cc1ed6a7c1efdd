/*
 * Keeps the latest reported state of a mar345 unit in static fields, so every caller in the
 * process reads and writes one shared copy. The state covers the shutter, activity, task and op
 * codes, collection frame counters and names, a chamber reading, a preview bitmap and two motor
 * axes. Setters store values as they are reported, and getters read them back. Some getters take a
 * newonly flag and return a sentinel when the value has not changed, so a poller can report each
 * new value once. Motor state lives in an enum, so each axis has exactly one mutable instance.
 */
package com.elnovia.mar345;

import android.content.Context;
import android.graphics.Bitmap;

public class Mar345status {

    private static int task, motor_is_moving, mar345_op, mar345type;
    private static boolean shutter_is_open, active;
    private static boolean has_jpeg, newxray;
    private static long dio;
    private static String json = "";
    /**
     * Each of these counters starts at -1 until a setter stores a real value, while the ints on
     * the lines above start at 0.
     */
    private static int image_number = -1, image_xfer = -1, collect_frm = -1;
    private static int collect_start = -1, collect_end = -1, collect_todo = -1, collect_set = -1;
    private static double chamber;
    private static Bitmap jpeg;
    private static Context context;

    public static boolean shutter_is_open() {
        return shutter_is_open;
    }

    public static int getMoving() {
        return motor_is_moving;
    }

    public static int getTask() {
        return task;
    }

    public static int getOp() {
        return mar345_op;
    }

    public static long getDio() {
        return dio;
    }

    public static boolean mar345_is_active() {
        return active;
    }

    public static String getJson() {
        return json;
    }

    public static boolean hasJpeg() {
        return has_jpeg;
    }

    public static Bitmap getJpeg() {
        return jpeg;
    }

    public static Context getContext() {
        return context;
    }

    public static String getImageName() {
        return image_name;
    }

    public static int getImageNumber() {
        return image_number;
    }

    public static int getImageXfer() {
        return image_xfer;
    }

    public static int getFrame() {
        return collect_frm;
    }

    public static int getFrameStart() {
        return collect_start;
    }

    public static int getFrameEnd() {
        return collect_end;
    }

    public static int getFrameTodo() {
        return collect_todo;
    }

    public static int getSet() {
        return collect_set;
    }

    public static String getFrameRoot() {
        return collect_root;
    }

    public static String getFrameDir() {
        return collect_dir;
    }

    public static String getFrameName() {
        return collect_name;
    }

    /**
     * With newonly, the result is -1 unless the last setXray changed the value. Reading does not
     * clear newxray, so repeated reads keep returning the same result until the next setXray.
     */
    public static double getXray(boolean newonly) {
        if (newonly) {
            if (newxray) {
                return chamber;
            } else {
                return -1;
            }
        } else {
            return chamber;
        }
    }

    public static double getIC() {
        return chamber;
    }


    /**
     * These are declared below the getters that use them, which is legal for fields read inside
     * methods. Starting them at "" means the getters return an empty string rather than null until
     * a setter runs.
     */
    private static String collect_name = "";
    private static String collect_root = "";
    private static String image_name = "";
    private static String collect_dir = "";

    /**
     * Current motor axes, looked up by name
     */
    public enum Motor {
        /**
         * PHI has id 0 and DISTANCE has id 1. Lookups scan values() in this order, so PHI wins any
         * name match that both axes satisfy.
         */
        PHI(0, 0.0d, 0, 0, "PHI"),
        DISTANCE(1, 100.0d, 0, 0, "DISTANCE");

        /**
         * saved_pos starts equal to pos and newpos starts true, so the first newonly read of each
         * axis returns its initial position.
         */
        Motor(int id, double pos, int moving, int state, String name) {
            this.id = id;
            this.moving = moving;
            this.state = state;
            this.pos = pos;
            this.saved_pos = pos;
            this.name = name;
            this.newpos = true;
        }

        private int id() {
            return id;
        }

        private int moving() {
            return moving;
        }

        private int state() {
            return state;
        }

        private double pos() {
            return pos;
        }

        private double saved_pos() {
            return saved_pos;
        }

        private final int id;
        private int moving, state;
        private double pos;
        private double saved_pos;
        private final String name;
        /**
         * Set when setMotor stores a different position or when invalidateMotors flags the axis;
         * cleared only by getMotorPos.
         */
        private boolean newpos;

    }

    /**
     * Writes each axis name, position to three decimals and moving value to standard output.
     */
    public static void show() {
        for (Motor motor : Motor.values()) {
            System.out.format("Motor: %-10s \t%1.3f\t(%d)", motor.name, motor.pos, motor.moving);
        }
    }

    public static String getMotorName(int id) {
        for (Motor motor : Motor.values()) {
            if (motor.id == id) {
                return motor.name;
            }
        }
        return null;
    }

    /**
     * This is a substring match, not an equality test. For example, "DIST" returns 1, and a name
     * contained in both axis names resolves to PHI.
     */
    public static int getMotorId(String name) {
        for (Motor motor : Motor.values()) {
            if (motor.name.contains(name)) {
                return motor.id;
            }
        }
        return -1;
    }

    /**
     * A negative id flags every axis as new, and any other id flags only the matching axis.
     */
    public static void invalidateMotors(int id) {
        for (Motor motor : Motor.values()) {
            if (id < 0) {
                motor.newpos = true;
            } else if (motor.id == id) {
                motor.newpos = true;
            }
        }
    }

    /**
     * The return value -9999999. means either an unknown id or, with newonly, a position already
     * read. Reading clears newpos, so setMotor("PHI", 5.0, ...) followed by two newonly reads
     * gives 5.0 and then -9999999.
     */
    public static double getMotorPos(int id, boolean newonly) {
        for (Motor motor : Motor.values()) {
            if (motor.id == id) {
                if (newonly && !motor.newpos) {
                    return -9999999.;
                }
                motor.newpos = false;
                return motor.pos;
            }
        }
        return -9999999.;
    }

    public static double getMotorSavedPos(int id) {
        for (Motor motor : Motor.values()) {
            if (motor.id == id) {
                // A saved position of exactly 0.0 is treated as unset and replaced by the current
                // position. PHI starts with 0.0, so its first call copies pos.
                if (motor.saved_pos == 0.) {
                    motor.saved_pos = motor.pos;
                }
                return motor.saved_pos;
            }
        }
        return -9999999.;
    }

    public static void saveMotorPos(int id, double pos) {
        for (Motor motor : Motor.values()) {
            if (motor.id == id) {
                // Any pos at or below -999999., including the -9999999. sentinel from getMotorPos,
                // snapshots the current position instead.
                if (pos > -999999.) {
                    motor.saved_pos = pos;
                } else {
                    motor.saved_pos = motor.pos;    // Save current pos
                }
                return;
            }
        }
        // Unknown id
    }

    public static void setShutter(boolean set) {
        shutter_is_open = set;
    }

    public static void setActive(boolean set) {
        active = set;
    }

    public static void setMoving(int id) {
        motor_is_moving = id;
    }

    public static void setTask(int task) {
        Mar345status.task = task;
    }

    public static void setOp(int op) {
        mar345_op = op;
    }

    public static void setDio(long dio) {
        Mar345status.dio = dio;
    }

    public static void setContext(Context c) {
        context = c;
    }

    public static void setMar345Type(int type) {
        mar345type = type;
    }

    public static int getMar345Type() {
        return mar345type;
    }

    public static void setJson(String j) {
        json = j;
    }

    public static void setImageName(String name) {
        image_name = name;
    }

    public static void setImageNumber(int num) {
        image_number = num;
    }

    public static void setFrame(int frame) {
        collect_frm = frame;
    }

    public static void setFrameStart(int start) {
        collect_start = start;
    }

    public static void setFrameEnd(int end) {
        collect_end = end;
    }

    public static void setFrameTodo(int todo) {
        collect_todo = todo;
    }

    public static void setSet(int set) {
        collect_set = set;
    }

    public static void setFrameRoot(String root) {
        collect_root = root;
    }

    public static void setFrameDir(String dir) {
        collect_dir = dir;
    }

    public static void setFrameName(String name) {
        collect_name = name;
    }

    public static void setImageXfer(int num) {
        if (num >= 0) {
            image_xfer = num;
        } else {
            // For example, after setImageNumber(12), calling setImageXfer(-1) stores 12.
            image_xfer = image_number;  // Fall back to the current image number
        }
    }

    public static void setJpeg(Bitmap jpg) {
        jpeg = jpg;
        // has_jpeg always mirrors whether the stored bitmap is non-null.
        if (jpg == null) {
            has_jpeg = false;
        } else {
            has_jpeg = true;
        }
    }

    public static void setXray(double value) {
        // The compare must run before chamber is overwritten, because it tests against the
        // previous reading.
        if (value == chamber) {
            newxray = false;
        } else {
            newxray = true;
        }
        chamber = value;
    }

    /**
     * Updates the first axis whose name contains the given name and returns 1, or returns 0 if
     * none match. A state of -1 updates only the position and leaves moving and state as they
     * were.
     */
    public static int setMotor(String name, double pos, int can_move, int state) {

        for (Motor motor : Motor.values()) {
            if (motor.name.contains(name)) {
                if (pos != motor.pos) {
                    motor.newpos = true;
                }
                motor.pos = pos;

                if (state != -1) {
                    motor.moving = can_move;
                    motor.state = state;
                }
                // This checks the stored moving value, which may be left over from an earlier call
                // when state was -1. It only ever records a moving id and never resets
                // motor_is_moving to 0.
                if (motor.moving != 0) {
                    setMoving(motor.id);
                }
                return 1;
            }
        }
        return 0;
    }
}
