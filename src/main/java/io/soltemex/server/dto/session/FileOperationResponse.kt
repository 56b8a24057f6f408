package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * 세션 샌드박스 파일 작업 결과 — 인자는 위치 순서로도 전달된다.
 */
@Serializable
data class FileOperationResponse(
    val path: String,
    val success: Boolean
)
