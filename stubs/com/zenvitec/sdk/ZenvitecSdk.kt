// Stand-in for the Zenvitec SDK's main object: keeps the logged-in user in memory; no server.
package com.zenvitec.sdk

object ZenvitecSdk {
    private var user: ZenvitecSdkUser? = null

    @JvmStatic
    fun isLoggedIn(): Boolean = user != null

    @JvmStatic
    fun login(user: ZenvitecSdkUser, listener: ZenvitecSdkLoginListener) {
        if (user.userId.isBlank()) {
            listener.onFailure(ZenvitecSdkLoginListener.ErrorType.INVALID_USER_ID)
            return
        }
        this.user = user
        listener.onSuccess()
    }
}
