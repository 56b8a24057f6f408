package io.soltemex.governor

/**
 * Generates a short summary of an API call: its method and the path after "/api".
 */

internal object CallSummary {

    fun summarize(call: ApiCallDecision): String =
        "${call.method} ${call.url.substringAfterLast("/api")}"
}
