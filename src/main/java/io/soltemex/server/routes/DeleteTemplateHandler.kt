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
 * 템플릿 삭제 핸들러.
 *
 * 경로 변수:
 *   {visibility}  가시성 계층
 *   {plugin}      플러그인 ID
 *   {name}        템플릿 이름
 *
 * 응답:
 *   204 No Content       — 삭제 성공
 *   400 Bad Request      — 잘못된 visibility
 *   402 Payment Required — 사용 한도 초과
 *   403 Forbidden        — 삭제 권한 없음
 *   404 Not Found        — 템플릿이 없거나 소유자가 아님
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.deleteTemplateHandler() {
    // The quota check comes first, so 402 takes precedence over 400, 403 and 404.
    val limitResult = CommunityLimits.checkTemplateAccess()
    if (!limitResult.allowed) {
        call.response.status(HttpStatusCode(402, "Payment Required"))
        call.respond(ApiResponse.error<Unit>(
            ApiError(limitResult.code, limitResult.message)
        ))
        return
    }

    val user = call.principal<UserPrincipal>()!!

    // 경로 변수 파싱
    val vis = try {
        // A missing visibility parameter also lands in this catch and reports "null" as the value.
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

    // 접근 제어: 삭제 권한 검증
    val deleteError = TemplateRoutes.checkDeletionAccess(user, vis)
    if (deleteError != null) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ApiResponse.error<Unit>(deleteError))
        return
    }

    val deleted = TemplateStore.currentInstance().deleteTemplate(
        name      = name,
        plugin    = plugin,
        visibility = vis,
        ownerId   = user.userId,
        projectId = user.projectId?.toString(),
    )

    // A false result produces a single 404 for both a missing template and one the user does not
    // own.
    if (deleted) {
        // On success the response is 204 with no body.
        call.respond(HttpStatusCode.NoContent)
    } else {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ApiResponse.error<Unit>(
            ApiError("NOT_FOUND", "Template '$name' not found or not owned")
        ))
    }
}
