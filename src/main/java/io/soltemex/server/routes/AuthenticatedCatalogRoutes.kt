/*
 * Registers a GET /catalog handler and a POST probe handler behind JWT or API-key authentication,
 * where the first provider that succeeds wins. The GET path first checks the project query
 * parameter. It returns an empty catalog with source "none" when no knowledge service is
 * registered or the search finds nothing. Otherwise it runs a fixed batch of semantic queries,
 * keeps hits about the project or credentials, and passes their text to ApiProbe.parseApiCatalog.
 * Any exception during search or parsing becomes a 500 with code CATALOG_FAILED.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.ApiCatalogResponse

/** GET /catalog - API Catalog 조회 (Knowledge Store 기반, 인증 필요) */
internal val AuthenticatedCatalogRoutes: Route.() -> Unit = {
    authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
        get("/catalog") {
            // A null or blank value, such as "?project=" or "   ", gets a 400 MISSING_PROJECT
            // response.
            val project = call.request.queryParameters["project"]
            if (project.isNullOrBlank()) {
                call.respond(HttpStatusCode.BadRequest, ApiResponse.error<ApiCatalogResponse>(
                    ApiError(code = "MISSING_PROJECT", message = "Query parameter 'project' is required")
                ))
                return@get
            }

            // A missing knowledge service is not treated as an error, and the client still gets a
            // success response with no entries.
            val knowledgeService = io.soltemex.server.registry.ServiceRegistry.knowledgeService
            if (knowledgeService == null) {
                call.respond(ApiResponse.success(ApiCatalogResponse(
                    project = project, entries = emptyList(), source = "none"
                )))
                return@get
            }

            // Knowledge Store에서 프로젝트 관련 문서 검색
            try {
                // The fixed method-and-path anchors are combined with two project-specific
                // phrases, and the project name is interpolated exactly as the client sent it.
                val queries = listOf(
                    // Auth
                    "POST /api/auth/login register",
                    // === CRUD Semantic Anchors ===
                    // products domain
                    "GET /api/products search",
                    "POST /api/products create",
                    "PUT /api/products update",
                    "PATCH /api/products restock",
                    // orders domain
                    "POST /api/orders create",
                    "PUT /api/orders status",
                    // users domain
                    "GET /api/users list",
                    "PUT /api/users update",
                    // categories domain
                    "GET /api/categories list",
                    "POST /api/categories create",
                    // destructive operations
                    "DELETE /api/",
                    // 프로젝트 전용 검색
                    "$project API 명세서",
                    "로그인 계정 정보"
                )
                // All queries go to the service in one call, with a limit of 100 and a minimum
                // score of 0.15.
                val result = knowledgeService.searchAll(queries, limit = 100, minScore = 0.15f)

                if (result.hits.isEmpty()) {
                    call.respond(ApiResponse.success(ApiCatalogResponse(
                        project = project, entries = emptyList(), source = "none"
                    )))
                    return@get
                }

                // 프로젝트 관련 문서 + credential 문서만 필터 (없으면 전체 사용)
                val projectLower = project.lowercase()
                // The match is a case-insensitive substring test on the title metadata and the
                // chunk text, so project "Shop" matches a title "shop API". If nothing matches,
                // ifEmpty falls back to all hits.
                val projectHits = result.hits.filter { hit ->
                    val title = (hit.chunk.metadata["title"] ?: "").lowercase()
                    val content = hit.text.lowercase()
                    title.contains(projectLower) || content.contains(projectLower) ||
                    title.contains("credential") || content.contains("credential")
                }.ifEmpty { result.hits }

                val sources = projectHits.map { it.text }
                val parsed = ApiProbe.parseApiCatalog(sources, project)
                // Source is "knowledge" only when parsing produced at least one entry.
                call.respond(ApiResponse.success(ApiCatalogResponse(
                    project = project, entries = parsed,
                    source = if (parsed.isNotEmpty()) "knowledge" else "none"
                )))
            } catch (e: Exception) {
                // The exception message is copied into the error message returned to the client.
                call.respond(HttpStatusCode.InternalServerError, ApiResponse.error<ApiCatalogResponse>(
                    ApiError(code = "CATALOG_FAILED", message = "Failed to build API catalog: ${e.message}")
                ))
            }
        }
        // The probe handler sits in the same authenticate block, so it needs the same credentials.
        post(ProbePostHandler)
    }
}
