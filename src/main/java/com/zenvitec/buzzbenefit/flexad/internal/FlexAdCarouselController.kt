/*
 * Runs a carousel of flex ads. It loads pages of ads through FlexAdCore, closes the list with a
 * hub entry card once loading stops, and decides when to auto-scroll to the next card. View code
 * reports centering, settling, dragging, visibility, clicks and video progress through the
 * internal methods. The controller answers through the on* callbacks and the BuzzFlex.Listener. A
 * click can register a pendingResolve, which handleResume settles in core.scope by awaiting a
 * tracking or status-check result, recording per-ad participation in adStates and then scheduling
 * an advance. load() must have produced items before show(), which otherwise reports CLIENT_ERROR.
 */
package com.zenvitec.buzzbenefit.flexad.internal

import android.content.Intent
import android.graphics.Color
import com.zenvitec.buzzad.benefit.BuzzAdBenefitBase
import com.zenvitec.buzzad.benefit.base.R
import com.zenvitec.buzzbenefit.BuzzAdError
import com.zenvitec.buzzbenefit.flexad.BuzzFlex
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class FlexAdCarouselController(
    internal val unitId: String,
) : FlexAdController {
    /**
     * A fresh random id per controller instance, handed to the event tracker, so each controller
     * reports its own session id.
     */
    private val sessionId = UUID.randomUUID().toString()

    /**
     * Owns the coroutine scope, the use cases and browser opening; dispose() only delegates to it.
     */
    internal val core = FlexAdCore(unitId)

    /**
     * Parsed once at construction; Color.parseColor throws IllegalArgumentException if the default
     * string is not a valid color.
     */
    override var primaryColor: Int = Color.parseColor(BuzzFlex.DEFAULT_PRIMARY_COLOR)

    /**
     * Flipped once by maybeTrackHubEntry, so hub_entry_show is sent at most once per controller.
     */
    internal var hubEntryShowTracked: Boolean = false
        private set

    /**
     * Null until the first fetch ends, whether it succeeds or fails, and never set back to null
     * here. loadMoreAds and finishWithHubEntry mutate this same list in place, and that instance
     * is what onItemsChanged receives.
     */
    internal var items: MutableList<Item>? = null
        private set

    private var listener: BuzzFlex.Listener? = null

    /**
     * Cursor from the latest successful fetch. Only loadMoreAds passes it on, because the initial
     * fetch calls fetchFlexAds() without a cursor.
     */
    private var nextCursor: String? = null

    // 즉시 만들지 않고 첫 사용 시점에 lazy로 만든다.
    private val eventTracker: FlexAdEventTracker by lazy(LazyThreadSafetyMode.NONE) {
        // Built on first access because it reads appId from BuzzAdBenefitBase. load() checks
        // isInitialized before loadInitialAds first touches the tracker.
        FlexAdEventTracker(
            unitId,
            BuzzAdBenefitBase.getInstance().core.appId,
            sessionId,
            BuzzFlex.BuzzFlexType.CAROUSEL,
        )
    }

    /**
     * Lets load() skip starting a second initial fetch while one is still running.
     */
    private var loadJob: Job? = null
    /**
     * Holds only the 5-second job from scheduleAutoAdvance. The delayed advance in scheduleAdvance
     * runs inside other coroutines and is not stored here.
     */
    private var autoAdvanceJob: Job? = null
    /**
     * Once true, loadMoreAds, loadMoreIfNeeded and checkPrefetch stop requesting ads. Nothing
     * shown sets it back to false.
     */
    internal var isExhausted: Boolean = false
    private var prefetchChecked: Boolean = false
    /**
     * Blocks overlapping loadMoreAds calls; it is cleared inside the load coroutine after the
     * result has been applied.
     */
    internal var isReloading: Boolean = false
    /**
     * Set when the Nth overlay sends the user to the hub; handleResume consumes it to advance from
     * nthOverlayFromIndex.
     */
    private var advanceOnResume: Boolean = false
    /**
     * -1 means no deferred advance. Otherwise it holds the index whose next card had not loaded
     * yet.
     */
    private var pendingAdvanceFrom: Int = -1
    /**
     * While true, scheduleAutoAdvance does nothing, so no timer competes with the overlay
     * countdown.
     */
    private var autoNavOverlayActive: Boolean = false

    /**
     * Keyed by adId. adState creates entries on demand, while the read-only accessors use
     * adStates[adId] so they never create one.
     */
    private val adStates: MutableMap<String, AdCardState> = mutableMapOf()

    /**
     * Mutable per-ad record that outlives card views. It lets a recentered card restore its
     * participation, VAST position and fired impressions.
     */
    private data class AdCardState(
        var participation: ParticipationState = ParticipationState.NONE,
        // 본 적 있는 카드의 노출 URL을 중복 발사하지 않도록 보존한다.
        var impressionUrlFired: Boolean = false,
        var vastPositionMs: Long = 0L,
        var vastCompleted: Boolean = false,
        var vastImpressionFired: Boolean = false,
    )

    // 보상 판정이 끝났는지 구분한다. 이 값이 보상 pill 표시 여부와 자동 넘김 대상 여부를 결정한다.
    internal enum class ParticipationState { NONE, COMPLETED, CONFIRMING }

    /**
     * Creates a default record the first time an adId is written.
     */
    private fun adState(adId: String): AdCardState = adStates.getOrPut(adId) { AdCardState() }

    // 카드가 센터에 왔을 때 호출. hub entry 카드라면 최초 1회만 hub_entry_show 적재.
    private fun maybeTrackHubEntry(index: Int) {
        if (hubEntryShowTracked) return
        // getOrNull returns early both when items is null and when the index is out of range.
        if (items?.getOrNull(index) !is Item.HubEntry) return
        hubEntryShowTracked = true
        eventTracker.trackHubEntryShow()
    }

    /**
     * Runs the first page fetch. On any outcome it leaves items non-null, so later show() calls
     * can proceed.
     */
    private fun loadInitialAds() {
        loadJob =
            core.scope.launch {
                // Experiments are fetched only while the tracker still has an empty set.
                if (eventTracker.experiments.isEmpty()) {
                    eventTracker.experiments = BuzzAdBenefitBase.getInstance().featureFlags.getExperiments()
                }
                core
                    .runCatching { fetchFlexAds() }
                    .onSuccess { (ads, cursor) ->
                        nextCursor = cursor
                        val list = ads.mapTo(mutableListOf<Item>()) { Item.Ad(it) }
                        // An empty first page still counts as success: the list becomes just the
                        // hub entry, and no further pages are requested.
                        if (list.isEmpty()) {
                            isExhausted = true
                            list.add(Item.HubEntry)
                        }
                        items = list
                        eventTracker.trackAdAllocated(5, ads.size, ads)
                        listener?.onSuccess()
                    }.onFailure { error ->
                        items = mutableListOf(Item.HubEntry)
                        isExhausted = true
                        listener?.onFailure(BuzzAdError(error))
                    }
            }
    }

    // 응답이 비거나 실패하면 더는 광고요청을 하지 않고 hub entry 카드로 마무리한다.
    private fun loadMoreAds() {
        // Also returns once the list has been closed with a hub entry.
        if (isReloading || isExhausted) return
        isReloading = true
        core.scope.launch {
            core
                .runCatching { fetchFlexAds(nextCursor) }
                .onSuccess { (ads, cursor) ->
                    nextCursor = cursor
                    if (ads.isEmpty()) {
                        finishWithHubEntry()
                    } else {
                        // Falls back to a new list only if items is still null, and installs it so
                        // later appends reach the same instance.
                        val list = items ?: mutableListOf<Item>().also { items = it }
                        list.addAll(ads.map { Item.Ad(it) })
                        eventTracker.trackAdAllocated(5, ads.size, ads)
                        onItemsChanged?.invoke(list)
                    }
                }.onFailure {
                    finishWithHubEntry()
                }
            // Cleared before flushPendingCenter, because the deferred advance may land on the new
            // cards. scheduleAutoAdvance then re-evaluates, since a newly loaded next card may now
            // be an advance target.
            isReloading = false
            flushPendingCenter()
            scheduleAutoAdvance()
        }
    }

    // 소진 처리 후 마지막 카드가 hub entry가 아니면 덧붙이고 알린다.
    private fun finishWithHubEntry() {
        // Idempotent, so a second empty or failed page does not add another hub entry.
        if (isExhausted) return
        isExhausted = true
        val list = items ?: mutableListOf<Item>().also { items = it }
        // Avoids a duplicate hub entry when the list already ends with one, for example after an
        // initial failure.
        if (list.lastOrNull() !is Item.HubEntry) {
            list.add(Item.HubEntry)
            onItemsChanged?.invoke(list)
        }
    }

    // 첫 show에서 광고가 1~3개뿐이면 한 번만 추가 로드한다.
    private fun checkPrefetch() {
        // Marked checked even when already exhausted, so the check only ever runs on the first
        // show().
        if (prefetchChecked) return
        prefetchChecked = true
        if (isExhausted) return
        val count = adCount()
        // With 2 ads the count is in 1..3 and more are loaded. With 4 or more, loadMoreIfNeeded
        // handles paging. 0 ads means the list is only the hub entry and is already exhausted.
        if (count in 1..3) loadMoreAds()
    }

    // 다음 카드가 없어 보류했던 자동 넘김을, 그 카드가 아직 센터라면 추가 로드 후 이어간다.
    private fun flushPendingCenter() {
        // Cleared before advanceFrom so that advanceFrom can defer again if the next card is still
        // missing.
        if (pendingAdvanceFrom < 0) return
        val from = pendingAdvanceFrom
        pendingAdvanceFrom = -1
        // If the user has moved to another card meanwhile, the deferred advance is dropped.
        if (currentCenterPosition == from) advanceFrom(from)
    }

    /**
     * Updated by onCardCentered and onCardSettled. scheduleAdvance compares it before and after
     * its delay.
     */
    internal var currentCenterPosition: Int = 0
    /**
     * Captured when the overlay is shown and reused by the cancel, auto-redirect and click
     * tracking calls.
     */
    internal var currentNthDelaySetting: Int = 0
    /**
     * -1 until an overlay has been shown. The overlay callbacks and handleResume advance from this
     * index, not from the current center.
     */
    private var nthOverlayFromIndex: Int = -1
    /**
     * Once true, resolveNthGate skips the overlay and advances directly for the rest of this
     * controller's life.
     */
    internal var autoNavOverlayShownInSession: Boolean = false

    // 캐러셀이 화면에 보이는지 여부. 보이지 않는 동안엔 자동 넘김을 예약하지 않는다.
    private var carouselVisible: Boolean = true

    /**
     * Receives the adapter position of the card to update and the change to render.
     */
    internal var onCardStateChanged: ((Int, CardStateChange) -> Unit)? = null

    internal var onItemsChanged: ((List<Item>) -> Unit)? = null

    /**
     * Storage lives in core; this property only forwards reads and writes.
     */
    internal var onOpenBrowser: ((Intent) -> Unit)?
        get() = core.onOpenBrowser
        set(value) {
            core.onOpenBrowser = value
        }

    internal val buzzFlexScope: CoroutineScope get() = core.scope

    internal var onNavigateToHub: (() -> Unit)? = null

    /**
     * Receives the index to scroll to, always one past the card being advanced from.
     */
    internal var onScrollToNext: ((Int) -> Unit)? = null

    /**
     * Receives the countdown in seconds from the Nth use case; the value can be 0.
     */
    internal var onShowAutoNavOverlay: ((Int) -> Unit)? = null

    /**
     * At most one pending resolve exists, and a new click replaces it. Resume coroutines compare
     * it by identity (!==) so that a stale or already-handled pending does nothing. While it is
     * set, scheduleAutoAdvance does not schedule.
     */
    private var pendingResolve: PendingResolve? = null

    sealed class Item {
        data class Ad(
            val ad: FlexAd,
        ) : Item()

        /**
         * A singleton, so the is-checks and the lastOrNull test in finishWithHubEntry match any
         * hub entry card.
         */
        object HubEntry : Item()
    }

    // 카드의 보상 pill·토스트 등 뷰 갱신을 알리는 상태 변화.
    sealed class CardStateChange {
        object StaticPillCompleted : CardStateChange()

        object StaticPillConfirming : CardStateChange()

        object VastPillCompleted : CardStateChange()

        data class RewardToast(
            val point: Int,
        ) : CardStateChange()

        data class ShowToast(
            val messageResId: Int,
        ) : CardStateChange()

        object NetworkError : CardStateChange()

        object Error : CardStateChange()
    }

    // 앱 복귀 시 처리할 대기 상태. isVast=true면 VAST 클릭 후, false면 Static 클릭 후 대기.
    private sealed interface PendingResolve {
        /**
         * tracking is a var because attachTracking fills it in after setPendingParticipation has
         * created the object.
         */
        data class Participation(
            val position: Int,
            val ad: FlexAd,
            val point: Int,
            val alreadyRewarded: Boolean,
            val isVast: Boolean,
            var tracking: Deferred<VerifyFlexAdParticipationUseCase.Result>? = null,
        ) : PendingResolve

        data class ZeroRewardAdvance(
            val position: Int,
            val ad: FlexAd,
        ) : PendingResolve
    }

    // 클릭 후 보상 모드에 따라 복귀 시 처리할 대기 상태를 등록하고, 추적 URL이 있으면 추적 호출을 시작한다.
    private fun applyClickRewards(
        index: Int,
        ad: FlexAd.StaticAd,
        verifyUrl: String?,
        isCpa: Boolean,
    ) {
        // Reward modes other than Rewarded and ZeroReward register nothing pending.
        when (FlexAdRewardMode.of(ad)) {
            FlexAdRewardMode.Rewarded ->
                setPendingParticipation(index, ad, isAfterVast = false).also {
                    // Must run after setPendingParticipation, because attachTracking reads the
                    // pendingResolve just set.
                    if (verifyUrl != null) attachTracking(verifyUrl, isCpa)
                }
            FlexAdRewardMode.ZeroReward -> {
                pendingResolve = PendingResolve.ZeroRewardAdvance(index, ad)
                // The tracking call's result is not kept; the zero-reward path only waits for the
                // app to resume.
                verifyUrl?.let { core.startTrackingCall(it, isCpa) }
            }

            else -> Unit
        }
    }

    private fun setPendingParticipation(
        index: Int,
        ad: FlexAd,
        isAfterVast: Boolean,
    ) {
        // The point is taken from whichever of the two ad subtypes was clicked.
        val point =
            when (ad) {
                is FlexAd.VastAd -> ad.point
                is FlexAd.StaticAd -> ad.point
            }
        pendingResolve =
            PendingResolve.Participation(
                index,
                ad,
                point,
                alreadyRewarded = participationStateOf(ad.adId) == ParticipationState.COMPLETED,
                isVast = isAfterVast,
            )
    }

    private fun markRewarded(
        ad: FlexAd,
        point: Int,
    ) {
        eventTracker.trackAdRewardIfNeeded(ad, point)
        markParticipationState(ad, ParticipationState.COMPLETED)
    }

    private fun markParticipationState(
        ad: FlexAd,
        state: ParticipationState,
    ) {
        adState(ad.adId).participation = state
    }

    /**
     * Reads without creating an entry; unknown ids report NONE.
     */
    internal fun participationStateOf(adId: String): ParticipationState =
        adStates[adId]?.participation ?: ParticipationState.NONE

    private fun loadMoreIfNeeded(centerIndex: Int) {
        if (isReloading || isExhausted) return
        // Example: center at 3 with ads at 4 and 5 both NONE gives 2, which is at most 2, so the
        // next page is requested.
        if (unseenAdsAfter(centerIndex) <= 2) loadMoreAds()
    }

    // 자동 넘김 대상: hub entry이거나 아직 참여하지 않은 광고 카드. 미적재(null)는 대상이 아니다.
    private fun isAdvanceTarget(item: Item?): Boolean =
        when (item) {
            is Item.HubEntry -> true
            is Item.Ad -> participationStateOf(item.ad.adId) == ParticipationState.NONE
            // Only the card directly after the center is checked, so an already-participated next
            // card stops auto-advance there.
            null -> false
        }

    // fromIndex 다음 카드가 자동 넘김 대상이면 넘긴다.
    // 다음 카드가 아직 없고 소진되지 않았으면 추가 로드 후 이어가도록 보류해 둔다.
    private fun advanceFrom(fromIndex: Int) {
        val list = items ?: return
        val nextItem = list.getOrNull(fromIndex + 1)
        when {
            isAdvanceTarget(nextItem) -> onScrollToNext?.invoke(fromIndex + 1)
            // If the next card exists but is not a target, or the list is exhausted, nothing
            // happens.
            nextItem == null && !isExhausted -> pendingAdvanceFrom = fromIndex
        }
    }

    // delayMs만큼 기다린 뒤 센터 카드가 그대로일 때만 넘긴다. useNthGate면 넘기기 전에 Nth 게이트를 거친다.
    private suspend fun scheduleAdvance(
        fromIndex: Int,
        ad: FlexAd,
        delayMs: Long = ADVANCE_DELAY_MS,
        useNthGate: Boolean = true,
    ) {
        // Cancels the 5-second job so two advance paths never race.
        cancelAutoAdvance()
        if (delayMs > 0L) {
            // With the default 2000 ms, the advance is abandoned if the user moves to another card
            // during the wait. A delay of 0 skips this check.
            val centerAtSchedule = currentCenterPosition
            delay(delayMs)
            if (currentCenterPosition != centerAtSchedule) return
        }
        if (!useNthGate) {
            advanceFrom(fromIndex)
            return
        }
        resolveNthGate(fromIndex, ad)
    }

    /** Nth 게이트를 적용해 넘기기 또는 자동 이동 오버레이 표시를 결정한다. 오버레이는 세션당 한 번만 표시한다. */
    private suspend fun resolveNthGate(
        fromIndex: Int,
        ad: FlexAd,
    ) {
        // The countdown is read only when the overlay is enabled; otherwise it is treated as 0.
        val overlayEnabled = core.resolveFlexAdNthUseCase.isEnabled()
        val nthDelay = if (overlayEnabled) core.resolveFlexAdNthUseCase.getCountdownSeconds() else 0
        if (overlayEnabled && !autoNavOverlayShownInSession) {
            autoNavOverlayShownInSession = true
            autoNavOverlayActive = true
            // Cancelled again because the overlay may appear after another timer was scheduled.
            cancelAutoAdvance()
            nthOverlayFromIndex = fromIndex
            currentNthDelaySetting = nthDelay
            // nth show is only tracked for a positive countdown, while the overlay callback fires
            // regardless.
            if (nthDelay > 0) eventTracker.trackNthShow(nthDelay, ad)
            onShowAutoNavOverlay?.invoke(nthDelay)
        } else {
            advanceFrom(fromIndex)
        }
    }

    /** 취소 시 다음 카드로 이동. */
    internal fun notifyAutoNavOverlayCancelled(viewedDurationMs: Long) {
        autoNavOverlayActive = false
        eventTracker.trackNthCancel(currentNthDelaySetting, viewedDurationMs)
        // Advances from the card that triggered the overlay, even if the center has changed since.
        advanceFrom(nthOverlayFromIndex)
    }

    /** 자동 리디렉션 시 Hub로 이동. */
    internal fun notifyAutoNavOverlayAutoRedirected() {
        autoNavOverlayActive = false
        eventTracker.trackNthAutoRedirect(currentNthDelaySetting)
        // The advance itself happens in handleResume, when the user comes back from the hub.
        advanceOnResume = true
        onNavigateToHub?.invoke()
    }

    /** 사용자가 직접 탭해 Hub로 이동. */
    internal fun notifyAutoNavOverlayClicked(viewedDurationMs: Long) {
        autoNavOverlayActive = false
        eventTracker.trackNthClick(currentNthDelaySetting, viewedDurationMs)
        advanceOnResume = true
        onNavigateToHub?.invoke()
    }

    private fun cancelAutoAdvance() {
        autoAdvanceJob?.cancel()
        autoAdvanceJob = null
    }

    // 센터의 Static 광고 카드에서 다음 카드가 넘김 대상이면 5초 뒤 자동으로 넘긴다.
    private fun scheduleAutoAdvance() {
        // Always cancels first, so each call replaces any earlier timer, even when it then returns
        // without scheduling.
        cancelAutoAdvance()
        val list = items ?: return
        if (!carouselVisible || autoNavOverlayActive) return
        if (pendingResolve != null) return
        val currentAd = (list.getOrNull(currentCenterPosition) as? Item.Ad)?.ad
        val isStaticAd = currentAd is FlexAd.StaticAd
        // Only a static ad at the center with an eligible next card starts the timer. VAST cards
        // never get this timer.
        if (!isStaticAd || !isAdvanceTarget(list.getOrNull(currentCenterPosition + 1))) return
        // Captured so the job advances from the card it was scheduled for. Any later call here, or
        // a drag, cancels the job.
        val watchIndex = currentCenterPosition
        autoAdvanceJob =
            core.scope.launch {
                // This fixed 5-second wait is separate from ADVANCE_DELAY_MS, which is used after
                // a participation result.
                delay(5000L)
                advanceFrom(watchIndex)
            }
    }

    override fun dispose() {
        core.dispose()
    }

    override fun load() {
        // The listener must already be set to hear about this failure.
        if (!BuzzAdBenefitBase.isInitialized()) {
            listener?.onFailure(BuzzAdError(BuzzAdError.Type.NOT_INITIALIZED))
            return
        }
        // Once items exist, or while the first fetch is running, load() does nothing, so it never
        // reloads.
        if (items == null && loadJob?.isActive != true) loadInitialAds()
    }

    override fun show() {
        val list = items
        if (list == null) {
            listener?.onFailure(BuzzAdError(BuzzAdError.Type.CLIENT_ERROR))
            return
        }
        // 세션은 최초 show에서 한 번만 연다.
        if (!sessionOpened) {
            sessionOpened = true
            eventTracker.openNewSession()
        }
        onItemsChanged?.invoke(list)
        // Each show() re-centers on the first card, tracking and paging as if it had been swiped
        // there.
        onCardCentered(0)
        checkPrefetch()
    }

    private var sessionOpened = false

    override fun setListener(listener: BuzzFlex.Listener) {
        this.listener = listener
    }

    /**
     * Only the 5-second timer is cancelled; pendingResolve stays so that handleResume can settle
     * the click.
     */
    override fun handlePause() {
        autoAdvanceJob?.cancel()
        autoAdvanceJob = null
    }

    // --- 카드별 이벤트: 어댑터가 ViewHolder에서 위임 호출한다 ---

    internal fun onCardCentered(position: Int) {
        // Ignored before the first fetch completes.
        if (items == null) return
        currentCenterPosition = position
        maybeTrackHubEntry(position)
        loadMoreIfNeeded(position)
        scheduleAutoAdvance()
    }

    internal fun onCardSettled(position: Int) {
        // Unlike onCardCentered, this neither tracks the hub entry nor triggers paging.
        if (items == null) return
        currentCenterPosition = position
        scheduleAutoAdvance()
    }

    // 캐러셀 시야 변화. 시야를 벗어나면 자동 넘김 예약을 취소하고, 다시 시야에 들어오면 예약을 재개한다.
    internal fun notifyCarouselViewable(viewable: Boolean) {
        // Repeated notifications with the same value are ignored.
        if (carouselVisible == viewable) return
        carouselVisible = viewable
        if (viewable) scheduleAutoAdvance() else cancelAutoAdvance()
    }

    internal fun onUserDragStarted() {
        // 사용자가 직접 드래그를 시작하면 자동 넘김 예약을 취소한다.
        autoAdvanceJob?.cancel()
        autoAdvanceJob = null
    }

    override fun handleResume() {
        when (val pending = pendingResolve) {
            is PendingResolve.Participation -> {
                if (pending.isVast) resolveVastParticipation(pending) else resumeParticipation(pending)
            }

            is PendingResolve.ZeroRewardAdvance -> {
                resumeZeroRewardAdvance(pending)
            }

            null -> Unit
        }
        // Hub에서 복귀하면 오버레이를 띄웠던 카드에서 다음 카드로 넘긴다.
        if (advanceOnResume) {
            advanceOnResume = false
            // Uses nthOverlayFromIndex, which holds the card that showed the overlay.
            advanceFrom(nthOverlayFromIndex)
        }
        // Returns early while a pending resolve is still set; the launched resolution then
        // schedules its own advance.
        scheduleAutoAdvance()
    }

    // VAST 클릭 후 복귀: 추적 호출 결과로 보상을 판정한다.
    private fun resolveVastParticipation(pending: PendingResolve.Participation) {
        val position = pending.position
        val ad = pending.ad
        buzzFlexScope.launch {
            // tracking is null when no tracking URL was attached, and a null result is treated
            // like SUCCESS.
            val result = pending.tracking?.await()
            // Drops the result if another click replaced or cleared the pending while the call was
            // awaited.
            if (pendingResolve !== pending) return@launch
            pendingResolve = null
            when (result) {
                null,
                VerifyFlexAdParticipationUseCase.Result.SUCCESS,
                -> {
                    markRewarded(ad, pending.point)
                    onCardStateChanged?.invoke(position, CardStateChange.VastPillCompleted)
                    if (!pending.alreadyRewarded) {
                        onCardStateChanged?.invoke(position, CardStateChange.RewardToast(pending.point))
                    }
                    // Uses the default 2000 ms delay with the Nth gate, and advances only if this
                    // card is still centered.
                    scheduleAdvance(position, ad)
                }

                VerifyFlexAdParticipationUseCase.Result.CPA_PENDING,
                VerifyFlexAdParticipationUseCase.Result.REWARD_PENDING,
                -> {
                    markParticipationState(ad, ParticipationState.CONFIRMING)
                    onCardStateChanged?.invoke(
                        position,
                        CardStateChange.ShowToast(R.string.buzz_flex_ad_reward_pending),
                    )
                    // Zero delay: it goes straight to the Nth gate without checking whether the
                    // center moved.
                    scheduleAdvance(position, ad, delayMs = 0L)
                }

                VerifyFlexAdParticipationUseCase.Result.NETWORK_ERROR,
                VerifyFlexAdParticipationUseCase.Result.ERROR,
                -> {
                    onCardStateChanged?.invoke(position, errorStateFor(result))
                    // For a VAST card at the center this schedules nothing, because the timer only
                    // runs for static ads.
                    scheduleAutoAdvance()
                }
            }
        }
    }

    // 0원 보상 카드는 클릭 시 대기만 등록하고, 앱 복귀 시점에 자동 넘김을 수행한다.
    // 복귀 시 아직 같은 대기 상태일 때만 처리해 이중 처리를 막는다.
    private fun resumeZeroRewardAdvance(pending: PendingResolve.ZeroRewardAdvance) {
        // Launched so the identity check and the clearing happen on the scope, alongside the other
        // resolve paths.
        core.scope.launch {
            if (pendingResolve !== pending) return@launch
            pendingResolve = null
            // Waits the default 2000 ms but skips the Nth overlay entirely.
            scheduleAdvance(pending.position, pending.ad, useNthGate = false)
        }
    }

    // Static 클릭 후 복귀: mediation은 추적 호출 결과로, 그 외는 상태 확인 URL이 있으면 그 결과로 보상을 판정한다.
    // 상태 확인 URL이 없으면 바로 참여 완료로 처리한다.
    private fun resumeParticipation(pending: PendingResolve.Participation) {
        val position = pending.position
        // Only static ads are handled here; VAST participations reach resolveVastParticipation
        // through isVast.
        val ad = pending.ad as? FlexAd.StaticAd ?: return

        // Mediation relies on the tracking Deferred that applyClickRewards attached from
        // ad.trackingUrl.
        if (ad.adSource == BuzzFlex.AD_SOURCE_MEDIATION) {
            core.scope.launch {
                val result = pending.tracking?.await()
                if (pendingResolve !== pending) return@launch
                pendingResolve = null
                applyStaticResult(position, ad, result, pending.alreadyRewarded)
            }
            return
        }

        val statusCheckUrl = ad.statusCheckUrl
        // CPA is detected by comparing revenueType with FlexAdRevenueType.CPA.value.
        val isCpa = ad.revenueType == FlexAdRevenueType.CPA.value
        if (statusCheckUrl != null) {
            core.scope.launch {
                val result =
                    core.verifyFlexAdParticipationUseCase.verifyByConversionCheck(statusCheckUrl, isCpa)
                if (pendingResolve !== pending) return@launch
                pendingResolve = null
                applyStaticResult(position, ad, result, pending.alreadyRewarded)
            }
            return
        }

        // Without a status URL the card becomes COMPLETED without markRewarded, so no reward
        // tracking and no toast.
        core.scope.launch {
            if (pendingResolve !== pending) return@launch
            pendingResolve = null
            markParticipationState(ad, ParticipationState.COMPLETED)
            onCardStateChanged?.invoke(position, CardStateChange.StaticPillCompleted)
            scheduleAdvance(position, ad)
        }
    }

    private suspend fun applyStaticResult(
        position: Int,
        ad: FlexAd.StaticAd,
        result: VerifyFlexAdParticipationUseCase.Result?,
        wasAlreadyRewarded: Boolean,
    ) {
        when (result) {
            // 판정 결과가 없으면 참여 완료로 처리
            null -> {
                // Unlike SUCCESS, a null result sets COMPLETED without calling markRewarded.
                markParticipationState(ad, ParticipationState.COMPLETED)
                onCardStateChanged?.invoke(position, CardStateChange.StaticPillCompleted)
                scheduleAdvance(position, ad)
            }

            VerifyFlexAdParticipationUseCase.Result.SUCCESS -> {
                markRewarded(ad, ad.point)
                onCardStateChanged?.invoke(position, CardStateChange.StaticPillCompleted)
                // Shows the toast only if the ad had not been COMPLETED when it was clicked.
                if (!wasAlreadyRewarded) {
                    onCardStateChanged?.invoke(position, CardStateChange.RewardToast(ad.point))
                }
                scheduleAdvance(position, ad)
            }

            VerifyFlexAdParticipationUseCase.Result.CPA_PENDING,
            VerifyFlexAdParticipationUseCase.Result.REWARD_PENDING,
            -> {
                markParticipationState(ad, ParticipationState.CONFIRMING)
                onCardStateChanged?.invoke(position, CardStateChange.StaticPillConfirming)
                onCardStateChanged?.invoke(position, CardStateChange.ShowToast(R.string.buzz_flex_ad_reward_pending))
                scheduleAdvance(position, ad, delayMs = 0L)
            }

            VerifyFlexAdParticipationUseCase.Result.NETWORK_ERROR,
            VerifyFlexAdParticipationUseCase.Result.ERROR,
            -> {
                // Participation stays unchanged, so the card remains NONE and is still an advance
                // target.
                onCardStateChanged?.invoke(position, errorStateFor(result))
                scheduleAutoAdvance()
            }
        }
    }

    private fun errorStateFor(result: VerifyFlexAdParticipationUseCase.Result) =
        if (result == VerifyFlexAdParticipationUseCase.Result.NETWORK_ERROR) {
            CardStateChange.NetworkError
        } else {
            CardStateChange.Error
        }

    /**
     * Does nothing unless pendingResolve is a Participation, so it must follow
     * setPendingParticipation.
     */
    private fun attachTracking(
        verifyUrl: String,
        isCpa: Boolean,
    ) {
        val pending = pendingResolve as? PendingResolve.Participation ?: return
        pending.tracking = core.startTrackingCall(verifyUrl, isCpa)
    }

    private fun openBrowser(url: String?): Boolean = core.openBrowser(url)

    internal fun fireImpressionUrl(url: String) {
        core.fireImpressionUrl(url)
    }

    // mediation은 클릭 URL을 바로 열고, 그 외는 랜딩 URL을 resolve한 뒤 연다. 열지 못하면 카드에 오류를 알린다.
    internal fun handleStaticAdClicked(
        position: Int,
        ad: FlexAd.StaticAd,
        packageName: String,
    ) {
        // A click always stops the pending timer before the outcome is known.
        cancelAutoAdvance()
        if (ad.adSource == BuzzFlex.AD_SOURCE_MEDIATION) {
            if (openBrowser(ad.clickUrl)) {
                // Mediation passes trackingUrl for verification. The non-mediation path passes
                // null, so resume falls back to statusCheckUrl.
                applyClickRewards(position, ad, ad.trackingUrl, ad.revenueType == FlexAdRevenueType.CPA.value)
                eventTracker.trackAdClickIfNeeded(ad)
                listener?.onClicked()
                return
            }
            // Nothing is registered as pending, so auto-advance can be rescheduled right away.
            onCardStateChanged?.invoke(position, CardStateChange.Error)
            scheduleAutoAdvance()
            return
        }
        buzzFlexScope.launch {
            val result = core.flexAdResolveClickUseCase.execute(ad, packageName)
            if (result is FlexAdResolveClickUseCase.Result.Resolved && openBrowser(result.landingUrl)) {
                applyClickRewards(position, ad, null, false)
                eventTracker.trackAdClickIfNeeded(ad)
                listener?.onClicked()
            } else {
                val change =
                    if (result is FlexAdResolveClickUseCase.Result.NetworkError) {
                        CardStateChange.NetworkError
                    } else {
                        CardStateChange.Error
                    }
                onCardStateChanged?.invoke(position, change)
                scheduleAutoAdvance()
            }
        }
    }

    internal fun handleVastLearnMoreClicked(
        position: Int,
        ad: FlexAd.VastAd,
        clickUrl: String?,
        trackingUrl: String?,
        isRewardClaimable: Boolean,
    ) {
        cancelAutoAdvance()
        // The click is tracked and the listener notified even when the browser did not open.
        val opened = openBrowser(clickUrl)
        when (FlexAdRewardMode.of(ad)) {
            FlexAdRewardMode.Rewarded ->
                if (opened && isRewardClaimable) {
                    setPendingParticipation(position, ad, isAfterVast = true)
                    if (trackingUrl != null) attachTracking(trackingUrl, false)
                }

            FlexAdRewardMode.ZeroReward ->
                if (opened && isRewardClaimable) {
                    trackingUrl?.let { core.startTrackingCall(it, false) }
                    pendingResolve = PendingResolve.ZeroRewardAdvance(position, ad)
                }

            else -> Unit
        }
        // When something is pending, auto-advance waits for handleResume instead.
        if (pendingResolve == null) scheduleAutoAdvance()
        eventTracker.trackAdClickIfNeeded(ad)
        listener?.onClicked()
    }

    internal fun notifyCardViewableImpression(ad: FlexAd) {
        // Impression tracking is called every time. The static impression URLs, by contrast, fire
        // once per adId for this controller.
        eventTracker.trackAdImpression(ad)
        if (ad is FlexAd.StaticAd) {
            val state = adState(ad.adId)
            if (!state.impressionUrlFired) {
                state.impressionUrlFired = true
                ad.impressionUrls.forEach { fireImpressionUrl(it) }
            }
        }
    }

    internal fun markVastImpressionFired(adId: String) {
        adState(adId).vastImpressionFired = true
    }

    internal fun saveVastState(
        adId: String,
        positionMs: Long,
        completed: Boolean,
    ) {
        val state = adState(adId)
        // Non-positive positions do not overwrite a saved one, and completed stays true once set.
        if (positionMs > 0) state.vastPositionMs = positionMs
        if (completed) state.vastCompleted = true
    }

    internal fun vastPositionOf(adId: String): Long = adStates[adId]?.vastPositionMs ?: 0L

    internal fun isVastCompleted(adId: String): Boolean = adStates[adId]?.vastCompleted == true

    internal fun hasVastImpressionFired(adId: String): Boolean = adStates[adId]?.vastImpressionFired == true

    internal fun trackVideoStart(adId: String) {
        // The tracker's VAST state is reset before each start is recorded.
        eventTracker.resetVastState()
        eventTracker.trackVideoStart(adId)
    }

    internal fun trackVideoComplete(adId: String) {
        eventTracker.notifyPlaybackEnded(adId)
    }

    internal fun trackVideoRewardReached(adId: String) {
        eventTracker.notifyRewardReached(adId)
    }

    internal fun notifyBenefitHubClicked(clickType: String = BuzzFlex.HUB_CLICK_TYPE_BOTTOM_BAR) {
        // The default is the bottom bar; any other click type is tracked as a hub entry click.
        // listener.onClicked fires in both cases.
        if (clickType == BuzzFlex.HUB_CLICK_TYPE_BOTTOM_BAR) {
            eventTracker.trackBottomHubClick()
        } else {
            eventTracker.trackHubEntryClick(clickType)
        }
        listener?.onClicked()
    }

    /**
     * Counts ad cards only; the hub entry is excluded.
     */
    private fun adCount(): Int = items.orEmpty().count { it is Item.Ad }

    // centerIndex 뒤로 아직 참여하지 않은 광고 카드 수.
    private fun unseenAdsAfter(centerIndex: Int): Int {
        val list = items ?: return 0
        // Example: [Ad a NONE, Ad b COMPLETED, Ad c NONE, HubEntry] with center 0 checks indices 1
        // to 3 and counts only c, giving 1.
        return (centerIndex + 1 until list.size).count { index ->
            val item = list[index]
            item is Item.Ad && participationStateOf(item.ad.adId) == ParticipationState.NONE
        }
    }

    companion object {
        /**
         * Default wait for scheduleAdvance after a participation result. It is separate from the
         * 5-second timer in scheduleAutoAdvance.
         */
        const val ADVANCE_DELAY_MS = 2000L
    }
}
