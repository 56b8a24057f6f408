/*
 * Saves a Python-coded workflow sent as a JSON body. It checks the caller, requires name and
 * pythonCode, then stores a new record through the workflow store held by ServiceRegistry. Each
 * failed check replies with a JSON error and status and returns before anything is saved.
 */
package io.soltemex.server.routes

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.soltemex.hlw.store.WorkflowRecord
import io.soltemex.server.registry.ServiceRegistry
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

internal class WorkflowSaveHandler {

    suspend fun create(call: ApplicationCall) {
        val caller = PlineRoutes.getCaller(call)
        if (caller == null) {
            call.respondText("""{"error":"unauthorized"}""", ContentType.Application.Json, HttpStatusCode.Unauthorized)
            return
        }

        // A malformed body or a JSON value that is not an object throws here, since nothing in
        // this method catches it.
        val body = Json.parseToJsonElement(call.receiveText()).jsonObject
        val name = body["name"]?.jsonPrimitive?.contentOrNull
        if (name == null) {
            call.respondText("""{"error":"name required"}""", ContentType.Application.Json, HttpStatusCode.BadRequest)
            return
        }
        val pythonCode = body["pythonCode"]?.jsonPrimitive?.contentOrNull
        if (pythonCode == null) {
            call.respondText("""{"error":"pythonCode required"}""", ContentType.Application.Json, HttpStatusCode.BadRequest)
            return
        }
        val description = body["description"]?.jsonPrimitive?.contentOrNull
        // A missing or non-integer projectId falls back to project 1.
        val projectId = body["projectId"]?.jsonPrimitive?.longOrNull ?: 1L

        val workflowStore = ServiceRegistry.workflowStore
        if (workflowStore == null) {
            call.respondText("""{"error":"workflow store not available"}""", ContentType.Application.Json, HttpStatusCode.ServiceUnavailable)
            return
        }

        // The id is "pline-" plus the first 8 hex characters of a random UUID, for example
        // "pline-3f2a9c1e". workflowJson is stored as an empty object, and the workflow's content
        // travels in pythonCode.
        val record = WorkflowRecord(
            workflowId = "pline-${UUID.randomUUID().toString().take(8)}",
            name = name,
            description = description,
            workflowJson = "{}",
            userId = caller.userId.toString(),
            projectId = projectId,
            origin = "manual",
            workflowType = "PLINE",
            pythonCode = pythonCode
        )
        workflowStore.save(record)

        // The name is encoded with JsonPrimitive so that quotes in it are escaped. The id needs no
        // escaping because it holds only letters, digits and a hyphen.
        call.respondText(
            """{"data":{"workflowId":"${record.workflowId}","name":${JsonPrimitive(name)},"status":"saved"}}""",
            ContentType.Application.Json
        )
    }
}
