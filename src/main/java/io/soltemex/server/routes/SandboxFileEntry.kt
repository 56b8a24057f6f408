package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Sandbox 파일 목록의 한 항목. path 는 sandbox 루트(또는 "mounts/{name}") 기준 상대 경로, '/' 구분.
 * 마운트 항목은 readOnly 이고, originalPath 에 실제 경로를 담는다.
 */
@Serializable
data class SandboxFileEntry(
    val name: String,
    val path: String,
    val size: Long,
    val sizeFormatted: String = formatFileSize(size),
    val isDirectory: Boolean,
    val lastModified: String = "",
    val readOnly: Boolean = false,
    val originalPath: String? = null
)
