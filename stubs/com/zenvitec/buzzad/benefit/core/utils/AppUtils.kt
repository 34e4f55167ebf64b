// Stand-in for the ad library's AppUtils: the app's label.
package com.zenvitec.buzzad.benefit.core.utils

import android.content.Context

object AppUtils {
    @JvmStatic
    fun getApplicationName(context: Context): String = context.applicationInfo.loadLabel(context.packageManager).toString()
}
