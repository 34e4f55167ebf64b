/*
 * Loads one filter's items as a suspend call. A filtered fetch falls back to fetchItemList through
 * FilterEmptyRetry, while an unfiltered one calls fetchItemList directly. Any exception is stored
 * in lastError, logged and replaced by an empty list, so callers read lastError to tell a failure
 * from no items.
 */
package com.zenvitec.buzzad.benefit.feed.benefithub

import com.zenvitec.buzzad.benefit.core.ad.AdError
import com.zenvitec.buzzad.benefit.presentation.feed.domain.model.FeedListItem
import com.zenvitec.lib.BuzzLog
import kotlinx.coroutines.rx2.await
import kotlin.jvm.internal.Ref

internal suspend fun filterListCoroutine(
    isFiltered: Boolean,
    model: BenefitHubFragmentViewModel,
    index: Int,
    lastError: Ref.ObjectRef<AdError?>
): List<FeedListItem> {
    return try {
        if (isFiltered) {
            model.fetchFilteredItemList(index)
                .onErrorResumeNext { error ->
                    FilterEmptyRetry(model, index).invoke(error)
                }.await()
        } else {
            model.fetchItemList(index, true).await()
        }
    } catch (exception: Exception) {
        // lastError is written only here and is never cleared on success.
        lastError.element = AdError(exception)
        BuzzLog.d(
            "BenefitHubFragmentViewModel",
            "feedItemListDeferred error: ${lastError.element?.adErrorType}, $exception"
        )
        emptyList()
    }
}
