package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route

/**
 * Core — HLW 워크플로우
 *
 * - GET/POST /workflows, GET /workflows/{id} — WorkflowRoutes
 * - /workflows/{id}/... — 수정, 삭제, 실행, 실행 이력, 검증, 점검, 공개 범위, 메타데이터, 스케줄
 * - /projects/{projectId}/workflows — 프로젝트 워크플로우 (멤버 권한 검사)
 */
object CoreRoutes {

    fun register(route: Route) {
        route.authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
            WorkflowRoutes.register(this)

            route("/workflows/{id}") {
                put { workflowUpdateRoute() }
                delete { workflowDeleteRoute() }
                post("/run") { HlwRunRouteHandler().runPipeline(call) }
                post("/execute") { WorkflowRunHandler().create(call) }
                get("/executions") { WorkflowExecutionsRoute().runSuspend(call, it) }
                post("/validate") { with(WorkflowValidateRoute) { process() } }
                post("/inspect") { InspectWorkflowHandler().handle(call) }
                put("/visibility") { VisibilityUpdateHandler().handle(call) }
                patch("/metadata") { updateWorkflowMetadata() }
                get("/schedule") { with(WorkflowDetailHandler) { handle() } }
                put("/schedule") { with(WorkflowScheduleUpdateRoute()) { create() } }
            }

            route("/projects/{projectId}/workflows") {
                post { CreateWorkflowHandler().create(this, it) }
                get { ListWorkflowsHandler().create(this, it) }
                put("/{id}/visibility") { UpdateVisibilityHandler().handle(this) }
                put("/{id}/name") { with(RenameWorkflowHandler()) { handle() } }
                patch("/{id}/metadata") { hlwMetadataUpdateHandler() }
            }
        }
    }
}
