/*
 * Shows a full-screen activity hosting a BuzzAd benefit hub feed fragment, with a back button that
 * finishes it. On first creation it builds a FeedConfig that hides the navigation bar and opts in
 * only to the Pop feature. It then adds the hub fragment into a container id taken from the
 * library's own R class.
 */
package com.quavevex.tillionpanel.full

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.zenvitec.buzzad.benefit.presentation.feed.BuzzAdFeed
import com.zenvitec.buzzad.benefit.presentation.feed.FeedConfig
import com.zenvitec.buzzad.benefit.presentation.feed.config.OptInFeature
import java.util.Collections

class FeedActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feed)
        setTransparentStatusBar()
        findViewById<ImageButton>(R.id.back_button)!!.setOnClickListener {
            finish()
        }
        // After recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            val feedConfig: FeedConfig = FeedConfig.Builder("YOUR_FEED_UNIT_ID").navigationBarVisibility(false)
                .optInAndShowPopButtonHandlerClass(null)
                .optInFeatureList(Collections.singletonList(OptInFeature.Pop))
                .build()

            val benefitHubFragment = BuzzAdFeed.Builder().feedConfig(feedConfig).build().benefitHubFragment
            supportFragmentManager.beginTransaction().add(
                com.zenvitec.buzzad.benefit.presentation.feed.R.id.fragmentContainer,
                benefitHubFragment
            ).commit()
        }

    }

    private fun setTransparentStatusBar() {
        // These flags let the layout extend under the status bar while keeping the insets stable.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }
}
