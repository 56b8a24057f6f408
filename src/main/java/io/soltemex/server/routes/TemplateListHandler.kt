/*
 * Lists templates for the caller after a community quota check. A denied check answers 402 with
 * the check's own code and message; otherwise the store is queried by owner, project and optional
 * plugin, and each result is converted with TemplateRoutes.toTemplateDto.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.quota.CommunityLimits
import io.soltemex.templates.TemplateStore

/**
 * GET /templates — 양식 목록 (Query params: plugin, optional).
 */
fun TemplateListHandler(): suspend PipelineContext<Unit, ApplicationCall>.(Unit) -> Unit = handler@{
        // The quota check runs before the principal is read, so a denied request gets 402 without
        // touching the store.
        val quotaCheck = CommunityLimits.checkTemplateAccess()
        if (!quotaCheck.allowed) {
            call.respond(
                HttpStatusCode.PaymentRequired,
                ApiResponse.error(ApiError(code = quotaCheck.code, message = quotaCheck.message))
            )
            return@handler
        }
        val user = call.principal<UserPrincipal>()!!
        // projectId is passed as a string, or null when the principal has no project; a missing
        // plugin query parameter is passed as null.
        val templates = TemplateStore.currentInstance().listTemplates(
            ownerId = user.userId,
            projectId = user.projectId?.toString(),
            plugin = call.request.queryParameters["plugin"]
        )
        call.respond(ApiResponse.success(templates.map { TemplateRoutes.toTemplateDto(it) }))
}
