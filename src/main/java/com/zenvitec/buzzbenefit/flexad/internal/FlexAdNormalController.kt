/*
 * Runs one ad unit's feed. It fetches a page of ads into a queue, binds them one at a time, and
 * reacts to playback, click, pause and resume events to decide when to verify a reward, advance to
 * the next ad or fall back to the hub. Results leave only through callbacks: onStateChanged for
 * view changes, onBind and onBindBenefitHub for binding, and the listener for host-level success,
 * failure and clicks. The state they share is a set of flags. Clicks that open a browser set a
 * pending-bind flag, and the next handleResume reads it and clears it. The zero-reward advance
 * flags and job cover delayed advances, and bindNext resets the per-ad VAST flags. Calls must come
 * in order: load must finish a fetch before show can bind anything, and all asynchronous work runs
 * in core's scope.
 */
package com.zenvitec.buzzbenefit.flexad.internal

import android.content.Intent
import android.graphics.Color
import com.zenvitec.buzzad.benefit.BuzzAdBenefitBase
import com.zenvitec.buzzad.benefit.base.R
import com.zenvitec.buzzbenefit.BuzzAdError
import com.zenvitec.buzzbenefit.flexad.BuzzFlex
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Implements FlexAdController for a single unitId, delegating fetching, browser opening, tracking
 * calls and verification to a FlexAdCore built from the same id.
 */
