// Stand-in for the feed library's launcher type: places a feed fragment in a screen.
package com.zenvitec.buzzad.benefit.presentation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

interface Launcher {
    fun launch(activity: FragmentActivity, fragment: Fragment)
}
