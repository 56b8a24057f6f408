package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * 단일 노드 테스트 결과 — status 는 "ok" 또는 "fail".
 */
@Serializable
data class HlwNodeTestResponse(
    val status: String,
    val output: JsonElement? = null,
    val branchTaken: String? = null,
    val error: String? = null,
    val elapsedMs: Long = 0
)
