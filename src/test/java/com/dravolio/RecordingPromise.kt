/*
 * A Promise double for tests. Every resolve and reject overload funnels into settle, so
 * settlements counts each settlement of any kind. value and code hold whatever the last settlement
 * set. For printing, a rejection's message falls back to its throwable's message, and userInfo is
 * dropped.
 */
package com.dravolio

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

/** The JS side of a call: records how the promise settled and, given a label, prints it. */
class RecordingPromise(private val label: String? = null) : Promise {
    var settlements = 0
    var value: Any? = null
    var code: String? = null

    /**
     * A resolve sets code to null and a reject sets value to null, so each settlement overwrites
     * the one before; tests assert settlements == 1 to catch a double settle.
     */
    private fun settle(value: Any?, code: String?, message: String?) {
        settlements++
        this.value = value
        this.code = code
        label?.let { println(if (code == null) "$it -> resolved $value" else "$it -> rejected $code: $message") }
    }

    override fun resolve(value: Any?) = settle(value, null, null)
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
        settle(null, code, message ?: throwable?.message)
    override fun reject(code: String?, message: String?) = reject(code, message, null, null)
    override fun reject(code: String?, throwable: Throwable?) = reject(code, null, throwable, null)
    override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
    override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
    override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
    override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) = reject(code, null, throwable, userInfo)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
    override fun reject(message: String) = reject(null, message, null, null)
}
