package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.util.concurrent.ConcurrentHashMap

/**
 * OAuth Runtime Routes — Mount wrapper.
 *
 *   - [GoogleAuthorizeHandler]: GET /authorize
 *   - [CallbackHandler]:        GET /callback?code=&state= → token exchange.
 *   - This file:                route mount + shared PendingAuth state cleanup.
 */
internal object OAuthRoutes {

    /**
     * Shared pending OAuth state map, keyed by state.
     * Consumed in /callback (single-use state via remove).
     *
     * Thread-safety: ConcurrentHashMap — multiple in-flight OAuth sessions allowed.
     */
    internal val pendingAuths = ConcurrentHashMap<String, PendingAuth>()

    fun registerRoutes(route: Route) {
        // Both handlers share pendingAuths: /authorize creates the entry and /callback removes it.
        route.get("/authorize") { GoogleAuthorizeHandler.create(this, Unit) }
        route.get("/callback") { with(CallbackHandler) { create(Unit) } }
    }

    /**
     * TTL cleanup pass of [pendingAuths].
     * Removes PendingAuth entries older than [OAuthCallbackConfig.CALLBACK_TIMEOUT_MS].
     * Called in /callback right before the state is removed.
     */
    fun cleanup() {
        // The cutoff is in epoch milliseconds, so any state created more than CALLBACK_TIMEOUT_MS
        // ago is dropped and will fail the later lookup in /callback.
        val cutoff = System.currentTimeMillis() - OAuthCallbackConfig.CALLBACK_TIMEOUT_MS
        pendingAuths.entries.removeIf { it.value.createdAt < cutoff }
    }
}
