// Stand-in for the pop library's SidePosition: the screen side and height ratio where the pop icon starts.
package com.zenvitec.buzzad.benefit.pop.popicon

data class SidePosition(val side: Side, val verticalPositionRatio: Float) {
    enum class Side {
        LEFT,
        RIGHT,
    }
}
