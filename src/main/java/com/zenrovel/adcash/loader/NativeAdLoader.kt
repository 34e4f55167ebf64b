/*
 * Loads a native ad for one placement by trying ad sources one after another until one of them
 * fills. requestAd fetches the placement's configuration through the interactor and queues one
 * APsspNative provider for each Native placement under an IGAWORKS network. poll then starts the
 * head of that queue. Provider callbacks either deliver the view and discard the queued providers,
 * or destroy the current provider and poll the next one. A generation counter ties every callback
 * to the request that made it, so results from an earlier request or from after onDestroy are
 * dropped.
 */
package com.zenrovel.adcash.loader

import android.content.Context
import android.view.View

import com.zenrovel.adcash.ADCashSettings
import com.zenrovel.adcash.AdError
import com.zenrovel.adcash.AppKeySetting
import com.zenrovel.adcash.biz.entity.app.AdsNetworkName
import com.zenrovel.adcash.biz.entity.app.AdsPlacementUnit
import com.zenrovel.adcash.biz.interact.entity.ResAdsUnit
import com.zenrovel.adcash.platform.library.network.capacitor.CapacitorFailure
import com.zenrovel.adcash.platform.library.network.capacitor.ICapacitorCallback
import com.zenrovel.adcash.platform.provider.adpopcorn.nativead.APsspNative
import com.zenrovel.adcash.platform.provider.basement.AdErrorUnit
import com.zenrovel.adcash.platform.provider.basement.AdsviserError
import com.zenrovel.adcash.platform.provider.basement.nativead.AdsviserNative
import com.zenrovel.adcash.platform.provider.basement.nativead.AdsviserNativeCallback
import com.zenrovel.adcash.platform.provider.basement.nativead.AdsviserNativeProperty

import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.Queue

