package io.soltemex.sandbox

import java.nio.file.Path

/**
 * Sandbox Info
 */
data class SandboxInfo(
    val sandboxId: String,
    val path: Path,
    val userId: String,
    val sessionId: String,
    val projectId: Long? = null,
    val createdAt: Long,
    val maxDiskMB: Long = 1024,
    val maxFiles: Int = 10000
)
