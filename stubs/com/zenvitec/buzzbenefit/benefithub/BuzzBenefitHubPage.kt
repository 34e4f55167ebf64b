// Stand-in for the benefit hub's pages: each opens the hub at its page through a redirect query param.
package com.zenvitec.buzzbenefit.benefithub

enum class BuzzBenefitHubPage {
    MISSION_PACK, LUCKY_BOX, HISTORY;

    fun toRedirectQueryParams(): Map<String, String> = mapOf("redirect" to name.lowercase())
}
