/*
 * Runs every command concurrently on the IO dispatcher through the governor, all sharing one
 * record, and returns one string per command.
 */
package io.soltemex.governor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Runs shell commands in parallel using coroutines.
 */

internal suspend fun CoroutineScope.runAll(
    commands: List<String>,
    governor: ConversationalGovernor,
    record: ExecutionRecord
): List<String> {
    // The index tags each result so output traces back to its command.
    val deferred = commands.mapIndexed { index, command ->
        async(Dispatchers.IO) {
            runCommand(governor, command, record, index)
        }
    }
    // awaitAll keeps input order, so result i belongs to command i.
    return deferred.awaitAll()
}

private suspend fun runCommand(
    governor: ConversationalGovernor,
    command: String,
    record: ExecutionRecord,
    index: Int
): String {
    // A thrown exception becomes an error string, so one failing command doesn't fail the batch.
    return try {
        val result = governor.executeShellCommand(command, record)
        "[$index] exit=${result.exitCode}\n${result.output}"
    } catch (e: Exception) {
        "[$index] ERROR: ${e.message}"
    }
}
