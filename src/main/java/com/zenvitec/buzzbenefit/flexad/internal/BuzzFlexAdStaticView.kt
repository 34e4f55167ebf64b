/*
 * Shows a static flex ad image with an optional info overlay, point pill, refresh button and
 * tooltip. bind loads the ad image with Glide into the main image view, fitted to centre. When the
 * decoded drawable isn't exactly 16:9, bind loads the same URL again with a blur into a background
 * view. A layout-change listener keeps the overlay height at a quarter of the view width.
 * startRefreshSequence runs a coroutine in the caller's scope that shows the refresh button after
 * a feature-flag delay and, once per session, fades a tooltip in and out; refreshJob holds that
 * coroutine so a new sequence or cancelRefreshAnimations can stop it.
 */
package com.zenvitec.buzzbenefit.flexad.internal

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.AccelerateInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.zenvitec.buzzad.benefit.BuzzAdBenefitBase
import com.zenvitec.buzzad.benefit.base.R
import com.zenvitec.buzzad.benefit.base.databinding.BuzzFlexAdStaticBinding
import com.zenvitec.glide.Glide
import com.zenvitec.glide.load.DataSource
import com.zenvitec.glide.load.engine.GlideException
import com.zenvitec.glide.request.RequestListener
import com.zenvitec.glide.request.target.Target
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class BuzzFlexAdStaticView : ConstraintLayout {

    private val binding: BuzzFlexAdStaticBinding =
        BuzzFlexAdStaticBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * One refresh sequence at a time: startRefreshSequence cancels the previous job before
     * replacing it, and cancelRefreshAnimations cancels and clears it.
     */
    private var refreshJob: Job? = null

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)

    init {
        // Runs on every layout pass; adjustOverlayHeight returns early when the height already
        // matches, so setting layout params doesn't keep requesting layouts.
        addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ -> adjustOverlayHeight(view.width) }
    }

    /**
     * Walks the ContextWrapper chain to the first Activity and reports whether it is neither
     * finishing nor destroyed; a context with no Activity in its chain counts as alive.
     */
    private fun isContextAlive(): Boolean {
        var context = context
        while (context is ContextWrapper) {
            if (context is Activity) {
                return !context.isFinishing && !context.isDestroyed
            }
            context = context.baseContext
        }
        return true
    }

    fun bind(
        ad: FlexAd.StaticAd,
        onAdClicked: (() -> Unit)? = null,
    ) {
        // When the host Activity is gone, nothing is loaded and the click listener is left
        // unchanged.
        if (!isContextAlive()) return
        // Hidden up front so a blurred background from a previous ad can't show behind a 16:9
        // image.
        binding.buzzFlexAdStaticBgImage.isVisible = false
        Glide.with(context)
            .load(ad.imageUrl)
            .listener(object : RequestListener<Drawable> {
                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>,
                    dataSource: DataSource,
                    isFirstResource: Boolean,
                ): Boolean {
                    // The callback can arrive after the Activity has ended, so it is checked again
                    // before the second load.
                    if (!isContextAlive()) return false

                    // fitCenter leaves gaps around images that aren't 16:9, so a blurred copy
                    // fills the background; 1600x900 gives 14400 == 14400 and gets no blur, while
                    // 1000x1000 gets one.
                    if (!isAspectRatio16x9(resource.intrinsicWidth, resource.intrinsicHeight)) {
                        Glide.with(context)
                            .load(ad.imageUrl)
                            .transform(BuzzFlexAdStackBlurTransformation())
                            .into(binding.buzzFlexAdStaticBgImage)
                        binding.buzzFlexAdStaticBgImage.isVisible = true
                    }
                    // Returning false lets Glide still deliver the drawable to the main image
                    // view.
                    return false
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean,
                ): Boolean = false
            })
            .fitCenter()
            .into(binding.buzzFlexAdStaticImage)

        // Each bind replaces the previous click callback; a null onAdClicked makes clicks a no-op.
        binding.root.setOnClickListener { onAdClicked?.invoke() }
    }

    internal fun showInfoOverlay(
        title: String,
        headline: String,
        pointText: String,
        pointTextColor: Int,
        pointBgColor: Int,
        isDisplayAd: Boolean,
        onClick: () -> Unit,
    ) = with(binding) {
        // Made transparent and clickable so taps on the overlay's area go to onClick instead of
        // the views beneath.
        flBuzzFlexAdStaticInfoOverlay.setBackgroundColor(Color.TRANSPARENT)
        flBuzzFlexAdStaticInfoOverlay.isClickable = true
        flBuzzFlexAdStaticInfoOverlay.setOnClickListener { onClick() }
        flBuzzFlexAdStaticInfoOverlay.isVisible = true

        tvBuzzFlexAdStaticTitle.text = title
        tvBuzzFlexAdStaticTitle.setTextColor(Color.WHITE)
        tvBuzzFlexAdStaticTitle.isVisible = true

        tvBuzzFlexAdStaticHeadline.text = headline
        tvBuzzFlexAdStaticHeadline.setTextColor(Color.WHITE)
        tvBuzzFlexAdStaticHeadline.isVisible = true

        tvBuzzFlexAdStaticPoint.text = pointText
        tvBuzzFlexAdStaticPoint.setTextColor(pointTextColor)
        tvBuzzFlexAdStaticPoint.backgroundTintList = ColorStateList.valueOf(pointBgColor)
        tvBuzzFlexAdStaticPoint.isVisible = true

        // The red dot shows only for display ads; setPointPillState always hides it again.
        vBuzzFlexAdStaticPointRedDot.isVisible = isDisplayAd
    }

    internal fun setPointPillCompletedState() {
        val textColor = Color.parseColor("#52525B")
        val backgroundColor = Color.parseColor("#F3F4F6")
        val text = context.getString(R.string.buzz_flex_ad_participation_completed)
        setPointPillState(textColor, backgroundColor, text)
    }

    internal fun setPointPillConfirmingParticipation(primaryColor: Int) {
        val text = context.getString(R.string.buzz_flex_ad_participation_confirming)
        setPointPillState(Color.WHITE, primaryColor, text)
    }

    /**
     * Clearing the listener and clickability lets taps reach the views beneath once the overlay is
     * hidden.
     */
    internal fun hideInfoOverlay() = with(binding) {
        flBuzzFlexAdStaticInfoOverlay.setOnClickListener(null)
        flBuzzFlexAdStaticInfoOverlay.isClickable = false
        flBuzzFlexAdStaticInfoOverlay.isVisible = false
    }

    internal fun showRefreshButton(onClick: () -> Unit): Unit = with(binding) {
        ivBuzzFlexAdStaticRefresh.setOnClickListener { onClick() }
        ivBuzzFlexAdStaticRefresh.also { view ->
            view.alpha = 0f
            view.isVisible = true
            view.post {
                view.animate().alpha(1f).setDuration(300L).setInterpolator(AccelerateInterpolator()).start()
            }
        }
    }

    /**
     * Stops pending coroutine delays and running fades, then hides the button and tooltip as
     * INVISIBLE with alpha reset to 0, so a later fade-in starts from transparent.
     */
    internal fun cancelRefreshAnimations() {
        refreshJob?.cancel()
        refreshJob = null
        with(binding) {
            ivBuzzFlexAdStaticRefresh.animate().cancel()
            tvBuzzFlexAdStaticTooltip.animate().cancel()
            ivBuzzFlexAdStaticTooltipArrow.animate().cancel()
            ivBuzzFlexAdStaticRefresh.isInvisible = true
            tvBuzzFlexAdStaticTooltip.isInvisible = true
            tvBuzzFlexAdStaticTooltip.alpha = 0f
            ivBuzzFlexAdStaticTooltipArrow.isInvisible = true
            ivBuzzFlexAdStaticTooltipArrow.alpha = 0f
        }
    }

    internal fun startRefreshSequence(
        onRefreshShow: () -> Unit,
        onRefreshClick: () -> Unit,
        scope: CoroutineScope,
        isTooltipShownInSession: () -> Boolean,
        markTooltipShownInSession: () -> Unit,
    ) {
        refreshJob?.cancel()
        refreshJob = scope.launch {
            val refreshState = BuzzAdBenefitBase.getInstance().featureFlags.getRefreshDisplayState()
            // With a delayTimeMs of 1000, the button appears at 1 s, the tooltip at 3 s, and it
            // starts fading out at 6 s.
            delay(refreshState.delayTimeMs)
            onRefreshShow()
            showRefreshButton(onRefreshClick)

            // 이번 세션에 이미 툴팁을 노출했으면 여기서 종료
            if (isTooltipShownInSession()) return@launch

            delay(2000)
            // Marked before showing, so a sequence cancelled while the tooltip is visible still
            // counts it as shown for the session.
            markTooltipShownInSession()
            showTooltip()
            delay(3000)
            hideTooltip()
        }
    }

    private fun showTooltip(): Unit = with(binding) {
        tvBuzzFlexAdStaticTooltip.apply {
            isVisible = true
            alpha = 0f
            animate().alpha(1f).setDuration(300L).start()
        }
        ivBuzzFlexAdStaticTooltipArrow.apply {
            isVisible = true
            alpha = 0f
            animate().alpha(1f).setDuration(300L).start()
        }
    }

    /**
     * Shared by the completed and confirming states. Unlike showInfoOverlay, it always hides the
     * red dot.
     */
    private fun setPointPillState(
        textColor: Int,
        backgroundColor: Int,
        text: String,
    ) = with(binding) {
        tvBuzzFlexAdStaticPoint.text = text
        tvBuzzFlexAdStaticPoint.setTextColor(textColor)
        tvBuzzFlexAdStaticPoint.backgroundTintList = ColorStateList.valueOf(backgroundColor)
        tvBuzzFlexAdStaticPoint.isVisible = true
        vBuzzFlexAdStaticPointRedDot.isVisible = false
    }

    // 오버레이 높이를 뷰 너비의 1/4로 맞춤, 값이 바뀔 때만 setLayoutParams 호출
    private fun adjustOverlayHeight(width: Int) = with(binding) {
        // A width of 1080 gives a height of 270. Widths below 4 give 0, which is ignored, as
        // happens before the first real layout.
        val height = width / 4
        if (height <= 0) return@with
        val overlay = flBuzzFlexAdStaticInfoOverlay
        val lp = overlay.layoutParams
        if (lp.height == height) return@with
        lp.height = height
        overlay.layoutParams = lp
    }

    private fun hideTooltip() = with(binding) {
        // withEndAction runs only on a normal finish, so cancelRefreshAnimations sets the
        // INVISIBLE state itself.
        tvBuzzFlexAdStaticTooltip.animate().alpha(0f).setDuration(300L).withEndAction {
            tvBuzzFlexAdStaticTooltip.isInvisible = true
        }.start()
        ivBuzzFlexAdStaticTooltipArrow.animate().alpha(0f).setDuration(300L).withEndAction {
            ivBuzzFlexAdStaticTooltipArrow.isInvisible = true
        }.start()
    }

    private fun isAspectRatio16x9(width: Int, height: Int): Boolean {
        // A drawable with no intrinsic size reports -1, so it is treated as not 16:9 and gets the
        // blurred background.
        if (width <= 0 || height <= 0) return false
        // Exact integer cross-multiplication, so 1920x1081 (17280 vs 17296) counts as not 16:9.
        return width * 9 == height * 16
    }

    companion object
}
