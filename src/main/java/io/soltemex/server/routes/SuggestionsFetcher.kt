/*
 * Fetches follow-up suggestions for a session and, if there are any, stores them joined by "|"
 * under the "suggestions" key of the session's context metadata.
 */
package io.soltemex.server.routes

import io.soltemex.server.registry.ServiceRegistry
import kotlinx.coroutines.CoroutineScope

/**
 * Awaits the follow-up suggestions for a session, then caches them in the session.
 */
internal class SuggestionsFetcher(
    private val sessionId: String,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // Any exception is printed and swallowed, so a failure never reaches the caller.
        try {
            val suggestions = ChatStreamRoutes.suggestFollowUps(sessionId)
            if (suggestions.isNotEmpty()) {
                ServiceRegistry.sessionManager?.findSession(sessionId)
                    ?.context?.metadata?.put("suggestions", suggestions.joinToString("|"))
                println("[SUGGESTIONS] Generated ${suggestions.size} for $sessionId (cached)")
            }
        } catch (e: Exception) {
            println("[SUGGESTIONS] Failed: ${e.message}")
        }
    }
}
