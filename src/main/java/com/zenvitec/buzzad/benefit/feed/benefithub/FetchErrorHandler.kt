/*
 * Acts as an error fallback for a feed Single. Each error is wrapped in AdError and logged with
 * its type. An EMPTY_RESPONSE becomes a successful empty list, and any other error is emitted
 * again.
 */
package com.zenvitec.buzzad.benefit.feed.benefithub

import com.zenvitec.buzzad.benefit.core.ad.AdError
import com.zenvitec.buzzad.benefit.presentation.feed.domain.model.FeedListItem
import com.zenvitec.lib.BuzzLog
import io.reactivex.Single
import io.reactivex.SingleSource

/**
 * EMPTY_RESPONSE 에러는 빈 리스트로 바꾸고, 그 외의 에러는 그대로 전달한다.
 */
internal object FetchErrorHandler : (Throwable) -> SingleSource<out List<FeedListItem>> {
    override fun invoke(error: Throwable): SingleSource<out List<FeedListItem>> {
        val adError = AdError(error)
        BuzzLog.d(
            "BenefitHubFragmentViewModel",
            "fetchItemList error. type: " + adError.adErrorType + ", message: " + adError.message
        )
        return when (adError.adErrorType) {
            AdError.AdErrorType.EMPTY_RESPONSE -> {
                Single.just(emptyList())
            }

            else -> {
                // The original throwable is emitted, not the AdError wrapper that was built for
                // logging.
                Single.error(error)
            }
        }
    }
}
