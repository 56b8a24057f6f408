package io.soltemex.server.routes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Collects stdout/stderr of a [Process] on the IO dispatcher, cutting each stream
 * that is longer than [limit] characters down to [limit] and adding a truncation marker.
 *
 * Stdout and stderr are read concurrently, then the exit code is awaited.
 *
 * Returns a [Triple] of (stdout, stderr, exitCode).
 */
internal class AsyncProcessOutputCollector(
    private val process: Process,
    private val limit: Int
) {
    /**
     * The blocking reads are acceptable because withContext moves them onto Dispatchers.IO.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun runSuspend(): Triple<String, String, Int> =
        withContext(Dispatchers.IO) {
            // With limit 10, a 25-character stream keeps its first 10 characters plus the marker;
            // exactly 10 stays untouched.
            val stderrText = async { process.errorStream.bufferedReader().readText() }
            val stdout = process.inputStream.bufferedReader()
                .readText()
                .let { if (it.length > limit) it.take(limit) + "\n[...truncated]" else it }
            val stderr = stderrText.await()
                .let { if (it.length > limit) it.take(limit) + "\n[...truncated]" else it }
            // Runs only after both streams reach end of input.
            val exit = process.waitFor()
            Triple(stdout, stderr, exit)
        }
}
