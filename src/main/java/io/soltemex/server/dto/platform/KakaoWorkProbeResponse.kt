package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable
import io.soltemex.server.routes.KakaoWorkConvInfo

/**
 * KakaoWork 앱 키 시험 결과
 */
@Serializable
data class KakaoWorkProbeResponse(
    val ok: Boolean,
    val conversations: List<KakaoWorkConvInfo> = emptyList(),
    val error: String? = null
)
