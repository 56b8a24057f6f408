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
import io.soltemex.server.registry.ServiceRegistry

/**
 * Reads one credential by path id. Any authenticated user can read SYSTEM credentials; USER
 * credentials are restricted to their owner, PROJECT credentials to the project's members (and the
 * admin, who also lists them).
 */
internal class CredentialGetRoute {
    suspend fun create(pipeline: PipelineContext<Unit, ApplicationCall>, body: Unit) {
        val call = pipeline.call
        // The `!!` assumes this route sits behind authentication; without a principal it throws.
        val principal = call.authentication.principal<UserPrincipal>()!!
        val store = ServiceRegistry.credentialRepository
        if (store == null) {
            call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(ApiError(code = "CREDENTIAL_STORE_UNAVAILABLE", message = "Credential store not initialized")))
            return
        }
        
        val id = call.parameters["id"]!!
        val credential = store.findById(id)
        if (credential == null) {
            call.respond(HttpStatusCode.NotFound, ApiResponse.error(ApiError(code = "NOT_FOUND", message = "Credential not found: $id")))
            return
        }
        
        // USER credentials: owner only
        if (credential.owner == CredentialOwner.USER && credential.ownerId != principal.userId.toLong()) {
            // Reached only for a USER credential whose ownerId differs from the caller's id.
            call.respond(HttpStatusCode.Forbidden, ApiResponse.error(ApiError(code = "FORBIDDEN", message = "Not your credential")))
            return
        }

        // PROJECT credentials: members of the project only (the admin lists every project's, so reads them too)
        if (credential.owner == CredentialOwner.PROJECT && credential.projectId != null && !principal.roles.contains("admin") &&
            ServiceRegistry.platformStore?.hasProjectMember(credential.projectId, principal.userId.toLong()) != true
        ) {
            call.respond(HttpStatusCode.Forbidden, ApiResponse.error(ApiError(code = "NOT_MEMBER", message = "Not a member of this project")))
            return
        }
        
        call.respond(ApiResponse.success(CredentialRoutes.run { credential.toCredentialResponse() }))
    }
}
