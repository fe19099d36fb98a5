/*
 * Stand-in of the host runtime that loads the plug-in (the real one can't be had here): its log, onto android.util.Log.
 */
package m.client.android.library.core.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = Logger.class.getSimpleName();

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
