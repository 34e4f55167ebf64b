// Stand-in for the feed and pop library's SDK entry point: init hands each unit config its onInitialized.
package com.zenvitec.buzzad.benefit

import android.content.Context
import com.zenvitec.buzzad.benefit.config.UnitConfig
import com.zenvitec.lib.BuzzLog

object BuzzAdBenefit {
    @JvmStatic
    fun init(context: Context, appId: String, unitConfigs: List<UnitConfig>) {
        BuzzLog.d("BuzzAdBenefit", "init $appId")
        unitConfigs.forEach { it.onInitialized(context.applicationContext) }
    }
}
