package com.zenvitec.buzzad.benefit.pop.policy

import com.zenvitec.buzzad.benefit.core.io.DataStore
import com.zenvitec.buzzad.benefit.pop.PopConfig
import com.zenvitec.buzzad.benefit.pop.util.PopRemoteConfig
import javax.inject.Inject

/**
 * A policy for showing Buzzad Pop.
 */
internal class PopIntervalPolicy @Inject constructor(
    private val dataStore: DataStore,
    private val popRemoteConfig: PopRemoteConfig,
    private val popConfig: PopConfig?,
) {

    private fun getLastPopTimestamp(): Long? {
        return dataStore.get("last-timestamp", Long::class.java)
    }

    private fun getLastPreviewTurnOnTimestamp(): Long? {
        return dataStore.get("pop-handler-last-preview-turn-on-timestamp", Long::class.java)
    }

    /**
     * Determines if a Buzzad Pop can be preloaded.
     *
     * @param nowInMillis a time in millis to determine if a Buzzad Pop can be shown.
     * @return `true` if the Buzzad Pop can be shown
     * `false` if the frequency capping is triggered or preload is called too frequently, which is defined by [PopRemoteConfig].
     *
     * @see PopRemoteConfig.getPopFrequencyMinInterval
     */
    fun canPreload(nowInMillis: Long): Boolean {
        val lastPopTimestamp = getLastPopTimestamp()
        // Preload is allowed with no record, a stored time later than now, a min interval of zero
        // or less, or once strictly more than the min interval has passed. With last 1,000,000 and
        // min 60,000, preload is allowed from 1,060,001.
        return if ((null == lastPopTimestamp) ||
            isInFuture(lastPopTimestamp, nowInMillis) ||
            (popRemoteConfig.popFrequencyMinInterval <= 0L || (nowInMillis > lastPopTimestamp + popRemoteConfig.popFrequencyMinInterval))
        ) {
            true // Previous timestamp isn't recorded or something is wrong with the recorded timestamp or it's time to preload
        } else {
            false // Not suitable time to preload a Pop
        }
    }

    /**
     * Determines if a Buzzad Pop can be shown.
     *
     * @param nowInMillis a time in millis to determine if a Buzzad Pop can be shown.
     * @param adsSize an ad size which is used as a criteria about whether to show Buzzad Pop immediately if it was off the frequency capping area.
     * @param articlesSize an article size which is used as a criteria about whether to show Buzzad Pop immediately
     * if it was off the frequency capping area.
     * @return `true` if the Buzzad Pop can be shown
     * `false` if the frequency capping is triggered, which is defined by [PopRemoteConfig].
     *
     * @see PopRemoteConfig.getPopFrequencyMinInterval
     * @see PopRemoteConfig.getPopFrequencyMaxInterval
     * @see PopRemoteConfig.getPopFrequencyMinAdsCount
     */
    fun canShow(
        nowInMillis: Long,
        adsSize: Int,
        articlesSize: Int,
    ): Boolean =
        getLastPopTimestamp()?.let { lastPopShown ->
            if (isInFuture(lastPopShown, nowInMillis)) {
                return true
            } else if (nowInMillis > lastPopShown + popRemoteConfig.popFrequencyMaxInterval) {
                return true
            }
            // Between min and max the ad count must reach the minimum; articlesSize is not
            // consulted. With last 0, min 60,000, max 600,000: 30,000 gives false, 100,000 gives
            // true only if adsSize >= min ads count.
            if ((nowInMillis <= lastPopShown + popRemoteConfig.popFrequencyMinInterval) || (adsSize < popRemoteConfig.popFrequencyMinAdsCount)) {
                return false
            }
            return true
        } ?: run {
            return true
        }

    /**
     * Determines if a Buzzad Pop preview can be shown.
     *
     * @param nowInMillis a time in millis to determine if a Buzzad Pop preview can be shown.
     * @return `true` if the Buzzad Pop can be shown
     * `false` if the frequency capping is triggered, which is defined by [PopRemoteConfig].
     *
     * @see PopRemoteConfig.getPreviewInterval
     */
    fun canShowPreview(nowInMillis: Long): Boolean {
        val defaultPreviewIntervalInMillis = popConfig?.previewIntervalInMillis ?: PopConfig.DEFAULT_PREVIEW_INTERVAL_IN_MILLIS
        val previewInterval = popRemoteConfig.getPreviewInterval(defaultPreviewIntervalInMillis)
        return getLastPreviewTurnOnTimestamp()?.let { lastPreviewTurnOnTimestamp ->
            when {
                isInFuture(lastPreviewTurnOnTimestamp, nowInMillis) -> true
                // A non-positive interval disables preview capping.
                previewInterval > 0 -> lastPreviewTurnOnTimestamp + previewInterval < nowInMillis
                else -> true
            }
        } ?: run {
            return true
        }
    }

    /**
     * A stored time after now, such as after a clock change, is treated as stale and never blocks
     * showing.
     */
    private fun isInFuture(
        timestamp: Long,
        nowInMillis: Long,
    ) = timestamp > nowInMillis
}
