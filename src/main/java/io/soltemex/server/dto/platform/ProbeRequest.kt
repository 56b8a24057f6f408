package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * API 탐색(probe) 요청 — url 로 보내거나 baseUrl 과 path 로 나누어 보낸다.
 */
@Serializable
data class ProbeRequest(
    val url: String = "",
    val method: String = "GET",
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
    val timeout: Int = 10000,
    val baseUrl: String = "",
    val path: String = ""
)
