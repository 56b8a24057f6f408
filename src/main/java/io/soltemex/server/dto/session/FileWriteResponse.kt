package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * 샌드박스 파일 쓰기 결과 — size 는 쓴 바이트 수.
 */
@Serializable
data class FileWriteResponse(
    val path: String,
    val size: Long
)
