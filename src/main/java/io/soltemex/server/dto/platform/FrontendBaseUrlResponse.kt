package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 프론트엔드 기준 URL
 */
@Serializable
data class FrontendBaseUrlResponse(
    val url: String?
)
