package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * 메모·색상 메타데이터 수정 요청. null 이면 값을 지운다.
 */
@Serializable
data class HlwMetadataUpdateRequest(
    val note: String? = null,
    val color: String? = null
)
