/*
 * Handles a single-template lookup: it first checks the community usage limit, then reads the
 * authenticated principal and the visibility, plugin and name path variables, and asks the current
 * TemplateStore for metadata scoped to the caller's user and project. Each failure sets a status,
 * responds with an ApiResponse error and returns early. On success the metadata is converted by
 * TemplateRoutes.toTemplateDto and wrapped in a success response.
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
import io.soltemex.templates.Visibility

/**
 * 템플릿 단건 조회 핸들러.
 *
 * 경로 변수:
 *   {visibility}  가시성 계층
 *   {plugin}      플러그인 ID
 *   {name}        템플릿 이름
 *
 * 응답:
 *   402 Payment Required — 사용 한도 초과
 *   400 Bad Request      — 잘못된 visibility
 *   404 Not Found        — 템플릿 없음
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.findTemplateHandler() {
    // Runs before any path parsing, so an over-limit caller gets 402 even when the visibility is
    // invalid.
    val limitResult = CommunityLimits.checkTemplateAccess()
    if (!limitResult.allowed) {
        call.response.status(HttpStatusCode(402, "Payment Required"))
        call.respond(ApiResponse.error<Unit>(
            ApiError(limitResult.code, limitResult.message)
        ))
        return
    }

    // The !! throws if no UserPrincipal is attached to the call.
    val user = call.principal<UserPrincipal>()!!

    // 경로 변수 파싱 + 검증
    val vis = try {
        Visibility.fromString(call.parameters["visibility"]!!)
    } catch (e: Exception) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ApiResponse.error<TemplateDto>(
            ApiError("INVALID_VISIBILITY", call.parameters["visibility"].toString())
        ))
        return
    }
    val plugin = call.parameters["plugin"]!!
    val name   = call.parameters["name"]!!

    // 사용자/프로젝트 기준으로 단건 조회
    val metadata = TemplateStore.currentInstance().findMetadata(
        name      = name,
        plugin    = plugin,
        ownerId   = user.userId,
        projectId = user.projectId?.toString(),
        preferredVisibility = vis,
    )

    // The 404 message repeats the parsed visibility and plugin, so the caller sees exactly which
    // lookup missed.
    if (metadata == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ApiResponse.error<TemplateDto>(
            ApiError("NOT_FOUND", "Template '$name' ($vis/$plugin) not found")
        ))
        return
    }

    call.respond(ApiResponse.success(TemplateRoutes.toTemplateDto(metadata)))
}
