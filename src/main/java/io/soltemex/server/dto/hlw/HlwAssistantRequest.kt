package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * 워크플로우 편집 어시스턴트 요청 — workflow 는 현재 편집 중인 HLW JSON.
 */
@Serializable
data class HlwAssistantRequest(
    val message: String,
    val workflow: String = "",
    val selectedNodeId: String? = null,
    val history: List<ChatMessage> = emptyList()
)
