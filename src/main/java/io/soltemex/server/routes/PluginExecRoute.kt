/*
 * Handles one authenticated HTTP request that runs a single plugin action and returns its result
 * as JSON. Control runs through the execute interceptor in order: check the caller, parse and
 * validate the body, flatten params to strings, look up the plugin, build a one-off step and
 * execution context, run the step, then map the outcome to a response. Each validation failure
 * returns early with a 4xx error, and failures while running or responding become 500.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext
import io.ktor.util.pipeline.PipelineInterceptor
import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 플러그인 직접 실행 — POST /api/v2/pline/plugin-action ([RouteRegistrar] 가 등록한다)
 */
internal class PluginExecRoute {

    /** [RouteRegistrar] 의 POST /plugin-action 이 호출한다 */
    suspend fun handle(context: PipelineContext<Unit, ApplicationCall>) = execute(context, Unit)

    /**
     * POST /api/v2/pline/plugin-action
     * Execute a plugin action directly.
     * Body JSON:
     * {
     *   "pluginId": "system",
     *   "action": "readFile",
     *   "params": { "path": "/tmp/test.txt" }
     * }
     */
    private val execute: PipelineInterceptor<Unit, ApplicationCall> = post@{
        // A null caller stops the request with 401 before the body is read.
        PlineRoutes.getCaller(call) ?: return@post call.respond(
            HttpStatusCode.Unauthorized, mapOf("error" to "invalid exec token")
        )

        // Any parse failure, or a top-level value that is not an object (such as an array), is
        // caught and returned as 400 with the parser message.
        val text = call.receiveText()
        val body = try {
            Json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            return@post call.respond(HttpStatusCode.BadRequest, mapOf("error" to "invalid JSON: ${e.message}"))
        }

        // JSON null is a JsonPrimitive with no content, so "pluginId": null gets 400, while a
        // number such as 5 is accepted as the text "5".
        val pluginId = (body["pluginId"] as? JsonPrimitive)?.contentOrNull
            ?: return@post call.respond(HttpStatusCode.BadRequest, mapOf("error" to "pluginId required"))

        val action = (body["action"] as? JsonPrimitive)?.contentOrNull
            ?: return@post call.respond(HttpStatusCode.BadRequest, mapOf("error" to "action required"))

        // A missing params key gives an empty map; an array, a string or an explicit null is
        // rejected with 400. For {"p":"/tmp/a","n":3,"o":{"x":1},"z":null} the flattened map is
        // p="/tmp/a", n="3", o="{\"x\":1}", z="null".
        val paramsObj = body["params"]?.let {
            it as? JsonObject
                ?: return@post call.respond(HttpStatusCode.BadRequest, mapOf("error" to "params must be an object"))
        }
        // Primitive values are passed as their content, everything else as JSON text
        val params = paramsObj?.entries?.associate { (k, v) ->
            k to ((v as? JsonPrimitive)?.contentOrNull ?: v.toString())
        } ?: emptyMap()

        // An unknown id is answered with 404 before any step is built.
        val plugin = ServiceRegistry.pluginRegistry.get(pluginId)
            ?: return@post call.respond(HttpStatusCode.NotFound, mapOf("error" to "plugin '$pluginId' not found"))

        val stepId = "pline-${System.currentTimeMillis()}"
        // The step repeats the action inside its params, so a caller-sent params key "action" is
        // overwritten by the top-level action.
        val step = ExecutionStep.PluginStep(
            stepId = stepId,
            pluginId = pluginId,
            action = action,
            params = params.toMutableMap().apply { put("action", action) }
        )
        // The context id and the step id each read the clock separately, so they may differ.
        val context = ExecutionContext("pline-exec-${System.currentTimeMillis()}", "pline", "pline")

        try {
            val result = runBlocking {
                plugin.runStep(step, context)
            }

            when (result) {
                is ExecutionResult.Success -> {
                    val output = buildJsonObject {
                        // ExecutionOutput.json is Map<String, JsonElement>
                        result.output.value.forEach { (k, v) -> put(k, v) }
                        // Added after the output entries, so it replaces any "stdout" key already
                        // in the output map.
                        if (result.output.stdout != null) {
                            put("stdout", JsonPrimitive(result.output.stdout))
                        }
                    }
                    val wireResp = buildJsonObject {
                        put("data", output)
                    }
                    call.respondText(wireResp.toString(), ContentType.Application.Json)
                }
                is ExecutionResult.Failure -> {
                    val err = result.error
                    val wireResp = buildJsonObject {
                        // A failure without an error object still yields a fixed message and code
                        // "UNKNOWN".
                        put("error", JsonPrimitive(err?.message ?: "plugin execution failed"))
                        put("code", JsonPrimitive(err?.code ?: "UNKNOWN"))
                    }
                    call.respondText(wireResp.toString(), ContentType.Application.Json,
                        HttpStatusCode.InternalServerError)
                }
                else -> {
                    // Any result type other than Success or Failure gets a fixed 500 body.
                    call.respondText("""{"error":"unexpected result type"}""",
                        ContentType.Application.Json, HttpStatusCode.InternalServerError)
                }
            }
        } catch (e: Exception) {
            // Catches exceptions from running the step and from sending the responses above.
            call.respond(HttpStatusCode.InternalServerError,
                mapOf("error" to "plugin execution error: ${e.message}"))
        }
    }
}
