// Stand-in for the pop library's utility area handlers: the view above the pop's feed, made with the feed screen
// as its Context; the default has no utilities.
package com.zenvitec.buzzad.benefit.pop.feedutility

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

abstract class PopUtilityLayoutHandler(context: Context) {
    abstract fun onCreateView(parent: ViewGroup?): View
}

class DefaultPopUtilityLayoutHandler(private val context: Context) : PopUtilityLayoutHandler(context) {
    override fun onCreateView(parent: ViewGroup?): View = FrameLayout(context)
}
