package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * LLM 출처 전환 요청
 */
@Serializable
data class SwitchSourceRequest(
    val source: String? = null
)
