/*
 * Updates one of the caller's sandbox mounts. It checks that the platform store is registered,
 * parses the mount id from the path, reads the update body, and, when a new source path is sent,
 * requires it to be an existing directory. The store is written only if the id is among the
 * caller's own mounts. Each failed check responds and returns before any write.
 */
package io.soltemex.server.routes

import io.soltemex.server.routes.FileBrowseRoutes.syncMounts
import io.soltemex.server.routes.FileBrowseRoutes.isKoreanRequest
import io.soltemex.server.dto.platform.MountUpdateRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.soltemex.platform.store.PlatformStore
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import java.nio.file.Files
import java.nio.file.Path

/**
 * 마운트 수정
 */
object MountUpdateHandler {

    suspend fun handle(call: ApplicationCall) {
        val platformStore: PlatformStore? = ServiceRegistry.platformStore
        if (platformStore == null) {
            val isKo = isKoreanRequest(call)
            call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(ApiError(
                code = "NOT_READY",
                message = if (isKo) "서버 초기화 중입니다" else "Server is initializing"
            )))
            return
        }

        // The route must be authenticated with a UserPrincipal, since !! throws when none is
        // present.
        val principal = call.principal<UserPrincipal>()!!
        // A missing or non-numeric id such as "abc" becomes null and gets a 400 INVALID_ID
        // response.
        val mountId = call.parameters["id"]?.toLongOrNull()
        if (mountId == null) {
            call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError(
                code = "INVALID_ID",
                message = "Invalid mount ID"
            )))
            return
        }

        val request = call.receive<MountUpdateRequest>()

        // sourcePath 검증 (제공된 경우에만)
        if (request.sourcePath != null) {
            val path = Path.of(request.sourcePath)
            // A path that exists but names a regular file also fails here, so only directories can
            // become a mount source.
            if (!Files.exists(path) || !Files.isDirectory(path)) {
                val isKo = isKoreanRequest(call)
                call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError(
                    code = "PATH_NOT_FOUND",
                    message = if (isKo) "경로가 존재하지 않거나 디렉토리가 아닙니다" else "Path does not exist or is not a directory"
                )))
                return
            }
        }

        // 다른 사용자의 마운트는 없는 것과 같이 404 — 목록과 같이 호출자의 마운트만 대상.
        val updated = platformStore.listSandboxMounts(principal.userId.toLong()).any { it.id == mountId } &&
            platformStore.updateMount(
            mountId,
            request.label,
            request.sourcePath,
            request.isActive
        )

        // False both when the id is not in the caller's list (the && skips updateMount) and when
        // updateMount returns false; both give the same 404.
        if (updated) {
            // Sync runs only after a successful write, so the caller's mounts reflect the new
            // label, path or active flag.
            syncMounts(platformStore, principal)
            call.respond(ApiResponse.success(mapOf("updated" to true)))
        } else {
            val isKo = isKoreanRequest(call)
            call.respond(HttpStatusCode.NotFound, ApiResponse.error(ApiError(
                code = "NOT_FOUND",
                message = if (isKo) "마운트를 찾을 수 없습니다" else "Mount not found"
            )))
        }
    }
}
