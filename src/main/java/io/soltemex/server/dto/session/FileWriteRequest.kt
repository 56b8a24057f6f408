package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * 샌드박스 파일 쓰기 요청
 */
@Serializable
data class FileWriteRequest(
    val path: String = "",
    val content: String = ""
)
