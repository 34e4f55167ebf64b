// Stand-in for the analytics SDK's logger (io.selvedex.sdk.component.AbxLog): writes to Logcat.
package io.selvedex.sdk.component;

import android.util.Log;

public class AbxLog {
    private static final String TAG = "AbxLog";

    public static void w(Throwable throwable, boolean withStackTrace) {
        if (withStackTrace) {
            Log.w(TAG, String.valueOf(throwable.getMessage()), throwable);
        } else {
            Log.w(TAG, String.valueOf(throwable.getMessage()));
        }
    }
}
