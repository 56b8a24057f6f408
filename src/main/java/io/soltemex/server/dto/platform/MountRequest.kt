package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 샌드박스 마운트 생성 요청
 */
@Serializable
data class MountRequest(
    val sourcePath: String = "",
    val label: String? = null
)
