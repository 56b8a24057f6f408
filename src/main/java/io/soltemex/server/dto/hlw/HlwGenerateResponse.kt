package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * 생성된 HLW JSON
 */
@Serializable
data class HlwGenerateResponse(
    val hlwJson: String
)
