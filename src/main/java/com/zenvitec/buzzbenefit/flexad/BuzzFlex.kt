/*
 * Runs a queue of flex ads for one unit and walks each ad through binding, clicks and rewards.
 * load fetches the first batch into adQueue, and show opens a tracking session before the first
 * bindNext. bindNext takes one ad at a time and passes it to onBind, then refills the queue with
 * the saved fetch token when the queue runs low. Click handlers open a browser through
 * onOpenBrowser and may set a pending-bind flag and start a tracking request. handleResume later
 * reads and clears that flag, waits for the reward outcome, reports UI changes through
 * onStateChanged and binds the next ad. All coroutine work runs on the main dispatcher through
 * buzzFlexScope.
 */
package com.zenvitec.buzzbenefit.flexad

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.annotation.StringRes
import com.zenvitec.buzzad.benefit.BuzzAdBenefitBase
import com.zenvitec.buzzad.benefit.base.R
import com.zenvitec.buzzad.benefit.core.ad.CampaignEventDispatcher
import com.zenvitec.buzzad.benefit.core.ad.EventRequestListener
import com.zenvitec.buzzad.benefit.core.ad.reward.RewardError
import com.zenvitec.buzzad.benefit.core.auth.AuthManager
import com.zenvitec.buzzbenefit.BuzzAdError
import com.zenvitec.buzzbenefit.flexad.domain.usecase.FetchFlexAdUseCase
import com.zenvitec.buzzbenefit.flexad.internal.FlexAd
import com.zenvitec.buzzbenefit.flexad.internal.FlexAdEventTracker
import com.zenvitec.buzzbenefit.flexad.internal.FlexAdFireImpressionUseCase
import com.zenvitec.buzzbenefit.flexad.internal.FlexAdResolveClickUseCase
import com.zenvitec.buzzbenefit.flexad.internal.FlexAdRevenueType
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * unitId is sent to the fetch as a Long, and a value that doesn't parse as a number becomes 0.
 */
