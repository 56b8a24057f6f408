package io.soltemex.server.routes

import kotlinx.coroutines.sync.Mutex

/**
 * Awaits mutex.lock() and returns true.
 */
internal class MutexAcquirer(
    private val mutex: Mutex,
) {
    suspend fun runSuspend(): Boolean {
        // Suspends until the lock is held; the caller must unlock it.
        mutex.lock()
        // Never false: the result is always true.
        return true
    }
}
