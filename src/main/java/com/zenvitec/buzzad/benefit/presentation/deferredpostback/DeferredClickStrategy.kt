/*
 * Handles an ad click by first showing DelayedRewardActivity with a stay-seconds message, then
 * resolving the click through ResolveClickUseCase once that activity reports its delay is
 * complete, and opening the resolved landing URL. Before the landing opens, a
 * DeferredReturnSession is started. Callbacks travel through static listeners on
 * DelayedRewardActivity, so execute resets them, cancels earlier coroutines and cancels any
 * session for the same ad id. If resolving throws, the activity is finished and the click falls
 * back to CampaignInteractor.open. The isBridgeClosed flag stops both paths once the user has left
 * early.
 */
package com.zenvitec.buzzad.benefit.presentation.deferredpostback

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.zenvitec.buzzad.benefit.BuzzAdBenefitBase
import com.zenvitec.buzzad.benefit.base.R
import com.zenvitec.buzzad.benefit.core.ad.CampaignEventDispatcher
import com.zenvitec.buzzad.benefit.core.ad.domain.model.ResolveDeferPostback
import com.zenvitec.buzzad.benefit.core.ad.domain.usecase.ResolveClickUseCase
import com.zenvitec.buzzad.benefit.core.models.DeferPostback
import com.zenvitec.buzzad.benefit.presentation.LaunchInfo
import com.zenvitec.buzzad.benefit.presentation.click.ClickParams
import com.zenvitec.buzzad.benefit.presentation.click.ClickStrategy
import com.zenvitec.buzzad.benefit.presentation.common.CampaignInteractor
import com.zenvitec.buzzad.benefit.presentation.common.DelayedRewardActivity
import com.zenvitec.buzzlib.logger.BuzzLog

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * DelayedRewardActivity로 지연 화면을 보여준 뒤 클릭을 resolve하고 랜딩을 연다.
 * resolve에 실패하면 legacy 흐름으로 폴백한다.
 */
class DeferredClickStrategy(
    private val context: Context,
    private val resolveClickUseCase: ResolveClickUseCase,
    private val eventDispatcher: CampaignEventDispatcher,
    private val campaignInteractor: CampaignInteractor,
    private val deferPostback: DeferPostback,
) : ClickStrategy {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate runs the
     * listener calls, finish() and launches on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // 지연이 끝나기 전에 사용자가 bridge 페이지를 닫았는지 추적한다.
    @Volatile
    private var isBridgeClosed = false

    override fun execute(params: ClickParams) {
        // 같은 ad에 대해 진행 중인 deferred session을 취소한다.
        DeferredReturnSession.cancelActiveFor(params.nativeAd.ad.id)
        // Reset before the new activity starts, or a close from an earlier click would block this
        // one.
        isBridgeClosed = false
        clearListeners()
        // Cancels a resolve still running from an earlier click, so it cannot open a landing or
        // finish a stale activity.
        scope.coroutineContext.cancelChildren()
        showDelayedRewardActivity(params)
    }

    private fun showDelayedRewardActivity(params: ClickParams) {
        // A false argument means the activity ended before the delay ran out; true leaves the flag
        // alone.
        DelayedRewardActivity.onFinishListener = { delayCompleted ->
            if (!delayCompleted) isBridgeClosed = true
        }
        DelayedRewardActivity.onDelayCompletedListener = { delayedRewardActivity ->
            resolveClick(params, delayedRewardActivity)
        }

        val intent = Intent(context, DelayedRewardActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("extra_delay_text", buildDelayText())
            // The override extra is added only when bridgePageString is non-null.
            deferPostback.bridgePageString?.let {
                putExtra("extra_bridge_text_override", it)
            }
        }
        context.startActivity(intent)
    }

    private fun resolveClick(
        params: ClickParams,
        delayedRewardActivity: DelayedRewardActivity,
    ) {
        val ad = params.nativeAd.ad

        scope.launch {
            try {
                val result = resolveClickUseCase.execute(ad, params.packageName)
                // Checked again after the suspending resolve, because the user may close the page
                // while it runs.
                if (isBridgeClosed) return@launch
                runBeforeLandingListener()
                openLanding(result.landingUrl, result.deferPostback, params)
                delayedRewardActivity.finish()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                BuzzLog.e(TAG, "click resolve 실패, legacy flow 로 폴백", e)
                if (isBridgeClosed) return@launch
                delayedRewardActivity.finish()
                // After finishing the activity, waits 100 ms and checks the flag again before
                // opening the legacy flow.
                delay(100)
                if (isBridgeClosed) return@launch
                openLegacy(params)
            }
        }
    }

    private fun openLanding(
        landingUrl: String,
        resolveDeferPostback: ResolveDeferPostback,
        params: ClickParams,
    ) {
        // The session starts before the launcher runs, and a later execute for the same ad id
        // cancels it.
        DeferredReturnSession(
            eventDispatcher = eventDispatcher,
            deferPostback = deferPostback,
            resolveDeferPostback = resolveDeferPostback,
            params = params,
        ).start()

        val launchInfo = LaunchInfo(
            url = Uri.parse(landingUrl),
            unitId = params.nativeAd.unitId,
            ad = params.nativeAd.ad,
        )
        BuzzAdBenefitBase.instance.launcher.launch(
            context = context,
            launchInfo = launchInfo,
            onDeeplinkLaunchListener = null,
            onLandingLaunchListener = null,
        )
    }

    private fun buildDelayText(): String {
        return context.getString(
            R.string.buzz_base_stay_seconds,
            deferPostback.minStaySeconds,
        )
    }

    private fun runBeforeLandingListener() {
        // Runs at most once per landing because it is cleared right after running.
        DelayedRewardActivity.onBeforeLandingListener?.run()
        DelayedRewardActivity.onBeforeLandingListener = null
    }

    private fun openLegacy(params: ClickParams) {
        val ad = params.nativeAd.ad
        // The legacy path builds its own click URL instead of using the resolved landing URL.
        val clickUrl = resolveClickUseCase.buildClickUrl(ad, params.packageName)
        campaignInteractor.open(
            clickUrl = clickUrl,
            nativeAd = params.nativeAd,
            view = params.view,
            rewardEventListener = params.rewardEventListener,
            conversionEventListener = params.conversionEventListener,
        )
    }

    /**
     * 이전 클릭에서 등록된 DelayedRewardActivity 리스너를 정리한다.
     */
    private fun clearListeners() {
        // onBeforeLandingListener is not cleared here; runBeforeLandingListener clears it after it
        // runs.
        DelayedRewardActivity.onFinishListener = null
        DelayedRewardActivity.onDelayCompletedListener = null
    }

    companion object {
        private const val TAG = "DeferredClickStrategy"
    }
}
