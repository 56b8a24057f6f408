/*
 * Serves an authenticated GET that returns a session's most recent conversation messages with
 * secret-looking values masked. The caller must own the session. Messages come from loadHistory
 * when it returns entries, and otherwise from the session's in-memory history, trimmed to the last
 * count items. Secrets are gathered from the session's SSH password and from patterns inside those
 * same messages. Every occurrence of each secret in each returned message is then replaced with
 * ConversationalGovernor.maskSecret.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.soltemex.governor.ConversationMessage
import io.soltemex.governor.ConversationalGovernor
import io.soltemex.governor.MessageRole
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.session.HistoryMessageDto
import io.soltemex.server.dto.session.HistoryResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * 세션의 대화 히스토리 조회
 */
fun Route.historyRoute() {
    authenticate("auth-jwt") {
        get("/sessions/{id}/history") {
            // The non-null assertion throws a NullPointerException if no UserPrincipal is attached
            // to the call.
            val principal = call.principal<UserPrincipal>()!!
            val id = call.parameters["id"] ?: throw IllegalArgumentException("Session ID required")

            // Ownership is checked before the session is loaded, so a non-owner gets 403 and never
            // reaches the lookup.
            if (!ServiceRegistry.sessionManager.isOwnedBy(principal.userId, id)) {
                call.respond(HttpStatusCode.Forbidden, ApiResponse.error<Unit>(ApiError("FORBIDDEN", "Not session owner")))
                return@get
            }

            val session = ServiceRegistry.sessionManager.findSession(id)
                ?: throw NoSuchElementException("Session not found: $id")

            // A missing or non-integer count falls back to 100, so "?count=abc" yields 100. A
            // negative value makes takeLast throw IllegalArgumentException.
            val count = call.request.queryParameters["count"]?.toIntOrNull() ?: 100

            // ═══════════════════════════════════════════════════════════
            // persistentConversationLog 우선, fallback → in-memory context
            // ═══════════════════════════════════════════════════════════
            val convLog = ServiceRegistry.sessionManager
            val messages = if (convLog != null) {
                val persistedEntries = convLog.loadHistory(id)
                if (persistedEntries.isNotEmpty()) {
                    // MessageRole.valueOf throws IllegalArgumentException if a stored role string
                    // does not exactly match a constant name.
                    persistedEntries.takeLast(count).map { entry ->
                        ConversationMessage(
                            role = MessageRole.valueOf(entry.role),
                            content = entry.content,
                            timestamp = entry.timestamp
                        )
                    }
                } else {
                    // An empty persisted history falls back to the in-memory history.
                    session.history.takeLast(count)
                }
            } else {
                session.history.takeLast(count)
            }

            // 세션의 secrets 수집 — SSH 비밀번호 + sudo 패턴 추출
            val allSecrets = mutableSetOf<String>()

            // 1) 세션에 등록된 SSH 비밀번호
            session.state.sshEnvironment["password"]?.takeIf { it.length >= 3 }?.let { allSecrets.add(it) }

            // 2) 히스토리 메시지에서 sudo 명령 패턴 추출
            for (msg in messages) {
                // The lowercase keyword check is a cheap pre-filter, so the regex only runs on
                // messages that mention one of the keywords.
                val lower = msg.content.lowercase()
                if ("password" in lower || "token" in lower || "secret" in lower) {
                    // The regex takes the word after the keyword, and the trim below drops
                    // trailing punctuation. For example, "Password hunter2." captures "hunter2.",
                    // which is stored as "hunter2".
                    val sudoPwdPattern = Regex("""(?:password|token|secret)\s+(\S+)""", RegexOption.IGNORE_CASE)
                    for (match in sudoPwdPattern.findAll(msg.content)) {
                        val secret = match.groupValues[1].trimEnd('.', ',', '!', '?')
                        if (secret.length >= 3) allSecrets.add(secret)
                    }
                }
                // This pattern is case-sensitive and catches piped sudo input. For example, "echo
                // 'abc123' | sudo -S ls" collects "abc123".
                val echoPipePattern = Regex("""echo\s+'([^']+)'\s*\|\s*sudo""")
                for (match in echoPipePattern.findAll(msg.content)) {
                    val secret = match.groupValues[1]
                    if (secret.length >= 3) allSecrets.add(secret)
                }
            }

            // allSecrets 기반 마스킹
            fun maskSecrets(text: String): String {
                if (allSecrets.isEmpty()) return text
                var masked = text
                for (secret in allSecrets) {
                    // Each secret is masked in every message, not only in the message where it was
                    // found.
                    masked = masked.replace(secret, ConversationalGovernor.maskSecret(secret))
                }
                return masked
            }

            // totalCount is the size of the in-memory history, not the number of messages returned
            // or persisted.
            call.respond(ApiResponse.success(HistoryResponse(
                messages = messages.map { msg ->
                    HistoryMessageDto(
                        role = msg.role.name,
                        content = maskSecrets(msg.content),
                        timestamp = msg.timestamp
                    )
                },
                totalCount = session.history.size
            )))
        }
    }
}
