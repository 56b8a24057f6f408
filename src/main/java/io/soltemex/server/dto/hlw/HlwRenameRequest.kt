package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * 워크플로우 이름 변경 요청
 */
@Serializable
data class HlwRenameRequest(
    val name: String
)
