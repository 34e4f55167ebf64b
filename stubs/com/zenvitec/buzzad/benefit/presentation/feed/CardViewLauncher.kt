// Stand-in for the feed library's CardViewLauncher: adds the feed fragment to the container view set here.
package com.zenvitec.buzzad.benefit.presentation.feed

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.zenvitec.buzzad.benefit.presentation.Launcher

class CardViewLauncher : Launcher {
    private var containerId = 0

    fun setContainerId(containerId: Int) {
        this.containerId = containerId
    }

    override fun launch(activity: FragmentActivity, fragment: Fragment) {
        activity.supportFragmentManager.beginTransaction().add(containerId, fragment).commit()
    }
}
