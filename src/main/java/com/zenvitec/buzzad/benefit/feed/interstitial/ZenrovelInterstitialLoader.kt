/*
 * Loads and shows interstitial ads from an ordered list of placement ids, trying each id in turn
 * until one loads, and reports every outcome as an ActionResult. Each distinct id list maps to an
 * AdSlot holding its SDK loader handle, a CompletableDeferred for the running load, the last SDK
 * error, a BI context and an EMPTY/LOADING/LOADED state. A load runs in a coroutine launched in
 * the lifecycle scope while the caller suspends on the deferred, so a second request for the same
 * list waits on the same load. Opening blocks touches on the window, loads if needed, shows the
 * ad, suspends until the SDK reports it closed, then drops the slot. Activity lifecycle callbacks
 * clear the touch block, and destroy releases every slot.
 */
package com.zenvitec.buzzad.benefit.feed.interstitial

import android.app.Activity
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import com.zenvitec.buzzad.benefit.BenefitBI
import com.zenvitec.buzzad.benefit.feed.web.ActionResult
import com.zenvitec.buzzbanner.AdError
import com.zenvitec.buzzlib.logger.BuzzLog
import com.zenvitec.buzzsdkmediator.buzzbanner.interstitial.BuzzBannerInterstitialAdLoaderWrapper
import com.zenvitec.buzzsdkmediator.buzzbanner.interstitial.BuzzBannerInterstitialAdTypeWrapper
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

