package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * 자연어 한 줄로 노드 하나를 생성하는 요청.
 */
@Serializable
data class HlwAnyNodeRequest(
    val prompt: String,
    val workflowContext: String? = null
)
