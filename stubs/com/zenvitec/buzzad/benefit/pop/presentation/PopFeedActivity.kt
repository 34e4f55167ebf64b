// Stand-in for the pop library's feed screen: the PopConfig's utility view above its feed, which the config's
// launcher places in the feedContainer view.
package com.zenvitec.buzzad.benefit.pop.presentation

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.zenvitec.buzzad.benefit.pop.BuzzAdPop
import com.zenvitec.buzzad.benefit.pop.R
import com.zenvitec.buzzad.benefit.presentation.feed.BuzzAdFeed

class PopFeedActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val popConfig = BuzzAdPop.getInstance().popConfig
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val utility = popConfig.popUtilityLayoutHandlerClass.getConstructor(Context::class.java).newInstance(this)
        root.addView(utility.onCreateView(root))
        root.addView(FrameLayout(this).apply { id = R.id.feedContainer })
        setContentView(root)
        if (savedInstanceState == null) {
            popConfig.launcher.launch(this, BuzzAdFeed.Builder().feedConfig(popConfig.feedConfig).build().benefitHubFragment)
        }
    }

    companion object {
        const val KEY_POP_ID = "popId"
    }
}
