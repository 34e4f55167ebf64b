/*
 * Acts as an error fallback that retries only EMPTY_RESPONSE, by calling model.fetchItemList for
 * the same index with true. Other errors pass through unchanged. filterListCoroutine attaches it
 * after a filtered fetch.
 */
package com.zenvitec.buzzad.benefit.feed.benefithub

import com.zenvitec.buzzad.benefit.core.ad.AdError
import com.zenvitec.buzzad.benefit.presentation.feed.domain.model.FeedListItem
import io.reactivex.Single
import io.reactivex.SingleSource

internal class FilterEmptyRetry(
    private val model: BenefitHubFragmentViewModel,
    private val index: Int
) :
    (Throwable) -> SingleSource<out List<FeedListItem>> {
    override fun invoke(error: Throwable): SingleSource<out List<FeedListItem>> {
        val adError = AdError(error)
        return if (adError.adErrorType == AdError.AdErrorType.EMPTY_RESPONSE) {
            model.fetchItemList(index, true)
        } else {
            Single.error(error)
        }
    }
}
