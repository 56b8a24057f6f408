/*
 * Keeps an SSE connection alive by writing a comment frame every five seconds, holding the mutex,
 * until the scope ends or a write fails.
 */
package io.soltemex.server.routes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.Writer

/**
 * ═══════════════════════════════════════════════════════════════
 * SSE 하트비트 전송 (5초 간격)
 * ═══════════════════════════════════════════════════════════════
 */
internal class HeartbeatJob(
    private val mutex: Mutex,
    private val job: Job,
    private val writer: Writer,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        while (scope.isActive) {
            // The delay comes first, so the first heartbeat goes out five seconds after start.
            delay(5000)
            try {
                mutex.withLock {
                    // A line starting with a colon is an SSE comment, which clients ignore.
                    writer.write(": heartbeat\n\n")
                    writer.flush()
                }
            } catch (_: Exception) {
                // 쓰기 실패 → Job 취소
                job.cancel()
                return
            }
        }
    }
}
