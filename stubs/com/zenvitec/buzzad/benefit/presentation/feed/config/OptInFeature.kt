// Stand-in for the feed library's OptInFeature: features a feed offers to opt in to.
package com.zenvitec.buzzad.benefit.presentation.feed.config

enum class OptInFeature {
    Pop
}
