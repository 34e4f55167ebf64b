/*
 * Decides which entry point of a group to show and what happens when one is tapped.
 * getCanShowEntryPointGroup drops items hidden for today or not showable and sorts the rest.
 * getTargetEntryPointItem then picks one by a rotating index that prepareNextItem moves forward. A
 * click goes through resolveLandingUrl, which may append PQuery parameters. It then goes to
 * handleLanding, which opens the benefit hub, hands the URL to a deep link handler, or starts an
 * ACTION_VIEW intent.
 */
package com.zenvitec.entrypoint.presentation

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.zenvitec.buzzad.benefit.feed.web.PQueryCreator
import com.zenvitec.buzzbenefit.benefithub.BuzzBenefitHub
import com.zenvitec.buzzbenefit.benefithub.BuzzBenefitHubConfig
import com.zenvitec.buzzlib.logger.BuzzLog
import com.zenvitec.entrypoint.BuzzEntryPoint
import com.zenvitec.entrypoint.DeepLinkHandler
import com.zenvitec.entrypoint.domain.model.EntryCategory
import com.zenvitec.entrypoint.domain.model.EntryPointGroup
import com.zenvitec.entrypoint.domain.model.EntryPointItem
import com.zenvitec.entrypoint.domain.model.LandingType
import com.zenvitec.entrypoint.domain.model.isAdditionalParams

class EntryPointController(
    var entryPointGroup: EntryPointGroup,
    var entryPointPreferences: EntryPointPreferences? = null
) {
    companion object {
        private const val TAG = "EntryPointController"

        /**
         * Handles landing action for an entry point.
         *
         * @param context The context
         * @param landingUrl The landing URL (already formatted with PQuery parameters if needed)
         * @param landingType The landing type
         * @param deepLinkHandler Optional handler for deeplinks; defaults to [BuzzEntryPoint.deepLinkHandler].
         * If null, the URL is opened with an ACTION_VIEW intent.
         */
        fun handleLanding(context: Context, landingUrl: String, landingType: LandingType, deepLinkHandler: DeepLinkHandler? = BuzzEntryPoint.deepLinkHandler) {
            // An empty URL gives no destination, so the hub opens with its default configuration
            // instead.
            if (landingUrl.isEmpty()) {
                BuzzLog.d(TAG, "handleLanding landingUrl is empty")
                BuzzBenefitHub.show(context)
                return
            }
            BuzzLog.d(TAG, "landingUrl = $landingUrl landingType = $landingType")
            when (landingType) {
                LandingType.PAGE -> {
                    try {
                        val uri = Uri.parse(landingUrl)
                        // Each query parameter becomes a config entry: for example a URL ending in
                        // ?tab=reward&id=3 gives {tab=reward, id=3}. Keys whose value is null are
                        // dropped, and for a repeated key getQueryParameter yields only the first
                        // value.
                        val queryParams = uri.queryParameterNames.mapNotNull { key ->
                            uri.getQueryParameter(key)?.let { value -> key to value }
                        }.toMap()
                        val benefitHubConfig = BuzzBenefitHubConfig.Builder().queryParams(queryParams).build()
                        BuzzBenefitHub.show(context, benefitHubConfig)
                    } catch (e: Exception) {
                        // Any parse or build failure falls back to the hub without query
                        // parameters, so a tap still lands somewhere.
                        BuzzLog.e(TAG, "handleLanding error: ${e.message} showBuzzBenefitHub")
                        BuzzBenefitHub.show(context)
                    }
                }
                LandingType.DEEPLINK -> {
                    // A supplied handler receives the raw URL, and no intent is started here.
                    if (deepLinkHandler != null) {
                        BuzzLog.d(TAG, "handleLanding DEEPLINK: event handling to deepLinkHandler")
                        deepLinkHandler.handleDeepLink(landingUrl)
                    } else {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl)).apply {
                                // NEW_TASK is needed because context may not be an Activity, and
                                // startActivity from such a context requires this flag.
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            // Reached when the URL cannot be parsed or no activity can handle it;
                            // the hub is shown instead.
                            BuzzLog.e(TAG, "handleLanding error: ${e.message} showBuzzBenefitHub")
                            BuzzBenefitHub.show(context)
                        }
                    }
                }
                // UNKNOWN opens the hub, while any other LandingType value takes the empty else
                // branch and does nothing.
                LandingType.UNKNOWN -> {
                    BuzzBenefitHub.show(context)
                }
                else -> { /* No action needed */ }
            }
        }

        /**
         * True only for an EXTERNAL deep link whose item asks for additional params; every other
         * combination keeps the stored URL.
         */
        internal fun shouldAppendPQuery(entryPoint: EntryPointItem): Boolean {
            return entryPoint.category == EntryCategory.EXTERNAL &&
                entryPoint.landing.type == LandingType.DEEPLINK &&
                entryPoint.isAdditionalParams()
        }

        /**
         * PQueryCreator appends its parameters only when shouldAppendPQuery holds; otherwise the
         * stored landing URL is returned as is.
         */
        internal fun resolveLandingUrl(context: Context, entryPoint: EntryPointItem): String {
            return if (shouldAppendPQuery(entryPoint)) {
                PQueryCreator.appendTo(context, entryPoint.landing.url)
            } else {
                entryPoint.landing.url
            }
        }
    }

    /**
     * Rotating position into the sorted showable list. It is reduced modulo the list size on read,
     * so it may grow past the list length.
     */
    private var currentIndex = 0
    private var pendingAdvance = false

    fun canShow(): Boolean {
        return entryPointGroup.canShow()
    }

    fun getTargetEntryPointItem(): EntryPointItem? {
        advance()
        val sortedEntryPoints = getCanShowEntryPointGroup()
        if (sortedEntryPoints.isEmpty()) {
            return null
        }
        // Example: a currentIndex of 5 over 3 showable items gives index 2. The list is rebuilt on
        // each call, so the same index can point to a different item if visibility changes.
        val safeIndex = currentIndex % sortedEntryPoints.size
        return sortedEntryPoints[safeIndex]
    }

    /**
     * Items hidden for today are removed first, and none are removed when entryPointPreferences is
     * null. Items whose canShow is false are then dropped, and the rest are sorted by ascending
     * order.
     */
    fun getCanShowEntryPointGroup(): List<EntryPointItem> {
        return entryPointGroup
            .filterHiddenEntryPoints {
                entryPointPreferences?.isNotShowingToday(it) ?: false
            }
            .entryPoints
            .filter { it.canShow() }
            .sortedBy { it.order }
    }

    /**
     * Does nothing when no preferences were supplied.
     */
    fun doNotShowToday(entryPointId: Int) {
        entryPointPreferences?.doNotShowToday(entryPointId)
    }

    private fun advance() {
        if (pendingAdvance) {
            pendingAdvance = false
            currentIndex++
        }
    }

    /**
     * Lands with handleLanding's default deepLinkHandler.
     */
    fun handleClick(context: Context, entryPoint: EntryPointItem) {
        val landingUrl = resolveLandingUrl(context, entryPoint)
        handleLanding(context, landingUrl, entryPoint.landing.type)
    }

    /**
     * Moves the rotation one step, so the next getTargetEntryPointItem returns the following item
     * and wraps after the last.
     */
    fun prepareNextItem() {
        currentIndex++
    }
}
