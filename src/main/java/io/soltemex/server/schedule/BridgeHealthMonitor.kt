package io.soltemex.server.schedule

import io.soltemex.platform.crypto.MetaStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.CancellationException

/**
 * Bridge Health Monitor
 *
 * Periodically polls Bridge Health API and auto-syncs active flag.
 *
 * Flow:
 *   1. Poll — check Bridge Health API (3s timeout)
 *   2. Compare reachability with config.active
 *   3. If changed → update config.active (auto-sync)
 */
class BridgeHealthMonitor(
    private val configStore: MetaStore,
    private val pollIntervalSeconds: Long = 30
) {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var pollJob: Job? = null

    private val httpClient: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(3))
        .build()

    /**
     * Start periodic Bridge polling.
     */
    fun start() {
        pollJob = scope.launch {
            println("[BRIDGE-HEALTH] Started (poll interval: ${pollIntervalSeconds}s)")
            while (isActive) {
                try {
                    syncActiveState()
                } catch (e: CancellationException) {
                    // Rethrow cancellation so stop() ends the loop instead of it being logged as a
                    // poll error.
                    throw e
                } catch (e: Exception) {
                    println("[BRIDGE-HEALTH] Poll error: ${e.message}")
                }
                // The delay starts after the poll finishes, so with 30s and a 3s timeout, polls
                // start every 30 to about 36 seconds.
                delay(pollIntervalSeconds * 1000)
            }
        }
    }

    /**
     * Stop polling.
     */
    fun stop() {
        pollJob?.cancel()
        println("[BRIDGE-HEALTH] Stopped")
    }

    // ================================================================
    // Internal
    // ================================================================

    /**
     * Poll Bridge Health API → auto-sync config.active if changed.
     * When the state is unchanged and the Bridge is reachable, the connected state is set again.
     */
    private fun syncActiveState() {
        // With no stored config the poll does nothing.
        val config = configStore.loadBridgeConfig() ?: return
        val isReachable = isHealthy(config.url)
        if (isReachable != config.active) {
            configStore.setBridgeConnected(isReachable)
            println("[BRIDGE-HEALTH] ${if (isReachable) "✅" else "❌"} url=${config.url} active=$isReachable")
        } else if (isReachable) {
            // Every poll that finds the Bridge reachable writes connected=true again; an
            // unreachable Bridge already inactive writes nothing.
            configStore.setBridgeConnected(true)
        }
    }

    /**
     * Check if Bridge Health API is reachable.
     * Timeout: 3 seconds.
     */
    private fun isHealthy(Url: String): Boolean {
        return try {
            val request = HttpRequest.newBuilder()
                .uri(URI.create("${Url.trimEnd('/')}/v1/health"))
                .timeout(Duration.ofSeconds(3))
                .GET()
                .build()

            val response = httpClient.send(request, HttpResponse.BodyHandlers.discarding())
            // Only 2xx counts as healthy.
            response.statusCode() in 200..299
        } catch (e: Exception) {
            // Any failure, including a malformed URL, refused connection or timeout, counts as
            // unreachable.
            false
        }
    }
}
