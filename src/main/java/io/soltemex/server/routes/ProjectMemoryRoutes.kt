/*
 * Serves create, read, search, update and delete endpoints for memories kept under a project, at
 * /projects/{projectId}/memories. Every handler first resolves membership through
 * requireProjectMember. It then takes the store from ServiceRegistry, answering 503 when it is
 * absent, and parses the caller's numeric user id before touching data. List and search pass both
 * the project id and the caller's id to the store, and writes also require the OWNER role. Results
 * are wrapped in ApiResponse, and ProjectMemory objects are mapped to ProjectMemoryDto through
 * toDto.
 */
package io.soltemex.server.routes

import io.soltemex.server.dto.platform.CreateMemoryRequest
import io.soltemex.server.dto.platform.UpdateMemoryRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.soltemex.platform.model.MemberRole
import io.soltemex.platform.model.MemoryType
import io.soltemex.platform.model.ProjectMemory
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * Project Memory CRUD API
 *
 * - 프로젝트 멤버 접근: 읽기=MEMBER+, 쓰기=OWNER only
 */
object ProjectMemoryRoutes {

fun Route.registerRoutes() {

    route("/projects/{projectId}/memories") {

        // --- 목록 ---
        get {
            // A null result ends the handler at once. Membership is checked before the store, so
            // an unavailable store never hides an access failure.
            val access = requireProjectMember() ?: return@get
            val store = ServiceRegistry.platformStore
            if (store == null) {
                call.response.status(HttpStatusCode.ServiceUnavailable)
                call.respond(errorResponse("UNAVAILABLE", "Platform store not available"))
                return@get
            }

            // The principal holds the user id as a string. "42" becomes 42L for the store call,
            // while a non-numeric value such as "abc" yields null and a 400.
            val userId = access.principal.userId.toLongOrNull()
            if (userId == null) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(errorResponse("INVALID_USER", "Invalid user"))
                return@get
            }
            val memories = store.listProjectMemories(access.projectId, userId)
            call.respond(ApiResponse.success(memories.map { it.toDto() }))
        }

        // --- 검색 ---
        get("/search") {
            val access = requireProjectMember() ?: return@get
            val store = ServiceRegistry.platformStore
            if (store == null) {
                call.response.status(HttpStatusCode.ServiceUnavailable)
                call.respond(errorResponse("UNAVAILABLE", "Platform store not available"))
                return@get
            }

            val userId = access.principal.userId.toLongOrNull()
            if (userId == null) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(errorResponse("INVALID_USER", "Invalid user"))
                return@get
            }
            // Only a missing q is rejected; a present but empty q ("?q=") reaches the store
            // unchanged.
            val query = call.request.queryParameters["q"]
            if (query == null) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(errorResponse("MISSING_QUERY", "Query parameter 'q' required"))
                return@get
            }
            val results = store.searchProjectMemories(access.projectId, userId, query)
            call.respond(ApiResponse.success(results.map { it.toDto() }))
        }

        // --- 단건 조회 ---
        get("/{id}") {
            val access = requireProjectMember() ?: return@get
            val store = ServiceRegistry.platformStore
            if (store == null) {
                call.response.status(HttpStatusCode.ServiceUnavailable)
                call.respond(errorResponse("UNAVAILABLE", "Platform store not available"))
                return@get
            }

            // The id segment must parse as a Long. "7" passes, while "7a" or a value beyond Long
            // range gives null and a 400.
            val id = call.parameters["id"]?.toLongOrNull()
            if (id == null) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(errorResponse("INVALID_ID", "Memory ID must be a number"))
                return@get
            }
            val memory = store.findProjectMemory(id)
            // A memory that exists but belongs to another project gets the same 404 as a missing
            // one, so existence is not disclosed across projects.
            if (memory == null || memory.projectId != access.projectId) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(errorResponse("NOT_FOUND", "Memory not found"))
                return@get
            }
            // Within the right project, another user's memory gets 403 here, whereas the update
            // and delete handlers fold this case into 404.
            val accessUserId = access.principal.userId.toLongOrNull()
            if (accessUserId == null || memory.userId != accessUserId) {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(errorResponse("FORBIDDEN", "Not your memory"))
                return@get
            }
            call.respond(ApiResponse.success(memory.toDto()))
        }

        // --- 생성 (OWNER) ---
        post {
            // Owner handlers pass requireOwner = true and then test the returned role again with
            // isOwner, so any non-OWNER role reaching this point still gets 403 OWNER_ONLY.
            val access = requireProjectMember(requireOwner = true) ?: return@post

            if (!isOwner(access.projectRole)) {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(errorResponse("OWNER_ONLY", "Only project owner can create memories"))
                return@post
            }

            val store = ServiceRegistry.platformStore
            if (store == null) {
                call.response.status(HttpStatusCode.ServiceUnavailable)
                call.respond(errorResponse("UNAVAILABLE", "Platform store not available"))
                return@post
            }
            val userId = access.principal.userId.toLongOrNull()
            if (userId == null) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(errorResponse("INVALID_USER", "Invalid user"))
                return@post
            }
            // The body is parsed only after the role, store and user checks pass, so a rejected
            // request never has its body read.
            val req = call.receive<CreateMemoryRequest>()

            // The type is matched case-insensitively against MemoryType names. "context" becomes
            // CONTEXT, while an unknown value such as "foo" makes valueOf throw and falls back to
            // CONTEXT instead of failing the request.
            val memoryType = try {
                MemoryType.valueOf(req.type.uppercase())
            } catch (e: Exception) {
                MemoryType.CONTEXT
            }

            // The reply uses the object saveProjectMemory returns rather than the one passed in,
            // so values the store sets appear in the response. Absent keywords are stored as an
            // empty string.
            val saved = store.saveProjectMemory(
                ProjectMemory(
                    id = 0,
                    userId = userId,
                    projectId = access.projectId,
                    type = memoryType,
                    title = req.title,
                    content = req.content,
                    keywords = req.keywords ?: ""
                )
            )
            // Created is set before respond so the success body goes out with 201 instead of the
            // default 200.
            call.response.status(HttpStatusCode.Created)
            call.respond(ApiResponse.success(saved.toDto()))
        }

        // --- 수정 (OWNER) ---
        put("/{id}") {
            val access = requireProjectMember(requireOwner = true) ?: return@put

            if (!isOwner(access.projectRole)) {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(errorResponse("OWNER_ONLY", "Only project owner can update memories"))
                return@put
            }

            val store = ServiceRegistry.platformStore
            if (store == null) {
                call.response.status(HttpStatusCode.ServiceUnavailable)
                call.respond(errorResponse("UNAVAILABLE", "Platform store not available"))
                return@put
            }

            val id = call.parameters["id"]?.toLongOrNull()
            if (id == null) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(errorResponse("INVALID_ID", "Memory ID must be a number"))
                return@put
            }
            val memory = store.findProjectMemory(id)
            val accessUserId = access.principal.userId.toLongOrNull()
            // A single combined check answers 404 for four cases: a missing memory, a different
            // project, an unparsable caller id, or another user's memory.
            if (memory == null || memory.projectId != access.projectId || accessUserId == null || memory.userId != accessUserId) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(errorResponse("NOT_FOUND", "Memory not found"))
                return@put
            }

            // Keywords are passed through as received, without the empty-string default that
            // create applies.
            val req = call.receive<UpdateMemoryRequest>()
            store.updateProjectMemory(id, req.title, req.content, req.keywords)
            // The memory is read again after the update so the reply shows the stored values. If
            // that read finds nothing, the success body carries null data.
            val updated = store.findProjectMemory(id)
            call.respond(ApiResponse.success(updated?.toDto()))
        }

        // --- 삭제 (OWNER) ---
        delete("/{id}") {
            val access = requireProjectMember(requireOwner = true) ?: return@delete

            if (!isOwner(access.projectRole)) {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(errorResponse("OWNER_ONLY", "Only project owner can delete memories"))
                return@delete
            }

            val store = ServiceRegistry.platformStore
            if (store == null) {
                call.response.status(HttpStatusCode.ServiceUnavailable)
                call.respond(errorResponse("UNAVAILABLE", "Platform store not available"))
                return@delete
            }

            val id = call.parameters["id"]?.toLongOrNull()
            if (id == null) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(errorResponse("INVALID_ID", "Memory ID must be a number"))
                return@delete
            }
            val memory = store.findProjectMemory(id)
            val accessUserId = access.principal.userId.toLongOrNull()
            if (memory == null || memory.projectId != access.projectId || accessUserId == null || memory.userId != accessUserId) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(errorResponse("NOT_FOUND", "Memory not found"))
                return@delete
            }

            // Existence, project and ownership were all checked above, so this runs only for the
            // caller's own memory in this project.
            store.deleteProjectMemory(id)
            // Deletion returns the literal string deleted as data, not the removed memory.
            call.respond(ApiResponse.success("deleted"))
        }
    }
}

/**
 * Only MemberRole.OWNER counts as owner; every other role is refused by the three write handlers.
 */
private fun isOwner(role: MemberRole): Boolean = role == MemberRole.OWNER

/**
 * Copies the domain fields one to one, turning the enum type into its name string, so CONTEXT
 * becomes "CONTEXT".
 */
private fun ProjectMemory.toDto() = ProjectMemoryDto(
    id = id,
    type = type.name,
    title = title,
    content = content,
    keywords = keywords,
    createdAt = createdAt,
    updatedAt = updatedAt,
    isActive = isActive
)
}
