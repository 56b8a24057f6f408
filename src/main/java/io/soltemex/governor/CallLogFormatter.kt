package io.soltemex.governor

/**
 * Formats an ApiCallDecision as its method and full URL.
 */

internal object CallLogFormatter {

    /**
     * Keeps the full URL, including host and query.
     */
    fun format(call: ApiCallDecision): String =
        "${call.method} ${call.url}"
}
