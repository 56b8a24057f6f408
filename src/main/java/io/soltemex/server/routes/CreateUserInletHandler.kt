/*
 * Handles a POST that creates an inlet owned by the authenticated caller. The flow reads the
 * principal and returns 503 when no inlet store is registered. It then parses the body, picks a
 * target project from the caller's projects, builds an InletConfig, saves it, starts it when
 * active, and replies 201. All shared state comes from the nullable members of ServiceRegistry.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.authentication
import io.ktor.server.auth.principal
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ktor.util.reflect.typeInfo
import io.soltemex.inlet.InletConfig
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.UserInletCreateRequest
import io.soltemex.server.registry.ServiceRegistry

/** POST /inlets/mine — 호출 사용자 소유의 Inlet 생성. */
internal class CreateUserInletHandler {
    /**
     * The Unit argument is unused, and the handler relies on being mounted inside authenticate,
     * since the !! below throws if no UserPrincipal is present.
     */
    suspend fun create(ctx: PipelineContext<Unit, ApplicationCall>, _unit: Unit) {
        val call = ctx
        val caller = call.context.authentication.principal<UserPrincipal>()!!
        // This id serves as both creator and target user of the new inlet.
        val callerId = caller.userId.toLong()

        val inletStore = ServiceRegistry.inletStore
            ?: return call.context.respond(
                HttpStatusCode.ServiceUnavailable,
                ApiResponse.error<Unit>(ApiError("SERVICE_UNAVAILABLE", "InletStore not available"))
            )

        // A null body becomes the same exception Ktor raises for content it cannot convert, so
        // both cases share one error path.
        val req = call.context.receiveNullable<UserInletCreateRequest>()
            ?: throw CannotTransformContentToTypeException(typeInfo<UserInletCreateRequest>().kotlinType!!)

        // 소유자 Project 자동 결정 — listUserProjects 중 isDefault 우선, 없으면 첫 것.
        // 없으면 사용자 안내.
        val platformStore = ServiceRegistry.platformStore
        // A missing platform store is treated like a user with no projects, ending in NO_PROJECT
        // rather than 503.
        val projects = platformStore?.listUserProjects(callerId) ?: emptyList()
        // For example, projects [A, B(default)] pick B, while [A, B] with no default pick A.
        val targetProject = projects.firstOrNull { it.isDefault } ?: projects.firstOrNull()
        if (targetProject == null) {
            val acceptLanguage = call.context.request.headers["Accept-Language"]
            // Only the prefix is checked, so "ko-KR" gets Korean but "en, ko" gets English.
            val isKo = (acceptLanguage != null && acceptLanguage.startsWith("ko"))
            return call.context.respond(
                HttpStatusCode.BadRequest,
                ApiResponse.error<Unit>(ApiError(
                    "NO_PROJECT",
                    if (isKo) "사용자에게 등록 가능한 project 가 없습니다. 먼저 project 를 만들어 주세요."
                    else "No project available for this user. Please create a project first."
                ))
            )
        }

        // The channel type is lowercased, a missing bot profile falls back to FULL level with
        // OPERATOR permission, and a missing isActive means active.
        val userCfg = InletConfig(
            projectId = targetProject.projectId,
            channelType = req.channelType.lowercase(),
            channelConfigJson = req.channelConfig,
            botProfileJson = req.botProfile ?: """{"level":"FULL","permissionLevel":"OPERATOR"}""",
            isActive = req.isActive ?: true,
            createdByUserId = callerId,
            targetUserId = callerId
        )
        // The returned saved value, not userCfg, drives the start check and the response body.
        val saved = inletStore.create(userCfg)

        // startListener 예외는 로그만 남기고 응답은 그대로 보낸다.
        if (saved.isActive && ServiceRegistry.inletManager != null) {
            // Start failures are printed and swallowed, so the inlet stays stored and the client
            // still gets 201.
            try { ServiceRegistry.inletManager!!.startInlet(saved) }
            catch (e: Exception) { println("[USER-INLET] startListener failed: ${e.message}") }
        }

        call.context.respond(HttpStatusCode.Created, ApiResponse.success(toInletResponse(saved)))
    }
}
