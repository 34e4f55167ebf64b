/*
 * Checks whether the scroll position has passed the last loaded item. Only then does it set the
 * ListLoading state and fetch the next page for the currently selected filter. An empty list or an
 * unfinished scroll yields an error Single.
 */
package com.zenvitec.buzzad.benefit.feed.benefithub

import com.zenvitec.buzzad.benefit.presentation.feed.domain.model.FeedListItem
import io.reactivex.Single
import io.reactivex.SingleSource

/**
 * 리스트의 끝에 도달했으면 다음 아이템 리스트를 받아온다.
 */
internal class ListEndChecker(
    private val scrollIndex: Int,
    private val model: BenefitHubFragmentViewModel
) : (List<FeedListItem>) -> SingleSource<out List<FeedListItem>> {
    override fun invoke(itemList: List<FeedListItem>): SingleSource<out List<FeedListItem>> {
        return if (itemList.isEmpty()) {
            Single.error(Exception("The list can not be scrolled because it is empty."))
        } else {
            // With 10 items, scrollIndex 10 gives a diff of -1 and loads, while scrollIndex 9
            // gives 0 and does not.
            val diff = itemList.size - 1 - scrollIndex
            if (diff < 0) {
                model.setState(BenefitHubState.ListLoading)
                model.fetchItemList(model.selectedFilterIndex, false)
            } else {
                Single.error(Exception("Not reached to the end of the list"))
            }
        }
    }
}
