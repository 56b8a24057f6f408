/*
 * Handles an authenticated request to open a new session: it refuses the caller once the community
 * session limit is reached, reads an optional request body, checks project membership, and creates
 * the session through the shared session manager. The project comes from the body, or else from
 * the user's default project in the platform store. Workspace and SSH fields from the body are
 * written onto the new session, which is then fetched again and returned with status 201.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.principal
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.session.CreateSessionRequest
import io.soltemex.server.quota.CommunityLimits
import io.soltemex.server.registry.ServiceRegistry
import kotlin.reflect.typeOf

/**
 * 새 세션 생성
 */
class CreateSessionHandler {
    suspend fun create(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val call = context.context
        // The !! throws when no UserPrincipal is attached, so this handler relies on
        // authentication having run first.
        val principal = call.principal<UserPrincipal>()!!

        // 세션 수 한도 체크
        val sessionCheck = CommunityLimits.checkSessionLimit(
            ServiceRegistry.sessionManager.listSessionsByOwner(principal.userId).size
        )
        // The limit is judged on the number of sessions the user already owns; when refused, the
        // limit's own message and code go out with status 402 and nothing is created.
        if (!sessionCheck.allowed) {
            call.respond(
                HttpStatusCode(402, "Payment Required"),
                ApiResponse.error<Unit>(ApiError(message = sessionCheck.message, code = sessionCheck.code))
            )
            return
        }

        // A missing or unreadable body is treated alike: any exception is caught and replaced by a
        // default CreateSessionRequest, so creation still proceeds.
        val body = try {
            call.receiveNullable<CreateSessionRequest>() ?: throw CannotTransformContentToTypeException(typeOf<CreateSessionRequest>())
        } catch (_: Exception) {
            CreateSessionRequest()
        }

        // 요청 body에 지정된 projectId는 사용자가 속한 프로젝트여야 함
        val store = ServiceRegistry.platformStore
        if (body.projectId != null && store != null) {
            // A non-numeric userId gives null from toLongOrNull, so the comparison with true fails
            // and the caller gets 403.
            val isMember = principal.userId.toLongOrNull()?.let { store.hasProjectMember(body.projectId, it) } == true
            if (!isMember) {
                call.respond(
                    HttpStatusCode.Forbidden,
                    ApiResponse.error<Unit>(ApiError(message = "Project access denied", code = "PROJECT_ACCESS_DENIED"))
                )
                return
            }
        }

        // projectId 우선순위: 요청 body > DB 폴백
        val resolvedProjectId = body.projectId
            ?: principal.userId.toLongOrNull()?.let { userId ->
                ServiceRegistry.platformStore?.listUserProjects(userId)?.firstOrNull { it.isDefault }?.projectId
            }

        // Only the first role is passed, falling back to MEMBER when there are none;
        // resolvedProjectId stays null if there is no store or no default project.
        val session = ServiceRegistry.sessionManager.createSession(principal.userId, principal.roles.firstOrNull() ?: "MEMBER", resolvedProjectId)

        // workspace: body에 지정이 있으면 사용
        if (body.workspace != null) {
            session.context.metadata["workspace"] = body.workspace
        }

        // SSH 정보가 있으면 세션 생성과 동시에 초기 설정
        if (!body.sshHost.isNullOrBlank() && !body.sshUser.isNullOrBlank()) {
            // Adding the map merges these keys into any existing SSH environment; the port
            // defaults to "22" and a missing password to an empty string.
            session.state.sshEnvironment += mapOf(
                "host" to body.sshHost,
                "port" to (body.sshPort ?: "22"),
                "username" to body.sshUser,
                "password" to (body.sshPassword ?: "")
            )
            println("[SESSION-CREATE] SSH params initialized atomically: ${body.sshHost}:${body.sshPort ?: "22"}")
        }

        // The session is read back from the manager for the response; the !! assumes the session
        // just created is still registered.
        val updated = ServiceRegistry.sessionManager.getSession(session.sessionId)!!

        call.respond(HttpStatusCode.Created, ApiResponse.success(updated.toSessionResponse()))
    }
}
