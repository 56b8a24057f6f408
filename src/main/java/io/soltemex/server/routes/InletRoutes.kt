/*
 * Serves the project-scoped inlet list endpoint, checks a bot profile JSON against a project's
 * policy, and maps stored inlet configs to response objects. The GET handler checks project
 * membership, then takes the inlet store from the service registry and converts each config with
 * toInletResponse. validateBotProfile decodes the profile, then runs its checks in a fixed order
 * and returns the first violation message, or null when every check passes. One lenient Json
 * instance parses both the profile and the policy's list fields.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.soltemex.inlet.BotProfile
import io.soltemex.inlet.InletConfig
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.InletResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object InletRoutes {
/*
 * # InletRoutes - Inlet(봇 구성) 관리 라우트 정의
 */

private val json = Json { ignoreUnknownKeys = true }

fun Route.registerRoutes() {
    route("/projects/{projectId}/inlets") {
        // GET /projects/{projectId}/inlets -- List inlets
        get {
            // A null result ends the handler here without this code sending any response.
            val ctx = requireProjectMember() ?: return@get

            val store = ServiceRegistry.inletStore
            // A missing store gets a 503 with the code SERVICE_UNAVAILABLE rather than an empty
            // list.
            if (store == null) {
                call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error<Any>(ApiError("SERVICE_UNAVAILABLE", "InletStore not available")))
                return@get
            }
            val inlets = store.listByProject(ctx.projectId)
            call.respond(ApiResponse.success(inlets.map { toInletResponse(it) }))
        }
    }
}

/**
 * BotProfile 값을 ProjectPolicy와 교차 검증한다.
 * @return 위반 메시지 (null이면 유효)
 */
fun validateBotProfile(projectId: Long, botProfileJson: String): String? {
    // A missing store or a missing policy returns null, which callers read as valid; an
    // unparsable profile returns a violation message.
    val store = ServiceRegistry.platformStore ?: return null
    val policy = store.findProjectPolicy(projectId) ?: return null

    val profile = try {
        // Unknown keys in the profile JSON are ignored, so extra fields do not make it invalid.
        json.decodeFromString<BotProfile>(botProfileJson)
    } catch (e: Exception) {
        return "BotProfile JSON is invalid: ${e.message}"
    }

    val levels = mapOf("VIEWER" to 0, "OPERATOR" to 1)
    // An unrecognised profile level counts as 0 and an unrecognised policy level as 1. For
    // example, profile OPERATOR (1) against policy VIEWER (0) gives 1 > 0, which is a violation.
    val profilePerm = levels[profile.permissionLevel] ?: 0
    val policyPerm = levels[policy.memberPermissionLevel] ?: 1
    if (profilePerm > policyPerm) {
        return "BotProfile permissionLevel '${profile.permissionLevel}' exceeds project policy '${policy.memberPermissionLevel}'"
    }

    // An absent or unparsable policy list becomes empty, and an empty list on either side skips
    // the check.
    val policyDomains = parseStringList(policy.allowedDomains ?: "")
    if (policyDomains.isNotEmpty() && profile.allowedDomains.isNotEmpty()) {
        // This comparison is case-sensitive. Policy [a.com] with profile [a.com, b.com] reports
        // [b.com].
        val violation = profile.allowedDomains - policyDomains.toSet()
        if (violation.isNotEmpty()) {
            return "BotProfile allowedDomains $violation not permitted by project policy"
        }
    }

    val policyMethods = parseStringList(policy.allowedMethods ?: "")
    if (policyMethods.isNotEmpty() && profile.allowedMethods.isNotEmpty()) {
        // Methods are compared case-insensitively. Policy [get] with profile [GET, post] reports
        // [POST].
        val upperProfile = profile.allowedMethods.map { it.uppercase() }
        val upperPolicy = policyMethods.map { it.uppercase() }
        val violation = upperProfile - upperPolicy.toSet()
        if (violation.isNotEmpty()) {
            return "BotProfile allowedMethods $violation not permitted by project policy"
        }
    }

    // Only the exact string FULL triggers this check.
    if (profile.level == "FULL" && !policy.memberCanCreateWorkflow) {
        return "BotProfile level 'FULL' requires memberCanCreateWorkflow=true in project policy"
    }

    return null
}

private fun parseStringList(jsonStr: String): List<String> {
    return try {
        // Any decode failure, including on an empty string, yields an empty list.
        json.decodeFromString(ListSerializer(String.serializer()), jsonStr)
    } catch (e: Exception) {
        emptyList()
    }
}
}

fun toInletResponse(config: InletConfig): InletResponse {
    return InletResponse(
        inletId = config.inletId,
        projectId = config.projectId,
        channelType = config.channelType,
        channelConfigJson = config.channelConfigJson,
        botProfileJson = config.botProfileJson,
        isActive = config.isActive,
        createdByUserId = config.createdByUserId,
        targetUserId = config.targetUserId,
        createdAt = config.createdAt,
        updatedAt = config.updatedAt,
    )
}
