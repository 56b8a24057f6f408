/*
 * Wires the server's HTTP API onto a Ktor route tree. Register and login are open, and every other
 * endpoint sits behind an authenticate block that accepts either the "auth-jwt" or the
 * "auth-apikey" provider. Most endpoints hand off to handler classes or nested route
 * configurators. The project memory PUT is written inline: it resolves the store and ids, checks
 * membership, then writes and reads back.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.MemoryUpdateRequest

object ApiRoutes {

    fun configure(route: Route) {
        // 공개 엔드포인트 — 인증 없이 접근 가능
        route.post("/register") { RegisterHandler.create(this, it) }
        route.post("/login") { LoginHandler.create(this, it) }

        // With FirstSuccessful, a request gets through when either named provider authenticates
        // it, so JWT and API-key callers share these routes.
        route.authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {

            // ── User ──
            get("/me") { GetUserHandler().create(this) }
            patch("/me") { UpdateProfileHandler().create(this) }
            post("/me/password") { with(ChangePasswordHandler()) { create(it) } }

            // ── Projects (nested) ──
            route("/projects") {
                ProjectsRoutes.configure(this)
            }

            // ── API Keys (standalone) ──
            delete("/api-keys/{keyId}") { with(RevokeKeyRoute()) { create(it) } }

            // ── Memory (standalone) ──
            // User Memory
            route("/users/{userId}/memory") {
                MemoryRoutesConfig(this)
            }

            // Project Memory
            route("/projects/{projectId}/memory") {
                get { GetMemoryHandler().handle(this, it) }
                put {
                    // Each helper yields null when its value is unavailable, and the handler then
                    // returns without writing anything further itself.
                    val store = RouteHelpers.getStore(this) ?: return@put
                    val projectId = RouteHelpers.getProjectId(this) ?: return@put
                    val userId = RouteHelpers.getUserId(this) ?: return@put

                    // 프로젝트 멤버만 메모리 수정 가능
                    if (!store.hasProjectMember(projectId, userId)) {
                        call.response.status(HttpStatusCode.Forbidden)
                        call.respond(ApiResponse.error<Unit>(ApiError("NOT_MEMBER", "Not a member")))
                        return@put
                    }

                    val req = call.receive<MemoryUpdateRequest>()
                    // The write is keyed by both userId and projectId, so the stored memory
                    // belongs to this user within this project.
                    store.updateUserMemory(userId, projectId, req.content)

                    val memory = store.findUserMemory(userId, projectId)
                    // If the read-back finds nothing, the response echoes the submitted content as
                    // a single-key map instead.
                    call.respond(ApiResponse.success(memory ?: mapOf("content" to req.content)))
                }
            }
        }
    }
}
