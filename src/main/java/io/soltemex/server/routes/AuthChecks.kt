package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.authentication
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.auth.AuthMethod
import io.soltemex.platform.model.MemberRole
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

// ---------------------------------------------------------------------------
// Helpers
// ---------------------------------------------------------------------------

/**
 * The same checks for handlers that hold the pipeline context as a value.
 */
object AuthChecks {
    /**
     * Passes `write` on as `requireWrite` and leaves `requireOwner` at its default of false, so
     * this wrapper cannot ask for the owner check.
     */
    suspend fun requireProjectMember(
        ctx: PipelineContext<Unit, ApplicationCall>,
        write: Boolean = false
    ): ProjectAccessContext? =
        ctx.requireProjectMember(write)

    /**
     * Forwards to the extension `requireProjectCreator`, which may already have sent an error
     * response when it returns null.
     */
    suspend fun requireProjectCreator(ctx: PipelineContext<Unit, ApplicationCall>): UserPrincipal? =
        ctx.requireProjectCreator()
}

/**
 * Builds the error body only; each caller sets the HTTP status on the response before calling
 * respond with this body.
 */
fun errorResponse(code: String, message: String): ApiResponse<Unit> =
    ApiResponse.error<Unit>(ApiError(code = code, message = message))

/**
 * Check admin role.
 */
suspend fun PipelineContext<Unit, ApplicationCall>.requireAdmin(): UserPrincipal? {
    // The `!!` throws if no `UserPrincipal` was authenticated, so this must only run on routes
    // that require authentication and produce that principal type.
    val principal = call.authentication.principal<UserPrincipal>()!!
    // The check is an exact, case-sensitive match on the role string "admin"; "Admin" would be
    // refused with 403.
    if (!principal.roles.contains("admin")) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(errorResponse("ADMIN_REQUIRED", "Admin access required"))
        return null
    }
    return principal
}

/**
 * Check that user is a member of the project (API Key: must also match the project).
 * Returns null and responds with an error if the check fails.
 */
suspend fun PipelineContext<Unit, ApplicationCall>.requireProjectMember(
    requireWrite: Boolean = false,
    requireOwner: Boolean = false
): ProjectAccessContext? {
    val principal = call.authentication.principal<UserPrincipal>()!!
    // A missing or non-numeric path parameter such as "12a" becomes null and gets 400; "007"
    // parses to 7.
    val projectId = call.parameters["projectId"]?.toLongOrNull()
    if (projectId == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(errorResponse("INVALID_PROJECT_ID", "projectId must be a number"))
        return null
    }

    // API Key: projectId match check
    if (principal.authType == AuthMethod.API_KEY) {
        if (principal.projectId != projectId) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(errorResponse("PROJECT_MISMATCH", "API key does not belong to this project"))
            return null
        }
    }

    // Check project membership in the platform store
    val store = ServiceRegistry.platformStore
    // Without a platform store, membership cannot be checked, so the call is answered with 503
    // rather than allowed through.
    if (store == null) {
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(errorResponse("PLATFORM_UNAVAILABLE", "Platform store not initialized"))
        return null
    }

    // The principal holds its user id as a string; an id that does not parse as a Long cannot
    // match any member and is refused with 403.
    val userId = principal.userId.toLongOrNull()
    if (userId == null) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(errorResponse("INVALID_USER", "User ID is not numeric"))
        return null
    }

    // Membership is looked up per (projectId, userId) pair; a null result means no membership row,
    // which gives 403.
    val member = store.findProjectMember(projectId, userId)
    if (member == null) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(errorResponse("NOT_MEMBER", "Not a member of this project"))
        return null
    }

    // Write access depends on the role's `canWrite()` result, and the error message assumes the
    // refused role is VIEWER.
    if (requireWrite && !member.role.canWrite()) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(errorResponse("INSUFFICIENT_ROLE", "VIEWER cannot execute"))
        return null
    }

    // This check is independent of `requireWrite`; when both flags are set, the role must pass
    // both checks.
    if (requireOwner && member.role != MemberRole.OWNER) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(errorResponse("OWNER_REQUIRED", "Only the project OWNER may do this"))
        return null
    }

    // Returns the principal, the parsed project id and the member's role together, so handlers do
    // not need to look the membership up again.
    return ProjectAccessContext(principal, projectId, member.role)
}

/**
 * Check that user has permission to create a project.
 * admin → always allowed
 * system setting ALLOWED + per-user grant → allowed
 * system setting ALL → allowed
 * system setting ADMIN_ONLY → denied
 * unknown setting → allowed
 */
suspend fun PipelineContext<Unit, ApplicationCall>.requireProjectCreator(): UserPrincipal? {
    val principal = call.authentication.principal<UserPrincipal>()!!

    // admin always allowed
    if (principal.roles.contains("admin")) return principal

    val store = ServiceRegistry.platformStore
    if (store == null) {
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(errorResponse("PLATFORM_UNAVAILABLE", "Platform store not initialized"))
        return null
    }

    val settings = store.getSystemSettings()
    // Modes are matched as exact strings. Any value other than "ADMIN_ONLY" or "ALLOWED",
    // including a misspelled one, falls into the `true` branches.
    val allowed = when (settings.projectCreationMode) {
        "ADMIN_ONLY" -> false
        "ALLOWED" -> {
            val userId = principal.userId.toLongOrNull()
            if (userId != null) {
                // Under "ALLOWED", a user record that is missing or has `canCreateProject` set to
                // false or null gives false, so creation is denied.
                store.findUser(userId)?.canCreateProject == true
            } else false
        }
        "ALL" -> true
        else -> true
    }

    // All denied modes share one 403 response; the principal is returned only when creation is
    // allowed.
    if (!allowed) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(errorResponse("PROJECT_CREATION_DENIED", "You do not have permission to create projects"))
        return null
    }

    return principal
}
