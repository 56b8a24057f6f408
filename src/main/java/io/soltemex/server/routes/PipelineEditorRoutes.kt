package io.soltemex.server.routes

import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route

/**
 * Pipeline Editor — HLW 워크플로우 편집기의 AI 보조와 노드 시험 실행 (/hlw)
 *
 * - POST /hlw/generate    — 자연어 설명 → HLW JSON (HlwGenerateRouteConfigurer)
 * - POST /hlw/assistant   — 편집 중인 워크플로우에 대한 AI 어시스턴트 (AssistantRouteConfigurer)
 * - POST /hlw/any-node    — 자연어 → HLW Node 자동 생성 (AnyNodeRoute)
 * - POST /hlw/node-advice — 노드 설명 분석, 조언 + 부가 정보 템플릿 (NodeAdviceRoute)
 * - POST /hlw/review      — AI 워크플로우 리뷰 (WorkflowReviewRoute)
 * - POST /hlw/node-test   — 노드 하나 시험 실행 (WorkflowPostRoute)
 * - GET  /hlw/workflows, /hlw/workflows/{id} — 편집기용 목록(origin 필터)과 상세
 */
object PipelineEditorRoutes {
    fun registerRoutes(route: Route) {
        route.route("/hlw") {
            authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
                route("/generate") { HlwGenerateRouteConfigurer.configure(this) }
                route("/assistant") { AssistantRouteConfigurer.configure(this) }
                route("/any-node") { with(AnyNodeRoute) { configure() } }
                route("/node-advice") { NodeAdviceRoute.configure(this) }
                route("/review") { WorkflowReviewRoute(this) }
                route("/node-test") { WorkflowPostRoute(this) }
                get("/workflows") { with(WorkflowListHandler) { invoke() } }
                get("/workflows/{id}") { with(WorkflowDetailRoute) { process() } }
            }
        }
    }
}
