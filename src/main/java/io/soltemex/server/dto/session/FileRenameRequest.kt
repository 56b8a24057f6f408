package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * 샌드박스 파일 이름 변경 요청 (샌드박스 기준 상대 경로)
 */
@Serializable
data class FileRenameRequest(
    val oldPath: String = "",
    val newPath: String = ""
)
