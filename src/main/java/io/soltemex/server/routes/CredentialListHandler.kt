package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.platform.credential.CredentialRepository
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

internal class CredentialListHandler {

    suspend fun create(`$this$get`: PipelineContext<Unit, ApplicationCall>, it: Unit) {
        val call = `$this$get`.call
        val principal = call.principal<UserPrincipal>()!!

        val store: CredentialRepository? = ServiceRegistry.credentialRepository
        if (store == null) {
            call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(ApiError("CREDENTIAL_STORE_UNAVAILABLE", "Credential store not initialized")))
        } else {
            val projectId = call.request.queryParameters["projectId"]?.toLongOrNull()
            val isAdmin = principal.roles.contains("admin")
            if (projectId != null && !isAdmin) AuthChecks.requireProjectMember(`$this$get`) ?: return
            val credentials = store.list(principal.userId.toLong(), projectId, isAdmin)
            call.respond(ApiResponse.success(credentials.map { CredentialRoutes.run { it.toCredentialResponse() } }))
        }
    }
}
