package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 사용자가 키를 등록한 LLM 제공자
 */
@Serializable
data class ConnectedProvider(
    val provider: String,
    val governorModel: String? = null
)
