package io.soltemex.server.quota

/**
 * One instance is reused for every passing check; its properties are vals, so callers share it.
 */
private val ALLOWED_RESULT = LimitCheckResult(allowed = true)

/**
 * Shared LimitCheckResult returned by every check that passes.
 */
fun getAllowedResult(): LimitCheckResult =
    ALLOWED_RESULT