internal class FlexAdNormalController(
    internal val unitId: String,
) : FlexAdController {

    /**
     * Instructions for the view, delivered through onStateChanged; the controller never touches
     * views itself, so with no handler set these are dropped.
     */
    sealed class StateChange {
        object DismissToast : StateChange()
        object ShowError : StateChange()
        object ShowNetworkError : StateChange()
        data class ShowToast(val messageResId: Int) : StateChange()
        data class ShowRewardToast(val point: Int) : StateChange()
        object ShowStaticRefreshButton : StateChange()
        object ShowVastRefreshButton : StateChange()
        object PauseVast : StateChange()
        object CheckViewability : StateChange()
        object VastPillCompleted : StateChange()
        object StaticPillCompleted : StateChange()
        object StaticPillConfirmingParticipation : StateChange()
        /**
         * Emitted by checkNthGate even when countdownSeconds is 0.
         */
        data class ShowAutoNavOverlay(val countdownSeconds: Int) : StateChange()
    }

    companion object {
        /**
         * Pause of 1.5 s between showing a completed pill or reward toast and advancing through
         * bindAfterDelay.
         */
        const val BIND_DELAY_MS = 1500L
        /**
         * Wait of 3 s after a zero-reward video ends before scheduleZeroRewardAdvance calls
         * bindNext.
         */
        const val ZERO_REWARD_ADVANCE_DELAY_MS = 3000L
        /**
         * Reason sent with the video-complete event, which fires at most once per bound ad.
         */
        const val VIDEO_COMPLETE_REASON_REWARD_REACHED = "reward_reached"
    }

    /**
     * Owns the coroutine scope, use cases and browser handling; dispose hands teardown to it.
     */
    internal val core = FlexAdCore(unitId)

    // Generated once per controller instance and passed to the event tracker.
    private val sessionId: String = UUID.randomUUID().toString()

    /**
     * Created on first use and reads appId from the SDK base instance, so it must first be touched
     * after initialization; load checks that before fetchAds reaches it. NONE means no locking, so
     * first access must happen on one thread.
     */
    private val eventTracker: FlexAdEventTracker by lazy(LazyThreadSafetyMode.NONE) {
        FlexAdEventTracker(
            unitId,
            appId = BuzzAdBenefitBase.instance.core.appId,
            sessionId = sessionId,
            flexType = BuzzFlex.BuzzFlexType.NORMAL,
        )
    }

    override fun setListener(listener: BuzzFlex.Listener) {
        this.listener = listener
    }

    /**
     * While null, every failure, success and click report is silently dropped.
     */
    private var listener: BuzzFlex.Listener? = null
    internal var onStateChanged: ((StateChange) -> Unit)? = null
    /**
     * Receives each ad as it is removed from the queue.
     */
    internal var onBind: ((FlexAd) -> Unit)? = null
    /**
     * Called by bindNext whenever the queue is null or empty.
     */
    internal var onBindBenefitHub: (() -> Unit)? = null
    /**
     * Stored on core, since core.openBrowser is what opens the intent.
     */
    internal var onOpenBrowser: ((Intent) -> Unit)?
        get() = core.onOpenBrowser
        set(v) { core.onOpenBrowser = v }

    internal val buzzFlexScope: CoroutineScope get() = core.scope
    internal val appId: String get() = BuzzAdBenefitBase.instance.core.appId

    /**
     * Null until the first fetch finishes. After a failed first fetch it becomes an empty deque,
     * so load will not fetch again and show goes straight to the hub, whose bindNext starts a
     * reload.
     */
    internal var adQueue: ArrayDeque<FlexAd>? = null
    /**
     * Cursor returned by the last fetch, passed to the next reload so pages continue.
     */
    private var nextCursor: String? = null
    /**
     * Prevents overlapping reloads; bindNext sets it and reloadAds clears it once the fetch
     * returns or fails.
     */
    internal var isReloading = false
    /**
     * Set only when a browser opened after the video completed; handleResume reads and clears it.
     */
    internal var isPendingBindAfterVastAd = false
    /**
     * Set when a static ad's click opened a browser; handleResume reads and clears it.
     */
    internal var isPendingBindAfterStaticAd = false
    // Set when the user enters the Benefit Hub; consumed at resume.
    internal var isPendingBindAfterHub = false
    /**
     * Set together with isPendingBindAfterHub in notifyBenefitHubClicked; handleResume clears
     * both.
     */
    internal var userHubClicked = false
    /**
     * Set the first time checkNthGate passes its enabled check; afterwards the gate skips the
     * overlay.
     */
    internal var autoNavOverlayShownInSession = false
    internal var refreshClickedInSession = false
    private var sessionOpened = false

    // Countdown seconds resolved for the current auto-nav overlay; reported with its tracking events.
    internal var currentNthDelaySetting: Int = 0
    internal var pendingRefreshCollapse = false

    // The ad currently bound to the view.
    internal var currentBoundAd: FlexAd? = null
    /**
     * Reset in bindNext for each new ad so the completion event fires once per ad.
     */
    internal var isVastCompleted = false
    /**
     * Reset in bindNext for each new ad so the start event fires once per ad.
     */
    internal var isVastStarted = false
    // Reward amount of the current ad, reported with the reward event.
    internal var currentPoint: Int = 0
    internal var currentSkipOffset: Int? = null

    /**
     * Deferred tracking result started after a browser open. handleResume awaits it and then nulls
     * it; a null result means no call was started and is treated as completed.
     */
    private var trackingCall: Deferred<VerifyFlexAdParticipationUseCase.Result>? = null
    /**
     * Lets load skip fetching while an earlier fetch is still active.
     */
    private var loadJob: Job? = null
    // Delayed auto-advance for zero-reward ads; cancelled on pause and restarted on resume.
    internal var isZeroRewardAdvancePending = false
    /**
     * Holds either the 3 s post-playback timer or the landing-page advance, never both, since each
     * starter cancels the previous job.
     */
    private var zeroRewardAdvanceJob: Job? = null
    /**
     * Set by startZeroRewardAdvance. On a plain resume it wins over isZeroRewardAdvancePending.
     */
    internal var isZeroRewardLandingAdvancePending = false

    /**
     * Calling again after a successful load does nothing and does not call onSuccess a second
     * time.
     */
    override fun load() {
        if (!BuzzAdBenefitBase.isInitialized()) {
            listener?.onFailure(BuzzAdError(BuzzAdError.Type.NOT_INITIALIZED))
            return
        }
        if (adQueue == null && (loadJob == null || !loadJob!!.isActive)) {
            fetchAds()
        }
    }

    /**
     * Fails with CLIENT_ERROR until a fetch has finished. The tracker session opens only on the
     * first show that gets past that check.
     */
    override fun show() {
        if (adQueue == null) {
            listener?.onFailure(
                BuzzAdError(BuzzAdError.Type.CLIENT_ERROR)
            )
            return
        }
        if (!sessionOpened) {
            sessionOpened = true
            eventTracker.openNewSession()
        }
        bindNext()
    }

    internal fun notifyVastAdLoaded(durationMs: Long) {
        eventTracker.setCurrentVastDurationMs(durationMs)
    }

    /**
     * Only zero-reward ads advance on their own here; rewarded ads wait for a click followed by a
     * resume.
     */
    internal fun notifyVastAdPlaybackEnded() {
        val ad = currentBoundAd ?: return
        eventTracker.notifyPlaybackEnded(ad.adId)
        when (FlexAdRewardMode.of(ad)) {
            FlexAdRewardMode.ZeroReward -> {
                isZeroRewardAdvancePending = true
                scheduleZeroRewardAdvance()
            }
            FlexAdRewardMode.Rewarded -> { }
        }
    }

    internal fun notifyVastAdCompleted() {
        if (!isVastCompleted) {
            isVastCompleted = true
            currentBoundAd?.let { eventTracker.trackVideoComplete(it.adId, VIDEO_COMPLETE_REASON_REWARD_REACHED) }
        }
    }

    /**
     * Advances at once, so a video that fails does not stay bound.
     */
    internal fun notifyVastAdError(message: String) {
        listener?.onFailure(BuzzAdError(BuzzAdError.Type.SERVER_ERROR))
        bindNext()
    }

    internal fun notifyVastAdSkipped() {
    }

    internal fun trackVideoStart() {
        val ad = currentBoundAd
        if (ad == null || isVastStarted) return
        isVastStarted = true
        eventTracker.trackVideoStart(ad.adId)
    }

    /**
     * Only a browser open after completion arranges verification. It cancels any zero-reward
     * advance, starts tracking if the VAST ad has a tracking URL, and marks the bind as pending
     * for handleResume. Click tracking and onClicked run even if the browser did not open.
     */
    internal fun handleClickThroughOpened(clickUrl: String?) {
        if (openBrowser(clickUrl)) {
            if (isVastCompleted) {
                cancelAdvanceJob(clearPending = true)
                val trackingUrl = (currentBoundAd as? FlexAd.VastAd)?.trackingUrl
                if (trackingUrl != null) {
                    startTracking(trackingUrl, false)
                }
                isPendingBindAfterVastAd = true
            }
        }
        trackAdClick()
        listener?.onClicked()
    }

    internal fun trackHubEntryShow() {
        eventTracker.trackHubEntryShow()
    }

    internal fun trackRefreshClick() {
        refreshClickedInSession = true
        currentBoundAd?.let { eventTracker.trackRefreshClick(it) }
    }

    /**
     * Bottom-bar clicks use their own event; any other click type is tracked as a hub entry click
     * with that type.
     */
    internal fun notifyBenefitHubClicked(clickType: String = BuzzFlex.HUB_CLICK_TYPE_BOTTOM_BAR) {
        isPendingBindAfterHub = true
        userHubClicked = true
        if (clickType == BuzzFlex.HUB_CLICK_TYPE_BOTTOM_BAR) {
            eventTracker.trackBottomHubClick()
        } else {
            eventTracker.trackHubEntryClick(clickType)
        }
        listener?.onClicked()
    }

    /**
     * Same flow as handleClickThroughOpened, but the caller supplies the tracking URL instead of
     * it being read from the bound ad.
     */
    internal fun handleVastLearnMoreClicked(clickUrl: String?, trackingUrl: String?) {
        if (openBrowser(clickUrl)) {
            if (isVastCompleted) {
                cancelAdvanceJob(clearPending = true)
                if (trackingUrl != null) {
                    startTracking(trackingUrl, false)
                }
                isPendingBindAfterVastAd = true
            }
        }
        trackAdClick()
        listener?.onClicked()
    }

    /**
     * Mediation ads open at once and start a tracking call, flagged as CPA when revenueType
     * matches the CPA value. Other ads first resolve a landing URL and start no tracking call;
     * handleResume later verifies them by their status-check URL.
     */
    internal fun handleStaticAdClicked(ad: FlexAd.StaticAd, packageName: String) {
        if (ad.adSource == BuzzFlex.AD_SOURCE_MEDIATION) {
            // Mediation ads carry their landing URL; open it directly.
            if (openBrowser(ad.clickUrl)) {
                isPendingBindAfterStaticAd = true
                ad.trackingUrl?.let { url -> startTracking(url, ad.revenueType == FlexAdRevenueType.CPA.value) }
                trackAdClick()
                listener?.onClicked()
            } else {
                notifyStaticAdClickFailed()
            }
            return
        }

        // Runs in a coroutine because resolving the landing URL suspends; failures end in the
        // error state plus a refresh button.
        buzzFlexScope.launch {
            when (val result = core.flexAdResolveClickUseCase.execute(ad, packageName)) {
                is FlexAdResolveClickUseCase.Result.Resolved -> {
                    if (openBrowser(result.landingUrl)) {
                        isPendingBindAfterStaticAd = true
                        trackAdClick()
                        listener?.onClicked()
                    } else {
                        notifyStaticAdClickFailed()
                    }
                }
                FlexAdResolveClickUseCase.Result.NetworkError -> notifyStaticAdClickFailed(isNetworkError = true)
                FlexAdResolveClickUseCase.Result.Failed -> notifyStaticAdClickFailed()
            }
        }
    }

    /**
     * Always sends two events in this order: an error state, then the static refresh button.
     */
    internal fun notifyStaticAdClickFailed(isNetworkError: Boolean = false) {
        onStateChanged?.invoke(
            if (isNetworkError) StateChange.ShowNetworkError else StateChange.ShowError
        )
        onStateChanged?.invoke(StateChange.ShowStaticRefreshButton)
    }

    override fun handlePause() {
        // Stop the pending zero-reward advance but keep its flags so handleResume can restart it.
        if (isZeroRewardAdvancePending || isZeroRewardLandingAdvancePending) {
            cancelAdvanceJob(clearPending = false)
        }
        // Sent on every pause, whether or not a video is playing.
        onStateChanged?.invoke(StateChange.PauseVast)
    }

    /**
     * All pending flags are copied and cleared before any work starts, so a second resume cannot
     * handle the same pending bind twice. Branches are checked in this order: VAST, then static,
     * then hub, then plain resume.
     */
    override fun handleResume() {
        val afterVast = isPendingBindAfterVastAd
        val afterStatic = isPendingBindAfterStaticAd
        val afterHub = isPendingBindAfterHub
        val userClickedHubInSession = userHubClicked
        isPendingBindAfterVastAd = false
        isPendingBindAfterStaticAd = false
        isPendingBindAfterHub = false
        userHubClicked = false

        if (afterVast) {
            // The flags are already cleared, so with no bound ad the pending bind is simply
            // dropped.
            val verifyingAd = currentBoundAd ?: return
            when (FlexAdRewardMode.of(verifyingAd)) {
                FlexAdRewardMode.ZeroReward -> {
                    trackingCall = null
                    startZeroRewardAdvance()
                }
                // Waits for the tracking call. The identity check drops a stale result when
                // another ad was bound in the meantime.
                FlexAdRewardMode.Rewarded -> buzzFlexScope.launch {
                    val result = trackingCall?.await()
                    trackingCall = null
                    if (currentBoundAd !== verifyingAd) return@launch

                    when (result) {
                        // No tracking call was started; the ad counts as completed and advances
                        // after 1.5 s through the auto-nav gate.
                        null -> {
                            onStateChanged?.invoke(StateChange.VastPillCompleted)
                            bindAfterDelay(BIND_DELAY_MS, true, true)
                        }
                        VerifyFlexAdParticipationUseCase.Result.SUCCESS -> {
                            trackAdReward()
                            onStateChanged?.invoke(StateChange.VastPillCompleted)
                            onStateChanged?.invoke(StateChange.ShowRewardToast(currentPoint))
                            bindAfterDelay(BIND_DELAY_MS, true, true)
                        }
                        VerifyFlexAdParticipationUseCase.Result.REWARD_PENDING,
                        VerifyFlexAdParticipationUseCase.Result.CPA_PENDING -> {
                            onStateChanged?.invoke(StateChange.ShowToast(R.string.buzz_flex_ad_reward_pending))
                            onStateChanged?.invoke(StateChange.ShowVastRefreshButton)
                            // isAutoNav with advanceAfterGate false: the gate never calls bindNext,
                            // and a dismissed overlay does not advance. The pending ad stays
                            // bound.
                            bindAfterDelay(0L, true, false)
                        }
                        // No advance: the ad stays bound with an error and a refresh button.
                        VerifyFlexAdParticipationUseCase.Result.NETWORK_ERROR,
                        VerifyFlexAdParticipationUseCase.Result.ERROR -> {
                            onStateChanged?.invoke(stateForResult(result))
                            onStateChanged?.invoke(StateChange.ShowVastRefreshButton)
                        }
                    }
                }
            }
            return
        } else if (afterStatic) {
            // If the bound ad is not a StaticAd, this is null and the code falls through to the
            // completed branch.
            val staticAd = currentBoundAd as? FlexAd.StaticAd
            when (staticAd?.let { FlexAdRewardMode.of(it) }) {
                FlexAdRewardMode.ZeroReward -> {
                    trackingCall = null
                    startZeroRewardAdvance()
                    return
                }
                FlexAdRewardMode.Rewarded, null -> { /* fall through */ }
            }
            // Same outcomes as the VAST branch, except CPA_PENDING shows the
            // confirming-participation pill and REWARD_PENDING shows the static refresh button.
            if (staticAd != null && staticAd.adSource == BuzzFlex.AD_SOURCE_MEDIATION) {
                buzzFlexScope.launch {
                    val result = trackingCall?.await()
                    trackingCall = null
                    if (currentBoundAd !== staticAd) return@launch
                    when (result) {
                        null -> {
                            onStateChanged?.invoke(StateChange.StaticPillCompleted)
                            bindAfterDelay(BIND_DELAY_MS, true, true)
                        }
                        VerifyFlexAdParticipationUseCase.Result.SUCCESS -> {
                            trackAdReward()
                            onStateChanged?.invoke(StateChange.StaticPillCompleted)
                            onStateChanged?.invoke(StateChange.ShowRewardToast(staticAd.point))
                            bindAfterDelay(BIND_DELAY_MS, true, true)
                        }
                        VerifyFlexAdParticipationUseCase.Result.CPA_PENDING -> {
                            onStateChanged?.invoke(StateChange.StaticPillConfirmingParticipation)
                            onStateChanged?.invoke(StateChange.ShowToast(R.string.buzz_flex_ad_reward_pending))
                            bindAfterDelay(0L, true, false)
                        }
                        VerifyFlexAdParticipationUseCase.Result.REWARD_PENDING -> {
                            onStateChanged?.invoke(StateChange.ShowToast(R.string.buzz_flex_ad_reward_pending))
                            onStateChanged?.invoke(StateChange.ShowStaticRefreshButton)
                            bindAfterDelay(0L, true, false)
                        }
                        VerifyFlexAdParticipationUseCase.Result.NETWORK_ERROR,
                        VerifyFlexAdParticipationUseCase.Result.ERROR -> {
                            onStateChanged?.invoke(stateForResult(result))
                            onStateChanged?.invoke(StateChange.ShowStaticRefreshButton)
                        }
                    }
                }
                return
            }
            // Non-mediation static ads with a status-check URL are verified by a conversion check;
            // otherwise the ad is treated as completed.
            val conversionCheckUrl = staticAd?.statusCheckUrl
            val isCpa = staticAd?.revenueType == FlexAdRevenueType.CPA.value
            if (staticAd != null && conversionCheckUrl != null) {
                buzzFlexScope.launch {
                    // Verifies directly through the use case; trackingCall plays no part on this
                    // path.
                    val result = core.verifyFlexAdParticipationUseCase.verifyByConversionCheck(conversionCheckUrl, isCpa)
                    if (currentBoundAd !== staticAd) return@launch

                    when (result) {
                        VerifyFlexAdParticipationUseCase.Result.SUCCESS -> {
                            trackAdReward()
                            onStateChanged?.invoke(StateChange.StaticPillCompleted)
                            onStateChanged?.invoke(StateChange.ShowRewardToast(staticAd.point))
                            bindAfterDelay(BIND_DELAY_MS, true, true)
                        }
                        VerifyFlexAdParticipationUseCase.Result.CPA_PENDING -> {
                            onStateChanged?.invoke(StateChange.StaticPillConfirmingParticipation)
                            onStateChanged?.invoke(StateChange.ShowToast(R.string.buzz_flex_ad_reward_pending))
                            bindAfterDelay(0L, true, false)
                        }
                        // stateForResult maps everything except NETWORK_ERROR to ShowError, so
                        // REWARD_PENDING shows a plain error here.
                        VerifyFlexAdParticipationUseCase.Result.REWARD_PENDING,
                        VerifyFlexAdParticipationUseCase.Result.NETWORK_ERROR,
                        VerifyFlexAdParticipationUseCase.Result.ERROR -> {
                            onStateChanged?.invoke(stateForResult(result))
                            onStateChanged?.invoke(StateChange.ShowStaticRefreshButton)
                        }
                    }
                }
                return
            }

            // Launched only because bindAfterDelay suspends; the ad is treated as completed
            // without any check.
            buzzFlexScope.launch {
                onStateChanged?.invoke(StateChange.StaticPillCompleted)
                bindAfterDelay(BIND_DELAY_MS, true, true)
            }
            return
        } else if (afterHub) {
            val hasAds = adQueue?.isNotEmpty() == true
            if (!userClickedHubInSession && hasAds) {
                // Automatic return from the Hub — advance to the next ad.
                bindNext()
            } else {
                // User-clicked Hub re-entry or an empty queue: let the view re-check viewability.
                onStateChanged?.invoke(StateChange.CheckViewability)
            }
        } else {
            // A pending landing advance restarts the full 1.5 s wait and clears the video-ended
            // flag.
            if (isZeroRewardLandingAdvancePending) {
                startZeroRewardAdvance()
            } else if (isZeroRewardAdvancePending) {
                // Resume after a zero-reward video ended: reschedule the delayed advance.
                scheduleZeroRewardAdvance()
            }
            onStateChanged?.invoke(StateChange.CheckViewability)
        }
    }

    /**
     * Experiments are loaded only while the tracker's list is empty. CancellationException is
     * rethrown so a cancelled scope is not reported as a load failure.
     */
    private fun fetchAds() {
        loadJob = buzzFlexScope.launch {
            if (eventTracker.experiments.isEmpty()) {
                val flags = BuzzAdBenefitBase.instance.featureFlags
                eventTracker.experiments = flags.getExperiments()
            }

            val (ads, cursor) = try {
                core.fetchFlexAds()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An empty queue rather than null marks the load as done, which is why load will
                // not retry.
                adQueue = ArrayDeque()
                listener?.onFailure(BuzzAdError(e))
                return@launch
            }
            adQueue = ArrayDeque(ads)
            nextCursor = cursor
            eventTracker.trackAdAllocated(5, ads.size, ads)
            listener?.onSuccess()
        }
    }

    /** Advances to the next ad after [ZERO_REWARD_ADVANCE_DELAY_MS] once a zero-reward video has ended. */
    private fun scheduleZeroRewardAdvance() {
        // Cancelling first keeps repeated playback-ended or resume calls from stacking two
        // advances.
        zeroRewardAdvanceJob?.cancel()
        // Clears the landing flag so that only one kind of advance is pending.
        isZeroRewardLandingAdvancePending = false
        zeroRewardAdvanceJob = buzzFlexScope.launch {
            delay(ZERO_REWARD_ADVANCE_DELAY_MS)
            isZeroRewardAdvancePending = false
            // bindNext cancels this same job, but it has no suspension point, so it still
            // finishes.
            bindNext()
        }
    }

    /** Advances past a zero-reward ad after the user returns from its landing page. */
    private fun startZeroRewardAdvance() {
        // The flag is set after clearing, so a pause during the 1.5 s wait leaves it for
        // handleResume to restart. isAutoNav false means zero-reward ads bypass the auto-nav gate.
        cancelAdvanceJob(clearPending = true)
        isZeroRewardLandingAdvancePending = true
        zeroRewardAdvanceJob = buzzFlexScope.launch {
            bindAfterDelay(BIND_DELAY_MS, false, true)
        }
    }

    private fun trackAdClick() {
        val ad = currentBoundAd ?: return
        eventTracker.trackAdClickIfNeeded(ad)
    }

    /** Reports the reward of the current ad; called when participation is verified as successful. */
    private fun trackAdReward() {
        val ad = currentBoundAd ?: return
        eventTracker.trackAdRewardIfNeeded(ad, currentPoint)
    }

    /**
     * Clears advances, pops an ad, resets per-ad VAST state in the controller and tracker, and
     * only then tracks the impression and binds. For example, with one ad queued, bindNext pops
     * it, sees the queue empty, starts a reload and binds the ad; the next call binds from the
     * reloaded ads or falls back to the hub.
     */
    internal fun bindNext() {
        cancelAdvanceJob(clearPending = true)
        onStateChanged?.invoke(StateChange.DismissToast)

        val queue = adQueue
        if (queue != null && queue.isNotEmpty()) {
            val nextAd = queue.removeFirst()

            currentBoundAd = nextAd
            isVastStarted = false
            isVastCompleted = false
            eventTracker.resetVastState()

            // Prefetches as soon as the last ad is taken, so the next bindNext is likely to find
            // ads.
            if (queue.isEmpty() && !isReloading) {
                isReloading = true
                reloadAds()
            }

            eventTracker.trackAdImpression(nextAd)
            onBind?.invoke(nextAd)
        } else {
            onBindBenefitHub?.invoke()

            if (!isReloading) {
                isReloading = true
                reloadAds()
            }
        }
    }

    /**
     * Appends to the existing queue rather than replacing it. A failed reload clears isReloading,
     * so the next empty bindNext tries again.
     */
    private fun reloadAds() {
        buzzFlexScope.launch {
            try {
                val (ads, cursor) = core.fetchFlexAds(nextCursor)
                adQueue?.addAll(ads)
                nextCursor = cursor
                eventTracker.trackAdAllocated(5, ads.size, ads)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed reload keeps the current queue.
            }
            isReloading = false
        }
    }

    /**
     * isAutoNav routes through the auto-nav gate. advanceAfterGate decides whether the gate
     * advances to the next ad when it shows no overlay or when the overlay is dismissed.
     */
    private suspend fun bindAfterDelay(delayMs: Long, isAutoNav: Boolean, advanceAfterGate: Boolean) {
        // A delay of 0 continues at once; with isAutoNav false the gate is skipped and the next ad
        // binds directly.
        if (delayMs > 0L) delay(delayMs)
        if (isAutoNav) checkNthGate(advanceAfterGate) else bindNext()
    }

    /**
     * Started on the first gate check and cached, so the enabled check runs once per controller.
     */
    private val nthEnabledDeferred by lazy(LazyThreadSafetyMode.NONE) {
        buzzFlexScope.async { core.resolveFlexAdNthUseCase.isEnabled() }
    }

    /**
     * With the gate enabled, advanceAfterGate true and a countdown of 5, this tracks a show with
     * 5, emits ShowAutoNavOverlay(5) and leaves bindNext to whichever notify call dismisses the
     * overlay. With a countdown of 0 the overlay event is still emitted, and the pending advance
     * waits for a notify call.
     */
    private suspend fun checkNthGate(advanceAfterGate: Boolean) {
        // The auto-nav overlay shows at most once per session.
        if (!nthEnabledDeferred.await()) {
            if (advanceAfterGate) bindNext()
            return
        }
        if (autoNavOverlayShownInSession) {
            if (advanceAfterGate) bindNext()
            return
        }
        autoNavOverlayShownInSession = true
        // Recorded before the overlay event goes out, because the view may call a notify method
        // from inside that callback.
        pendingBindNextOnOverlayDismiss = advanceAfterGate
        val delaySeconds = core.resolveFlexAdNthUseCase.getCountdownSeconds()
        currentNthDelaySetting = delaySeconds
        // Fire Show only when actually showing (delay > 0); delay = 0 means no overlay.
        if (delaySeconds > 0) eventTracker.trackNthShow(delaySeconds, currentBoundAd)
        onStateChanged?.invoke(StateChange.ShowAutoNavOverlay(delaySeconds))
    }

    // Pending "advance to next ad" that should fire when the user dismisses the auto-nav
    // overlay, whatever the dismissal way (auto-redirect / cancel / click).
    // Set when the overlay is about to show; flushed via flushPendingBindNext from each
    // notify* method.
    internal var pendingBindNextOnOverlayDismiss = false

    internal fun notifyAutoNavOverlayAutoRedirected() {
        // Reports the countdown resolved for this overlay along with the event.
        eventTracker.trackNthAutoRedirect(currentNthDelaySetting)
        flushPendingBindNext()
    }

    internal fun notifyAutoNavOverlayCancelled(viewedDurationMs: Long) {
        eventTracker.trackNthCancel(currentNthDelaySetting, viewedDurationMs)
        flushPendingBindNext()
    }

    internal fun notifyAutoNavOverlayClicked(viewedDurationMs: Long) {
        eventTracker.trackNthClick(currentNthDelaySetting, viewedDurationMs)
        flushPendingBindNext()
    }

    private fun flushPendingBindNext() {
        // Advances at most once per overlay, since the flag is cleared after the first dismissal.
        if (pendingBindNextOnOverlayDismiss) bindNext()
        pendingBindNextOnOverlayDismiss = false
    }

    /**
     * Cancel the pending zero-reward advance job. When [clearPending] is false, keep both
     * isZeroRewardAdvancePending and isZeroRewardLandingAdvancePending so the advance can
     * be restarted on resume.
     */
    private fun cancelAdvanceJob(clearPending: Boolean) {
        zeroRewardAdvanceJob?.cancel()
        zeroRewardAdvanceJob = null
        if (clearPending) {
            isZeroRewardAdvancePending = false
            isZeroRewardLandingAdvancePending = false
        }
    }

    /**
     * Only NETWORK_ERROR gets its own state; every other value, null included, maps to ShowError.
     */
    private fun stateForResult(result: VerifyFlexAdParticipationUseCase.Result?): StateChange =
        if (result == VerifyFlexAdParticipationUseCase.Result.NETWORK_ERROR) {
            StateChange.ShowNetworkError
        } else {
            StateChange.ShowError
        }

    private fun openBrowser(url: String?): Boolean = core.openBrowser(url)

    private fun startTracking(url: String, isCpa: Boolean) {
        // Replaces any earlier call, so handleResume awaits only the latest one.
        trackingCall = core.startTrackingCall(url, isCpa)
    }

    internal fun fireImpressionUrl(url: String) {
        core.fireImpressionUrl(url)
    }

    override var primaryColor: Int = Color.parseColor(BuzzFlex.DEFAULT_PRIMARY_COLOR)

    override fun dispose() {
        core.dispose()
    }
}
