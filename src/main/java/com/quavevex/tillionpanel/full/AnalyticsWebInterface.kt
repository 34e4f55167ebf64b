/*
 * Lets JavaScript in a WebView call into Firebase Analytics through its two @JavascriptInterface
 * methods. logEvent turns a JSON object string into a Bundle of event parameters.
 */
package com.quavevex.tillionpanel.full

import android.content.Context
import android.os.Bundle
import android.webkit.JavascriptInterface
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONException
import org.json.JSONObject

class AnalyticsWebInterface(context: Context) {
    private var mAnalytics: FirebaseAnalytics? = null

    init {
        mAnalytics = FirebaseAnalytics.getInstance(context)
    }

    @JavascriptInterface
    fun logEvent(name: String, jsonParams: String?) {
        mAnalytics?.logEvent(name, bundleFromJson(jsonParams))
    }

    @JavascriptInterface
    fun setUserProperty(name: String, value: String?) {
        mAnalytics?.setUserProperty(name, value)
    }

    /**
     * Only String, Int and Double values are copied, so longs, booleans, nulls, arrays and nested
     * objects are dropped. For example, {"a":"x","b":2,"c":true} yields a and b only. A null or
     * empty string, or any parse error, gives an empty Bundle.
     */
    private fun bundleFromJson(jsonString: String?): Bundle {
        if (jsonString.isNullOrEmpty()) {
            return Bundle()
        }
        val bundle = Bundle()
        try {
            val json = JSONObject(jsonString)
            val iter = json.keys()
            while (iter.hasNext()) {
                val key = iter.next()
                val value = json.get(key)
                when (value) {
                    is String -> bundle.putString(key, value)
                    is Int -> bundle.putInt(key, value)
                    is Double -> bundle.putDouble(key, value)
                }
            }
        } catch (e: JSONException) {
            return Bundle()
        }

        return bundle
    }
}
