/*
 * Hosts one ad slot that shows a VAST video, a static ad or a BenefitHub fallback in a shared
 * content slot, all driven by the BuzzFlex instance passed to bind(). bind() installs callbacks on
 * that instance and then calls show(). The instance answers through onBind with an ad,
 * onBindBenefitHub when there is no fill, or onStateChanged with toast, refresh and viewability
 * requests, and this view routes each one to the matching bind or UI method. Each bind path first
 * clears the other content kinds, so the slot holds one kind at a time. For video, player events
 * drive a reward fill bar and overlays, and a scroll listener pauses or resumes playback around
 * the 0.5 visibility threshold.
 */
package com.zenvitec.buzzbenefit.flexad

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewTreeLifecycleOwner

import com.zenvitec.buzzad.benefit.base.R
import com.zenvitec.buzzad.benefit.base.databinding.BuzzFlexAdNoFillBinding
import com.zenvitec.buzzad.benefit.base.databinding.BuzzFlexAdViewBinding
import com.zenvitec.buzzbenefit.benefithub.BuzzBenefitHub
import com.zenvitec.buzzbenefit.flexad.internal.BuzzFlexAdStaticView
import com.zenvitec.buzzbenefit.flexad.internal.BuzzFlexAdVastPlayerConfig
import com.zenvitec.buzzbenefit.flexad.internal.BuzzFlexAdVastPlayerEventListener
import com.zenvitec.buzzbenefit.flexad.internal.BuzzFlexAdVastPlayerLoadListener
import com.zenvitec.buzzbenefit.flexad.internal.FlexAd
import com.zenvitec.buzzbenefit.flexad.internal.FlexAdRevenueType
import com.zenvitec.glide.Glide

/**
 * Composite view that combines VAST video, static display ad, and BenefitHub fallback
 * in a single container.
 *
 * Features:
 * - VAST video playback with 50% viewability tracking
 * - Reward fill bar driven by playback progress
 * - Fill bar switches to a muted color while paused
 * - Not ready yet: loading gif + loading text
 * - No-fill: BenefitHub fallback view
 * - Toast messages for rewards, notices and errors
 * - Lifecycle events forwarded to [BuzzFlex]
 */
