/*
 * Holds the authorization rules and the list endpoint for document templates. The visibility
 * checks return null to allow an action, or an ApiError that callers send back as the rejection.
 * extensionCategory maps a file extension, compared without regard to case, to a plugin name, or
 * returns null if the extension is unknown. register mounts the authenticated GET /templates list
 * here and leaves the other /templates routes to AuthenticatedRoutes. The list handler checks the
 * community quota first, then reads the principal and an optional plugin filter, queries the
 * current TemplateStore and maps each result to a TemplateDto.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.quota.CommunityLimits
import io.soltemex.templates.TemplateMetadata
import io.soltemex.templates.TemplateStore
import io.soltemex.templates.Visibility

/**
 * 문서 양식 등록 API Routes
 */
object TemplateRoutes {

/** 파일명 확장자 → plugin 이름 매핑 */
fun extensionCategory(fileName: String): String? = when (fileName.substringAfterLast('.', "").lowercase()) {
    "docx" -> "word"
    "pptx" -> "powerpoint"
    "xlsx", "xlsm" -> "spreadsheet"
    else -> null
}

/**
 * 가시성별 접근 검증
 */
fun checkVisibilityAccess(
    user: UserPrincipal,
    visibility: Visibility,
    projectId: String?
): ApiError? {
    return when (visibility) {
        // PERSONAL needs no role or project, so it is always allowed.
        Visibility.PERSONAL -> null  // 개인 양식은 누구나 등록 가능

        Visibility.PROJECT -> {
            // Roles are compared without regard to case, so "admin" counts as ADMIN.
            val isAdmin = user.roles.any { it.equals("ADMIN", ignoreCase = true) }
            when {
                // The branches are checked in order. A missing project_id is reported first, a
                // user with no project second, and a mismatch only when both values are present.
                projectId.isNullOrBlank() -> ApiError(
                    code = "MISSING_PROJECT_ID",
                    message = "PROJECT visibility requires 'project_id' form field"
                )
                user.projectId == null -> ApiError(
                    code = "NO_PROJECT_CONTEXT",
                    message = "User is not in a project context"
                )
                // The user's project is compared as text with the form value. For example, project
                // 7 against "8" gives PROJECT_MISMATCH, but the same request from an ADMIN passes.
                user.projectId.toString() != projectId && !isAdmin -> ApiError(
                    code = "PROJECT_MISMATCH",
                    message = "User project ${user.projectId} does not match requested project $projectId"
                )
                else -> null
            }
        }

        Visibility.ORG -> {
            val isAdmin = user.roles.any { it.equals("ADMIN", ignoreCase = true) }
            val isOwner = user.roles.any { it.equals("OWNER", ignoreCase = true) }
            // Either ADMIN or OWNER is enough.
            if (!isAdmin && !isOwner) {
                ApiError(
                    code = "ADMIN_REQUIRED",
                    message = "ORG visibility requires ADMIN or OWNER role"
                )
            } else null
        }
    }
}

/**
 * 가시성별 삭제 검증
 */
fun checkDeletionAccess(
    user: UserPrincipal,
    visibility: Visibility
): ApiError? {
    return when (visibility) {
        Visibility.PERSONAL -> null
        Visibility.PROJECT -> {
            val isAdmin = user.roles.any { it.equals("ADMIN", ignoreCase = true) }
            // Deletion is refused only when the user has no project and is also not ADMIN.
            if (user.projectId == null && !isAdmin) {
                ApiError(code = "FORBIDDEN", message = "Project deletion requires project context or ADMIN")
            } else null
        }
        Visibility.ORG -> {
            val isAdmin = user.roles.any { it.equals("ADMIN", ignoreCase = true) }
            val isOwner = user.roles.any { it.equals("OWNER", ignoreCase = true) }
            if (!isAdmin && !isOwner) {
                ApiError(code = "ADMIN_REQUIRED", message = "ORG deletion requires ADMIN or OWNER role")
            } else null
        }
    }
}

/**
 * Template 응답 매핑
 */
fun toTemplateDto(metadata: TemplateMetadata): TemplateDto = metadata.toDto()

private fun TemplateMetadata.toDto(): TemplateDto = TemplateDto(
    name = name,
    plugin = plugin,
    visibility = visibility.name.lowercase(),
    ownerId = ownerId,
    projectId = projectId,
    variables = variables,
    fillableCells = fillableCells,
    description = description,
    createdAt = createdAt,
    ext = ext
)

/** GET 목록은 여기, 업로드/조회/다운로드/삭제는 AuthenticatedRoutes.registerAuthRoutes 가 /templates 아래에 둔다 */
fun register(route: Route) {
    // The list route is registered first, and the upload, read, download and delete routes go
    // under the same /templates path.
    route.registerRoutes()
    route.route("/templates") { AuthenticatedRoutes.registerAuthRoutes(this) }
}

fun Route.registerRoutes() {
    route("/templates") {
        // 모든 엔드포인트 인증 필수
        authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {

            /**
             * GET /templates — 양식 목록
             *
             * Query params: plugin (optional)
             */
            get("") {
                // The quota is checked before the principal is read. If it is refused, the handler
                // answers 402 and return@get ends it.
                val quotaCheck = CommunityLimits.checkTemplateAccess()
                if (!quotaCheck.allowed) {
                    call.respond(
                        HttpStatusCode.PaymentRequired,
                        ApiResponse.error(ApiError(code = quotaCheck.code, message = quotaCheck.message))
                    )
                    return@get
                }

                // The authenticate block wraps this route, so a principal is expected here.
                val user = call.principal<UserPrincipal>()!!
                val pluginFilter = call.request.queryParameters["plugin"]

                val templates = TemplateStore.currentInstance().listTemplates(
                    ownerId = user.userId,
                    projectId = user.projectId?.toString(),
                    plugin = pluginFilter
                )

                call.respond(
                    ApiResponse.success(
                        templates.map { it.toDto() }
                    )
                )
            }
        }
    }
}
}
