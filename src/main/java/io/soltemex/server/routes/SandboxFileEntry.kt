package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Sandbox 파일 목록의 한 항목. path 는 sandbox 루트(또는 "mounts/{name}") 기준 상대 경로, '/' 구분.
 */
@Serializable
data class SandboxFileEntry(
    val name: String,
    val path: String,
    val size: Long,
    val sizeFormatted: String,
    val isDirectory: Boolean,
    val lastModified: String
)
