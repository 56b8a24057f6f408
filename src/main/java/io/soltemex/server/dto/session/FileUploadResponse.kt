package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * 세션 파일 업로드 결과
 */
@Serializable
data class FileUploadResponse(
    val relativePath: String,
    val name: String,
    val size: Long
)
