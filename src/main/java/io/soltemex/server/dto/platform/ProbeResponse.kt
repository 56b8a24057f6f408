package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * API 탐색 응답 — 인자는 위치 순서로 전달된다. 본문은 잘렸을 수 있고 size 는 받은 바이트 수.
 */
@Serializable
data class ProbeResponse(
    val statusCode: Int,
    val statusMessage: String,
    val headers: Map<String, String> = emptyMap(),
    val body: String = "",
    val durationMs: Long = 0,
    val size: Long = 0
)
