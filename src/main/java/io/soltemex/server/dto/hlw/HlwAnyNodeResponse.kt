package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * 생성된 노드 정의. branches 는 decide 노드에서만 채워진다.
 */
@Serializable
data class HlwAnyNodeResponse(
    val type: String,
    val description: String,
    val context: String? = null,
    val input: String? = null,
    val output: String? = null,
    val target: String? = null,
    val hint: String? = null,
    val branches: Map<String, String>? = null,
    val generationTimeMs: Long = 0
)
