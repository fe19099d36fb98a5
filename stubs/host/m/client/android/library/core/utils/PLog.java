/*
 * Stand-in of the host runtime that loads the plug-in (the real one can't be had here): its log, onto android.util.Log.
 */
package m.client.android.library.core.utils;

import android.util.Log;

public class PLog {
    private static final String TAG = PLog.class.getSimpleName();

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void printTrace(Exception e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }
}
