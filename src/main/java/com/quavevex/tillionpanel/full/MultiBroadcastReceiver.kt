/*
 * Declares a BroadcastReceiver whose onReceive does nothing with any intent it receives.
 */
package com.quavevex.tillionpanel.full

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class MultiBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
    }
}