class BuzzFlex(
    internal val unitId: String,
) {
    /**
     * Read from the SDK base on each access, so it needs an initialized base; eventTracker copies
     * it once, when first used.
     */
    internal val appId: String
        get() = BuzzAdBenefitBase.instance.core.appId

    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Dispatchers.Main puts
     * every launched block and its state changes on the main thread. After dispose cancels this
     * scope, new launches are cancelled at once.
     */
    internal val buzzFlexScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * These lateinit fields are injected by init only when the base is already initialized. If the
     * base is initialized later, load gets past its check, but the fetch throws inside runCatching
     * and is reported as a failure.
     */
    @Inject
    internal lateinit var fetchFlexAdUseCase: FetchFlexAdUseCase

    @Inject
    internal lateinit var flexAdFireImpressionUseCase: FlexAdFireImpressionUseCase

    @Inject
    internal lateinit var flexAdResolveClickUseCase: FlexAdResolveClickUseCase

    @Inject
    internal lateinit var authManager: AuthManager

    @Inject
    internal lateinit var campaignEventDispatcher: CampaignEventDispatcher

    /**
     * setPrimaryColor can replace this default.
     */
    internal var primaryColor = Color.parseColor(DEFAULT_PRIMARY_COLOR)

    /**
     * Random per instance and fixed for its lifetime, so every event from this object shares one
     * session id.
     */
    private val sessionId = UUID.randomUUID().toString()

    /**
     * LazyThreadSafetyMode.NONE adds no locking and relies on all access coming from one thread,
     * as the main-dispatched coroutines give.
     */
    private val eventTracker: FlexAdEventTracker by lazy(LazyThreadSafetyMode.NONE) {
        FlexAdEventTracker(unitId, appId, sessionId)
    }

    private var listener: Listener? = null
    /**
     * Paging token from the last successful fetch, passed to refills to continue the sequence; it
     * stays null if the first load fails.
     */
    private var fetchToken: String? = null
    /**
     * null means the first fetch has not finished; an empty deque means it failed or the ads ran
     * out. load returns early once this is non-null, and later ads arrive only through refills.
     */
    internal var adQueue: ArrayDeque<FlexAd>? = null
    /**
     * Keeps refills from overlapping. bindNext sets it, and the refill coroutine clears it whether
     * or not the fetch succeeded.
     */
    internal var isReloading = false
    /**
     * The three pending flags are set by click handlers and consumed once by handleResume, which
     * checks them in order: VAST, then static, then hub.
     */
    internal var isPendingBindAfterVastAd = false
    internal var isPendingBindAfterStaticAd = false
    internal var isPendingBindAfterHub = false
    /**
     * Only notifyBenefitHubClicked sets this; handleResume uses it to tell a user's hub click from
     * other hub returns.
     */
    internal var userHubClicked = false
    internal var tooltipShownInSession = false
    internal var currentBoundAd: FlexAd? = null
    /**
     * Both VAST flags are reset on every bind, so start and complete events fire at most once per
     * ad.
     */
    internal var isVastCompleted = false
    internal var isVastStarted = false
    /**
     * Point value used for VAST reward tracking and for the VAST reward toast.
     */
    internal var currentPoint = 0
    internal var currentSkipOffset: Int? = null
    /**
     * Handle to the latest tracking request; handleResume awaits it and clears it. A null handle
     * means no request was started, and the flow then completes without a reward event.
     */
    private var trackingDeferred: Deferred<TrackingResult>? = null
    private var loadJob: Job? = null
    /**
     * UI hooks set by the view layer; each is called with ?., so an unset hook drops its call
     * without error.
     */
    internal var onBind: ((FlexAd) -> Unit)? = null
    internal var onBindBenefitHub: (() -> Unit)? = null
    internal var onStateChanged: ((StateChange) -> Unit)? = null
    internal var onStartLoadingAnimation: (() -> Unit)? = null
    internal var onOpenBrowser: ((Intent) -> Unit)? = null

    /**
     * Every method has an empty default, so an implementer overrides only the ones it needs.
     */
    interface Listener {
        fun onSuccess() {}

        fun onFailure(adError: BuzzAdError) {}

        fun onClicked() {}
    }

    /**
     * UI commands sent through onStateChanged; the data classes carry the point count or the
     * string resource for the toast.
     */
    sealed class StateChange {
        object CheckViewability : StateChange()

        object ShowVastRefreshButton : StateChange()

        object ShowStaticRefreshButton : StateChange()

        data class ShowRewardToast(
            val point: Int,
        ) : StateChange()

        data class ShowToast(
            @StringRes val messageResId: Int,
        ) : StateChange()

        object DismissToast : StateChange()

        object VastPillCompleted : StateChange()

        object StaticPillCompleted : StateChange()

        object PauseVast : StateChange()

        object ShowError : StateChange()

        /**
         * Sent only when the conversion check fails for a non-mediation CPA static ad.
         */
        internal object StaticPillConfirmingParticipation : StateChange()
    }

    /**
     * Built by trackingResult from the HTTP status: 200 and 409 map to SUCCESS, 400 to
     * BAD_REQUEST, 500 to PENDING, and any other code or exception to OTHER_ERROR.
     */
    enum class TrackingResult {
        SUCCESS,
        PENDING,
        OTHER_ERROR,
        BAD_REQUEST,
    }

    init {
        if (BuzzAdBenefitBase.isInitialized) {
            BuzzAdBenefitBase.instance.benefitBaseComponent.inject(this)
        }
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun setPrimaryColor(color: Int) {
        this.primaryColor = color
    }

    /**
     * Reports NOT_INITIALIZED if the base is not ready, and does nothing while a load is running
     * or after one has finished.
     */
    fun load() {
        if (!BuzzAdBenefitBase.isInitialized) {
            listener?.onFailure(BuzzAdError(BuzzAdError.Type.NOT_INITIALIZED))
            return
        }
        if (adQueue != null) return
        if (loadJob?.isActive == true) return
        loadAds()
    }

    private fun loadAds() {
        loadJob =
            buzzFlexScope.launch {
                // The flag is read before the fetch so the allocation event records the value that
                // applied to this request.
                val isTargetFill = BuzzAdBenefitBase.instance.featureFlags.getTargetFillAbtestUniversal()
                // Experiments are copied into the tracker only while its list is empty, so later
                // loads keep the first non-empty set.
                if (eventTracker.experiments.isEmpty()) {
                    eventTracker.experiments = BuzzAdBenefitBase.instance.featureFlags.getExperiments()
                }
                // runCatching turns any thrown fetch error into onFailure. On failure adQueue
                // becomes an empty deque rather than null, so show still works and its first bind
                // goes to the benefit hub.
                runCatching {
                    val unitIdInt = unitId.toLongOrNull() ?: 0L
                    fetchFlexAdUseCase.fetchFlexAds(unitIdInt)
                }.fold(
                    onSuccess = { (ads, token) ->
                        adQueue = ArrayDeque(ads)
                        fetchToken = token
                        eventTracker.trackAdAllocated(isTargetFill, ads.size, ads)
                        listener?.onSuccess()
                    },
                    onFailure = { error ->
                        adQueue = ArrayDeque()
                        listener?.onFailure(BuzzAdError(error))
                    },
                )
            }
    }

    /**
     * Appends the next page to the existing queue using the saved token. A failed fetch is dropped
     * silently and leaves the queue unchanged, and clearing isReloading lets the next empty bind
     * try again.
     */
    private fun refillAdQueue() {
        buzzFlexScope.launch {
            val isTargetFill = BuzzAdBenefitBase.instance.featureFlags.getTargetFillAbtestUniversal()
            runCatching {
                val unitIdInt = unitId.toLongOrNull() ?: 0L
                fetchFlexAdUseCase.fetchFlexAds(unitIdInt, fetchToken)
            }.onSuccess { (ads, token) ->
                adQueue?.addAll(ads)
                fetchToken = token
                eventTracker.trackAdAllocated(isTargetFill, ads.size, ads)
            }
            isReloading = false
        }
    }

    private fun trackCurrentAdClickIfNeeded() {
        currentBoundAd?.let { eventTracker.trackAdClickIfNeeded(it) }
    }

    private fun trackCurrentAdRewardIfNeeded() {
        currentBoundAd?.let { eventTracker.trackAdRewardIfNeeded(it, currentPoint) }
    }

    /**
     * Shows the benefit hub and starts a refill when no ads are queued. Otherwise it takes the
     * head ad and resets the per-ad VAST state before onBind, so the new ad's events start fresh.
     */
    internal fun bindNext() {
        // Dismissed first so a toast from the previous ad doesn't stay over the new one.
        onStateChanged?.invoke(StateChange.DismissToast)
        val queue = adQueue
        if (queue.isNullOrEmpty()) {
            onBindBenefitHub?.invoke()
            if (!isReloading) {
                isReloading = true
                refillAdQueue()
            }
            return
        }
        val nextAd = queue.removeFirst()
        currentBoundAd = nextAd
        isVastStarted = false
        isVastCompleted = false
        eventTracker.resetVastState()
        // Refills as soon as the last ad leaves the queue, not on the next bind. For example, with
        // ads A and B queued, binding A leaves one and starts nothing; binding B leaves zero and
        // starts the refill.
        if (queue.isEmpty() && !isReloading) {
            isReloading = true
            refillAdQueue()
        }
        eventTracker.trackAdImpression(nextAd)
        onBind?.invoke(nextAd)
    }

    /**
     * A null queue means load has not completed, which is reported as CLIENT_ERROR. The tracker
     * session opens only on the first show for this instance.
     */
    internal fun show() {
        val queue = adQueue
        if (queue == null) {
            listener?.onFailure(BuzzAdError(BuzzAdError.Type.CLIENT_ERROR))
            return
        }
        if (!sessionStarted) {
            sessionStarted = true
            eventTracker.openNewSession()
        }
        bindNext()
    }

    fun dispose() {
        buzzFlexScope.cancel()
    }

    /**
     * async starts the request at once and replaces any earlier handle, so handleResume sees only
     * the latest request.
     */
    private fun requestTrackingUrlAsync(url: String) {
        trackingDeferred = buzzFlexScope.async { trackingResult(url) }
    }

    private var sessionStarted = false

    internal fun fireImpressionUrl(url: String) {
        flexAdFireImpressionUseCase.execute(url)
    }

    internal fun trackHubEntryShow() {
        eventTracker.trackHubEntryShow()
    }

    internal fun notifyViewabilityChanged(
        visibleFraction: Float,
        isPlaying: Boolean,
    ) {}

    /**
     * The duration is stored on the tracker, which uses it for the current ad's video events.
     */
    internal fun notifyVastAdLoaded(durationMs: Long) {
        eventTracker.setCurrentVastDurationMs(durationMs)
    }

    /**
     * Does nothing when no ad is bound or the start was already recorded for this ad.
     */
    internal fun trackVideoStart() {
        val ad = currentBoundAd ?: return
        if (isVastStarted) return
        isVastStarted = true
        eventTracker.trackVideoStart(ad.adId)
    }

    /**
     * Sends the completion event with the reward-reached reason only once per ad, because the flag
     * is reset only in bindNext.
     */
    internal fun notifyVastAdCompleted() {
        if (isVastCompleted) return
        isVastCompleted = true
        currentBoundAd?.let { eventTracker.trackVideoComplete(it.adId, BuzzFlex.VIDEO_COMPLETE_REASON_REWARD_REACHED) }
    }

    internal fun notifyVastAdPlaybackEnded() {
        currentBoundAd?.let { eventTracker.notifyPlaybackEnded(it.adId) }
    }

    internal fun notifyVastAdSkipped() {}

    /**
     * Reports SERVER_ERROR to the listener, then moves straight to the next ad.
     */
    internal fun notifyVastAdError(message: String) {
        notifyLog("[VAST error] $message")
        listener?.onFailure(BuzzAdError(BuzzAdError.Type.SERVER_ERROR))
        bindNext()
    }

    /**
     * Returns true only when a browser hook is set, the URL is not blank, and building and passing
     * the intent did not throw. Callers start the reward flow only on true. FLAG_ACTIVITY_NEW_TASK
     * lets the intent start from a context that is not an activity.
     */
    private fun openUrlInBrowser(url: String?): Boolean {
        val onOpen = onOpenBrowser ?: return false
        if (url.isNullOrBlank()) return false
        return runCatching {
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .let { onOpen(it) }
        }.isSuccess
    }

    internal fun notifyLog(message: String) {}

    internal fun notifyTrackingUrlCalled(url: String) {}

    /**
     * The error is shown first, then the refresh button, which lets the user retry.
     */
    internal fun notifyStaticAdClickFailed() {
        onStateChanged?.invoke(StateChange.ShowError)
        onStateChanged?.invoke(StateChange.ShowStaticRefreshButton)
    }

    /**
     * Runs on Dispatchers.IO with 5-second connect and read timeouts and always disconnects in
     * finally. A bad URL, a timeout or any other exception becomes OTHER_ERROR.
     */
    internal suspend fun trackingResult(url: String): TrackingResult =
        withContext(Dispatchers.IO) {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    connection.apply {
                        requestMethod = "GET"
                        connectTimeout = 5_000
                        readTimeout = 5_000
                    }
                    when (connection.responseCode) {
                        200 -> TrackingResult.SUCCESS
                        409 -> TrackingResult.SUCCESS
                        400 -> TrackingResult.BAD_REQUEST
                        500 -> TrackingResult.PENDING
                        else -> TrackingResult.OTHER_ERROR
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                TrackingResult.OTHER_ERROR
            }
        }

    /**
     * The bottom bar is tracked as its own event; any other click type is tracked as a hub entry
     * click with that type.
     */
    internal fun notifyBenefitHubClicked(clickType: String = HUB_CLICK_TYPE_BOTTOM_BAR) {
        isPendingBindAfterHub = true
        userHubClicked = true
        if (clickType == HUB_CLICK_TYPE_BOTTOM_BAR) {
            eventTracker.trackBottomHubClick()
        } else {
            eventTracker.trackHubEntryClick(clickType)
        }
        listener?.onClicked()
    }

    internal fun handlePause() {
        onStateChanged?.invoke(StateChange.PauseVast)
    }

    /**
     * The flags are copied and cleared before any async work, so a second resume can't replay the
     * same flow while the first one is still waiting.
     */
    internal fun handleResume() {
        val isVastPending = isPendingBindAfterVastAd
        val isStaticPending = isPendingBindAfterStaticAd
        val isHubPending = isPendingBindAfterHub
        val isUserHubClicked = userHubClicked
        isPendingBindAfterVastAd = false
        isPendingBindAfterStaticAd = false
        isPendingBindAfterHub = false
        userHubClicked = false
        // The await suspends on the main dispatcher and does not block it. Only SUCCESS sends the
        // reward event and the toast; a null result completes the pill and binds without them.
        if (isVastPending) {
            buzzFlexScope.launch {
                val result = trackingDeferred?.await()
                trackingDeferred = null
                when (result) {
                    null -> {
                        onStateChanged?.invoke(StateChange.VastPillCompleted)
                        delay(BuzzFlex.BIND_DELAY_MS)
                        bindNext()
                    }

                    BuzzFlex.TrackingResult.SUCCESS -> {
                        trackCurrentAdRewardIfNeeded()
                        onStateChanged?.invoke(StateChange.VastPillCompleted)
                        onStateChanged?.invoke(StateChange.ShowRewardToast(currentPoint))
                        delay(BuzzFlex.BIND_DELAY_MS)
                        bindNext()
                    }

                    // Pending and error results do not bind, so the current ad stays and the
                    // refresh button lets the user retry.
                    BuzzFlex.TrackingResult.PENDING -> {
                        onStateChanged?.invoke(StateChange.ShowToast(R.string.buzz_flex_ad_reward_pending))
                        onStateChanged?.invoke(StateChange.ShowVastRefreshButton)
                    }

                    BuzzFlex.TrackingResult.BAD_REQUEST, BuzzFlex.TrackingResult.OTHER_ERROR -> {
                        onStateChanged?.invoke(StateChange.ShowError)
                        onStateChanged?.invoke(StateChange.ShowVastRefreshButton)
                    }
                }
            }
        } else if (isStaticPending) {
            // If the bound ad is not a StaticAd, staticAd is null, which fails the mediation
            // check. The code then takes the branch with no status URL, which completes and binds
            // with no toast.
            val staticAd = currentBoundAd as? FlexAd.StaticAd
            val isMediation = staticAd?.adSource == AD_SOURCE_MEDIATION

            if (isMediation) {
                buzzFlexScope.launch {
                    val result = trackingDeferred?.await()
                    trackingDeferred = null
                    when (result) {
                        null -> {
                            onStateChanged?.invoke(StateChange.StaticPillCompleted)
                            delay(BuzzFlex.BIND_DELAY_MS)
                            bindNext()
                        }

                        BuzzFlex.TrackingResult.SUCCESS -> {
                            trackCurrentAdRewardIfNeeded()
                            onStateChanged?.invoke(StateChange.StaticPillCompleted)
                            // Static ads show their own point value, not currentPoint.
                            staticAd?.let { onStateChanged?.invoke(StateChange.ShowRewardToast(it.point)) }
                            delay(BuzzFlex.BIND_DELAY_MS)
                            bindNext()
                        }

                        BuzzFlex.TrackingResult.PENDING -> {
                            onStateChanged?.invoke(StateChange.ShowToast(R.string.buzz_flex_ad_reward_pending))
                            onStateChanged?.invoke(StateChange.ShowStaticRefreshButton)
                        }

                        BuzzFlex.TrackingResult.BAD_REQUEST, BuzzFlex.TrackingResult.OTHER_ERROR -> {
                            onStateChanged?.invoke(StateChange.ShowError)
                            onStateChanged?.invoke(StateChange.ShowStaticRefreshButton)
                        }
                    }
                }
            } else {
                val statusCheckUrl = staticAd?.statusCheckUrl
                // isCpa is captured now so the failure callback still uses this ad's revenue type
                // after the check returns.
                val isCpa = staticAd?.revenueType == FlexAdRevenueType.CPA.value

                if (statusCheckUrl != null) {
                    campaignEventDispatcher.requestConversionCheck(
                        statusCheckUrl,
                        object : EventRequestListener {
                            override fun onSuccess() {
                                // Launching into buzzFlexScope moves the UI updates onto the main
                                // dispatcher, whichever thread the dispatcher calls back on.
                                buzzFlexScope.launch {
                                    trackCurrentAdRewardIfNeeded()
                                    onStateChanged?.invoke(StateChange.StaticPillCompleted)
                                    staticAd?.let { onStateChanged?.invoke(StateChange.ShowRewardToast(it.point)) }
                                    delay(BuzzFlex.BIND_DELAY_MS)
                                    bindNext()
                                }
                            }

                            override fun onFailure(error: RewardError) {
                                buzzFlexScope.launch {
                                    // A failed check on a CPA ad shows that participation is still
                                    // being confirmed, with no error or refresh button; other
                                    // revenue types show the error and the refresh button.
                                    if (isCpa) {
                                        onStateChanged?.invoke(StateChange.StaticPillConfirmingParticipation)
                                    } else {
                                        onStateChanged?.invoke(StateChange.ShowError)
                                        onStateChanged?.invoke(StateChange.ShowStaticRefreshButton)
                                    }
                                }
                            }
                        },
                    )
                } else {
                    // With no status URL, the ad completes and binds without a conversion check
                    // and without a reward event.
                    buzzFlexScope.launch {
                        onStateChanged?.invoke(StateChange.StaticPillCompleted)
                        staticAd?.let { onStateChanged?.invoke(StateChange.ShowRewardToast(it.point)) }
                        delay(BuzzFlex.BIND_DELAY_MS)
                        bindNext()
                    }
                }
            }
        } else if (isHubPending) {
            // Binds the next ad only when hub binding was pending without a user hub click and ads
            // are queued; otherwise it asks the view to check viewability again.
            val hasAds = adQueue?.isNotEmpty() == true
            if (!isUserHubClicked && hasAds) {
                bindNext()
            } else {
                onStateChanged?.invoke(StateChange.CheckViewability)
            }
        } else {
            onStateChanged?.invoke(StateChange.CheckViewability)
        }
    }

    /**
     * The reward flow starts only if the browser opened and the video had finished. The click
     * event and listener fire even when the browser did not open.
     */
    internal fun handleClickThroughOpened(clickUrl: String?) {
        if (openUrlInBrowser(clickUrl) && isVastCompleted) {
            (currentBoundAd as? FlexAd.VastAd)?.trackingUrl?.let { requestTrackingUrlAsync(it) }
            isPendingBindAfterVastAd = true
        }
        trackCurrentAdClickIfNeeded()
        listener?.onClicked()
    }

    internal fun handleVastLearnMoreClicked(
        clickUrl: String?,
        trackingUrl: String?,
    ) {
        if (openUrlInBrowser(clickUrl)) {
            if (isVastCompleted) {
                // 재생 완료 이후 클릭이면 트래킹 URL 을 요청하고 복귀 시 바인딩을 예약한다.
                trackingUrl?.let { requestTrackingUrlAsync(it) }
                isPendingBindAfterVastAd = true
            }
        }
        trackCurrentAdClickIfNeeded()
        listener?.onClicked()
    }

    /**
     * Mediation ads open clickUrl directly and start their tracking request there. Other sources
     * resolve a landing URL through the use case inside a coroutine. The click event uses
     * currentBoundAd, not the ad passed in.
     */
    internal fun handleStaticAdClicked(
        ad: FlexAd.StaticAd,
        packageName: String,
    ) {
        if (ad.adSource == AD_SOURCE_MEDIATION) {
            if (openUrlInBrowser(ad.clickUrl)) {
                isPendingBindAfterStaticAd = true
                ad.trackingUrl?.let { requestTrackingUrlAsync(it) }
                trackCurrentAdClickIfNeeded()
                listener?.onClicked()
            } else {
                notifyStaticAdClickFailed()
            }
        } else {
            buzzFlexScope.launch {
                val landingUrl = flexAdResolveClickUseCase.execute(ad, packageName)
                if (landingUrl != null) {
                    if (openUrlInBrowser(landingUrl)) {
                        isPendingBindAfterStaticAd = true
                        trackCurrentAdClickIfNeeded()
                        listener?.onClicked()
                    } else {
                        notifyLog("[handleStaticAdClicked] failed to open landingUrl=$landingUrl")
                        notifyStaticAdClickFailed()
                    }
                } else {
                    notifyLog("[handleStaticAdClicked] failed: landingUrl is null")
                    notifyStaticAdClickFailed()
                }
            }
        }
    }

    /**
     * Does nothing when no ad is bound.
     */
    internal fun trackRefreshClick() {
        currentBoundAd?.let { eventTracker.trackRefreshClick(it) }
    }

    internal fun trackRefreshShow() {
        val ad = currentBoundAd ?: return
        buzzFlexScope.launch {
            val refresh = BuzzAdBenefitBase.instance.featureFlags.getRefreshDisplayState()
            // The delay is converted to whole seconds and truncated, so 2500 ms is reported as 2.
            eventTracker.trackRefreshShow(ad, (refresh.delayTimeMs / 1000).toInt())
        }
    }

    companion object {
        /**
         * The pause between the completion state or reward toast and the next bind, so the user
         * can see the result.
         */
        const val BIND_DELAY_MS = 1_500L
        const val HUB_CLICK_TYPE_BOTTOM_BAR = "bottom_bar"
        const val AD_SOURCE_MEDIATION = "mediation"
        const val HUB_CLICK_TYPE_BENEFIT_HUB_CONTENT = "benefit_hub_content"
        const val VIDEO_COMPLETE_REASON_REWARD_REACHED = "reward_reached"
        const val DEFAULT_PRIMARY_COLOR = "#2563EB"
    }
}
