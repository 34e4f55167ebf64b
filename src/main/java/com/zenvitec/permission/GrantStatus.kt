package com.zenvitec.permission

/**
 * The outcome of one requested permission.
 */
enum class GrantStatus {
    GRANTED,
    DENIED
}
