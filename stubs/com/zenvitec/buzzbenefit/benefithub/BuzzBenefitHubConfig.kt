// Stand-in for the benefit hub's config: the query params the hub opens with.
package com.zenvitec.buzzbenefit.benefithub

class BuzzBenefitHubConfig private constructor(val queryParams: Map<String, String>) {
    class Builder {
        private var queryParams: Map<String, String> = emptyMap()

        fun queryParams(queryParams: Map<String, String>) = apply { this.queryParams = queryParams }

        fun build() = BuzzBenefitHubConfig(queryParams)
    }
}
