/*
 * Lists knowledge categories. It takes the platform store from the service registry and, if none
 * is set, answers 503 with a PLATFORM_UNAVAILABLE error. Otherwise it passes the optional scope
 * query parameter to the store and maps each returned category into a response item inside a
 * success envelope.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.knowledge.CategoryListResponse
import io.soltemex.server.dto.knowledge.CategoryResponse
import io.soltemex.server.registry.ServiceRegistry

// ─── List Categories ───

/**
 * List all categories.
 * Optional: ?scope filter
 */
class CategoryListRouteLambda
{
    // Extension on the Ktor pipeline context so that call is in scope; the Unit parameter is never
    // read.
    suspend fun PipelineContext<Unit, ApplicationCall>.create(
        it: Unit,
    ) {
        val store = ServiceRegistry.platformStore
        if (store == null) {
            call.respond(
                HttpStatusCode.ServiceUnavailable,
                ApiResponse.error<Unit>(ApiError(code = "PLATFORM_UNAVAILABLE", message = "Platform store not configured"))
            )
            return
        }

        // When the parameter is absent this is null, and it is handed to the store unchanged.
        val scope = call.request.queryParameters["scope"]
        val categories = store.listKnowledgeCategories(scope)

        // totalCount is the size of the returned list, so three categories give three items and
        // totalCount 3.
        call.respond(ApiResponse.success(
            CategoryListResponse(
                items = categories.map { cat ->
                    CategoryResponse(
                        categoryId = cat.categoryId,
                        scope = cat.scope,
                        name = cat.name,
                        summary = cat.summary,
                        docCount = cat.docCount,
                        totalSize = cat.totalSize,
                        createdAt = cat.createdAt,
                        updatedAt = cat.updatedAt,
                    )
                },
                totalCount = categories.size,
            )
        ))
    }
}
