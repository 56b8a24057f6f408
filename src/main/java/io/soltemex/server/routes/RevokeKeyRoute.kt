/*
 * Revokes the API key named by the keyId path parameter through the store, then replies with a
 * success body holding revoked set to true.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse

internal class RevokeKeyRoute {
    suspend fun PipelineContext<Unit, ApplicationCall>.create(context: Unit) {
        val store = RouteHelpers.getStore(this) ?: return

        // toLongOrNull turns both a missing keyId and a non-numeric one such as "abc" into null,
        // and either gets the 400 reply.
        val keyId = call.parameters["keyId"]?.toLongOrNull()
        if (keyId == null) { call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError("INVALID_PARAM", "Invalid keyId"))); return }

        store.revokeApiKey(keyId)
        call.respond(ApiResponse.success(mapOf("revoked" to true)))
    }
}
