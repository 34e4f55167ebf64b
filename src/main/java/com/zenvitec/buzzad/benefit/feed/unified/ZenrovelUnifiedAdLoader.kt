package com.zenvitec.buzzad.benefit.feed.unified

import android.app.Activity
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.zenvitec.buzzad.benefit.BenefitBI
import com.zenvitec.buzzad.benefit.feed.web.ActionResult
import com.zenvitec.buzzlib.logger.BuzzLog
import com.zenvitec.buzzsdkmediator.buzzbanner.AdError
import com.zenvitec.buzzsdkmediator.buzzbanner.interstitial.BuzzBannerInterstitialAdTypeWrapper
import com.zenvitec.buzzsdkmediator.buzzbanner.unified.BuzzBannerUnifiedAdLoaderWrapper
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * Adapter between Zenrovel feed [ActionResult]/BI context and mediation's unified banner/interstitial API.
 *
 * Mediation's wrapper is callback-based; this adapter hides those callbacks behind suspend functions
 * and blocks touches on the host window while an ad is being loaded and opened.
 *
 * Held resources, including the wrapper, are released in [reset], which also runs when the
 * host lifecycle is destroyed.
 */
class ZenrovelUnifiedAdLoader(
    private val activity: Activity,
    lifecycleOwner: LifecycleOwner,
) {

    // Currently loaded mediation delegate. Nulled in reset and, as a secondary safety net, onDestroy.
    private var wrapper: BuzzBannerUnifiedAdLoaderWrapper? = null
    private var loadedKind: LoadedAdKind? = null
    private var placementId: String? = null
    private var interstitialAdType: BuzzBannerInterstitialAdTypeWrapper? = null
    private var bannerView: View? = null

    private var loaderState = LoaderState.EMPTY

    // Guards duplicate load calls while mediation is loading so only one load request is issued.
    private var loadDeferred: CompletableDeferred<Boolean>? = null
    private var lastError: AdError? = null

    private var biContext: Any? = null

    // Invoked when the mediation interstitial closes.
    private var interstitialCallback: ((isCompleted: Boolean) -> Unit)? = null

    private var bannerClickCallback: (() -> Unit)? = null
    private var bannerPopup: ZenrovelUnifiedBannerAdPopup? = null
    private var bannerContinuation: CancellableContinuation<ActionResult>? = null

    /**
     * Banner click defers reward success until the activity resumes.
     *
     * Set by the banner click callback; consumed by onResume, which then resolves the pending banner result.
     */
    private var rewardPending = false

    init {
        // Ad/budget safety net: anchor mediation resource lifetime to the host screen.
        // If the host is destroyed while a delegate is still held,
        // dispose it here to avoid leaving banner/interstitial ads alive outside the same lifecycle.
        lifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            // Touch blocking is undone on resume, pause and stop, so the window is not left
            // untouchable when the user leaves or returns to the screen.
            override fun onResume(owner: LifecycleOwner) {
                restoreTouchInput()
                wrapper?.onResume()
                // If a banner click is pending, reward success is fired on return.
                resumePendingReward()
            }

            override fun onPause(owner: LifecycleOwner) {
                restoreTouchInput()
                wrapper?.onPause()
            }

            override fun onStop(owner: LifecycleOwner) {
                restoreTouchInput()
            }

            override fun onDestroy(owner: LifecycleOwner) {
                // Release held ad resources.
                reset()
                // The observer removes itself, so nothing is called on this loader after destroy.
                owner.lifecycle.removeObserver(this)
            }
        })
    }

    suspend fun loadZenrovelUnifiedAd(
        groupId: String,
        biMediationPipelineContext: Any? = null,
    ): ActionResult {
        if (groupId.isBlank()) {
            BuzzLog.d(TAG, "stop - groupId is empty.")
            return ActionResult.Failure("groupId is empty.")
        }
        BuzzLog.d(TAG, "load - groupId=$groupId, state=$loaderState")

        return when (loaderState) {
            // A loaded ad is reused without a new request. This is how openZenrovelUnifiedAd shows
            // an ad that was preloaded by loadZenrovelUnifiedAd.
            LoaderState.LOADED -> ActionResult.Success("already loaded")
            LoaderState.LOADING -> {
                val deferred = loadDeferred
                // A LOADING state without a deferred cannot be awaited, so reset returns the
                // loader to EMPTY and the recursive call then takes the EMPTY branch and starts a
                // fresh load.
                if (deferred == null) {
                    reset()
                    loadZenrovelUnifiedAd(groupId, biMediationPipelineContext)
                } else {
                    // A second caller arriving mid-load joins the first request's deferred instead
                    // of issuing another request. If reset cancels the deferred, await throws and
                    // the caller gets a Failure.
                    try {
                        val ok = deferred.await()
                        if (ok) {
                            ActionResult.Success("Success to load ad")
                        } else {
                            ActionResult.Failure("Fail to load ad")
                        }
                    } catch (e: Exception) {
                        BuzzLog.w(TAG, "load - awaited deferred cancelled: $e")
                        ActionResult.Failure("Load cancelled")
                    }
                }
            }

            LoaderState.EMPTY -> startLoadPipeline(
                groupId = groupId,
                biMediationPipelineContext = biMediationPipelineContext
            )
        }
    }

    suspend fun openZenrovelUnifiedAd(
        groupId: String,
        biMediationPipelineContext: Any? = null,
    ): ActionResult {
        if (groupId.isBlank()) {
            BuzzLog.d(TAG, "stop - groupId is empty.")
            return ActionResult.Failure("groupId is empty.")
        }
        BuzzLog.d(TAG, "open - groupId=$groupId, state=$loaderState")
        // Block touches on the window while the ad is loaded and opened.
        activity.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        try {
            // Load first; an already loaded ad is reused.
            val loadResult = loadZenrovelUnifiedAd(groupId, biMediationPipelineContext)
            // A load failure is returned as is, and the finally block still restores touch input.
            if (loadResult !is ActionResult.Success) return loadResult

            // display if the ad has been successfully loaded.
            return when (loadedKind) {
                LoadedAdKind.BANNER -> showLoadedBanner()
                LoadedAdKind.INTERSTITIAL -> showLoadedInterstitial()
                // The state is LOADED but no kind was recorded, so reset to allow a clean reload.
                null -> {
                    reset()
                    ActionResult.Failure("loaded but no ad type")
                }
            }
        } finally {
            restoreTouchInput()
        }
    }

    /**
     * Called when the host handles a back press; restores touch input on the window.
     */
    fun onBackPressed() {
        restoreTouchInput()
    }

    private fun restoreTouchInput() {
        activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    private suspend fun startLoadPipeline(
        groupId: String,
        biMediationPipelineContext: Any?,
    ): ActionResult {
        // State and deferred are set before requestAds, so any call arriving while mediation loads
        // sees LOADING and waits on this same deferred.
        loaderState = LoaderState.LOADING
        biContext = biMediationPipelineContext
        val deferred = CompletableDeferred<Boolean>()
        loadDeferred = deferred

        val listener = object : BuzzBannerUnifiedAdLoaderWrapper.BuzzBannerUnifiedListener {
            override fun onBannerLoaded(placementId: String, adView: View) {
                BuzzLog.d(TAG, "Banner loaded. placementId=$placementId")
                loadedKind = LoadedAdKind.BANNER
                this@ZenrovelUnifiedAdLoader.placementId = placementId
                bannerView = adView
                // Only the first completion counts, because complete has no effect on an already
                // completed deferred.
                deferred.complete(true)
            }

            override fun onInterstitialLoaded(
                placementId: String,
                executor: BuzzBannerUnifiedAdLoaderWrapper.BuzzBannerInterstitialExecutorWrapper,
                adType: BuzzBannerInterstitialAdTypeWrapper,
            ) {
                BuzzLog.d(TAG, "Interstitial loaded. placementId=$placementId, adType=$adType")
                loadedKind = LoadedAdKind.INTERSTITIAL
                this@ZenrovelUnifiedAdLoader.placementId = placementId
                interstitialAdType = adType
                deferred.complete(true)
            }

            override fun onFailed(error: AdError) {
                BuzzLog.d(TAG, "Load failed. error=$error")
                lastError = error
                deferred.complete(false)
            }

            override fun onClicked(placementId: String) {
                BuzzLog.d(TAG, "Ad clicked. placementId=$placementId")
                // Record the click as a rewardable_mediation BI event.
                trackRewardEvent("rewardable_mediation_ad_click", placementId)
                // This is non-null only while a banner popup is showing, so interstitial clicks
                // are tracked but trigger no reward.
                bannerClickCallback?.invoke()
            }

            override fun onInterstitialOpened(placementId: String) {
                BuzzLog.d(TAG, "Interstitial opened. placementId=$placementId")
                // Record the show as a rewardable_mediation BI event.
                trackRewardEvent("rewardable_mediation_ad_show", placementId)
            }

            override fun onInterstitialClosed(placementId: String, completed: Boolean) {
                BuzzLog.d(TAG, "Interstitial closed. completed=$completed")
                // The callback is invoked before reset, because reset nulls interstitialCallback.
                interstitialCallback?.invoke(completed)
                // Closing the interstitial ends the session.
                reset()
            }
        }
        // At most one mediation delegate is held, so any previous one is destroyed before it is
        // replaced.
        wrapper?.onDestroy()
        wrapper = BuzzBannerUnifiedAdLoaderWrapper(activity, groupId, listener).also {
            it.requestAds()
        }

        // The deferred is cancelled when reset runs while loading;
        // this path converts the awaiting suspend caller to Failure.
        val ok = try {
            // Catching Exception also covers cancellation of this caller's own coroutine, which
            // likewise ends as a Failure after reset.
            deferred.await()
        } catch (e: Exception) {
            BuzzLog.w(TAG, "startLoadPipeline - deferred cancelled: $e")
            reset()
            return ActionResult.Failure("Load cancelled")
        }

        return if (ok) {
            loaderState = LoaderState.LOADED
            ActionResult.Success("Load ad Success")
        } else {
            // Code 0 stands in when no error was recorded before the failure.
            val code = lastError?.errorCode ?: 0
            val message = lastError?.errorMessage ?: "Ad load failed."
            // Reset before returning, so the next call starts from EMPTY with a new wrapper.
            reset()
            ActionResult.Failure("errorCode=$code, errorMessage=$message")
        }
    }

    /**
     * Shows a loaded interstitial and suspends until it is closed.
     *
     * `showInterstitial` is callback-based, so the close callback is converted to one suspend result.
     */
    private suspend fun showLoadedInterstitial(): ActionResult {
        val loader = wrapper
            ?: return ActionResult.Failure("loaded slot has no loader")

        return suspendCancellableCoroutine { continuation ->
            interstitialCallback = { completed ->
                BuzzLog.d(TAG, "Interstitial closed callback. completed=$completed")
                resumeSafely(
                    continuation = continuation,
                    value = ActionResult.Success(
                        JSONObject().apply {
                            put("isCompleted", completed)
                        }
                    )
                )
            }
            // If the caller is cancelled while the interstitial is up, reset destroys the wrapper
            // and clears the callback.
            continuation.invokeOnCancellation {
                reset()
            }
            loader.showInterstitial()
        }
    }

    /**
     * Shows a loaded banner popup and suspends until a banner click is followed by a resume.
     * Caller: openZenrovelUnifiedAd after a successful load.
     */
    private suspend fun showLoadedBanner(): ActionResult {
        val adView = bannerView
            ?: return ActionResult.Failure("loaded banner has no adView")

        return suspendCancellableCoroutine { continuation ->
            bannerContinuation = continuation

            // A click only sets the flag. The result is resolved in onResume, once the user
            // returns to this screen.
            bannerClickCallback = {
                BuzzLog.d(TAG, "Banner clicked. defer reward success until onResume.")
                rewardPending = true
            }

            continuation.invokeOnCancellation { reset() }

            val popup = ZenrovelUnifiedBannerAdPopup(activity)
            bannerPopup = popup
            popup.show(adView)

            // Touches are restored here so the user can interact with the popup. Otherwise the
            // finally in openZenrovelUnifiedAd would restore them only after the click-and-resume
            // sequence completes.
            restoreTouchInput()
        }
    }

    // On resume after a banner click, resolve the pending banner result with adFormat "banner" and reset.
    private fun resumePendingReward() {
        val continuation = bannerContinuation ?: return
        // A resume with no preceding banner click leaves the banner result suspended.
        if (!rewardPending) return

        rewardPending = false
        resumeSafely(
            continuation = continuation,
            value = ActionResult.Success(JSONObject().apply { put("adFormat", "banner") })
        )
        // Reset after resuming, which dismisses the popup and destroys the wrapper.
        reset()
    }

    /** Releases all held ad resources and returns the loader to the empty state. */
    private fun reset() {
        wrapper?.onDestroy()
        wrapper = null
        // Cancelling makes every caller suspended in await throw, so each of them returns Failure.
        loadDeferred?.cancel()
        loadDeferred = null
        lastError = null
        loadedKind = null
        placementId = null
        interstitialAdType = null

        bannerView = null
        interstitialCallback = null

        bannerClickCallback = null
        bannerPopup?.dismiss()
        bannerPopup = null
        bannerContinuation = null
        rewardPending = false

        biContext = null
        loaderState = LoaderState.EMPTY
        restoreTouchInput()
    }

    /** Resumes a continuation only while it is still active, logging any failure. */
    private fun <T> resumeSafely(
        continuation: CancellableContinuation<T>,
        value: T,
    ) {
        // Resuming an already resumed or cancelled continuation would throw. For example, a close
        // arriving after the caller was cancelled is dropped here.
        if (!continuation.isActive) {
            BuzzLog.w(TAG, "resumeSafely called but continuation is not active")
            return
        }

        runCatching {
            continuation.resume(value)
        }.onFailure { throwable ->
            BuzzLog.e(TAG, "resume failed", throwable)
        }
    }

    companion object {
        private const val TAG = "ZenrovelUnifiedAdLoader"

    }

    // Kind of the currently loaded ad.
    private enum class LoadedAdKind {
        BANNER,
        INTERSTITIAL
    }

    // Load state of the loader.
    private enum class LoaderState {
        EMPTY,
        LOADING,
        LOADED
    }

    private fun trackRewardEvent(name: String, placementId: String) {
        BenefitBI.trackEvent(
            null,
            "rewardable_mediation",
            name,
            buildMap {
                put("placementId", placementId)
                // "UNKNOWN" is reported for banners, since interstitialAdType is set only when an
                // interstitial loads.
                put("adType", interstitialAdType?.name ?: "UNKNOWN")
                // The context is set in startLoadPipeline and cleared by reset. It is added only
                // while it is non-null.
                biContext?.let { put("bi_mediation_pipeline_context", it.toString()) }
            }
        )
    }
}
