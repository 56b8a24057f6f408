package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * 샌드박스 파일·디렉토리 생성 요청
 */
@Serializable
data class FileCreateRequest(
    val path: String = "",
    val content: String? = null,
    val isDirectory: Boolean = false
)
