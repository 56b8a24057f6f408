package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 자격 증명 시험 결과 — display 는 확인된 계정 표시 이름.
 */
@Serializable
data class GenericProbeResponse(
    val ok: Boolean,
    val display: String? = null,
    val error: String? = null
)
