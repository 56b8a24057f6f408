package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.authentication
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.hlw.HlwRenameRequest
import io.soltemex.server.dto.hlw.HlwWorkflowResponse
import io.soltemex.server.registry.ServiceRegistry

suspend fun PipelineContext<Unit, ApplicationCall>.RenameWorkflowHandler() {
  val ctx = call
  val user = ctx.authentication.principal<UserPrincipal>()!!
  val id = ctx.parameters["id"]!!

  // Look up the workflow and check ownership
  val workflow = ServiceRegistry.get(id)
  if (workflow != null) {
    val ownerId = workflow.ownerId
    // A workflow with no owner can be renamed by any user; a non-numeric userId becomes null and
    // never matches a set owner.
    if (ownerId != null && ownerId != user.userId.toLongOrNull()) {
      ctx.response.status(HttpStatusCode.Forbidden)
      ctx.respond(ApiResponse.error<HlwWorkflowResponse>(ApiError("NOT_OWNER", "Only the owner can rename this workflow")))
      return
    }
  } else {
    ctx.response.status(HttpStatusCode.NotFound)
    ctx.respond(ApiResponse.error<HlwWorkflowResponse>(ApiError("NOT_FOUND", "Workflow not found: $id")))
    return
  }

  // The body is read only after the existence and ownership checks pass, so rejected calls never
  // parse it.
  val request = ctx.receive<HlwRenameRequest>()
  val renamed = ServiceRegistry.rename(id, request.name)

  if (renamed != null) {
    ctx.respond(ApiResponse.success(renamed.toWorkflowResponse()))
  } else {
    // A null result after a successful lookup is reported as 500, not 404.
    ctx.response.status(HttpStatusCode.InternalServerError)
    ctx.respond(ApiResponse.error<HlwWorkflowResponse>(ApiError("RENAME_FAILED", "Failed to rename workflow")))
  }
}