class NativeAdLoader(
    context: Context,
    private val placementId: String,
    private val listener: NativeListener
) : BaseUnitConfig() {
    private val sourceName: String = "NativeAdLoader"
    /**
     * The context is held weakly. Once it has been collected, provider callbacks are ignored, and
     * requestAd reports SSP_EXCEPTION instead of loading.
     */
    private val weakContext: WeakReference<Context> = WeakReference(context)

    // Incremented on every request/destroy so callbacks from stale requests are ignored
    private var generation = 0
    private var nativeAd: AdsviserNative? = null
    /**
     * Holds the providers not yet tried, in the order the configuration listed them. The provider
     * currently running is not in this queue; nativeAd holds it.
     */
    internal val nativeQueue: Queue<AdsviserNative> = LinkedList()

    init {
        // The global app id, secret and verified flag are applied when the loader is built, so
        // they are in place before requestAd uses the interactor.
        setAppKeySetting(
            AppKeySetting(
                ADCashSettings.adCashAppId,
                ADCashSettings.adCashAppSecret,
                ADCashSettings.isVerified
            )
        )
    }

    /**
     * Each callback object captures the generation of the request that built it. For example, if
     * requestAd runs twice, the first request's callbacks carry gen 1 while generation is 2, so
     * they return early.
     */
    private fun makeNativeProviderCallback(gen: Int): AdsviserNativeCallback = object : AdsviserNativeCallback {

        override fun onLoaded(adView: View, networkUnitName: String) {
            ADCashSettings.printout.info(sourceName = sourceName) { "NativeCallback:onLoaded { NetworkUnit: $networkUnitName }" }
            // The winning provider stays in nativeAd so that onResume, onPause and onDestroy still
            // reach it. Only the untried providers are destroyed.
            if (gen != generation || weakContext.get() == null) return
            listener.onLoaded(adView)
            nativeQueue.forEach {
                ADCashSettings.printout.info(sourceName = sourceName) { "Destroying native object: ${it::class.simpleName}" }
                it.onDestroy()
            }
            nativeQueue.clear()
        }

        override fun onFailed(error: AdsviserError) {
            ADCashSettings.printout.info(sourceName = sourceName) { "NativeCallback:onFailed $error" }
            if (gen != generation || weakContext.get() == null) return
            // A blocked error ends the whole waterfall, and no further source is tried.
            if (error.isBlocked) {
                destroyProviders()
                listener.onBlocked(AdError.of(error))
            } else {
                // A non-blocked failure moves on to the next provider. The listener hears onFailed
                // only after the queue has run out.
                nativeAd?.onDestroy()
                nativeAd = null
                if (nativeQueue.isNotEmpty()) {
                    poll()
                } else {
                    listener.onFailed(AdError.of(error))
                }
            }
        }

        override fun onImpression() {
            // Impressions are only logged, so this check does not consult the context.
            if (gen != generation) return
            ADCashSettings.printout.info(sourceName = sourceName) { "NativeCallback:onImpression" }
        }

        override fun onNeedAgeVerification() {
            ADCashSettings.printout.info(sourceName = sourceName) { "NativeCallback:onNeedAgeVerification" }
            if (gen != generation || weakContext.get() == null) return
            destroyProviders()
            listener.onFailed(AdError.of(AdErrorUnit.NEED_AGE_VERIFICATION))
        }

        override fun onClicked() {
            ADCashSettings.printout.info(sourceName = sourceName) { "NativeCallback:onClicked" }
            if (gen != generation || weakContext.get() == null) return
            listener.onClicked()
        }
    }

    fun requestAd() {
        // Providers left over from any earlier request are destroyed before the generation moves
        // forward.
        destroyProviders()

        val gen = ++generation
        if (weakContext.get() == null) {
            listener.onFailed(AdError.of(AdErrorUnit.SSP_EXCEPTION))
            return
        }
        this.interactor.retrieveADUnit(
            placementId, object : ICapacitorCallback<ResAdsUnit> {

                override fun onSuccess(success: ResAdsUnit) {
                    // The context is read before the generation check. When the request is stale,
                    // that read is simply discarded.
                    val context = weakContext.get()
                    if (gen != generation) return
                    if (context == null) {
                        listener.onFailed(AdError.of(AdErrorUnit.SSP_EXCEPTION))
                        return
                    }
                    val nativeProviderCallback = makeNativeProviderCallback(gen)
                    // Only IGAWORKS networks are used, and within each one only placements whose
                    // unitId is Native. Every provider built here shares the same callback and the
                    // same timeout.
                    val igaworksNetworks = success.result.networks.filter { it.networkName == AdsNetworkName.IGAWORKS }
                    igaworksNetworks.forEach { networkData ->
                        val units = networkData.placements.filter { placement -> placement.unitId == AdsPlacementUnit.Native }
                        units.forEach { unit ->
                            nativeQueue.add(
                                APsspNative(
                                    context = context,
                                    placementTag = networkData.keyValue,
                                    property = AdsviserNativeProperty(
                                        unitID = unit.unitValue
                                    ),
                                    timeout = success.result.timeout,
                                    ageVerification = ageVerifier,
                                    listener = nativeProviderCallback
                                )
                            )
                        }
                    }
                    if (nativeQueue.isNotEmpty()) {
                        ADCashSettings.printout.info(sourceName = sourceName) { "nativeQueue:size ${nativeQueue.size}" }
                        poll()
                    } else {
                        // This runs when the configuration contains no matching network or
                        // placement.
                        listener.onFailed(AdError.of(AdErrorUnit.INVALID_APID_TYPE))
                    }
                }

                override fun onFailure(failure: CapacitorFailure) {
                    if (gen != generation || weakContext.get() == null) return
                    listener.onFailed(AdError.of(failure.status, failure.code, failure.message))
                }

            }
        )
    }

    private fun poll() {
        // When the queue is empty, poll returns null, the safe call yields null, and the listener
        // receives NOT_EXISTS_APID_CAMPAIGN.
        nativeAd = nativeQueue.poll()
        if (nativeAd?.requestAD() == null) {
            listener.onFailed(AdError.of(AdErrorUnit.NOT_EXISTS_APID_CAMPAIGN))
        }
    }

    fun onResume() {
        nativeAd?.onResume()
    }

    fun onPause() {
        nativeAd?.onPause()
    }

    fun onDestroy() {
        // Advancing the generation makes a pending retrieveADUnit reply, or a late provider
        // callback, return without touching the listener.
        ++generation
        destroyProviders()
    }

    private fun destroyProviders() {
        nativeAd?.onDestroy()
        nativeAd = null
        nativeQueue.forEach { it.onDestroy() }
        nativeQueue.clear()
    }

    interface NativeListener {

        fun onLoaded(adView: View)

        fun onFailed(error: AdError)

        /**
         * By default a blocked result is reported as an ordinary failure, unless an implementation
         * overrides it.
         */
        fun onBlocked(error: AdError) = onFailed(error)

        fun onClicked()

    }
}
