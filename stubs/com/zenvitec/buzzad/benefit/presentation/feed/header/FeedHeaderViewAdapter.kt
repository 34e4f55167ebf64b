// Stand-in for the feed library's FeedHeaderViewAdapter: the app's header above the feed, bound with the total reward.
package com.zenvitec.buzzad.benefit.presentation.feed.header

import android.content.Context
import android.view.View
import android.view.ViewGroup

interface FeedHeaderViewAdapter {
    fun onCreateView(context: Context, parent: ViewGroup): View

    fun onBindView(view: View, totalReward: Int)

    fun onDestroyView()
}
