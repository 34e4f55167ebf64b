// Stand-in for the Zenvitec SDK's ad error: the reason an ad or entry point did not load.
package com.zenvitec.buzzbenefit

class BuzzAdError(val type: Type) : Exception(type.name) {
    enum class Type { NO_FILL }
}
