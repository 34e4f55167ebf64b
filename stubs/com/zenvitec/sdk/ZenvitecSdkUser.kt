// Stand-in for the Zenvitec SDK's user: the id, gender and birth year handed to login.
package com.zenvitec.sdk

class ZenvitecSdkUser @JvmOverloads constructor(
    val userId: String,
    val gender: Gender? = null,
    val birthYear: Int? = null
) {
    enum class Gender { MALE, FEMALE }
}
