package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * 샌드박스 파일 읽기 결과
 */
@Serializable
data class FileReadResponse(
    val content: String,
    val path: String,
    val size: Long
)
