package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 샌드박스 마운트 수정 요청 — null 이면 바꾸지 않는다.
 */
@Serializable
data class MountUpdateRequest(
    val label: String? = null,
    val sourcePath: String? = null,
    val isActive: Boolean? = null
)
