// Stand-in for the pop library's BuzzAdPop: keeps the PopConfig it is handed and shows the pop, asking for the
// overlay permission first (BuzzPermissionActivity), then starting the config's control service.
package com.zenvitec.buzzad.benefit.pop

import android.content.Context
import android.content.Intent
import android.util.TypedValue
import androidx.core.content.ContextCompat
import com.zenvitec.buzzad.benefit.pop.eventbus.PopPermissionCompleteEvent
import com.zenvitec.buzzad.benefit.pop.permission.BuzzPermissionActivity
import com.zenvitec.buzzad.benefit.pop.permission.OverlayPermissionUseCase
import com.zenvitec.lib.rxbus.RxBus

class BuzzAdPop private constructor(val popConfig: PopConfig) {
    val theme = Theme()

    fun showPop(context: Context) {
        val appContext = context.applicationContext
        if (OverlayPermissionUseCase.hasPermission(appContext)) {
            startControlService(appContext)
            return
        }
        RxBus.listen(PopPermissionCompleteEvent::class.java).take(1).subscribe {
            if (it.isGranted) startControlService(appContext)
        }
        appContext.startActivity(BuzzPermissionActivity.getIntent(appContext, popConfig.getUnitId(), R.string.zenvitec_pop_name))
    }

    private fun startControlService(context: Context) {
        ContextCompat.startForegroundService(context, Intent(context, popConfig.popControlServiceClass))
    }

    class Theme {
        /** The app theme's colorPrimary. */
        fun colorPrimary(context: Context): Int {
            val value = TypedValue()
            context.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true)
            return value.data
        }
    }

    companion object {
        private var instance: BuzzAdPop? = null

        @JvmStatic
        fun getInstance(): BuzzAdPop = instance ?: throw IllegalStateException("BuzzAdBenefit.init was not given a PopConfig")

        @JvmStatic
        fun onPopConfigInitialized(context: Context, popConfig: PopConfig) {
            instance = BuzzAdPop(popConfig)
        }

        @JvmStatic
        fun isPopControlServiceRunning(context: Context) = PopControlService.isRunning
    }
}
