/*
 * A carousel card view that shows one FlexAd, either a VAST video or a static ad, and reports its
 * progress to a FlexAdCarouselController. bind() resets the card and then branches. VAST ads read
 * saved position and completion from the controller and are played through FlexAdVastPresenter,
 * which calls back into the card through the vastHost object. Static ads add a
 * BuzzFlexAdStaticView to the content slot. A ViewabilityTracker feeds visibility into a
 * one-second impression timer that notifies the controller once per bind, and recycle() saves
 * playback state back to the controller so a later bind can resume it.
 */
package com.zenvitec.buzzbenefit.flexad.internal

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import com.zenvitec.buzzad.benefit.base.R
import com.zenvitec.buzzad.benefit.base.databinding.BuzzFlexCarouselCardBinding
import com.zenvitec.buzzbenefit.flexad.BuzzFlex
import com.zenvitec.glide.Glide

internal class BuzzFlexCarouselCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    /**
     * Inflates the card layout with this FrameLayout as its parent, so the bound views live
     * directly inside the card.
     */
    private val binding = BuzzFlexCarouselCardBinding.inflate(LayoutInflater.from(context), this)

    /**
     * Set by bind() and read by the host callbacks and the impression runnable; it stays null
     * until the first bind.
     */
    private var carousel: FlexAdCarouselController? = null
    /**
     * Stays at -1 until bind(), and is passed back to the controller on learn-more clicks.
     */
    private var position: Int = -1
    private var flexAd: FlexAd? = null

    /**
     * Non-null only while a static ad is shown; removeStaticView() clears it, so it is null for
     * VAST cards.
     */
    private var staticView: BuzzFlexAdStaticView? = null

    // --- State ---
    private var vastCompleted = false
    /**
     * Becomes true on the first onVastStarted after a bind, so video start and impression marking
     * are reported at most once per bind even if playback restarts.
     */
    private var vastStartedReported = false
    /**
     * Set when playback starts on an ad whose participation is already COMPLETED, so the next
     * onVastPlaybackEnded skips trackVideoComplete; every end or abort clears it.
     */
    private var vastEndSuppressed = false
    /**
     * Copied from ad.point in bindVastAd and exposed to the presenter read-only through vastHost.
     */
    private var currentPoint: Int = 0

    /**
     * 현재 바인딩된 VAST 광고의 skip offset (`null` = 건너뛰기 없음). 바인드 시 초기화되며,
     * `vastHost.currentSkipOffset` 을 통해 프레젠터가 이 값을 읽고 갱신한다.
     */
    private var currentSkipOffset: Int? = null
    /**
     * Once the impression runnable has run, all later viewability updates are ignored until
     * resetCard() clears this on the next bind.
     */
    private var impressionFired = false
    /**
     * True while impressionRunnable is posted, so repeated updates at 50% or more don't post it
     * twice and cancelling only removes a pending callback.
     */
    private var impressionScheduled = false
    /**
     * True when the controller had no VAST impression recorded for this ad at bind time; the first
     * playback start then calls markVastImpressionFired.
     */
    private var impressionPending = false

    /**
     * Snapshots taken in bindVastAd and read later by restoreVastCompletion once the presenter
     * reports the ad as loaded.
     */
    private var rewardCompletedOnBind = false
    private var vastCompletedOnBind = false

    /**
     * Falls back to parsing BuzzFlex.DEFAULT_PRIMARY_COLOR when no carousel is bound.
     */
    private val primaryColor: Int get() = carousel?.primaryColor ?: Color.parseColor(BuzzFlex.DEFAULT_PRIMARY_COLOR)

    /**
     * Returns false when no carousel is bound, because the null comparison fails.
     */
    private fun isParticipationCompleted(ad: FlexAd): Boolean =
        carousel?.participationStateOf(ad.adId) == FlexAdCarouselController.ParticipationState.COMPLETED

    // --- Presenters ---
    private val vastFillAnimator: FlexAdVastFillAnimator by lazy {
        // Created lazily on first access; the presenter below shares this same instance.
        FlexAdVastFillAnimator(binding.flBuzzFlexCarouselCardVastRewardFill, binding.buzzFlexCarouselCardVastRewardFill)
    }

    private val viewabilityTracker: ViewabilityTracker by lazy {
        // Each reported value goes to handleImpressionViewability, which treats it as a fraction
        // where 0.50f means half visible.
        ViewabilityTracker(binding.flBuzzFlexCarouselCardContainer) { percent -> handleImpressionViewability(percent) }
    }

    private val presenter: FlexAdVastPresenter by lazy {
        // The presenter gets the same fill animator and viewability tracker that the card itself
        // stops and starts.
        FlexAdVastPresenter(binding.buzzFlexCarouselCardVastPlayer, vastFillAnimator, viewabilityTracker)
    }

    /** [FlexAdVastPresenter] 호출자가 전달하는 콜백 핸들 — 프레젠터의 VAST 생명주기 요청(라벨
     *  복원, 로딩 리셋, 에러 표시 …)을 이 카드의 실제 구현으로 연결한다.
     */
    private val vastHost: VastHost = object : VastHost {
        override val primaryColor: Int get() = this@BuzzFlexCarouselCardView.primaryColor
        override var currentSkipOffset: Int?
            get() = this@BuzzFlexCarouselCardView.currentSkipOffset
            set(value) {
                this@BuzzFlexCarouselCardView.currentSkipOffset = value
            }
        override val currentPoint: Int get() = this@BuzzFlexCarouselCardView.currentPoint
        override val isVastCompleted: Boolean get() = vastCompleted

        override fun onVastLoadingHidden() = hideLoadingGif()
        override fun onResetLoadingText() = showLoadingText()
        // The message is ignored; the card only switches to the generic error label.
        override fun onVastError(message: String) = showErrorState()

        override fun onVastLoaded(skipOffset: Int?, durationSecs: Int) {
        }

        override fun onVastStarted() {
            // Returns early if the card was rebound to a static ad before the callback arrived.
            val ad = flexAd as? FlexAd.VastAd ?: return
            val participationCompleted = isParticipationCompleted(ad)
            if (!vastStartedReported) {
                vastStartedReported = true
                // For example, if participation is COMPLETED, no start is tracked, but a pending
                // impression is still marked fired.
                if (!participationCompleted) carousel?.trackVideoStart(ad.adId)
                if (impressionPending) carousel?.markVastImpressionFired(ad.adId)
            }
            // When participation is not complete, starting playback clears vastCompleted, even if
            // it was restored from saved state, so reaching the reward has to happen again.
            if (participationCompleted) {
                vastEndSuppressed = true
            } else {
                // 참여가 완료되지 않았으면 시청 완료 표시를 해제한다.
                vastCompleted = false
            }
        }

        override fun onVastPlaybackEnded() {
            // A completed-participation replay ends without trackVideoComplete; the flag is then
            // cleared so it affects only that one ending.
            if (!vastEndSuppressed) {
                (flexAd as? FlexAd.VastAd)?.let { vast -> carousel?.trackVideoComplete(vast.adId) }
            }
            vastEndSuppressed = false
        }

        override fun onVastPlaybackAborted() {
            vastEndSuppressed = false
            // If the video was already completed, an abort keeps the player and its completed UI;
            // otherwise the player is hidden and the error label is shown.
            if (vastCompleted) return
            binding.buzzFlexCarouselCardVastPlayer.visibility = View.GONE
            showErrorState()
        }

        override fun markVastCompleted() {
            // Tracks reward reached only when the flag goes from false to true; because
            // onVastStarted can clear it, a replay may report it again.
            if (!vastCompleted) {
                vastCompleted = true
                (flexAd as? FlexAd.VastAd)?.let { vast ->
                    carousel?.trackVideoRewardReached(vast.adId)
                }
            }
        }

        override fun onVastSkipped() {
        }

        override fun onRewardClick(clickUrl: String?, trackingUrl: String?) {
            val ad = flexAd as? FlexAd.VastAd ?: return
            // Passes true as the last argument, while onClickThroughOpened passes the current
            // isVastCompleted value.
            carousel?.handleVastLearnMoreClicked(position, ad, clickUrl, trackingUrl, true)
        }

        override fun onClickThroughOpened(url: String) {
            val ad = flexAd as? FlexAd.VastAd ?: return
            carousel?.handleVastLearnMoreClicked(position, ad, url, ad.trackingUrl, isVastCompleted)
        }

        // Completion is restored only after the presenter has loaded the ad, so the player already
        // exists when it is marked completed.
        override fun afterVastLoaded(request: VastBindRequest) = restoreVastCompletion(request)
    }

    init {
        // A pivot at the left edge makes scaleX on the fill grow from the left; resetVastState
        // sets scaleX to 0.
        binding.buzzFlexCarouselCardVastRewardFill.pivotX = 0f
        // 카드 재사용 간에도 플레이어 인스턴스를 유지한다.
        binding.buzzFlexCarouselCardVastPlayer.setReusableAcrossDetach(true)

        setupRoundedCardClip()
        loadLoadingGif()
    }

    companion object {
        /**
         * A single curve shared by every card's press-scale animation.
         */
        private val interpolator = PathInterpolator(0.25f, 0.1f, 0.25f, 1.0f)
    }

    // --- Public API ---

    fun bind(carousel: FlexAdCarouselController, position: Int, flexAd: FlexAd) {
        // Fields are stored before the branch, because bindVastAd, bindStaticAd and the host
        // callbacks read them.
        this.carousel = carousel
        this.position = position
        this.flexAd = flexAd
        resetCard()

        when (flexAd) {
            is FlexAd.VastAd -> bindVastAd(flexAd)
            is FlexAd.StaticAd -> bindStaticAd(flexAd)
        }
        // Runs after the type branch, so a static card's staticView already exists when its pill
        // state is applied.
        updateStaticParticipation(flexAd)
    }

    fun onAppPause() {
        // Pausing also stops viewability and the impression timer; onAppResume restarts only the
        // tracking, not playback.
        presenter.pause()
        stopViewability()
        cancelImpressionTimer()
    }

    fun onAppResume() {
        startViewability()
    }

    fun onCentered() {
        // 중앙에 온 카드의 가시성을 다시 검사한다.
        viewabilityTracker.recheck()
    }

    fun recycle() {
        (flexAd as? FlexAd.VastAd)?.let { vast ->
            carousel?.saveVastState(
                vast.adId,
                binding.buzzFlexCarouselCardVastPlayer.getCurrentPositionMs(),
                vastCompleted,
            )
        }
        stopViewability()
        cancelImpressionTimer()
        binding.buzzFlexCarouselCardVastPlayer.reset()
        removeStaticView()
        resetContainerScale()
    }

    /**
     * Unlike recycle(), saves no VAST state; it also clears the Glide loading GIF and releases the
     * player.
     */
    fun release() {
        stopViewability()
        cancelImpressionTimer()
        removeStaticView()
        resetContainerScale()
        Glide.with(context).clear(binding.ivBuzzFlexCarouselCardLoadingGif)
        binding.buzzFlexCarouselCardVastPlayer.release()
    }

    /** 진행 중인 일시적 애니메이션(보상 fill, 카드 압축, 정적 뷰 갱신)을 취소한다. */
    internal fun cancelTransientAnimations() {
        binding.buzzFlexCarouselCardVastRewardFill.animate().cancel()
        binding.flBuzzFlexCarouselCardVastRewardFill.animate().cancel()
        binding.flBuzzFlexCarouselCardContainer.animate().cancel()
        staticView?.cancelRefreshAnimations()
    }

    /**
     * 카드 눌림 시 `flBuzzFlexCarouselCardContainer` 를 0.96 으로 압축하고,
     * 놓으면 원래 크기로 되돌린다.
     */
    fun setCardPressed(pressed: Boolean) {
        animatePressScale(pressed)
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // 창 포커스를 잃으면 눌린 카드가 압축된 채 남지 않도록 크기를 되돌린다.
        if (!hasWindowFocus) resetContainerScale()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Tracking restarts only when there is content, meaning a visible player or a static view;
        // the posted recheck runs after the attached view has laid out.
        if (binding.buzzFlexCarouselCardVastPlayer.visibility == VISIBLE || staticView != null) {
            startViewability()
            post { viewabilityTracker.recheck() }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Leaving the window pauses playback and drops any pending impression, so a detached card
        // cannot count an impression.
        presenter.pause()
        stopViewability()
        cancelImpressionTimer()
    }

    // --- 정적 광고 바인딩 ---

    private fun bindStaticAd(ad: FlexAd.StaticAd) {
        val carouselController = carousel ?: return
        // Clears any VAST player, overlay and fill before the static view takes the content slot.
        resetVastState()
        removeStaticView()

        val callback = StaticAdCallback(carouselController, this, ad)
        val view = BuzzFlexAdStaticView(context).apply {
            // removeStaticView() looks the view up by this exact tag.
            tag = "buzz_flex_carousel_static_view"
            bind(ad, callback)
        }
        staticView = view
        binding.flBuzzFlexCarouselCardContentSlot.addView(view)

        hideLoadingGif()
        showLoadingText()
        view.showInfoOverlay(ad, primaryColor, callback)

        startViewability()
    }

    // --- VAST 광고 바인딩 ---

    private fun bindVastAd(ad: FlexAd.VastAd) {
        val carouselController = carousel ?: return
        removeStaticView()

        // The player stays hidden with its loading indicator until the presenter's callbacks hide
        // the loading and show the video.
        stopViewability()
        binding.buzzFlexCarouselCardVastPlayer.visibility = View.GONE
        binding.buzzFlexCarouselCardVastPlayer.showLoading()

        // All restore inputs come from the controller by adId, so a rebound card resumes the same
        // ad's position, impression and completion state.
        val vastImpressionAlreadyFired = carouselController.hasVastImpressionFired(ad.adId)
        val enableImpressionTracking = !vastImpressionAlreadyFired
        val resumePositionMs = carouselController.vastPositionOf(ad.adId)
        val participationCompleted =
            carouselController.participationStateOf(ad.adId) == FlexAdCarouselController.ParticipationState.COMPLETED
        val savedVastCompleted = carouselController.isVastCompleted(ad.adId)

        // For example, saved completion true with participation NONE gives vastCompleted true,
        // rewardCompletedOnBind false and vastCompletedOnBind true.
        vastCompleted = participationCompleted || savedVastCompleted
        vastStartedReported = false
        vastEndSuppressed = false
        currentPoint = ad.point
        currentSkipOffset = null
        impressionPending = enableImpressionTracking
        rewardCompletedOnBind = participationCompleted
        vastCompletedOnBind = savedVastCompleted

        // The host is passed along with the request so every presenter callback lands in this
        // card's vastHost.
        presenter.bindVast(
            VastBindRequest(
                ad.vastUrl,
                ad.isRewarded,
                ad.trackingUrl,
                enableImpressionTracking,
                resumePositionMs,
                false,
                true,
            ),
            vastHost,
        )
    }

    /**
     * 재바인딩 시 이미 보상 완료 또는 시청 완료된 VAST 카드의 완료 상태를 복원한다.
     * 보상 완료면 보상 pill 을 완료 상태로, 시청만 완료면 완료 오버레이와 보상 pill 을 다시 활성화한다.
     */
    private fun restoreVastCompletion(request: VastBindRequest) {
        // Reward completion takes precedence, so only the pill is set to completed; the watch-only
        // path re-shows the overlay and re-activates the reward pill with the player's
        // click-through URL.
        if (rewardCompletedOnBind) {
            vastCompleted = true
            binding.buzzFlexCarouselCardVastPlayer.markCompletedForRestore()
            binding.buzzFlexCarouselCardVastPlayer.setRewardPillCompletedState(true)
        } else if (vastCompletedOnBind) {
            vastCompleted = true
            binding.buzzFlexCarouselCardVastPlayer.markCompletedForRestore()
            val clickThroughUrl = binding.buzzFlexCarouselCardVastPlayer.getClickThroughUrl()
            presenter.showCompletedOverlay(vastHost, request, clickThroughUrl)
            presenter.activateRewardPill(vastHost, request, clickThroughUrl)
        }
    }

    // --- 가시성 / 가측성 ---

    private fun startViewability() {
        viewabilityTracker.start()
    }

    private fun stopViewability() {
        viewabilityTracker.stop()
    }

    private fun handleImpressionViewability(visiblePercentage: Float) {
        if (impressionFired) return
        // Example: at 0.62 the runnable is posted for 1000 ms; if visibility drops to 0.3 first,
        // it is cancelled, and the next update at 0.5 or more starts a full second again.
        if (visiblePercentage >= 0.50f) {
            if (!impressionScheduled) {
                impressionScheduled = true
                postDelayed(impressionRunnable, 1000L)
            }
        } else {
            cancelImpressionTimer()
        }
    }

    private fun cancelImpressionTimer() {
        if (impressionScheduled) {
            removeCallbacks(impressionRunnable)
            impressionScheduled = false
        }
    }

    /**
     * Reports the ad bound when it runs, not when it was posted; cancelImpressionTimer removes it
     * on unbind paths.
     */
    private val impressionRunnable = Runnable {
        impressionScheduled = false
        impressionFired = true
        flexAd?.let { ad -> carousel?.notifyCardViewableImpression(ad) }
    }

    // --- 카드 상태 변화 전달 ---

    fun applyStateChange(change: FlexAdCarouselController.CardStateChange) {
        // Toast and error variants have no card UI here.
        when (change) {
            is FlexAdCarouselController.CardStateChange.RewardToast,
            is FlexAdCarouselController.CardStateChange.ShowToast,
            is FlexAdCarouselController.CardStateChange.Error,
            is FlexAdCarouselController.CardStateChange.NetworkError -> Unit
            is FlexAdCarouselController.CardStateChange.StaticPillConfirming -> {
                staticView?.setPointPillConfirmingParticipation(primaryColor)
            }
            is FlexAdCarouselController.CardStateChange.StaticPillCompleted -> {
                staticView?.setPointPillCompletedState()
            }
            is FlexAdCarouselController.CardStateChange.VastPillCompleted -> {
                binding.buzzFlexCarouselCardVastPlayer.setRewardPillCompletedState(true)
            }
        }
    }

    // --- 내부 유틸 ---

    private fun resetCard() {
        stopViewability()
        cancelImpressionTimer()
        // This is the only place the flag is cleared, which limits impressions to one per bind.
        impressionFired = false

        showLoadingState()

        binding.buzzFlexCarouselCardVastPlayer.reset()
        binding.buzzFlexCarouselCardVastPlayer.visibility = View.GONE

        removeStaticView()
        binding.buzzFlexCarouselCardVastPlayer.hideLoading()
        binding.buzzFlexCarouselCardVastPlayer.hideInfoOverlay()
        staticView?.hideInfoOverlay()
        binding.buzzFlexCarouselCardVastPlayer.resetRewardPill()
        // 재사용 시 남아 있는 보상 fill 애니메이션을 종료하고 레이어를 숨겨 둔다.
        binding.buzzFlexCarouselCardVastRewardFill.animate().cancel()
        // Alpha is restored and the layer hidden, so a fill that was cut short does not show on
        // the next ad.
        binding.buzzFlexCarouselCardVastRewardFill.alpha = 1f
        binding.flBuzzFlexCarouselCardVastRewardFill.visibility = View.INVISIBLE
    }

    private fun resetVastState() {
        binding.buzzFlexCarouselCardVastPlayer.visibility = View.GONE
        binding.buzzFlexCarouselCardVastPlayer.hideLoading()
        binding.buzzFlexCarouselCardVastRewardFill.scaleX = 0f
        binding.flBuzzFlexCarouselCardVastRewardFill.visibility = View.INVISIBLE
        binding.buzzFlexCarouselCardVastPlayer.reset()
        binding.buzzFlexCarouselCardVastPlayer.hideVastOverlay()
        stopViewability()
        // The presenter also fades the fill, in addition to the direct resets above.
        presenter.fadeOutFill()
    }

    private fun removeStaticView() {
        staticView?.release()
        // The lookup by tag removes a leftover static view even when the staticView field is
        // already null.
        val existing = binding.flBuzzFlexCarouselCardContentSlot
            .findViewWithTag<BuzzFlexAdStaticView>("buzz_flex_carousel_static_view")
        if (existing != null) {
            binding.flBuzzFlexCarouselCardContentSlot.removeView(existing)
        }
        staticView = null
    }

    private fun resetContainerScale() {
        binding.flBuzzFlexCarouselCardContainer.apply {
            // The running press animation is cancelled first, so it cannot override the reset
            // scale.
            animate().cancel()
            scaleX = 1f
            scaleY = 1f
        }
    }

    private fun animatePressScale(pressed: Boolean) {
        // A press shrinks to 0.96 in 250 ms, and a release returns to 1.0 in 350 ms.
        val targetScale = if (pressed) 0.96f else 1.0f
        val duration = if (pressed) 250L else 350L
        binding.flBuzzFlexCarouselCardContainer.animate()
            .scaleX(targetScale)
            .scaleY(targetScale)
            .setDuration(duration)
            .setInterpolator(interpolator)
            .withLayer()
            .start()
    }

    private fun updateStaticParticipation(flexAd: FlexAd) {
        val state = carousel?.participationStateOf(flexAd.adId)
        when (state) {
            FlexAdCarouselController.ParticipationState.COMPLETED -> {
                // COMPLETED is applied only to static ads; VAST completion is restored by
                // restoreVastCompletion instead.
                if (flexAd is FlexAd.StaticAd) staticView?.setPointPillCompletedState()
            }
            FlexAdCarouselController.ParticipationState.CONFIRMING -> {
                // Has no effect for VAST cards, because staticView is null there.
                staticView?.setPointPillConfirmingParticipation(primaryColor)
            }
            else -> Unit
        }
    }

    // --- 로딩 UI ---

    private fun showLoadingState() {
        binding.ivBuzzFlexCarouselCardLoadingGif.visibility = View.VISIBLE
        binding.tvBuzzFlexCarouselCardLoadingText.setText(R.string.buzz_flex_ad_loading_text)
    }

    /**
     * Resets only the label text and leaves the loading GIF's visibility unchanged, unlike
     * showLoadingState.
     */
    private fun showLoadingText() {
        binding.tvBuzzFlexCarouselCardLoadingText.setText(R.string.buzz_flex_ad_loading_text)
    }

    private fun hideLoadingGif() {
        binding.ivBuzzFlexCarouselCardLoadingGif.visibility = View.GONE
    }

    /**
     * 에러 상태 표시.
     *
     * 로딩 GIF hide 후 라벨 변경.
     */
    private fun showErrorState() {
        binding.ivBuzzFlexCarouselCardLoadingGif.visibility = View.GONE
        binding.tvBuzzFlexCarouselCardLoadingText.setText(R.string.buzz_flex_ad_error_generic)
    }

    // --- 뷰 설정 ---

    private fun setupRoundedCardClip() {
        val density = resources.displayMetrics.density
        // A 12 dp radius; for example, density 3.0 gives 36 px.
        val cardRadiusPx = density * 12f

        binding.flBuzzFlexCarouselCardContainer.apply {
            // 카드 모서리를 둥글게 클립한다.
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    // Uses the view's current size each time the outline is computed, so the
                    // rounded clip follows resizes.
                    outline.setRoundRect(0, 0, view.width, view.height, cardRadiusPx)
                }
            }
            clipToOutline = true
        }
    }

    private fun loadLoadingGif() {
        // The loading GIF is loaded once per view instance; release() clears it through Glide.
        Glide.with(context)
            .asGif()
            .load(R.drawable.buzz_flex_ad_dot_loading)
            .into(binding.ivBuzzFlexCarouselCardLoadingGif)
    }
}
