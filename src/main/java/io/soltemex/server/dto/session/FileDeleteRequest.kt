package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * 샌드박스 파일 삭제 요청
 */
@Serializable
data class FileDeleteRequest(
    val path: String = ""
)
