package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * 어시스턴트 응답 — action 은 message, create_node, update_node, delete_node, connect_nodes 중 하나.
 */
@Serializable
data class HlwAssistantResponse(
    val action: String,
    val message: String,
    val nodeData: JsonElement? = null,
    val targetNodeId: String? = null,
    val processingTimeMs: Long = 0
)
