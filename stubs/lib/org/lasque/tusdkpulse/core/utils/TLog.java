// Stand-in for the outside support library's logger: only the member this project calls.
package org.lasque.tusdkpulse.core.utils;

import android.util.Log;

public class TLog {

    private static final String TAG = "TuSdk";

    /** Formats msg with args (String.format) when args are given, and logs it as an error. */
    public static void e(String msg, Object... args) {
        Log.e(TAG, args == null || args.length == 0 ? String.valueOf(msg) : String.format(msg, args));
    }
}
