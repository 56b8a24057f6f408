package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.authentication
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.auth.AuthMethod
import io.soltemex.platform.model.MemberRole
import io.soltemex.platform.store.PlatformStore
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * 플랫폼 라우트 공통 검사.
 *
 * 각 함수는 값을 돌려주거나, 실패하면 오류 응답을 보낸 뒤 null 을 돌려준다
 * (호출자는 `?: return` 으로 멈춘다).
 */
object RouteHelpers {

    /** PlatformStore — 없으면 503 */
    suspend fun getStore(ctx: PipelineContext<Unit, ApplicationCall>): PlatformStore? {
        val store = ServiceRegistry.platformStore
        if (store == null) {
            ctx.call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error<Unit>(ApiError("PLATFORM_UNAVAILABLE", "Platform store not initialized")))
        }
        return store
    }

    /** 인증된 사용자의 숫자 ID — 숫자가 아니면 400 */
    suspend fun getUserId(ctx: PipelineContext<Unit, ApplicationCall>): Long? {
        val principal = ctx.call.authentication.principal<UserPrincipal>()!!
        val userId = principal.userId.toLongOrNull()
        if (userId == null) {
            ctx.call.respond(HttpStatusCode.BadRequest, ApiResponse.error<Unit>(ApiError("INVALID_USER", "User ID not numeric")))
        }
        return userId
    }

    /**
     * 경로 파라미터 projectId — 숫자가 아니면 400.
     * API 키는 한 프로젝트에 묶이므로, 키의 projectId 가 경로와 다르면 403 PROJECT_MISMATCH
     * ([requireProjectMember] 와 같은 검사).
     */
    suspend fun getProjectId(ctx: PipelineContext<Unit, ApplicationCall>): Long? {
        val projectId = longParameter(ctx, "projectId", "INVALID_PROJECT_ID") ?: return null
        val principal = ctx.call.authentication.principal<UserPrincipal>()
        if (principal?.authType == AuthMethod.API_KEY && principal.projectId != projectId) {
            ctx.call.respond(HttpStatusCode.Forbidden, errorResponse("PROJECT_MISMATCH", "API key does not belong to this project"))
            return null
        }
        return projectId
    }

    /** 프로젝트 목록/생성의 범위 — 인증된 사용자 ID */
    suspend fun resolveWorkspaceId(ctx: PipelineContext<Unit, ApplicationCall>): Long? = getUserId(ctx)

    /** 호출자가 프로젝트에서 [role] 역할인지 확인 — 아니면 403 */
    suspend fun requireMemberRole(
        ctx: PipelineContext<Unit, ApplicationCall>,
        store: PlatformStore,
        projectId: Long,
        role: MemberRole
    ): MemberRole? {
        val userId = getUserId(ctx) ?: return null
        val member = store.findProjectMember(projectId, userId)
        if (member == null || member.role != role) {
            ctx.call.respond(HttpStatusCode.Forbidden, ApiResponse.error<Unit>(ApiError("FORBIDDEN", "${role.name} role required")))
            return null
        }
        return member.role
    }

    private suspend fun longParameter(ctx: PipelineContext<Unit, ApplicationCall>, name: String, code: String): Long? {
        val value = ctx.call.parameters[name]?.toLongOrNull()
        if (value == null) {
            ctx.call.respond(HttpStatusCode.BadRequest, ApiResponse.error<Unit>(ApiError(code, "$name must be a number")))
        }
        return value
    }
}
