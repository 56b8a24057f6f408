package io.soltemex.governor

import java.time.Instant

/**
 * Execution entry 단위
 *
 * @property id Entry unique ID
 * @property command Original command
 * @property type Execution type
 * @property output Execution output
 * @property exitCode Exit code, if any
 * @property success Whether the execution succeeded
 * @property timestamp Execution time
 */
data class ExecutionEntry(
    val id: String,
    val command: String,
    val type: String,
    val output: String,
    val exitCode: Int? = null,
    val success: Boolean,
    val timestamp: Instant = Instant.now()
)
