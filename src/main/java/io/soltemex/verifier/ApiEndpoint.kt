package io.soltemex.verifier

/**
 * 알려진 API 엔드포인트 1개 (HTTP method + path).
 */
data class ApiEndpoint(
    val method: String,
    val path: String,
    val description: String? = null
)
