/*
 * Creates or updates a stored service credential for the signed-in user. The JSON body is checked
 * in a fixed order: scope, service type, community connection limits, fields, project membership,
 * then rights over any existing credential. At the first failed check it sends an error response
 * and returns. Only after every check passes are the submitted fields merged over any stored ones
 * and saved through the credential repository held in ServiceRegistry. Because the limit check
 * comes before the fields are read, a request over the limit gets 402 even when its fields are
 * missing.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.authentication
import io.ktor.server.auth.principal
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.soltemex.platform.credential.CredentialOwner
import io.soltemex.platform.credential.ServiceType
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.CredentialSavedResponse
import io.soltemex.server.quota.CommunityLimits
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Validates request + community limits, then stores or updates a credential.
 */
internal suspend fun createCredential(call: ApplicationCall) {
    // The `!!` requires this route to sit behind authentication; a call without a UserPrincipal
    // throws here instead of getting an error response.
    val principal = call.authentication.principal<UserPrincipal>()!!
    val credentialRepo = ServiceRegistry.credentialRepository

    if (credentialRepo == null) {
        call.respond(
            HttpStatusCode.ServiceUnavailable,
            ApiResponse.error<Unit>(ApiError("CREDENTIAL_STORE_UNAVAILABLE", "Credential store not initialized"))
        )
        return
    }

    // The body must be a JSON object; malformed text or a non-object throws here, before any
    // response is sent.
    val body = Json.parseToJsonElement(call.receiveText()).jsonObject

    // Parse scope (default USER)
    val scopeStr = body["scope"]?.jsonPrimitive?.contentOrNull ?: "USER"
    // Scope matching ignores case, so "project" becomes PROJECT; an unknown name makes valueOf
    // throw, which turns into 400 INVALID_SCOPE.
    val owner = try {
        CredentialOwner.valueOf(scopeStr.uppercase())
    } catch (_: Exception) {
        call.respond(
            HttpStatusCode.BadRequest,
            ApiResponse.error<Unit>(ApiError("INVALID_SCOPE", "Valid scopes: SYSTEM, PROJECT, USER"))
        )
        return
    }

    // ADMIN check for SYSTEM scope
    if (owner == CredentialOwner.SYSTEM && !principal.roles.contains("admin")) {
        call.respond(
            HttpStatusCode.Forbidden,
            ApiResponse.error<Unit>(ApiError("FORBIDDEN", "System credentials require admin role"))
        )
        return
    }

    // Parse service type (required)
    val serviceTypeStr = body["serviceType"]?.jsonPrimitive?.contentOrNull
    if (serviceTypeStr == null) {
        call.respond(
            HttpStatusCode.BadRequest,
            ApiResponse.error<Unit>(ApiError("MISSING_SERVICE_TYPE", "serviceType is required"))
        )
        return
    }
    val serviceType = try {
        ServiceType.valueOf(serviceTypeStr.uppercase())
    } catch (_: Exception) {
        call.respond(
            HttpStatusCode.BadRequest,
            ApiResponse.error<Unit>(ApiError("INVALID_SERVICE_TYPE", "Valid types: ${ServiceType.entries.joinToString()}"))
        )
        return
    }

    // Community connection limit check
    val existingTypes = credentialRepo.list(principal.userId.toLongOrNull() ?: 1L, null)
        .map { it.serviceType.name }

    val access = CommunityLimits.checkConnectionAccess(
        type = serviceType.name,
        existingMailTypes = existingTypes
    )
    // A refused connection answers 402 with the code and message that CommunityLimits supplies.
    if (!access.allowed) {
        call.respond(
            HttpStatusCode(402, "Payment Required"),
            ApiResponse.error<Unit>(ApiError(access.code, access.message))
        )
        return
    }

    // Without serviceName, the service type string is used exactly as sent, not its uppercased
    // enum name.
    val name = body["serviceName"]?.jsonPrimitive?.contentOrNull ?: serviceTypeStr
    val fields = body["fields"]?.jsonObject
    if (fields == null || fields.isEmpty()) {
        call.respond(
            HttpStatusCode.BadRequest,
            ApiResponse.error<Unit>(ApiError("MISSING_FIELDS", "fields object is required"))
        )
        return
    }

    // Each field value must be a JSON primitive; a nested object or array makes jsonPrimitive
    // throw.
    val fieldMap = fields.entries.associate { (k, v) -> k to v.jsonPrimitive.content }
    // A PROJECT credential without a projectId skips the membership check. If the platform store
    // is missing, the check counts as failed and the call answers 403.
    val projectId = body["projectId"]?.jsonPrimitive?.longOrNull
    // A PROJECT credential goes only into a project the caller belongs to.
    if (owner == CredentialOwner.PROJECT && projectId != null &&
        ServiceRegistry.platformStore?.hasProjectMember(projectId, principal.userId.toLong()) != true
    ) {
        call.respond(
            HttpStatusCode.Forbidden,
            ApiResponse.error<Unit>(ApiError("NOT_MEMBER", "Not a member of this project"))
        )
        return
    }

    // If credentialId provided, merge (preserve blank fields from existing)
    val credentialId = body["credentialId"]?.jsonPrimitive?.contentOrNull ?: ""
    // An existing credential follows the delete route's rule: SYSTEM needs admin, USER needs its owner,
    // PROJECT a member of its project.
    val existing = if (credentialId.isNotBlank()) credentialRepo.findById(credentialId) else null
    // A credentialId that matches nothing leaves existing null, so no ownership check applies and
    // the save goes ahead with that id.
    if (existing != null &&
        ((existing.owner == CredentialOwner.SYSTEM && !principal.roles.contains("admin")) ||
            (existing.owner == CredentialOwner.USER && existing.ownerId != principal.userId.toLong()) ||
            (existing.owner == CredentialOwner.PROJECT && existing.projectId != null &&
                ServiceRegistry.platformStore?.hasProjectMember(existing.projectId, principal.userId.toLong()) != true))
    ) {
        call.respond(
            HttpStatusCode.Forbidden,
            ApiResponse.error<Unit>(ApiError("FORBIDDEN", "Not your credential"))
        )
        return
    }
    // Stored {user:"a", pass:"x"} plus submitted {user:"b", pass:""} gives {user:"b", pass:"x"}.
    // Blank values never clear a stored field, and stored keys absent from the request are kept.
    // With no stored data, the submitted fields go in unchanged, blanks included.
    val mergedFields = if (credentialId.isNotBlank()) {
        val existingData = credentialRepo.loadData(credentialId)
        if (existingData != null) {
            val merged = existingData.toMutableMap()
            for ((field, value) in fieldMap) {
                if (value.isNotBlank()) merged[field] = value
            }
            merged
        } else {
            fieldMap
        }
    } else {
        fieldMap
    }

    // The scope from the request and the caller's id are saved, even when updating a credential
    // created under another scope or owner.
    val credential = credentialRepo.save(
        id = credentialId,
        owner = owner,
        ownerUserId = principal.userId.toLong(),
        projectId = projectId,
        serviceType = serviceType,
        serviceName = name,
        data = mergedFields
    )

    // New and updated credentials both get 201 Created, echoing the id, type, name and scope.
    call.respond(HttpStatusCode.Created, ApiResponse.success(
        CredentialSavedResponse(credential.id, credential.serviceType.name, credential.serviceName, credential.owner.name)
    ))
}
