package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 프론트엔드 기준 URL 설정 요청
 */
@Serializable
data class FrontendBaseUrlRequest(
    val url: String = ""
)
