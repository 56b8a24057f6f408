package io.soltemex.governor

/**
 * Governor 의 API route hint 1개.
 */
data class RouteHint(val type: String, val detail: String)
