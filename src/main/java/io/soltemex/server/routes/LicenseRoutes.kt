/*
 * Serves GET, PUT and DELETE on /license behind JWT or API-key authentication, and talks to a
 * remote license server through three private helpers that run the blocking JDK HttpClient on the
 * IO dispatcher. Activation returns a Result holding either the edition or an ErrorCodeException,
 * deactivation discards every outcome, and the status check treats an unreachable server as
 * active. The routes store the key and device id in ServiceRegistry.metaStore. Each time a route
 * changes the stored key, it calls Edition.initialize before building its response, so that
 * Edition.current and isCommunityEdition reflect the change. For the community edition, GET also
 * reports usage against fixed caps.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.principal
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.soltemex.server.config.Edition
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.config.Edition2.isCommunityEdition
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.schedule.Telemetry
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The helpers append /activate, /deactivate or /status to this base, so a value ending in a slash
 * would produce a double slash in every request URL.
 */
private val licenseServerUrl = System.getenv("SOLTEMEX_LICENSE_SERVER") ?: "https://license.example/api/v1/license"

/**
 * This client is shared by all three helpers, and its 10-second connect timeout applies to each of
 * them; each request sets its own overall timeout on top of it.
 */
private val httpClient = HttpClient.newBuilder()
    .connectTimeout(Duration.ofSeconds(10))
    .build()

/**
 * Only license server replies are parsed with this instance; the PUT handler parses request bodies
 * with the default Json.
 */
private val json = Json { ignoreUnknownKeys = true }

/**
 * Activates the key at the license server; on success yields the edition name.
 */
