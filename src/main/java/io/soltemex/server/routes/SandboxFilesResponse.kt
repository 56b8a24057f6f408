/*
 * Serializable response carrying a path, its file entries and a count.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * totalFiles is set by the constructor's caller, not derived from files.
 */
@Serializable
data class SandboxFilesResponse(
    val path: String,
    val files: List<SandboxFileEntry>,
    val totalFiles: Int
)
