/*
 * Serves a per-user notification inbox over HTTP, with two list endpoints and two endpoints that
 * mark notifications read. Every route sits inside one authentication block, so each handler reads
 * a UserPrincipal and scopes every NotificationStore call to its userId. The list handlers build
 * the success/data/error JSON envelope by hand with string templates, putting the notification
 * objects and their count under data. The mark-read handlers change store state that the list
 * handlers later read back.
 */
package io.soltemex.server.routes

import io.ktor.http.ContentType
import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.principal
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.soltemex.server.background.NotificationStore
import io.soltemex.server.config.UserPrincipal

/**
 * 알림 API (NotificationRoutes)
 */
fun Route.installAuthenticated() {
    // Both providers are tried in turn and the first that succeeds authenticates the request, so a
    // JWT or an API key each grants access to all four routes.
    authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
        route("/notifications") {

            // 미읽은 알림 목록
            get {
                // The non-null assertion relies on this block having set a principal.
                val user = call.principal<UserPrincipal>()!!
                // Only this user's unread notifications are fetched.
                val unread = NotificationStore.findUnreadByUser(user.userId)
                // Backslashes are escaped before quotes, or the backslashes added for quotes would
                // be doubled. Null session and task ids become JSON null instead of a quoted
                // string. Control characters left over become \u escapes, as JSON requires.
                call.respondText(
                    """{"success":true,"data":{"notifications":[${unread.mapIndexed { i, n ->
                        val titleEsc = n.title.replace("\\", "\\\\").replace("\"", "\\\"")
                            .replace(Regex("[\\u0000-\\u001f]")) { "\\u%04x".format(it.value[0].code) }
                        val msgEsc = n.message.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                            .replace(Regex("[\\u0000-\\u001f]")) { "\\u%04x".format(it.value[0].code) }
                        val sessionJson = n.sessionId?.let { "\"$it\"" } ?: "null"
                        val taskJson = n.taskId?.let { "\"$it\"" } ?: "null"
                        """{"id":"${n.id}","type":"${n.type}","title":"$titleEsc","message":"$msgEsc","sessionId":$sessionJson,"taskId":$taskJson,"createdAt":${n.createdAt},"read":${n.read}}"""
                    }.joinToString(",")}],"count":${unread.size}},"error":null}""",
                    ContentType.Application.Json
                )
            }

            // 최근 알림 목록 (읽은 것 포함)
            get("/all") {
                val user = call.principal<UserPrincipal>()!!
                // The limit of 50 is passed to the store, and read notifications are not filtered
                // out here.
                val recent = NotificationStore.findRecentByUser(user.userId, 50)
                // Each notification is serialised with the same escaping and field layout as the
                // unread list. Count is the size of whatever list the store returned.
                call.respondText(
                    """{"success":true,"data":{"notifications":[${recent.mapIndexed { i, n ->
                        val titleEsc = n.title.replace("\\", "\\\\").replace("\"", "\\\"")
                            .replace(Regex("[\\u0000-\\u001f]")) { "\\u%04x".format(it.value[0].code) }
                        val msgEsc = n.message.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                            .replace(Regex("[\\u0000-\\u001f]")) { "\\u%04x".format(it.value[0].code) }
                        val sessionJson = n.sessionId?.let { "\"$it\"" } ?: "null"
                        val taskJson = n.taskId?.let { "\"$it\"" } ?: "null"
                        """{"id":"${n.id}","type":"${n.type}","title":"$titleEsc","message":"$msgEsc","sessionId":$sessionJson,"taskId":$taskJson,"createdAt":${n.createdAt},"read":${n.read}}"""
                    }.joinToString(",")}],"count":${recent.size}},"error":null}""",
                    ContentType.Application.Json
                )
            }

            // 단일 알림 읽음 처리
            post("/{id}/read") {
                val user = call.principal<UserPrincipal>()!!
                // The route pattern contains {id}, so this parameter is present whenever the
                // handler runs.
                val id = call.parameters["id"]!!
                // Ownership is checked by searching only this user's unread list. An id that
                // belongs to another user, or is already read, is not found.
                val owned = NotificationStore.findUnreadByUser(user.userId)
                    .any { it.id == id }
                if (owned) {
                    NotificationStore.markRead(id)
                }
                // The reply is the same whether or not anything was marked.
                call.respondText(
                    """{"success":true,"data":{"read":true},"error":null}""",
                    ContentType.Application.Json
                )
            }

            // 전체 읽음 처리
            post("/read-all") {
                val user = call.principal<UserPrincipal>()!!
                // No per-id check is made because the store call itself is scoped by userId.
                NotificationStore.markAllReadByUser(user.userId)
                call.respondText(
                    """{"success":true,"data":{"read":true},"error":null}""",
                    ContentType.Application.Json
                )
            }
        }
    }
}
