package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * LLM 출처 전환 결과
 */
@Serializable
data class SwitchSourceResponse(
    val activeSource: String?,
    val switchAllowed: Boolean
)
