// Stand-in for the ad library's logger (com.zenvitec.lib.BuzzLog): writes to Logcat.
package com.zenvitec.lib

import android.util.Log

object BuzzLog {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun e(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }
}
