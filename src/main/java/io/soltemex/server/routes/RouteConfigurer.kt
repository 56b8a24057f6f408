/*
 * Registers sandbox mount routes on a caller-supplied Route. Listing, creating and updating are
 * delegated to other handlers, while deletion runs inline. Deletion checks in turn that the
 * platform store exists, that the id parses and that the caller owns the mount, answering 503, 400
 * or 404 otherwise, then calls syncMounts and reports success.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.server.auth.authentication
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * Mount CRUD routes for sandbox directory management
 *
 * GET             — list mounts
 * POST            — create a mount
 * PUT  /{id}      — update a mount
 * DELETE /{id}    — remove a mounted directory
 */
object RouteConfigurer {

    /**
     * Paths are relative to route, so each id is the segment right after route's own prefix.
     */
    fun configure(route: Route) {
        route.get(listSandboxMounts)
        route.post { FileBrowseMountHandler().handleMount(call) }
        route.put("/{id}") { MountUpdateHandler.handle(call) }
        route.delete("/{id}") {
            val mountStore = ServiceRegistry.platformStore
            if (mountStore == null) {
                call.response.status(HttpStatusCode.ServiceUnavailable)
                call.respond(ApiResponse.error(ApiError("NOT_READY",
                    if (FileBrowseRoutes.isKoreanRequest(call)) "서버 초기화 중입니다" else "Server is initializing")))
                return@delete
            }
            // Needs authentication with a UserPrincipal on this route, or the assertion throws.
            val principal = call.authentication.principal<UserPrincipal>()!!
            // A non-numeric id such as "abc" becomes null and gets a 400 instead of an exception.
            val mountId = call.parameters["id"]?.toLongOrNull()
            if (mountId == null) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(ApiResponse.error(ApiError("INVALID_ID", "Invalid mount ID")))
                return@delete
            }

            // 다른 사용자의 마운트는 없는 것과 같이 404 — 목록과 같이 호출자의 마운트만 대상.
            val deleted = mountStore.listSandboxMounts(principal.userId.toLong()).any { it.id == mountId } &&
                mountStore.deleteSandboxMount(mountId)
            // If the caller owns mounts 3 and 7 and asks for 5, any() is false, && skips
            // deleteSandboxMount, and the reply is 404.
            if (!deleted) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(ApiResponse.error(ApiError("NOT_FOUND",
                    if (FileBrowseRoutes.isKoreanRequest(call)) "마운트를 찾을 수 없습니다" else "Mount not found")))
                return@delete
            }

            // Reached only after a successful delete.
            FileBrowseRoutes.syncMounts(mountStore, principal)
            call.respond(ApiResponse.success(mapOf("deleted" to true)))
        }
    }
}
