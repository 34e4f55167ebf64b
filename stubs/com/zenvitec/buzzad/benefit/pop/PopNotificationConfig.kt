// Stand-in for the pop library's PopNotificationConfig: small icon (the app icon unless set) and colour of the
// pop's notification.
package com.zenvitec.buzzad.benefit.pop

import android.content.Context

class PopNotificationConfig private constructor(val smallIconResId: Int, val color: Int?) {
    class Builder(context: Context) {
        private var smallIconResId = context.applicationInfo.icon

        fun smallIconResId(smallIconResId: Int) = apply { this.smallIconResId = smallIconResId }

        fun build() = PopNotificationConfig(smallIconResId, null)
    }
}
