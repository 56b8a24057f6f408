/*
 * Registers the routes for a single project and implements its read and update handlers. Delete
 * and policy requests go to separate handler objects built fresh on each request, while members
 * and API keys are nested route trees. The inline handlers follow one pattern: fetch the store,
 * user and project id, stop on any null, check membership, then answer with an ApiResponse.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.CreateProjectRequest
import io.soltemex.server.dto.platform.toDto

object ProjectRoutes {
    fun configure(route: Route) {

        // GET / — 프로젝트 상세
        route.get { getProject() }

        // PUT / — 프로젝트 수정
        route.put { updateProject() }

        // DELETE / — 프로젝트 삭제
        route.delete { ProjectDeleteHandler().invokeTyped(this, it) }

        // Members sub-routes
        route.route("/members") { ProjectMemberRoutes.configure(this) }

        // GET /policy
        route.get("/policy") { ProjectPolicyRouteHandler().handle(this, it) }

        // PUT /policy
        route.put("/policy") { UpdatePolicyHandler().create(this, it) }

        // API Keys sub-routes
        route.route("/api-keys") { ApiKeysRoutes.configure(this) }
    }

    /** GET / — 프로젝트 상세 (멤버만) */
    private suspend fun PipelineContext<Unit, ApplicationCall>.getProject() {
        val store = RouteHelpers.getStore(this) ?: return
        val userId = RouteHelpers.getUserId(this) ?: return
        val projectId = RouteHelpers.getProjectId(this) ?: return
        val project = store.findProject(projectId)
        // A missing project and a non-member caller get the same 404 NOT_FOUND reply, so the
        // response does not tell the two cases apart.
        if (project == null || !store.hasProjectMember(projectId, userId)) {
            call.respond(HttpStatusCode.NotFound, ApiResponse.error<Unit>(ApiError("NOT_FOUND", "Project not found")))
            return
        }
        call.respond(ApiResponse.success(project.toDto()))
    }

    /** PUT / — 프로젝트 이름/설명 수정 (멤버만) */
    private suspend fun PipelineContext<Unit, ApplicationCall>.updateProject() {
        val store = RouteHelpers.getStore(this) ?: return
        val userId = RouteHelpers.getUserId(this) ?: return
        val projectId = RouteHelpers.getProjectId(this) ?: return
        // Unlike the read handler, this one gives a non-member 403 FORBIDDEN, and the check runs
        // before the body is received.
        if (!store.hasProjectMember(projectId, userId)) {
            call.respond(HttpStatusCode.Forbidden, ApiResponse.error<Unit>(ApiError("FORBIDDEN", "Not a project member")))
            return
        }
        val request = call.receive<CreateProjectRequest>()
        store.updateProject(projectId, name = request.name, description = request.description)
        // The project is read back after the update so the reply reflects what the store holds,
        // not what the request sent.
        call.respond(ApiResponse.success(store.getProject(projectId).toDto()))
    }
}
