// Stand-in data for the ad and reward services, which are not rebuilt here: the stand-ins in stubs/ serve
// their ads from stubs/ads.json, keyed by unit or placement id. An id with no entry is a no-fill.
package stubdata

import org.json.JSONObject

data class StubAd(val title: String, val description: String, val cta: String, val reward: Long)

object StubAds {
    /** The whole data file, for stand-ins that keep more than ads in it. */
    val data: JSONObject by lazy {
        JSONObject(StubAds::class.java.getResourceAsStream("/ads.json")!!.bufferedReader().use { it.readText() })
    }

    /** The ads of a unit or placement; empty for an id with no entry (a no-fill). */
    fun forId(id: String?): List<StubAd> {
        val ads = data.getJSONObject("ads").optJSONArray(id ?: return emptyList()) ?: return emptyList()
        return (0 until ads.length()).map { i ->
            val ad = ads.getJSONObject(i)
            StubAd(ad.getString("title"), ad.getString("description"), ad.getString("cta"), ad.optLong("reward"))
        }
    }
}
