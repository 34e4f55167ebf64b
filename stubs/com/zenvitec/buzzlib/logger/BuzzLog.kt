// Stand-in for the BuzzBenefit library's logger (com.zenvitec.buzzlib.logger): writes to Logcat.
package com.zenvitec.buzzlib.logger

import android.util.Log

object BuzzLog {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
