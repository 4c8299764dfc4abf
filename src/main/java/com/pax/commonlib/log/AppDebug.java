/*
 * Wraps android.util.Log so each level can be silenced at runtime by clearing its public static
 * flag before calling.
 */
package com.pax.commonlib.log;

import android.util.Log;

/**
 * 日志输出，按级别开关
 */
public class AppDebug {
    /**
     * The flags are mutable and shared across the process, so a change affects every later call
     * from any caller.
     */
    public static boolean DEBUG_D = true;
    public static boolean DEBUG_E = true;
    public static boolean DEBUG_I = true;
    public static boolean DEBUG_V = true;
    public static boolean DEBUG_W = true;

    public static void d(String tag, String msg) {
        if (DEBUG_D) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (DEBUG_E) {
            Log.e(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (DEBUG_W) {
            Log.w(tag, msg);
        }
    }
}
