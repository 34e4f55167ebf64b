/*
 * Bridges a Boolean callback to a suspended coroutine. It resumes the continuation with true only
 * when the callback reports success, the roulette manager is available and the model can allocate
 * an ad; otherwise it resumes with false.
 */
package com.zenvitec.buzzad.benefit.feed.benefithub

import com.zenvitec.lib.BuzzLog
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class RouletteAvailabilityCallback constructor(
    private val model: BenefitHubFragmentViewModel,
    private val continuation: Continuation<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // Both conditions are read here for logging and read again in the check below, so each is
        // called twice.
        BuzzLog.d("BenefitHubFragmentViewModel", "checkRouletteAvailability success: $success isAvailable: ${model.rouletteManager.isAvailable()} isCanAllocateAd: ${model.isCanAllocateAd()}")
        if (success && model.rouletteManager.isAvailable() && model.isCanAllocateAd()) {
            BuzzLog.d("BenefitHubFragmentViewModel", "checkRouletteAvailability success")
            continuation.resume(true)
        } else {
            BuzzLog.d("BenefitHubFragmentViewModel", "checkRouletteAvailability fail")
            continuation.resume(false)
        }
    }
}