private suspend fun activateLicense(licenseKey: String, deviceId: String): Result<String> = withContext(Dispatchers.IO) {
    try {
        // The os.name property falls back to "unknown" when it is absent.
        val os = System.getProperty("os.name", "unknown")
        // Building the body through JsonObject escapes quotes in the user-supplied key, so the key
        // cannot break the JSON.
        val body = JsonObject(
            mapOf(
                "licenseKey" to JsonPrimitive(licenseKey),
                "deviceId" to JsonPrimitive(deviceId),
                "os" to JsonPrimitive(os)
            )
        ).toString()
        val request = HttpRequest.newBuilder()
            .uri(URI.create("$licenseServerUrl/activate"))
            .header("Content-Type", "application/json")
            .timeout(Duration.ofSeconds(15))
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
        // The HTTP status code is never checked: a non-2xx reply whose body is well-formed still
        // goes through the success and error fields below.
        val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
        // A body that is not JSON, or not a JSON object, throws here and is reported as
        // SERVER_UNREACHABLE.
        val obj = json.parseToJsonElement(response.body()).jsonObject
        // Only the exact text "true" counts as success; a missing field or a value such as "yes"
        // yields false.
        val success = obj["success"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false
        if (success) {
            // A successful reply without data.edition is treated as the "pro" edition.
            Result.success(obj["data"]?.jsonObject?.get("edition")?.jsonPrimitive?.content ?: "pro")
        } else {
            val error = obj["error"]?.jsonObject
            // Missing error fields fall back to ACTIVATION_FAILED and a generic message.
            val code = error?.get("code")?.jsonPrimitive?.content ?: "ACTIVATION_FAILED"
            val message = error?.get("message")?.jsonPrimitive?.content ?: "Activation failed"
            Result.failure(ErrorCodeException(code, message))
        }
    } catch (e: ErrorCodeException) {
        // This clause comes before the general one so that a thrown ErrorCodeException keeps its
        // own code instead of being rewrapped.
        Result.failure(e)
    } catch (e: Exception) {
        // Connection failures, timeouts and parse errors all end up here, with the underlying
        // exception message appended.
        Result.failure(ErrorCodeException("SERVER_UNREACHABLE", "Cannot reach license server: ${e.message}"))
    }
}

/**
 * Tells the license server to release the key for this device; errors are ignored.
 */
private suspend fun deactivateLicense(licenseKey: String, deviceId: String) {
    withContext(Dispatchers.IO) {
        try {
            val body = JsonObject(
                mapOf(
                    "licenseKey" to JsonPrimitive(licenseKey),
                    "deviceId" to JsonPrimitive(deviceId)
                )
            ).toString()
            val request = HttpRequest.newBuilder()
                .uri(URI.create("$licenseServerUrl/deactivate"))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build()
            // The reply is ignored, and the empty catch swallows every failure, so DELETE
            // continues even when the server cannot be reached.
            httpClient.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (e: Exception) {
        }
    }
}

/**
 * Asks the license server whether the key is still "active" or in "grace".
 * If the server cannot be reached the key is treated as active.
 */
private suspend fun isActive(licenseKey: String): Boolean = withContext(Dispatchers.IO) {
    try {
        // Encoding the key keeps characters such as & or spaces from changing the query string;
        // URLEncoder turns a space into "+".
        val encodedKey = URLEncoder.encode(licenseKey, "UTF-8")
        val request = HttpRequest.newBuilder()
            .uri(URI.create("$licenseServerUrl/status?key=$encodedKey"))
            .header("Content-Type", "application/json")
            .timeout(Duration.ofSeconds(10))
            .GET()
            .build()
        val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
        val obj = json.parseToJsonElement(response.body()).jsonObject
        val success = obj["success"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false
        // A reply that explicitly reports failure means inactive, unlike a network error.
        if (!success) {
            return@withContext false
        }
        val status = obj["data"]?.jsonObject?.get("status")?.jsonPrimitive?.content
        // Any other status is inactive, for example "expired", as is a missing status.
        status == "active" || status == "grace"
    } catch (e: Exception) {
        // Failing open means an outage never removes a stored key.
        true
    }
}

fun Route.licenseRoutes() {

    route("/license") {

        // Either provider can authenticate the request, and the first one that succeeds supplies
        // the principal.
        authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {

            /**
             * GET /license
             * Get current license status + per-user usage counts
             */
            get {
                // The !! relies on the authenticate block having set a UserPrincipal.
                val principal = call.principal<UserPrincipal>()!!
                // A non-numeric userId falls back to 1 for the project lookup, while the session
                // lookup below uses the raw string.
                val userId = principal.userId.toLongOrNull() ?: 1L

                // On-access validation: if a key is stored, verify it with the license server
                val storedKey = ServiceRegistry.metaStore.loadLicenseKey()
                // Each GET makes a status call while a key is stored, and the key is deleted only
                // when the server says it is not active.
                if (storedKey != null && !isActive(storedKey)) {
                    ServiceRegistry.metaStore.deleteLicenseKey()
                    // Re-initializing here lets isCommunityEdition below see that the key was
                    // removed.
                    Edition.initialize(ServiceRegistry.metaStore)
                }

                val isCommunity = isCommunityEdition()
                val limits = if (isCommunity) {
                    val cores = ServiceRegistry.sessionManager.listSessionsByOwner(principal.userId)
                    val orchs = ServiceRegistry.listWorkflows()
                    // Without a platformStore, documents count as 0 and the user has no projects.
                    val stores = ServiceRegistry.platformStore?.countKnowledgeDocuments() ?: 0
                    val userProjects = ServiceRegistry.platformStore
                        ?.listUserProjects(userId) ?: emptyList()
                    // Default projects are excluded, so a default project plus two others counts
                    // as 2 against the limit of 1.
                    val projects = userProjects.count { !it.isDefault }
                    // The caps are 10 sessions, 5 workflows, 3 knowledge documents and 1 project.
                    // Only sessions and projects are counted per user; workflows and documents are
                    // counted across all users.
                    LicenseLimits(
                        sessions = LimitUsage(cores.size, 10),
                        workflows = LimitUsage(orchs.size, 5),
                        knowledgeDocs = LimitUsage(stores, 3),
                        projects = LimitUsage(projects, 1)
                    )
                } else {
                    null
                }

                call.respond(
                    ApiResponse.success(
                        LicenseStatusResponse(
                            isCommunity = isCommunity,
                            edition = Edition.current.name,
                            hasLicenseKey = ServiceRegistry.metaStore.loadLicenseKey() != null,
                            limits = limits
                        )
                    )
                )
            }

            /**
             * PUT /license
             * Activate a license key
             */
            put {
                // A malformed body or a non-object top level throws here, and this handler does
                // not catch it.
                val obj = Json.parseToJsonElement(call.receiveText()).jsonObject
                val licenseKey = obj["licenseKey"]?.jsonPrimitive?.content
                val deviceId = obj["deviceId"]?.jsonPrimitive?.content

                // Null, empty and whitespace-only keys are all rejected before the format check
                // and before any network call.
                if (licenseKey.isNullOrBlank()) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.error(ApiError("MISSING_KEY", "licenseKey is required")))
                    return@put
                }

                // Checking the format locally avoids a server round trip for keys that are
                // obviously malformed.
                if (!Edition.isValidKey(licenseKey)) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.error(ApiError("INVALID_KEY", "Invalid license key format")))
                    return@put
                }

                // A missing deviceId is sent as "unknown" but is not stored, because the check
                // below skips saving it.
                val result = activateLicense(licenseKey, deviceId ?: "unknown")
                // The key is saved before Edition.initialize so the refresh sees it. The server's
                // edition string goes only to telemetry, and the response uses Edition.current.
                result.fold(
                    onSuccess = { edition ->
                        Telemetry.trackEvent("license_activate", mapOf("edition" to edition))
                        // Save key and device id
                        ServiceRegistry.metaStore.saveLicenseKey(licenseKey)
                        if (!deviceId.isNullOrBlank()) {
                            // DELETE reads this stored device id later; without it, remote
                            // deactivation is skipped.
                            ServiceRegistry.metaStore.setDeviceId(deviceId)
                        }
                        // Refresh current edition
                        Edition.initialize(ServiceRegistry.metaStore)

                        call.respond(
                            ApiResponse.success(
                                LicenseStatusResponse(
                                    isCommunity = isCommunityEdition(),
                                    edition = Edition.current.name,
                                    hasLicenseKey = true
                                )
                            )
                        )
                    },
                    onFailure = { error ->
                        val code = (error as? ErrorCodeException)?.code ?: "ACTIVATION_FAILED"
                        val message = (error as? ErrorCodeException)?.message ?: "Activation failed"
                        call.response.status(HttpStatusCode.BadRequest)
                        call.respond(ApiResponse.error(ApiError(code, message)))
                    }
                )
            }

            /**
             * DELETE /license
             * Deactivate current license
             */
            delete {
                // Best-effort remote deactivation
                val key = ServiceRegistry.metaStore.loadLicenseKey()
                val deviceId = ServiceRegistry.metaStore.getDeviceId()
                // The remote release happens only when both a key and a device id are stored.
                if (key != null && deviceId != null) {
                    deactivateLicense(key, deviceId)
                }

                // The local key is removed whatever the remote call did, so the server may still
                // count the key as activated.
                ServiceRegistry.metaStore.deleteLicenseKey()
                Edition.initialize(ServiceRegistry.metaStore)

                // The event is recorded only after the local state has already been cleared.
                Telemetry.trackEvent("license_deactivate")
                call.respond(
                    ApiResponse.success(
                        LicenseStatusResponse(
                            isCommunity = isCommunityEdition(),
                            edition = Edition.current.name,
                            hasLicenseKey = false
                        )
                    )
                )
            }
        }
    }
}