class BuzzFlexAdView
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
    ) : LinearLayout(context, attrs) {
        // Inflated with this view as parent, so the layout's children are attached at
        // construction. It is declared first, so it is already initialized when the init block at
        // the end runs.
        private val binding = BuzzFlexAdViewBinding.inflate(LayoutInflater.from(context), this)
        // Kept so stopViewabilityTracking can remove exactly the listener that was added. Null
        // means no scroll tracking is active.
        private var scrollChangedListener: ViewTreeObserver.OnScrollChangedListener? = null
        // Holds the observer added in onAttachedToWindow so the same instance can be removed on
        // detach.
        private var lifecycleObserver: LifecycleEventObserver? = null

        /** Business logic delegated to BuzzFlex. null until bind() is called. */
        private var currentFlex: BuzzFlex? = null

        // ========== Public API ==========

        /**
         * Binds to a [BuzzFlex] instance managed by the caller.
         * Subsequent calls clear callbacks from the previously bound instance.
         */
        fun bind(buzzFlex: BuzzFlex) {
            // With no ad queue, show() is called on the new instance, but no callbacks are
            // installed here. Any earlier binding and the current visibility are left as they are.
            if (buzzFlex.adQueue == null) {
                buzzFlex.show()
                return
            }
            // Nulling the previous instance's callbacks stops it from driving this view once the
            // new instance takes over.
            currentFlex?.let { prev -> clearFlexCallbacks(prev) }
            currentFlex = buzzFlex
            buzzFlex.onBind = { ad -> bindAd(ad) }
            buzzFlex.onBindBenefitHub = { showBenefitHubFallback() }
            buzzFlex.onStateChanged = { change -> handleStateChange(change) }
            buzzFlex.onOpenBrowser = { intent -> context.startActivity(intent) }
            visibility = View.VISIBLE
            setBenefitHubClickListener()
            // show() is called last so every callback above is in place before the instance can
            // call back.
            buzzFlex.show()
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            // Detaching stopped the tracking, so a video still playing is tracked again.
            if (binding.buzzFlexAdVastPlayer.isPlaying) startViewabilityTracking()
            // If the view tree has no lifecycle owner, no observer is added, and resume, pause and
            // destroy are never forwarded to the bound instance.
            val lifecycleOwner = ViewTreeLifecycleOwner.get(this) ?: return
            lifecycleOwner.lifecycle?.let { lifecycle ->
                val observer = LifecycleEventObserver { _, event -> onLifecycleEvent(event) }
                lifecycleObserver = observer
                lifecycle.addObserver(observer)
            }
        }

        override fun onDetachedFromWindow() {
            super.onDetachedFromWindow()
            // The scroll listener sits on the window's observer, which is left behind here;
            // onAttachedToWindow tracks a still-playing video again.
            stopViewabilityTracking()
            // The owner is looked up again here. If it is gone by now, the observer is not removed
            // from its lifecycle, but the reference is still dropped below.
            lifecycleObserver?.let { observer ->
                ViewTreeLifecycleOwner.get(this)?.lifecycle?.removeObserver(observer)
            }
            lifecycleObserver = null
        }

        // ========== Lifecycle ==========

        private fun onLifecycleEvent(event: Lifecycle.Event) {
            when (event) {
                // Resume and pause are passed on unchanged. How the instance reacts to them is up
                // to BuzzFlex.
                Lifecycle.Event.ON_RESUME -> currentFlex?.handleResume()
                Lifecycle.Event.ON_PAUSE -> currentFlex?.handlePause()
                Lifecycle.Event.ON_DESTROY -> {
                    // Callbacks are nulled before dispose(), so the disposed instance no longer
                    // holds lambdas that point back at this view.
                    currentFlex?.let { flex ->
                        clearFlexCallbacks(flex)
                        flex.dispose()
                    }
                    currentFlex = null
                    // The view is torn down even when no instance was bound.
                    releaseAll()
                }
                else -> {}
            }
        }

        // This also clears onStartLoadingAnimation, which bind() never sets, so nothing assigned
        // to it elsewhere outlives the binding.
        private fun clearFlexCallbacks(buzzFlex: BuzzFlex) {
            buzzFlex.onBind = null
            buzzFlex.onBindBenefitHub = null
            buzzFlex.onStateChanged = null
            buzzFlex.onStartLoadingAnimation = null
            buzzFlex.onOpenBrowser = null
        }

        // Cancels the pending gif load, drops any scheduled toast dismissal, unregisters the
        // scroll listener, releases the player and removes the static and fallback children from
        // the content slot.
        private fun releaseAll() {
            Glide.with(context).clear(binding.ivBuzzFlexAdLoadingGif)
            binding.tvBuzzFlexAdRewardToast.removeCallbacks(dismissToastRunnable)
            stopViewabilityTracking()
            binding.buzzFlexAdVastPlayer.release()
            removeStaticView()
            removeBenefitHubView()
        }

        // ========== State handling ==========

        private fun handleStateChange(change: BuzzFlex.StateChange) {
            // Every StateChange subtype is matched, so the when is exhaustive. Static cases use
            // staticAdView?., so they do nothing while no static view is bound.
            when (change) {
                is BuzzFlex.StateChange.ShowRewardToast ->
                    showRewardEarnedToast(change.point)

                is BuzzFlex.StateChange.ShowToast ->
                    showToast(context.getString(change.messageResId))

                is BuzzFlex.StateChange.ShowError ->
                    showErrorToast()

                is BuzzFlex.StateChange.DismissToast ->
                    hideRewardToast()

                is BuzzFlex.StateChange.VastPillCompleted ->
                    binding.buzzFlexAdVastPlayer.setRewardPillCompletedState()

                is BuzzFlex.StateChange.ShowVastRefreshButton -> {
                    // The refresh button's show and click are reported to the bound instance. A
                    // click asks it for the next ad, which comes back through onBind.
                    currentFlex?.trackRefreshShow()
                    binding.buzzFlexAdVastPlayer.showRefreshButton {
                        currentFlex?.trackRefreshClick()
                        currentFlex?.bindNext()
                    }
                }

                is BuzzFlex.StateChange.StaticPillCompleted ->
                    staticAdView?.setPointPillCompletedState()

                is BuzzFlex.StateChange.StaticPillConfirmingParticipation ->
                    staticAdView?.setPointPillConfirmingParticipation(
                        currentFlex?.primaryColor ?: Color.parseColor(BuzzFlex.DEFAULT_PRIMARY_COLOR),
                    )

                is BuzzFlex.StateChange.ShowStaticRefreshButton -> {
                    currentFlex?.trackRefreshShow()
                    staticAdView?.showRefreshButton {
                        currentFlex?.trackRefreshClick()
                        currentFlex?.bindNext()
                    }
                }

                is BuzzFlex.StateChange.PauseVast -> {
                    // `!= true` treats a missing instance as not completed. Pausing is skipped
                    // when the player is hidden or the video has already completed.
                    if (binding.buzzFlexAdVastPlayer.visibility == View.VISIBLE &&
                        currentFlex?.isVastCompleted != true
                    ) {
                        pauseVastIfPlaying()
                    }
                }

                is BuzzFlex.StateChange.CheckViewability -> {
                    // Uses the same gate as PauseVast, so a viewability check never resumes a
                    // completed or hidden video.
                    if (binding.buzzFlexAdVastPlayer.visibility == View.VISIBLE &&
                        currentFlex?.isVastCompleted != true
                    ) {
                        updateViewability()
                    }
                }
            }
        }

        // ========== Not-ready ==========

        internal fun showLoadingText() {
            // This runs each time content is added to the slot, which resets the loading label to
            // the same string resource.
            binding.tvBuzzFlexAdLoadingText.setText(R.string.buzz_flex_ad_loading_text)
        }

        // ========== BenefitHub ==========

        private fun showBenefitHubFallback() {
            // Clears the video, static and previous fallback views first, so repeated no-fill
            // calls never stack fallback views.
            resetVastPlayer()
            removeStaticView()
            removeBenefitHubView()
            currentFlex?.trackHubEntryShow()

            // The view is inflated against the outer container only for layout params and is not
            // attached there. addContentView then places it in the content slot, and the tag lets
            // removeBenefitHubView find it later.
            BuzzFlexAdNoFillBinding
                .inflate(
                    LayoutInflater.from(context),
                    binding.flBuzzFlexAdContainer,
                    false,
                ).also { it.root.tag = TAG_BENEFIT_HUB_VIEW }
                .root
                .also { root ->
                    root.setOnClickListener { onBenefitHubContentClicked() }
                    addContentView(root)
                }
        }

        private fun setBenefitHubClickListener() {
            // The bottom BenefitHub strip is wired on every bind. It is separate from the fallback
            // content, which gets its own listener.
            binding.llBuzzFlexAdBenefitHubBottom.setOnClickListener { onBenefitHubClicked() }
        }

        private fun onBenefitHubClicked() {
            // Reports the default click type. The content click below passes
            // HUB_CLICK_TYPE_BENEFIT_HUB_CONTENT so the two entry points can be told apart.
            currentFlex?.notifyBenefitHubClicked()
            BuzzBenefitHub.show(context)
        }

        private fun onBenefitHubContentClicked() {
            currentFlex?.notifyBenefitHubClicked(BuzzFlex.HUB_CLICK_TYPE_BENEFIT_HUB_CONTENT)
            BuzzBenefitHub.show(context)
        }

        // ========== VAST error ==========

        private fun showErrorToast() {
            // The error toast uses library color resources and centered text. The other toasts use
            // fixed colors and gravity-based alignment.
            val message = context.getString(R.string.buzz_flex_ad_error_generic)
            val bgColor =
                ContextCompat.getColor(
                    context,
                    com.zenvitec.buzzlib.R.color.zenvitec_color_red_400,
                )
            val textColor =
                ContextCompat.getColor(
                    context,
                    com.zenvitec.buzzlib.R.color.zenvitec_color_zinc_100,
                )
            showStyledToast(message, bgColor, textColor, textAlignment = TextView.TEXT_ALIGNMENT_CENTER)
        }

        // ========== Static Ad ==========

        private fun bindAd(ad: FlexAd) {
            // Any visible toast slides out before new content is bound, whatever the ad type.
            hideRewardToast()
            when (ad) {
                is FlexAd.VastAd -> bindVastAd(ad)
                is FlexAd.StaticAd -> bindStaticAd(ad)
            }
        }

        private fun addContentView(view: View) {
            // Every content kind is added through this one path, so the loading text is refreshed
            // on each bind.
            binding.flBuzzFlexAdContentSlot.addView(view)
            showLoadingText()
        }

        private fun removeStaticView() {
            // Refresh animations are cancelled before the view leaves the hierarchy. The view is
            // then found by tag rather than through the field, and the field is cleared either
            // way.
            staticAdView?.cancelRefreshAnimations()
            binding.flBuzzFlexAdContentSlot
                .findViewWithTag<BuzzFlexAdStaticView>(TAG_STATIC_VIEW)
                ?.let { binding.flBuzzFlexAdContentSlot.removeView(it) }
            staticAdView = null
        }

        private fun removeBenefitHubView() {
            // Looks the view up by tag, so this does nothing when no fallback is showing.
            binding.flBuzzFlexAdContentSlot
                .findViewWithTag<View>(TAG_BENEFIT_HUB_VIEW)
                ?.let { binding.flBuzzFlexAdContentSlot.removeView(it) }
        }

        // The static view currently in the slot, or null. It is set in bindStaticAd and cleared in
        // removeStaticView.
        private var staticAdView: BuzzFlexAdStaticView? = null

        // True only when revenueType equals the value of CPC or CPM. For example, CPC.value gives
        // true, and any other string, including one with a different case, gives false.
        private fun isCpcOrCpmAd(ad: FlexAd.StaticAd): Boolean =
            ad.revenueType in setOf(FlexAdRevenueType.CPC.value, FlexAdRevenueType.CPM.value)

        private fun bindStaticOverlay(
            ad: FlexAd.StaticAd,
            onAdClicked: () -> Unit,
        ) {
            val isLegacyCpc = isCpcOrCpmAd(ad)
            // A positive point shows the reward label in the primary color, with the legacy flag
            // taken from the revenue type. A point of zero or less shows the "see more" label with
            // fixed colors, and the legacy flag is always false.
            if (ad.point > 0) {
                staticAdView?.showInfoOverlay(
                    title = ad.title,
                    headline = ad.headline,
                    advertiser = context.getString(R.string.buzz_flex_ad_reward_point, ad.point),
                    backgroundColor = Color.WHITE,
                    pillColor = currentFlex?.primaryColor ?: Color.parseColor(BuzzFlex.DEFAULT_PRIMARY_COLOR),
                    isLegacyCpc = isLegacyCpc,
                    onAdClicked = onAdClicked,
                )
            } else {
                staticAdView?.showInfoOverlay(
                    title = ad.title,
                    headline = ad.headline,
                    advertiser = context.getString(R.string.buzz_flex_ad_see_more),
                    backgroundColor = Color.parseColor("#18181B"),
                    pillColor = Color.parseColor("#F3F4F6"),
                    isLegacyCpc = false,
                    onAdClicked = onAdClicked,
                )
            }
        }

        private fun bindStaticAd(ad: FlexAd.StaticAd) {
            // Without a bound instance this returns before any impression URL is fired or any view
            // is changed.
            val flex = currentFlex ?: return
            flex.notifyLog("[bindStatic] revenueType=${ad.revenueType}")
            flex.notifyLog("[bindStatic] impressionUrls size =${ad.impressionUrls.size}")
            // Every impression URL is fired once per bind, in list order, before the view is
            // built. An empty list fires nothing.
            ad.impressionUrls.forEachIndexed { index, url ->
                flex.notifyLog("[impression] #$index $url")
                flex.fireImpressionUrl(url)
            }

            // The video player, the fallback and any old static view are cleared first, so only
            // the new static view remains in the slot.
            resetVastPlayer()
            removeBenefitHubView()
            removeStaticView()

            // One click handler is shared by the ad body and the info overlay, and both hand the
            // click and the package name to the instance.
            val onAdClicked: () -> Unit = {
                flex.handleStaticAdClicked(ad, context.packageName)
            }

            val view =
                BuzzFlexAdStaticView(context).apply {
                    // This tag is what removeStaticView uses to find the view again.
                    tag = TAG_STATIC_VIEW
                    bind(ad, onAdClicked)
                }
            staticAdView = view
            addContentView(view)

            // Must run after staticAdView is assigned, because the overlay is applied through that
            // field and would do nothing while it is null.
            bindStaticOverlay(ad, onAdClicked)

            // The refresh sequence runs in the instance's coroutine scope. The tooltip flag lives
            // on the instance, so the tooltip appears at most once across static ads in the same
            // session.
            view.startRefreshSequence(
                onRefreshShow = { flex.trackRefreshShow() },
                onRefreshClick = {
                    flex.trackRefreshClick()
                    flex.bindNext()
                },
                scope = flex.buzzFlexScope,
                isTooltipAlreadyShown = { flex.tooltipShownInSession },
                onTooltipShown = { flex.tooltipShownInSession = true },
            )
        }

        // ========== VAST ==========

        internal fun showVastRewardFill() {
            // Falls back to DEFAULT_PRIMARY_COLOR when no instance is bound.
            val color = currentFlex?.primaryColor ?: Color.parseColor(BuzzFlex.DEFAULT_PRIMARY_COLOR)
            binding.flBuzzFlexAdVastRewardFill.apply {
                // Cancels any running 800 ms fade from hideVastRewardFill, so the bar is not faded
                // out again after being shown.
                animate().cancel()
                alpha = 1f
                visibility = View.VISIBLE
            }
            binding.buzzFlexAdVastRewardFill.apply {
                setBackgroundColor(color)
                animate().cancel()
                alpha = 1f
                pivotX = 0f
                // With the pivot at the left edge and a scale of 0, the bar starts empty and grows
                // rightward as progress raises scaleX.
                scaleX = 0f
            }
            binding.buzzFlexAdVastPlayer.showInfoOverlay()
        }

        // Both the bar and its frame fade to alpha 0 over 800 ms. Visibility and scale stay as
        // they are until the next reset or show.
        private fun hideVastRewardFill() {
            binding.buzzFlexAdVastRewardFill
                .animate()
                .alpha(0f)
                .setDuration(800L)
                .start()
            binding.flBuzzFlexAdVastRewardFill
                .animate()
                .alpha(0f)
                .setDuration(800L)
                .start()
        }

        private fun animateVastRewardFill(fillDurationMs: Long = 500L) {
            // The instance is told about completion when the fill starts, not when its animation
            // ends.
            currentFlex?.notifyVastAdCompleted()

            // Grows the bar linearly from its current scale to full width over fillDurationMs,
            // which defaults to 500 ms, and then fades it out.
            binding.buzzFlexAdVastRewardFill
                .animate()
                .scaleX(1f)
                .setDuration(fillDurationMs)
                .setInterpolator(LinearInterpolator())
                .withEndAction {
                    onVastFillAnimationEnd()
                }.start()
        }

        private fun onVastFillAnimationEnd() {
            hideVastRewardFill()
        }

        private fun showVastCompletedOverlay(
            clickUrl: String?,
            trackingUrl: String?,
        ) {
            // Without a bound instance the completed overlay is not shown.
            val flex = currentFlex ?: return
            // The point is read from the instance, which bindVastAd set from the ad, and the
            // learn-more click carries both URLs to the instance.
            binding.buzzFlexAdVastPlayer.showVastCompletedOverlay(
                point = flex.currentPoint,
                onLearnMoreClick = {
                    flex.handleVastLearnMoreClicked(clickUrl, trackingUrl)
                },
            )
        }

        private fun resetVastPlayer() {
            // Hides the player and its loading state, empties and hides the bar, resets the player
            // and removes its overlay. It also stops scroll tracking so a hidden player is not
            // paused or resumed.
            binding.buzzFlexAdVastPlayer.visibility = View.GONE
            binding.buzzFlexAdVastPlayer.hideLoading()
            binding.buzzFlexAdVastRewardFill.scaleX = 0f
            binding.flBuzzFlexAdVastRewardFill.visibility = View.INVISIBLE
            binding.buzzFlexAdVastPlayer.reset()
            binding.buzzFlexAdVastPlayer.hideVastOverlay()
            stopViewabilityTracking()
            hideVastRewardFill()
        }

        private fun activateRewardPill(
            clickUrl: String?,
            trackingUrl: String?,
        ) {
            // Needs a bound instance. The pill uses the instance's current point and primary
            // color.
            val flex = currentFlex ?: return
            binding.buzzFlexAdVastPlayer.activateRewardPill(
                point = flex.currentPoint,
                pillColor = flex.primaryColor,
                onPillClick = {
                    flex.handleVastLearnMoreClicked(clickUrl, trackingUrl)
                },
            )
        }

        private fun updateVastFillView(
            progress: Float,
            isCompleted: Boolean,
        ) {
            // Once the instance reports completion, later progress events leave the bar alone.
            if (currentFlex?.isVastCompleted == true) return
            binding.buzzFlexAdVastRewardFill.pivotX = 0f
            // Each update animates toward the new fraction over 300 ms. For example, a progress of
            // 0.4 fills 40 % of the width from the left.
            binding.buzzFlexAdVastRewardFill
                .animate()
                .scaleX(progress)
                .setDuration(300L)
                .setInterpolator(LinearInterpolator())
                .start()

            // On completion the bar fills fully, and the pill links to the player's click-through
            // URL and the bound VAST ad's tracking URL. If the bound ad is not a VastAd, the
            // tracking URL is null.
            if (isCompleted) {
                animateVastRewardFill()
                val clickUrl = binding.buzzFlexAdVastPlayer.getClickThroughUrl()
                val vastAd = currentFlex?.currentBoundAd as? FlexAd.VastAd
                activateRewardPill(clickUrl, vastAd?.trackingUrl)
            }
        }

        private fun pauseVastIfPlaying() {
            // Pausing only when playing avoids sending a second pause to a player that has already
            // stopped.
            if (binding.buzzFlexAdVastPlayer.isPlaying) {
                binding.buzzFlexAdVastPlayer.pause()
            }
        }

        private fun resumeVastIfNotPaused() {
            // A pause made by the user wins, so viewability never restarts a video the user
            // stopped.
            if (binding.buzzFlexAdVastPlayer.isPausedByUser) return
            if (!binding.buzzFlexAdVastPlayer.isPlaying) {
                binding.buzzFlexAdVastPlayer.resume()
            }
        }

        // ========== Viewability ==========

        internal fun startViewabilityTracking() {
            // Removing any earlier listener first keeps at most one scroll listener registered.
            stopViewabilityTracking()
            scrollChangedListener =
                ViewTreeObserver.OnScrollChangedListener {
                    updateViewabilityCallback()
                }
            viewTreeObserver.addOnScrollChangedListener(scrollChangedListener)
            // One check runs right away, so play or pause state does not wait for the first
            // scroll.
            updateViewability()
        }

        internal fun stopViewabilityTracking() {
            scrollChangedListener?.let { listener ->
                // This view's own observer: the container's is no longer the window's once the
                // children are detached, which happens before this view's onDetachedFromWindow.
                if (viewTreeObserver.isAlive) {
                    viewTreeObserver.removeOnScrollChangedListener(listener)
                }
            }
            // This is cleared even when the observer is no longer alive and the listener could not
            // be removed from it.
            scrollChangedListener = null
        }

        private fun updateViewabilityCallback() {
            updateViewability()
        }

        private fun updateViewability() {
            // Returns before measuring or reporting while the player is hidden.
            if (binding.buzzFlexAdVastPlayer.visibility != View.VISIBLE) return
            val visibleRect = Rect()
            val visibleFraction =
                if (binding.flBuzzFlexAdContainer.getGlobalVisibleRect(visibleRect) &&
                    binding.flBuzzFlexAdContainer.width != 0 &&
                    binding.flBuzzFlexAdContainer.height != 0
                ) {
                    // Example: a 400×300 container has an area of 120000. A visible rect of
                    // 400×150 has an area of 60000, which gives 0.5, so playback resumes. A zero
                    // width or height, or an off-screen rect, gives 0 and pauses.
                    val totalArea = binding.flBuzzFlexAdContainer.width * binding.flBuzzFlexAdContainer.height
                    val visibleArea = (visibleRect.width() * visibleRect.height()).toFloat()
                    visibleArea / totalArea
                } else {
                    0f
                }

            if (visibleFraction >= VIEWABILITY_THRESHOLD) {
                resumeVastIfNotPaused()
            } else {
                pauseVastIfPlaying()
            }

            // The fraction and the player state after the pause or resume are both reported to the
            // instance.
            currentFlex?.notifyViewabilityChanged(visibleFraction, binding.buzzFlexAdVastPlayer.isPlaying)
        }

        /**
         * Binds a VAST ad to the video player.
         */
        private fun bindVastAd(ad: FlexAd.VastAd) {
            // Needs a bound instance, because the listeners below write its flags and report to
            // it.
            val flex = currentFlex ?: return

            // Clear previous content and tracking
            removeBenefitHubView()
            removeStaticView()
            stopViewabilityTracking()

            hideInfoOverlays()

            // The player stays hidden with a spinner until onAdLoaded makes it visible.
            binding.buzzFlexAdVastPlayer.apply {
                visibility = View.GONE
                showLoading()
            }
            // These flags are reset before loadAd, so callbacks from this load never see state
            // left over from the previous ad.
            flex.isVastCompleted = false
            flex.isVastStarted = false
            flex.currentPoint = ad.point
            flex.currentSkipOffset = null

            binding.buzzFlexAdVastPlayer.reset()
            binding.buzzFlexAdVastPlayer.loadAd(
                extractedVastUrl = ad.vastUrl,
                eventListener =
                    object : BuzzFlexAdVastPlayerEventListener {
                        // The bar takes the primary color again, and tracking starts with an
                        // immediate viewability check.
                        override fun onAdStarted() {
                            flex.trackVideoStart()
                            binding.buzzFlexAdVastRewardFill.setBackgroundColor(flex.primaryColor)
                            startViewabilityTracking()
                        }

                        override fun onAdPaused() {
                            super.onAdPaused()
                            // While paused, the bar switches to DEFAULT_FILL_COLOR. onAdResumed
                            // restores the primary color.
                            binding.buzzFlexAdVastRewardFill.setBackgroundColor(DEFAULT_FILL_COLOR)
                        }

                        override fun onAdResumed() {
                            binding.buzzFlexAdVastRewardFill.setBackgroundColor(flex.primaryColor)
                            // Tracking is restarted on resume and re-registers the listener
                            // through startViewabilityTracking.
                            startViewabilityTracking()
                        }

                        override fun onAdSkipped() {
                            flex.notifyVastAdSkipped()
                        }

                        override fun onAdCompleted() {
                            // Tracking stops first, so scrolling can no longer pause or resume a
                            // finished video.
                            stopViewabilityTracking()
                            // Fill the reward bar only for ads without a skip offset that haven't completed yet.
                            if (!flex.isVastCompleted && flex.currentSkipOffset == null) {
                                binding.buzzFlexAdVastPlayer.showVastOverlay()
                                animateVastRewardFill()
                            }
                            // The completed overlay and the end-of-playback notice are sent
                            // whether or not the bar was filled above.
                            val clickUrl = binding.buzzFlexAdVastPlayer.getClickThroughUrl()
                            showVastCompletedOverlay(clickUrl, ad.trackingUrl)
                            flex.notifyVastAdPlaybackEnded()
                        }

                        override fun onProgressUpdated(
                            progress: Float,
                            isCompleted: Boolean,
                        ) {
                            updateVastFillView(progress, isCompleted)
                        }

                        override fun onClickThroughOpened(url: String) {
                            flex.handleClickThroughOpened(url)
                        }
                    },
                loadListener =
                    object : BuzzFlexAdVastPlayerLoadListener {
                        override fun onAdLoaded(
                            skipOffset: Int?,
                            videoDurationSeconds: Int,
                        ) {
                            // The skip offset is stored on the instance. onAdCompleted checks it
                            // later to decide whether the bar fills.
                            flex.currentSkipOffset = skipOffset
                            // Seconds are converted to milliseconds as a Long. For example, 30
                            // becomes 30000.
                            flex.notifyVastAdLoaded((videoDurationSeconds * 1000L))
                            binding.buzzFlexAdVastPlayer.setRewardContext(
                                skipOffsetSecs = skipOffset,
                                totalDurationSecs = videoDurationSeconds,
                                point = flex.currentPoint,
                                pillColor = flex.primaryColor,
                            )
                            // The player is shown only after loading, followed by its overlay, an
                            // empty reward bar and tracking. Tracking comes last so the first
                            // check sees a visible player.
                            binding.buzzFlexAdVastPlayer.hideLoading()
                            binding.buzzFlexAdVastPlayer.visibility = View.VISIBLE
                            binding.buzzFlexAdVastPlayer.showVastOverlay()
                            showVastRewardFill()
                            showLoadingText()
                            startViewabilityTracking()
                        }

                        override fun onAdError(message: String) {
                            // The spinner is hidden and the message goes to the instance, and the
                            // player stays hidden.
                            binding.buzzFlexAdVastPlayer.hideLoading()
                            flex.notifyVastAdError(message)
                        }
                    },
                config =
                    BuzzFlexAdVastPlayerConfig(
                        loadTimeoutMs = 15_000,
                        showTimeoutMs = 15_000,
                        minRedundantMs = 5,
                    ),
            )
        }

        // ========== Toast ==========

        private fun showRewardEarnedToast(point: Int) {
            // The check-mark icon shows only on the reward toast. The other toasts pass 0 and get
            // no icon.
            val message = context.getString(R.string.buzz_flex_ad_reward_earned, point)
            val bgColor = Color.BLACK
            val textColor = Color.parseColor("#F4F4F5")
            showStyledToast(message, bgColor, textColor, R.drawable.buzz_flex_ad_ic_toast_check)
        }

        private fun showToast(text: CharSequence) {
            showStyledToast(text, Color.WHITE, Color.BLACK)
        }

        private fun showStyledToast(
            text: CharSequence,
            bgColor: Int,
            textColor: Int,
            @DrawableRes iconRes: Int = 0,
            textAlignment: Int = TextView.TEXT_ALIGNMENT_GRAVITY,
        ) {
            // All toast kinds share this one TextView, so a new toast replaces whatever is
            // showing.
            val toast = binding.tvBuzzFlexAdRewardToast
            val density = resources.displayMetrics.density
            // The pending dismissal is dropped, so the new text gets its full display time after
            // its own entry animation.
            toast.removeCallbacks(dismissToastRunnable)
            (toast.background.mutate() as? GradientDrawable)?.setColor(bgColor)
            toast.setTextColor(textColor)
            toast.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0)
            // At a density of 2.0, the icon gap is 16 px. Without an icon the gap is 0.
            toast.compoundDrawablePadding = if (iconRes != 0) (8 * density).toInt() else 0
            toast.gravity = Gravity.CENTER_VERTICAL
            toast.textAlignment = textAlignment
            toast.text = text
            toast.visibility = View.VISIBLE
            toast.alpha = 0f
            // The toast starts transparent and 48 dp above its place, which is -96 px at a density
            // of 2.0, and slides down into position.
            toast.translationY = -48 * density

            // The dismissal timer starts only when the 300 ms entry animation ends, so the toast
            // stays fully visible for TOAST_DISPLAY_DURATION_MS.
            toast
                .animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(300L)
                .setInterpolator(DecelerateInterpolator())
                .withEndAction {
                    scheduleToastDismissal(toast)
                }.start()
        }

        private fun scheduleToastDismissal(toast: TextView) {
            // The same runnable instance is always posted, so removeCallbacks elsewhere can cancel
            // it.
            toast.postDelayed(dismissToastRunnable, TOAST_DISPLAY_DURATION_MS)
        }

        // A single stored Runnable, so every post and removal refers to the same object.
        private val dismissToastRunnable =
            Runnable {
                dismissToastAfterDelay()
            }

        private fun dismissToastAfterDelay() {
            hideRewardToast()
        }

        private fun hideRewardToast() {
            val toast = binding.tvBuzzFlexAdRewardToast
            // Both the scheduled dismissal and any running animation are cancelled before the exit
            // animation starts.
            toast.removeCallbacks(dismissToastRunnable)
            toast
                .animate()
                .cancel()
            // Slides up by the toast's own height while fading over 300 ms, and then sets the view
            // to GONE.
            toast
                .animate()
                .alpha(0f)
                .translationY(-toast.height.toFloat())
                .setDuration(300L)
                .setInterpolator(DecelerateInterpolator())
                .withEndAction {
                    hideToastView(toast)
                }.start()
        }

        private fun hideInfoOverlays() {
            // Clears both overlays before a new video loads, including the overlay of a static
            // view that is still present.
            binding.buzzFlexAdVastPlayer.hideInfoOverlay()
            staticAdView?.hideInfoOverlay()
        }

        private fun hideToastView(toast: TextView) {
            // GONE rather than INVISIBLE, so the toast takes no layout space once it is hidden.
            toast.visibility = View.GONE
        }

        private fun showLoading() {
            // Loads the animated loading drawable into the loading image. releaseAll clears this
            // load on destroy.
            Glide
                .with(context)
                .asGif()
                .load(R.drawable.buzz_flex_ad_dot_loading)
                .into(binding.ivBuzzFlexAdLoadingGif)
        }

        companion object {
            /**
             * The time a toast stays fully visible after its entry animation, before it slides
             * out.
             */
            private const val TOAST_DISPLAY_DURATION_MS = 2500L

            /**
             * The bar color used while the video is paused.
             */
            private val DEFAULT_FILL_COLOR = Color.parseColor("#52525B")
            /**
             * These tags identify the static and fallback children in the content slot so they can
             * be found and removed.
             */
            private const val TAG_STATIC_VIEW = "buzz_flex_ad_static_view"
            private const val TAG_BENEFIT_HUB_VIEW = "buzz_flex_ad_benefit_hub_view"

            /**
             * Compared with >=, so exactly half the container visible counts as viewable.
             */
            const val VIEWABILITY_THRESHOLD = 0.5f
        }

        init {
            // The pivot is set at construction, so the first scale change already grows from the
            // left. The loading gif starts before any binding.
            orientation = VERTICAL
            binding.buzzFlexAdVastRewardFill.pivotX = 0f
            showLoading()
        }
    }
