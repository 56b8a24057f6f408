/*
 * Each check that fails sends its own ApiError response and returns at once, so the handler
 * replies exactly once. The repository comes from ServiceRegistry on every call. Deletion happens
 * only after every check has passed.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.authentication
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.platform.credential.CredentialOwner
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.CredentialDeletedResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * Deletes one credential by path id. The checks run in order: store available, credential exists,
 * SYSTEM needs admin, USER needs owner, PROJECT needs a member of its project.
 */
internal class CredentialDeleteRoute {
    suspend fun create(pipeline: PipelineContext<Unit, ApplicationCall>, body: Unit) {
        val call = pipeline.call
        // The `!!` throws if no UserPrincipal is attached, so this handler relies on running
        // behind authentication.
        val principal = call.authentication.principal<UserPrincipal>()!!
        val store = ServiceRegistry.credentialRepository
        if (store == null) {
            call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(ApiError(code = "CREDENTIAL_STORE_UNAVAILABLE", message = "Credential store not initialized")))
            return
        }
        
        // The `!!` throws when the path has no id parameter.
        val id = call.parameters["id"]!!
        val credential = store.findById(id)
        if (credential == null) {
            call.respond(HttpStatusCode.NotFound, ApiResponse.error(ApiError(code = "NOT_FOUND", message = "Credential not found: $id")))
            return
        }
        
        // Non-admin: SYSTEM credential deletion denied
        val isAdmin = principal.roles.contains("admin")
        // The admin role exempts a caller only here: an admin deleting another user's USER
        // credential still gets "Not your credential".
        if (credential.owner == CredentialOwner.SYSTEM && !isAdmin) {
            call.respond(HttpStatusCode.Forbidden, ApiResponse.error(ApiError(code = "FORBIDDEN", message = "System credentials require admin role")))
            return
        }
        
        // USER credentials: owner only
        if (credential.owner == CredentialOwner.USER && credential.ownerId != principal.userId.toLong()) {
            call.respond(HttpStatusCode.Forbidden, ApiResponse.error(ApiError(code = "FORBIDDEN", message = "Not your credential")))
            return
        }

        // PROJECT credentials: members of the project only
        if (credential.owner == CredentialOwner.PROJECT && credential.projectId != null &&
            ServiceRegistry.platformStore?.hasProjectMember(credential.projectId, principal.userId.toLong()) != true
        ) {
            // A missing platformStore also lands here, because the null-safe call yields null
            // rather than true. A PROJECT credential whose projectId is null skips this check
            // entirely. Unlike the read route, there is no admin exemption.
            call.respond(HttpStatusCode.Forbidden, ApiResponse.error(ApiError(code = "NOT_MEMBER", message = "Not a member of this project")))
            return
        }
        
        store.deleteById(id)
        
        // This responds with Ktor's default 200 status and echoes back the path id.
        call.respond(ApiResponse.success(CredentialDeletedResponse(id = id)))
    }
}
