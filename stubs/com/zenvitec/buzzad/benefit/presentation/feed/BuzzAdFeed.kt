// Stand-in for the feed library's BuzzAdFeed and its benefit hub: a fragment listing the unit's stub ads under
// the configured header, with an opt-in button that shows the pop when the config lists OptInFeature.Pop.
package com.zenvitec.buzzad.benefit.presentation.feed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zenvitec.buzzad.benefit.pop.BuzzAdPop
import com.zenvitec.buzzad.benefit.presentation.feed.config.OptInFeature
import com.zenvitec.buzzad.benefit.presentation.feed.header.FeedHeaderViewAdapter
import stubdata.StubAds

class BuzzAdFeed private constructor(private val feedConfig: FeedConfig) {
    val benefitHubFragment: Fragment
        get() = BenefitHubFragment().apply {
            arguments = Bundle().apply { putString(BenefitHubFragment.KEY_UNIT_ID, feedConfig.unitId) }
        }

    class Builder {
        private var feedConfig: FeedConfig? = null

        fun feedConfig(feedConfig: FeedConfig) = apply { this.feedConfig = feedConfig }

        fun build(): BuzzAdFeed {
            val config = feedConfig!!
            // Kept by unit id so that a fragment restored after recreation finds its config again.
            configs[config.unitId] = config
            return BuzzAdFeed(config)
        }
    }

    internal companion object {
        val configs = mutableMapOf<String, FeedConfig>()
    }
}

class BenefitHubFragment : Fragment() {
    private var header: FeedHeaderViewAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val config = BuzzAdFeed.configs.getValue(requireArguments().getString(KEY_UNIT_ID)!!)
        val ads = StubAds.forId(config.unitId)
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        header = config.feedHeaderViewAdapterClass?.getDeclaredConstructor()?.newInstance()?.also {
            val view = it.onCreateView(context, list)
            it.onBindView(view, ads.sumOf { ad -> ad.reward }.toInt())
            list.addView(view)
        }
        if (OptInFeature.Pop in config.optInFeatureList) {
            list.addView(Button(context).apply {
                text = "Turn on Pop"
                setOnClickListener { BuzzAdPop.getInstance().showPop(context) }
            })
        }
        if (ads.isEmpty()) list.addView(TextView(context).apply { text = "No ads right now" })
        ads.forEach { list.addView(TextView(context).apply { text = "${it.title}\n${it.description}\n${it.cta} +${it.reward}" }) }
        return ScrollView(context).apply { addView(list) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        header?.onDestroyView()
        header = null
    }

    companion object {
        const val KEY_UNIT_ID = "unitId"
    }
}
