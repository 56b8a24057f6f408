/*
 * Exposes a POST handler that turns a workflow name and natural-language description into HLW
 * workflow JSON using the LLM provider held in ServiceRegistry. Control runs in a fixed order:
 * read the body, require a provider, derive a workflow id from the name, build the system and user
 * prompts, call the LLM, strip code fences, check for a quality-gate rejection, validate with
 * HlwParser, and respond. Each failing stage sets its own status and error code and returns early,
 * so only output that parsed reaches the success response.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.hlw.parser.HlwParser
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.hlw.HlwGenerateRequest
import io.soltemex.server.dto.hlw.HlwGenerateResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.reflect.typeOf

/**
 * AI HLW 생성 API
 * - POST: 자연어 설명을 HLW JSON으로 변환
 */
object HlwGenerateRouteConfigurer {

    fun configure(route: Route) {
        route.post {
            // A body that deserializes to null is turned into the same exception type Ktor raises
            // for content it cannot convert, so it follows that error path instead of reaching the
            // handler logic.
            val request = call.receiveNullable<HlwGenerateRequest>()
                ?: throw CannotTransformContentToTypeException(typeOf<HlwGenerateRequest>())

            // The provider is read on every request, and when it is absent the handler answers 503
            // before any prompt is built or LLM call is made.
            val llmProvider = ServiceRegistry.llmProvider
            if (llmProvider == null) {
                val errorResponse = ApiResponse.error<HlwGenerateResponse>(
                    ApiError("LLM_UNAVAILABLE", "LLM provider is not configured")
                )
                call.response.status(HttpStatusCode.ServiceUnavailable)
                call.respond(errorResponse)
                return@post
            }

            // Generate a clean ID
            val id = request.name
                .lowercase()
                .replace(Regex("[^a-z0-9가-힣]+"), "-")
                .replace(Regex("^-|-$"), "")
                .take(40)
                .ifBlank { "wf-${System.currentTimeMillis()}" }

            // The system prompt defines the node types and output rules, and asks the model to
            // answer with a single-key error object when the description is too vague; the check
            // at the parse step below depends on that shape.
            val systemPrompt = """You are an HLW (High-Level Workflow) generator for the soltemex platform.
Generate a complete HLW JSON workflow based on the user's description.

HLW Node Types:
- observe: Read/fetch external data (API calls, file reads, DB queries). Has "target" field for URL/path.
- transform: Process/analyze/filter/aggregate data. Has "hint" field (extract/filter/aggregate/map/sort/merge/parse/format).
- decide: Branch based on conditions. Has "branches" object (e.g., {"yes":"next-node","no":"end"}).
- act: Execute actions (write files, send emails, API calls). Has "target" field.
- repeat: Loop over items. Has "body" array of sub-nodes.
- subworkflow: Call another workflow.

Rules:
1. Output ONLY valid JSON, no markdown fences, no explanation.
2. Each node needs: id (kebab-case), type, description (natural language, detailed enough for LLM to execute).
3. Use "input" for comma-separated input variable names, "output" for output variable name.
4. Connect nodes with "next" field (node id) for sequential flow.
5. For decide nodes, use "branches" object mapping branch names to target node ids or "end".
6. id, name, version, description are required at workflow level.
7. Nodes should form a coherent pipeline matching the user's description.

IMPORTANT — Quality gate:
If the user's description is too vague, ambiguous, or contradictory to generate a meaningful workflow, respond with ONLY:
{"error":"<specific feedback in Korean explaining what's missing or unclear, and what the user should add>"}
Examples of rejection reasons: 데이터 소스 불명, 처리 흐름 모호, 분기 조건 누락, 출력 형태 불분명, 상충되는 요구사항 등."""

            // The id embedded here is the slug built above: for example "My Report!" lowercases to
            // "my report!", the run " " and the trailing "!" each become "-", and stripping edge
            // dashes leaves "my-report".
            val userPrompt = """
Generate an HLW workflow JSON:
- id: "$id"
- name: "${request.name}"
- version: "1.0"
- description: "${request.description}"

User's detailed description:
${request.description}

Output the complete HLW JSON:
""".trimIndent()

            try {
                // A single completion call is made with a 4000-token cap and a 60000 ms (60 s)
                // timeout; any exception it throws falls to the outer catch.
                val llmResponse = llmProvider.call(
                    LlmRequest(
                        action = LlmAction.COMPLETE,
                        prompt = userPrompt,
                        model = llmProvider.defaultModel,
                        maxTokens = 4000,
                        timeoutMs = 60000,
                        systemPrompt = systemPrompt
                    )
                )

                // Extract JSON from response (handle markdown fences)
                var hlwJson = llmResponse.content.trim()
                // Fences are stripped only when the reply begins with them; "```json\n{...}\n```"
                // loses the "```json" prefix and the closing "```", and the trim then leaves
                // "{...}".
                if (hlwJson.startsWith("```")) {
                    hlwJson = hlwJson
                        .removePrefix("```json").removePrefix("```")
                        .removeSuffix("```").trim()
                }

                // Check if LLM rejected the input as too vague/ambiguous
                try {
                    // A reply that is not JSON throws here, and the exception is swallowed so that
                    // HlwParser produces the error message instead.
                    val jsonElement = Json.parseToJsonElement(hlwJson)

                    // Only an object whose sole key is "error" counts as a rejection;
                    // {"error":"x","nodes":[]} has two keys and goes on to parser validation.
                    if (jsonElement is JsonObject && jsonElement["error"] != null && jsonElement.size == 1) {
                        // A primitive value yields its unquoted content; any other value falls
                        // back to its JSON text.
                        val message = (jsonElement["error"] as? JsonPrimitive)?.content
                            ?: jsonElement["error"].toString()
                        call.response.status(HttpStatusCode.UnprocessableEntity)
                        call.respond(ApiResponse.error<HlwGenerateResponse>(ApiError("QUALITY_GATE", message)))
                        return@post
                    }
                } catch (_: Exception) {
                    // Not a rejection object; continue with parser validation
                }

                // Validate by parsing
                try {
                    // The parse result is discarded and serves only as validation, so the response
                    // carries the stripped text rather than a re-serialized workflow.
                    HlwParser.parse(hlwJson)
                } catch (e: Exception) {
                    call.response.status(HttpStatusCode.UnprocessableEntity)
                    call.respond(ApiResponse.error<HlwGenerateResponse>(ApiError(
                        "GENERATION_FAILED",
                        "LLM output is not valid HLW JSON: ${e.message}"
                    )))
                    return@post
                }

                call.respond(ApiResponse.success(HlwGenerateResponse(hlwJson = hlwJson)))

            } catch (e: Exception) {
                // Any exception not handled inside the outer try, such as a failed or timed-out
                // LLM call, becomes a 500 with code GENERATION_ERROR and the exception message, or
                // a fixed text when the message is null.
                val errorResponse = ApiResponse.error<HlwGenerateResponse>(
                    ApiError("GENERATION_ERROR", e.message ?: "LLM call failed")
                )
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond(errorResponse)
            }
        }
    }
}
