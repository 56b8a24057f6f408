/*
 * Exposes read and delete HTTP endpoints for stored workflows under /saved-workflows, each
 * responding with an ApiResponse on success or an ApiError plus status code on failure. The plain
 * listing and the by-name lookup go through ServiceRegistry.governor, while search, registry
 * listing and delete go through ServiceRegistry.workflowStore, which may be null. The private
 * mappers at the bottom turn WorkflowRecord into either a flat WorkflowDto or a
 * WorkflowRegistryEntry whose input/output signatures and node count come from parsing the stored
 * workflow JSON.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.soltemex.hlw.store.WorkflowRecord
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * Saved Workflow API
 *
 * GET    /saved-workflows                  목록 + 도메인/출처 필터
 * GET    /saved-workflows/search?q=xxx     이름 검색
 * GET    /saved-workflows/registry         Registry 목록 (signatures 포함)
 * GET    /saved-workflows/{name}           이름으로 워크플로우 조회
 * DELETE /saved-workflows/{id}             워크플로우 삭제
 */
object SavedWorkflowRoutes {
/**
 * Installed as an extension on a Ktor Route, so all five handlers are mounted relative to wherever
 * the caller invokes it.
 */
fun Route.registerRoutes() {
    route("/saved-workflows") {

        // -------------------------------------------------------------------------
        // GET /saved-workflows
        // Query params: domain, origin, limit
        // -------------------------------------------------------------------------
        get {
            val domain = call.request.queryParameters["domain"]
            val origin = call.request.queryParameters["origin"]
            // A missing or non-integer limit falls back to 50, so limit=abc behaves the same as
            // leaving it out.
            val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 50

            // Both filters run before take, so the limit counts only matching records. A domain
            // match ignores case and drops records whose domain is null, while origin must match
            // exactly.
            val workflows = ServiceRegistry.governor.listWorkflows()
                .let { list ->
                    if (domain != null) list.filter { it.domain?.equals(domain, ignoreCase = true) == true }
                    else list
                }
                .let { list ->
                    if (origin != null) list.filter { it.origin == origin }
                    else list
                }
                .take(limit)

            // Unlike the other read endpoints, this one returns WorkflowDto objects, which carry
            // the raw workflowJson rather than parsed signatures.
            call.respond(ApiResponse.success(workflows.map { it.toDto() }))
        }

        // -------------------------------------------------------------------------
        // GET /saved-workflows/search?q=xxx&domain=yyy&projectId=zzz
        // Returns WorkflowRegistryEntry list (name, description, domain, signatures)
        // -------------------------------------------------------------------------
        get("/search") {
            // A missing q answers 400 and returns early, so the lookup below always has a non-null
            // query.
            val q = call.request.queryParameters["q"] ?: run {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(ApiError("BAD_REQUEST", "q parameter required"))
                return@get
            }
            val domain = call.request.queryParameters["domain"]
            // A projectId that does not parse as a Long becomes null, so it is treated the same as
            // an omitted projectId.
            val projectId = call.request.queryParameters["projectId"]?.toLongOrNull()

            val store = ServiceRegistry.workflowStore
            // With no store configured, the endpoint still answers success but with an empty list
            // rather than an error.
            if (store == null) {
                call.respond(ApiResponse.success(emptyList<WorkflowRegistryEntry>()))
                return@get
            }

            // 우선 검색
            val existing = store.findExisting(q, domain, null, projectId)
            // The result holds at most one entry: findExisting is tried first, and
            // findByNameAndProject is consulted only when that returns null.
            val result = if (existing != null) {
                listOf(existing)
            } else {
                // 폴백: 이름 + 프로젝트로 조회
                val entry = store.findByNameAndProject(q, domain, projectId)
                if (entry != null) listOf(entry) else emptyList()
            }
            call.respond(ApiResponse.success(result.map { it.toRegistryEntry() }))
        }

        // -------------------------------------------------------------------------
        // GET /saved-workflows/registry?domain=xxx&limit=50
        // Registry 목록 (signatures 포함)
        // -------------------------------------------------------------------------
        get("/registry") {
            val domain = call.request.queryParameters["domain"]
            val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 50

            val store = ServiceRegistry.workflowStore
            if (store == null) {
                call.respond(ApiResponse.success(emptyList<WorkflowRegistryEntry>()))
                return@get
            }

            // projectId 없이 조회; limit 은 도메인으로 거른 뒤에
            val entries = store.listByProject(projectId = null, limit = Int.MAX_VALUE)
                .let { list ->
                    if (domain != null) list.filter { it.domain?.equals(domain, ignoreCase = true) == true }
                    else list
                }
                .take(limit)

            call.respond(ApiResponse.success(entries.map { it.toRegistryEntry() }))
        }

        // -------------------------------------------------------------------------
        // GET /saved-workflows/{name}
        // -------------------------------------------------------------------------
        get("/{name}") {
            // This handler answers with 400 only if Ktor supplies no name value.
            val name = call.parameters["name"] ?: run {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(ApiError("BAD_REQUEST", "name parameter required"))
                return@get
            }
            // Lookup goes through the governor rather than the store, and a hit is returned as a
            // single registry entry, not a list.
            val workflow = ServiceRegistry.governor.findWorkflow(name)
            if (workflow != null) {
                call.respond(ApiResponse.success(workflow.toRegistryEntry()))
            } else {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(ApiError("NOT_FOUND", "Workflow not found: $name"))
            }
        }

        // -------------------------------------------------------------------------
        // DELETE /saved-workflows/{id}
        // -------------------------------------------------------------------------
        delete("/{id}") {
            val id = call.parameters["id"] ?: run {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(ApiError("BAD_REQUEST", "id parameter required"))
                return@delete
            }
            // A null store collapses to false, so deleting without a store answers 404, the same
            // as an unknown id.
            val deleted = ServiceRegistry.workflowStore?.delete(id) ?: false
            if (deleted) {
                call.respond(ApiResponse.success(mapOf("deleted" to true)))
            } else {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(ApiError("NOT_FOUND", "Workflow not found: $id"))
            }
        }
    }
}

// =============================================================================
// DTO mapping
// =============================================================================

private fun WorkflowRecord.toDto() = WorkflowDto(
    workflowId = workflowId,
    name = name,
    description = description,
    sessionId = sessionId,
    userId = userId,
    projectId = projectId,
    createdAt = createdAt,
    updatedAt = updatedAt,
    workflowJson = workflowJson
)

/**
 * Builds the registry view of a record by parsing workflowJson for its declared inputs, outputs
 * and node list, while every other field is copied from the record.
 */
private fun WorkflowRecord.toRegistryEntry(): WorkflowRegistryEntry {
    // Parse signatures from workflowJson if available
    val (inputs, outputs, nodeCount) = try {
        val wf = io.soltemex.hlw.parser.HlwParser.parse(workflowJson)
        Triple(
            wf.inputs.map { it.toInputSig() },
            wf.outputs.map { it.toOutputSig() },
            wf.nodes.size
        )
    } catch (_: Exception) {
        // Any exception thrown by the parser is swallowed, so a record with unparsable JSON still
        // yields an entry, just with empty signatures and nodeCount 0.
        Triple(emptyList<WorkflowInputSig>(), emptyList<WorkflowOutputSig>(), 0)
    }
    return WorkflowRegistryEntry(
        workflowId = workflowId,
        name = name,
        description = description,
        domain = domain,
        intent = intent,
        origin = origin,
        visibility = visibility,
        inputs = inputs,
        outputs = outputs,
        nodeCount = nodeCount,
        createdAt = createdAt,
        updatedAt = updatedAt
    )
}

/**
 * The model's defaultValue is exposed under the signature field default, and the remaining fields
 * carry over by name.
 */
private fun io.soltemex.hlw.model.WorkflowInput.toInputSig() = WorkflowInputSig(
    name = name, type = type, description = description,
    required = required, default = defaultValue
)

/**
 * Keeps sourceNode so callers can tell which node produces each declared output.
 */
private fun io.soltemex.hlw.model.WorkflowOutput.toOutputSig() = WorkflowOutputSig(
    name = name, type = type, description = description,
    sourceNode = sourceNode
)
}
