/*
 * Turns a natural-language request into one generated workflow node using the registered LLM
 * provider. runSuspend reads the request body and builds a fixed system prompt. It also builds a
 * user prompt from the request's prompt and optional workflow context, then calls the provider
 * once. It strips code fences from the reply, parses it as a JSON object and maps its fields into
 * the response. Each failure path sends one error envelope: 503 when no provider is registered,
 * 500 when the call fails or the reply cannot be parsed.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.hlw.HlwAnyNodeRequest
import io.soltemex.server.dto.hlw.HlwAnyNodeResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.reflect.typeOf

internal object AnyNodeGenerateHandler {

    suspend fun PipelineContext<Unit, ApplicationCall>.runSuspend() {

        // A missing body throws here, so the prompt-building steps below never see a null request.
        val body = call.receiveNullable<HlwAnyNodeRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<HlwAnyNodeRequest>())

        // The registry is read on every request rather than cached in this object.
        val llmProvider = ServiceRegistry.llmProvider
        if (llmProvider == null) {
            call.respond(
                HttpStatusCode.ServiceUnavailable,
                ApiResponse.error<HlwAnyNodeResponse>(ApiError("LLM_UNAVAILABLE", "LLM provider is not configured"))
            )
            return
        }

        val systemPrompt = """
You are a workflow node generator for the soltemex platform.
Given a natural language description, generate a single HLW node with appropriate properties.

Available node types:
- observe: Collect/fetch data from external sources (API, DB, file, email, etc.)
- transform: Process/filter/aggregate/map data
- decide: Branch based on conditions (requires branches)
- act: Execute actions that affect external systems (send, write, delete, etc.)
- repeat: Loop over items

Rules:
1. Choose the MOST appropriate type based on the user's intent.
2. Write description in Korean, clear and specific.
3. Generate context (부가 정보) with practical placeholders if the node needs external access.
4. For observe/act: set target (URL, service name, file path).
5. For transform: set hint (extract/filter/aggregate/map/sort/merge/parse/format).
6. For decide: set branches as object (e.g., {"yes": "", "no": ""}).
7. Input/output variable names should be descriptive English (camelCase).
8. Keep it practical — assume the user wants a real, executable node.

Output STRICT JSON (no markdown fences):
{
  "type": "observe",
  "description": "한국어 설명",
  "context": "URL: https://...\n인증: ...",
  "input": "inputVar1,inputVar2",
  "output": "outputVarName",
  "target": "https://...",
  "hint": null,
  "branches": null
}
""".trimIndent()

        // A null or blank context adds nothing. Otherwise the text is appended after two newlines
        // under a Korean heading, so it appears below the request line in the user prompt.
        val contextPart = if (body.workflowContext.isNullOrBlank()) ""
        else "\n\n현재 워크플로우의 다른 노드들:\n${body.workflowContext}"

        val userPrompt = """
사용자 요청: ${body.prompt}
$contextPart

이 요청에 맞는 워크플로우 노드를 생성해주세요.
""".trimIndent()

        // The clock starts before the provider call, so generationTimeMs covers the LLM round trip
        // and fence stripping.
        val startTime = System.currentTimeMillis()
        // Any exception thrown while building the request or during the provider call ends the
        // request with ANYNODE_ERROR, carrying the exception message.
        val result = try {
            val llmRequest = LlmRequest(
                action = LlmAction.COMPLETE,
                prompt = userPrompt,
                model = llmProvider.defaultModel,
                maxTokens = 1500,
                timeoutMs = 60_000L,
                systemPrompt = systemPrompt
            )
            llmProvider.call(llmRequest)
        } catch (e: Exception) {
            call.respond(
                HttpStatusCode.InternalServerError,
                ApiResponse.error<HlwAnyNodeResponse>(ApiError("ANYNODE_ERROR", e.message ?: "Node generation failed"))
            )
            return
        }

        try {
            val rawContent = result.content.trim()
            // For example, "```json\n{...}\n```" loses the "```json" prefix and the closing fence,
            // leaving "{...}". Because "```json" is removed before "```", the word json cannot
            // remain at the start.
            val cleaned = if (rawContent.startsWith("```")) {
                rawContent.removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
            } else rawContent

            val elapsed = System.currentTimeMillis() - startTime

            try {
                // Valid JSON that is not an object, such as an array, fails this cast and is
                // reported by the inner catch as PARSE_ERROR.
                val json = Json.parseToJsonElement(cleaned) as JsonObject

                // If the type is missing or a literal "null", it defaults to observe.
                val type = json.getOptionalString("type") ?: "observe"
                // Branches are read only for decide, and a non-object value yields null.
                // Non-primitive values become "", so {"yes": "a", "no": {}} maps to yes→"a" and
                // no→"".
                val branches: Map<String, String>? = if (type == "decide") {
                    (json["branches"] as? JsonObject)?.entries?.associate { (k, v) ->
                        k to ((v as? JsonPrimitive)?.content ?: "")
                    }
                } else null

                call.respond(
                    ApiResponse.success(
                        HlwAnyNodeResponse(
                            type = type,
                            description = json.getOptionalString("description") ?: body.prompt,
                            context = json.getOptionalString("context"),
                            input = json.getOptionalString("input"),
                            output = json.getOptionalString("output"),
                            target = json.getOptionalString("target"),
                            hint = json.getOptionalString("hint"),
                            branches = branches,
                            generationTimeMs = elapsed
                        )
                    )
                )

            } catch (e: Exception) {
                // Only the first 200 characters of the cleaned reply are echoed back. Korean is
                // chosen when Accept-Language starts with "ko", e.g. "ko-KR".
                val msg = if (call.request.headers["Accept-Language"]?.startsWith("ko") == true)
                    "LLM 응답을 파싱할 수 없습니다: ${cleaned.take(200)}"
                else
                    "Failed to parse LLM response: ${cleaned.take(200)}"
                call.respond(
                    HttpStatusCode.InternalServerError,
                    ApiResponse.error<HlwAnyNodeResponse>(ApiError("PARSE_ERROR", msg))
                )
            }

        } catch (e: Exception) {
            // This catches failures outside the inner try, including a failed respond from the
            // inner catch.
            call.respond(
                HttpStatusCode.InternalServerError,
                ApiResponse.error<HlwAnyNodeResponse>(ApiError("ANYNODE_ERROR", e.message ?: "Node generation failed"))
            )
        }
    }

    // Primitive content of the key; a literal "null" (any case) counts as absent
    private fun JsonObject.getOptionalString(key: String): String? =
        (this[key] as? JsonPrimitive)
            ?.takeIf { !it.content.equals("null", ignoreCase = true) }
            ?.content
}
