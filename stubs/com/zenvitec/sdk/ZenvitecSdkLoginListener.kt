// Stand-in for the Zenvitec SDK's login callback.
package com.zenvitec.sdk

interface ZenvitecSdkLoginListener {
    fun onSuccess()
    fun onFailure(errorType: ErrorType)

    enum class ErrorType { INVALID_USER_ID }
}
