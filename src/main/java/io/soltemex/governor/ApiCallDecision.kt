package io.soltemex.governor

/**
 * API 호출 결정 (method, url, headers, body).
 */
data class ApiCallDecision(
    val method: String,                         // "GET", "POST", ...
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null
)
