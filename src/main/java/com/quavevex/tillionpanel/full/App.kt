/*
 * Configures the ad SDK once per process start. The feed config has to be built first, because the
 * pop config is built from it. Both configs then go to BuzzAdBenefit.init together with the app
 * id, so feed and pop share one feed unit.
 */
package com.quavevex.tillionpanel.full

import android.app.Application
import com.quavevex.tillionpanel.full.zenvitec.CustomControlService
import com.quavevex.tillionpanel.full.zenvitec.CustomFeedHeader
import com.quavevex.tillionpanel.full.zenvitec.CustomPopUtilityLayoutHandler
import com.zenvitec.buzzad.benefit.BuzzAdBenefit
import com.zenvitec.buzzad.benefit.pop.PopConfig
import com.zenvitec.buzzad.benefit.presentation.feed.FeedConfig

/** Hands the ad SDK the app's feed (with its header) and pop (with its control service and utility buttons). */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        val feedConfig = FeedConfig.Builder(BuildConfig.ZENVITEC_FEED_UNIT_ID)
            .feedHeaderViewAdapterClass(CustomFeedHeader::class.java)
            .build()
        val popConfig = PopConfig.Builder(feedConfig)
            .controlService(CustomControlService::class.java)
            .popUtilityLayoutHandlerClass(CustomPopUtilityLayoutHandler::class.java)
            .build()
        BuzzAdBenefit.init(this, BuildConfig.ZENVITEC_APP_ID, listOf(feedConfig, popConfig))
    }
}
