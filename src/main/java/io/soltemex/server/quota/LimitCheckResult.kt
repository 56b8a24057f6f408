package io.soltemex.server.quota

/**
 * Limit check result
 */
data class LimitCheckResult(
    val allowed: Boolean,
    val code: String = "",
    val message: String = "",
    val current: Int = 0,
    val limit: Int = 0
)
