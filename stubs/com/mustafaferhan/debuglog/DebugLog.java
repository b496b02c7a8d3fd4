package com.mustafaferhan.debuglog;

import android.util.Log;

/** Stand-in for the DebugLog library: logs to android.util.Log tagged with the caller's class. */
public final class DebugLog {

    private DebugLog() {
    }

    public static void e(String message) {
        Log.e(callerTag(), message);
    }

    public static void d(String message) {
        Log.d(callerTag(), message);
    }

    /** The simple name of the class that called e or d, or "DebugLog" if it can't be found. */
    private static String callerTag() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length > 2) {
            String name = stack[2].getClassName();
            name = name.substring(name.lastIndexOf('.') + 1);
            int inner = name.indexOf('$');
            if (inner > 0) {
                name = name.substring(0, inner);
            }
            // Old Android rejects log tags longer than 23 characters.
            return name.length() > 23 ? name.substring(0, 23) : name;
        }
        return "DebugLog";
    }
}