class ZenrovelInterstitialLoader(
    private val activity: Activity,
    private val lifecycleScope: LifecycleCoroutineScope
) {
    /**
     * Keyed by the whole ordered list, so ["a","b"] and ["b","a"] get separate slots, while equal
     * lists share one because SlotKey is a data class.
     */
    private val adSlots = mutableMapOf<SlotKey, AdSlot>()
    /**
     * Non-null only while openZenrovelInterstitialAd runs; it allows one open at a time across all
     * keys and is reset in that method's finally block and in releaseAll.
     */
    private var currentKey: SlotKey? = null
    private enum class LoadState { EMPTY, LOADING, LOADED }
    /**
     * Pairs the SDK loader with the close callback that showLoadedAd installs and that the
     * listener's onClosed invokes.
     */
    private class AdLoaderHandle(
        private val loader: BuzzBannerInterstitialAdLoaderWrapper,
        private var closedCallback: ((isComplete: Boolean) -> Unit)? = null
    ) {
        fun setClosedCallback(callback: ((isComplete: Boolean) -> Unit)?) {
            closedCallback = callback
        }

        fun getClosedCallback(): ((isComplete: Boolean) -> Unit)? = closedCallback

        fun getWrapper() = loader

        fun release() {
            closedCallback = null
            loader.onDestroy()
        }
    }

    private data class SlotKey(
        private val pids: List<String>
    ) {
        fun getPlacementIds(): List<String> = pids
    }

    /**
     * Mutable state holder; as a data class its equality uses only initState, not the current
     * state.
     */
    private data class LoaderState(
        private val initState: LoadState
    ) {
        private var state = initState
        fun getState() = state

        fun reset() {
            state = LoadState.EMPTY
        }

        fun markLoaded() {
            state = LoadState.LOADED
        }

        fun markLoading() {
            state = LoadState.LOADING
        }
    }

    /**
     * Per-key record of one load attempt; callers remove it from adSlots and call release when it
     * is finished with.
     */
    private class AdSlot(
        private val key: SlotKey
    ) {
        private var adLoader: AdLoaderHandle? = null
        private var deferred: CompletableDeferred<Boolean>? = null
        private var error: AdError? = null
        private var biContext: Any? = null

        private val loaderState = LoaderState(LoadState.EMPTY)

        fun setAdLoader(handle: AdLoaderHandle?) {
            adLoader = handle
        }

        fun getAdLoader(): AdLoaderHandle? = adLoader

        fun setBiContext(value: Any?) {
            biContext = value
        }

        fun getBiContext(): Any? = biContext

        fun getKey(): SlotKey = key

        fun getError() = error

        fun setError(adError: AdError?) {
            error = adError
        }

        fun getDeferred(): CompletableDeferred<Boolean>? = deferred

        fun setDeferred(completable: CompletableDeferred<Boolean>?) {
            deferred = completable
        }

        fun getLoaderState() = loaderState

        /**
         * Cancelling the deferred makes any coroutine awaiting it in loadZenrovelInterstitialAd or
         * startLoadPipeline throw CancellationException; the state returns to EMPTY.
         */
        fun release() {
            adLoader?.release()
            adLoader = null
            deferred?.cancel()
            deferred = null
            error = null
            biContext = null
            loaderState.reset()
        }
    }

    init {
        // The observer is only registered when the activity is a LifecycleOwner; otherwise nothing
        // here releases the slots automatically.
        if (activity is LifecycleOwner) {
            activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onResume(owner: LifecycleOwner) {
                    clearWindowFlags()
                }

                override fun onPause(owner: LifecycleOwner) {
                    clearWindowFlags()
                }

                override fun onStop(owner: LifecycleOwner) {
                    clearWindowFlags()
                }

                // Releases every slot and unregisters itself so the destroyed lifecycle keeps no
                // reference to this loader.
                override fun onDestroy(owner: LifecycleOwner) {
                    releaseAll()
                    owner.lifecycle.removeObserver(this)
                }
            })
        }
    }

    private fun removeSlot(key: SlotKey) {
        adSlots.remove(key)?.release()
    }

    private fun clearWindowFlags() {
        // The window can be null, in which case nothing is cleared.
        activity.window?.clearFlags(FLAG_NOT_TOUCHABLE)
    }

    private fun releaseAll() {
        adSlots.values.forEach { it.release() }
        adSlots.clear()
        currentKey = null
        clearWindowFlags()
    }

    fun onBackPressed() {
        clearWindowFlags()
    }

    /**
     * Returns Success at once when the slot for this list is LOADED, waits on the running load
     * when LOADING, and otherwise creates a slot and starts a new load.
     */
    suspend fun loadZenrovelInterstitialAd(
        orderedPlacementIdList: List<String>,
        biMediationPipelineContext: Any? = null,
    ): ActionResult {
        if (orderedPlacementIdList.isEmpty()) {
            BuzzLog.d(TAG, "stop - orderedPlacementIdList is empty.")
            return ActionResult.Failure("orderedPlacementIdList is empty.")
        }

        // toList copies the caller's list, so later changes to it cannot alter a key already
        // stored in adSlots.
        val key = SlotKey(orderedPlacementIdList.toList())
        val slot = adSlots[key]
        val state = slot?.getLoaderState()?.getState()
        BuzzLog.d(TAG, "load - key=$key, state=$state")
        when (state) {
            LoadState.LOADED -> {
                return ActionResult.Success("already loaded")
            }

            // 구현의 단순화를 위해 로딩 중인 경우 대기하도록 한다.
            // 로딩 중 요청 시에도 로딩 완료 후 콜백을 받을 수 있도록 한다.
            LoadState.LOADING -> {
                val deferred = slot?.getDeferred()
                // A LOADING slot without a deferred is dropped; the recursive call then finds no
                // slot and starts a fresh load.
                if (deferred == null) {
                    removeSlot(key)
                    return loadZenrovelInterstitialAd(orderedPlacementIdList, biMediationPipelineContext)
                }

                return try {
                    if (deferred.await()) {
                        ActionResult.Success("Success to load ad")
                    } else {
                        ActionResult.Failure("Fail to load all ads")
                    }
                } catch (e: Exception) {
                    BuzzLog.w(TAG, "load - awaited deferred cancelled: $e")
                    // Rethrows when the caller's own coroutine was cancelled; if only the slot's
                    // deferred was cancelled, for example by release, the caller gets a failure
                    // result instead.
                    currentCoroutineContext().ensureActive()
                    ActionResult.Failure("Load cancelled")
                }
            }

            LoadState.EMPTY, null -> {
                // The slot is stored before loading, and startLoadPipeline marks it LOADING before
                // its first suspension, so a concurrent call for the same key takes the LOADING
                // branch.
                val newSlot = AdSlot(key).apply { setBiContext(biMediationPipelineContext) }
                adSlots[key] = newSlot
                return startLoadPipeline(newSlot)
            }
        }
    }

    /**
     * LOADED 상태일 시 load 없이 바로 open 한다.
     * */
    suspend fun openZenrovelInterstitialAd(
        orderedPlacementIdList: List<String>,
        biMediationPipelineContext: Any? = null,
    ): ActionResult {
        if (orderedPlacementIdList.isEmpty()) {
            BuzzLog.d(TAG, "stop - orderedPlacementIdList is empty.")
            return ActionResult.Failure("orderedPlacementIdList is empty.")
        }

        val key = SlotKey(orderedPlacementIdList.toList())

        BuzzLog.d(TAG, "open - key=$key, state=${adSlots[key]?.getLoaderState()?.getState()}")

        // Rejected before any state changes, so the finally block below does not run for this
        // call.
        if (currentKey != null) {
            return ActionResult.Failure(ERROR_MSG_ALREADY_OPENED)
        }

        currentKey = key
        // Touches are blocked for the whole load-and-show sequence and unblocked in the finally
        // block.
        activity.window?.apply { setFlags(FLAG_NOT_TOUCHABLE, FLAG_NOT_TOUCHABLE) }
        val result = try {
            if (adSlots[key]?.getLoaderState()?.getState() == LoadState.LOADED) {
                val loaded = adSlots[key]?.getAdLoader()
                if (loaded == null) {
                    // LOADED 상태인데 loader 가 없는 경우
                    // 이론적으로 있을 수 없으나 만약 발생하는 경우 슬롯 초기화 후 오류 반환
                    removeSlot(key)
                    ActionResult.Failure("loaded slot has no adLoader")
                } else {
                    showLoadedAd(loaded)
                }
            } else {
                // EMPTY 또는 LOADING 상태인 경우 로드 후 오픈
                val loadResult = loadZenrovelInterstitialAd(orderedPlacementIdList, biMediationPipelineContext)

                // The slot may have been removed while loading, for example by cancellation, in
                // which case there is no loader to show and a failure is returned.
                if (loadResult is ActionResult.Success) {
                    adSlots[key]?.getAdLoader()?.let {
                        showLoadedAd(it)
                    } ?: ActionResult.Failure("Fail to load all ads")
                } else {
                    loadResult
                }
            }
        } finally {
            clearWindowFlags()
            // The slot is dropped after every open, shown, failed or cancelled, so the next open
            // always loads again.
            removeSlot(key)
            // Cleared last so a new open cannot begin until the slot has been dropped.
            currentKey = null
        }
        return result
    }

    /**
     * For ["a","b"]: if "a" fails, its error is stored and "b" is tried; if "b" loads, the
     * deferred completes true and the slot becomes LOADED. If both fail, the error from "b" is
     * reported and the slot removed.
     */
    private suspend fun startLoadPipeline(adSlot: AdSlot): ActionResult {
        adSlot.getLoaderState().markLoading()
        // The deferred is stored before launching so that a concurrent caller on the same key can
        // await it.
        val adSlotDeferred = CompletableDeferred<Boolean>()
        adSlot.setDeferred(adSlotDeferred)

        // 별도 코루틴에서 로딩하도록 하고 현재 함수는 로딩 완료를 기다려 로딩 결과를 받도록 구성
        val loadJob = lifecycleScope.launch {
            for (placementId in adSlot.getKey().getPlacementIds()) {
                val success = loadAd(adSlot, placementId)
                if (success) {
                    BuzzLog.d(TAG, "loaded - key=${adSlot.getKey()}, placementId=$placementId")
                    adSlotDeferred.complete(true)
                    return@launch
                }
            }
            // 모든 광고 로딩 실패
            adSlotDeferred.complete(false)
        }

        val loadResult = try {
            adSlotDeferred.await()
        } catch (e: Exception) {
            BuzzLog.w(TAG, "startLoadPipeline - deferred cancelled: $e")
            loadJob.cancel()
            removeSlot(adSlot.getKey())
            // A cancelled caller gets its cancellation back, not a failure result.
            currentCoroutineContext().ensureActive()
            return ActionResult.Failure("Load cancelled")
        }

        if (loadResult) {
            adSlot.getLoaderState().markLoaded()
            return ActionResult.Success("Load ad Success")
        }

        val error = adSlot.getError()
        // No error is recorded when every id was empty, since loadAd then returns false without an
        // SDK callback; the code defaults to 0.
        val errorCode = error?.errorCode ?: 0
        val errorMsg = error?.errorMessage ?: "All ads are failed."
        val attemptedPlacementIds = adSlot.getKey().getPlacementIds().joinToString(",")
        removeSlot(adSlot.getKey())
        return ActionResult.Failure("errorCode=$errorCode, errorMessage=$errorMsg, attemptedPlacements=[$attemptedPlacementIds]")
    }

    /**
     * Suspends until the SDK listener reports a load or a failure for this one placement id; an
     * empty id returns false without creating a loader.
     */
    private suspend fun loadAd(
        slot: AdSlot,
        placementId: String
    ): Boolean {
        if (placementId.isEmpty()) {
            BuzzLog.w(TAG, "loadAd - placementId is empty.")
            return false
        }
        return suspendCancellableCoroutine { cont ->
            var loadedAdType: BuzzBannerInterstitialAdTypeWrapper? = null
            val listener = object : BuzzBannerInterstitialAdLoaderWrapper.BuzzBannerInterstitialListener {
                override fun onLoaded(
                    executor: BuzzBannerInterstitialAdLoaderWrapper.BuzzBannerInterstitialExecutorWrapper,
                    adType: BuzzBannerInterstitialAdTypeWrapper
                ) {
                    loadedAdType = adType
                    BuzzLog.d(TAG, "Load Success. executor=$executor, adType=$adType")
                    resumeSafely(cont, true)
                }

                override fun onFailed(error: AdError) {
                    slot.setError(error)
                    BuzzLog.d(TAG, "Load Failed. placementId=$placementId, error=$error")
                    resumeSafely(cont, false)
                }

                // Records a show event tagged with the placement id, ad type and, when present,
                // the BI context as a string.
                override fun onOpened() {
                    BuzzLog.d(TAG, "Ad Opened.")
                    val tag = buildMap {
                        put(PLACEMENT_ID, placementId)
                        put(AD_TYPE, loadedAdType?.name() ?: "UNKNOWN")
                        slot.getBiContext()?.let { ctx -> put(BI_MEDIATION_PIPELINE_CONTEXT, ctx.toString()) }
                    }
                    BenefitBI.trackEvent(null, "rewardable_mediation", "rewardable_mediation_ad_show", tag)
                }

                // Passes the completion flag to the callback installed by showLoadedAd, which
                // resumes the waiting open, then drops the slot.
                override fun onClosed(completed: Boolean) {
                    BuzzLog.d(TAG, "Ad Closed. completed=$completed")
                    slot.getAdLoader()?.getClosedCallback()?.invoke(completed)
                    removeSlot(slot.getKey())
                }

                override fun onClicked() {
                    BuzzLog.d(TAG, "Ad Clicked.")
                    val tag = buildMap {
                        put(PLACEMENT_ID, placementId)
                        put(AD_TYPE, loadedAdType?.name() ?: "UNKNOWN")
                        slot.getBiContext()?.let { ctx -> put(BI_MEDIATION_PIPELINE_CONTEXT, ctx.toString()) }
                    }
                    BenefitBI.trackEvent(null, "rewardable_mediation", "rewardable_mediation_ad_click", tag)
                }
            }
            val adLoader = BuzzBannerInterstitialAdLoaderWrapper(
                activity,
                placementId,
                listener
            )
            // Destroys the handle left by the previous placement attempt on this slot before
            // replacing it.
            slot.getAdLoader()?.release()
            val handle = AdLoaderHandle(adLoader)
            slot.setAdLoader(handle)
            // Cancelling the wait, such as when startLoadPipeline cancels the load job, drops the
            // whole slot.
            cont.invokeOnCancellation {
                removeSlot(slot.getKey())
            }
            // The request is sent only after the handle and cancellation hook are in place, so a
            // synchronous callback finds them set.
            adLoader.requestAd()
        }
    }

    /**
     * Suspends until the ad is closed and returns Success with a JSON object such as
     * {"isCompleted":true}.
     */
    private suspend fun showLoadedAd(loader: AdLoaderHandle): ActionResult {
        return suspendCancellableCoroutine { cont ->
            loader.setClosedCallback { isCompleted ->
                BuzzLog.d(TAG, "Ad closed callback from SDK. completed=$isCompleted")
                val result = JSONObject()
                result.put("isCompleted", isCompleted)
                resumeSafely(cont, ActionResult.Success(result))
            }
            loader.getWrapper().showAd()
        }
    }

    private fun <T> resumeSafely(cont: CancellableContinuation<T>, value: T) {
        // SDK callbacks can arrive after the continuation was resumed or cancelled; those are
        // logged and ignored.
        if (cont.isActive.not()) {
            BuzzLog.w(TAG, "resumeSafely called but continuation is not active")
            return
        }

        // runCatching keeps an exception from resumeWith, such as one from a second resume, from
        // propagating into the SDK callback; it is only logged.
        runCatching {
            cont.resumeWith(Result.success(value))
        }.onFailure {
            BuzzLog.e(TAG, "resume failed", it)
        }
    }

    companion object {
        private const val ERROR_MSG_ALREADY_OPENED = "another open in progress"
        private const val TAG = "ZenrovelInterstitialLoader"
        private const val PLACEMENT_ID = "placementId"
        private const val AD_TYPE = "adType"
        private const val BI_MEDIATION_PIPELINE_CONTEXT = "bi_mediation_pipeline_context"
    }
}
