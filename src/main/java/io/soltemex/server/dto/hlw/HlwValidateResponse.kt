package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * HLW 검증 결과 — 유효하면 errors 는 비어 있다.
 */
@Serializable
data class HlwValidateResponse(
    val valid: Boolean,
    val errors: List<String> = emptyList()
)
