/*
 * Builds a Single of cached feed items for one filter. The Single fails when no request exists for
 * that filter, or when the placement's item loader has nothing cached.
 */
package com.zenvitec.buzzad.benefit.feed.benefithub

import com.zenvitec.buzzad.benefit.core.ad.AdError
import com.zenvitec.buzzad.benefit.presentation.feed.domain.model.FeedListItem
import com.zenvitec.buzzad.benefit.presentation.feed.domain.valueobject.FeedRemoteConfig
import com.zenvitec.buzzad.benefit.presentation.feed.domain.valueobject.FeedRequestData
import io.reactivex.Single
import io.reactivex.SingleSource

/**
 * 필터 리스트와 입력 받은 filterIndex를 사용하여 FeedListItemLoader로 부터 캐시를 로딩한다.
 */
internal class CacheListLoader(
    private val index: Int,
    private val model: BenefitHubFragmentViewModel
) : (FeedRemoteConfig) -> SingleSource<out List<FeedListItem>> {

    override fun invoke(feedRemoteConfig: FeedRemoteConfig): SingleSource<out List<FeedListItem>> {
        // The request is picked by the filter name at position index under entry 0, so index must
        // be within that name list.
        val requestData: FeedRequestData? = feedRemoteConfig.getRequestData(
            0,
            feedRemoteConfig.getFilterNames(0)[index]
        )
        if (requestData == null) {
            return Single.error(Exception("FeedRequestData is null"))
        } else {
            val cache = model.feedListItemLoaderProvider
                .getFeedListItemLoader(model.placementId)
                .loadCache(
                    false,
                    requestData.revenueTypes,
                    requestData.categories,
                    requestData.cpsCategories,
                    requestData.shouldLoadArticle,
                    requestData.requestTarget,
                    requestData.adnetworkCampaignTypes,
                    requestData.forceRevenueTypes
                )
            // An empty cache is reported as EMPTY_RESPONSE, the error type that FetchErrorHandler
            // turns into an empty list and FilterEmptyRetry answers with a fresh fetch.
            return if (cache.isEmpty()) {
                Single.error(AdError(AdError.AdErrorType.EMPTY_RESPONSE))
            } else {
                Single.just(cache)
            }
        }
    }
}
