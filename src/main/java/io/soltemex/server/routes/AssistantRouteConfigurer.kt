/*
 * Handles a POST request that turns a chat message from the workflow editor into one structured
 * editing instruction produced by an LLM. The handler reads the request body and checks that
 * ServiceRegistry has a provider. It then builds a fixed system prompt and a user prompt from the
 * workflow JSON, the selected node and the chat history, and calls the provider once. The reply
 * has any code fences stripped and is parsed as a JSON object whose action, message, nodeData and
 * targetNodeId fields fill the response. Text that cannot be parsed is returned as a plain
 * message, and provider failures return a 500 error.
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
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.hlw.HlwAssistantRequest
import io.soltemex.server.dto.hlw.HlwAssistantResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlin.reflect.typeOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Holds no state, so configure can attach the same handler to any route, and the caller's route
 * decides the path.
 */
object AssistantRouteConfigurer {

    fun configure(route: Route) {
        route.post {
            // A body that deserializes to null throws the same exception type Ktor uses for bodies
            // it cannot convert, so it never reaches the prompt code.
            val req = call.receiveNullable<HlwAssistantRequest>()
                ?: throw CannotTransformContentToTypeException(typeOf<HlwAssistantRequest>())

            val provider = ServiceRegistry.llmProvider
            // With no provider configured, the handler answers 503 before any prompt is built. The
            // type argument only shapes the error envelope.
            if (provider == null) {
                call.respond(HttpStatusCode.ServiceUnavailable,
                    ApiResponse.error<HlwAssistantResponse>(ApiError("LLM_UNAVAILABLE", "LLM provider is not configured")))
                return@post
            }

            // Uses no request data. It sets the JSON contract that the parsing below relies on:
            // four keys, `action` limited to the five listed names, and null
            // `nodeData`/`targetNodeId` where unused.
            val systemPrompt = buildString {
                appendLine("You are the workflow assistant for the soltemex HLN Editor.")
                appendLine("You can analyze, create, modify, and delete workflow nodes through natural language.")
                appendLine()
                appendLine("CAPABILITIES:")
                appendLine("1. Answer questions about the workflow or specific nodes")
                appendLine("2. Create new nodes when asked")
                appendLine("3. Delete nodes when asked")
                appendLine("4. Modify node properties when asked")
                appendLine("5. Suggest improvements")
                appendLine()
                appendLine("RESPONSE FORMAT — Output STRICT JSON (no markdown fences):")
                appendLine("{")
                appendLine("  \"action\": \"message\" | \"create_node\" | \"delete_node\" | \"update_node\" | \"connect_nodes\",")
                appendLine("  \"message\": \"한국어 응답 (사용자에게 보여질 메시지)\",")
                appendLine("  \"nodeData\": { ... } | null,")
                appendLine("  \"targetNodeId\": \"node-id\" | null")
                appendLine("}")
                appendLine()
                appendLine("ACTION RULES:")
                appendLine("- \"message\": Pure Q&A. nodeData=null, targetNodeId=null.")
                appendLine("- \"create_node\": Generate a node. nodeData must contain: type, description, context?, input?, output?, target?, hint?, branches?.")
                appendLine("  - Available types: observe, transform, decide, act, repeat, subworkflow")
                appendLine("  - For decide: branches must be object like {\"yes\":\"\",\"no\":\"\"}")
                appendLine("  - Variable names: descriptive English camelCase")
                appendLine("  - description: Korean")
                appendLine("- \"delete_node\": Set targetNodeId to the node ID to delete. nodeData=null.")
                appendLine("- \"update_node\": Set targetNodeId + nodeData with ONLY the fields to change.")
                appendLine("- \"connect_nodes\": Connect two nodes. nodeData must contain: {\"source\":\"source-node-id\",\"target\":\"target-node-id\"}. Use this when user asks to connect/link nodes.")
                appendLine()
                appendLine("CONTEXT:")
                appendLine("- \"선택된 노드\" refers to the selectedNodeId provided in the request.")
                appendLine("- When user says \"이 노드\" without specifying, it means the selected node.")
                appendLine("- Answer in Korean, concise and helpful.")
                appendLine()
                appendLine("HLW node types:")
                appendLine("- observe: 외부에서 데이터 수집 (API, DB, 파일, 메일 등). target=대상")
                appendLine("- transform: 데이터 가공/변환. hint=처리방식 (extract/filter/aggregate/map/sort/merge/parse/format)")
                appendLine("- decide: 조건 분기. branches=분기경로")
                appendLine("- act: 외부 시스템에 동작 수행 (전송, 저장, API호출 등). target=대상")
                appendLine("- repeat: 목록 순회 반복")
                appendLine("- subworkflow: 다른 워크플로우 호출")
                appendLine()
                appendLine("Node fields: id(이름/식별자), description(내용-노드가 할 일), context(부가정보), input(입력변수,쉼표구분), output(출력변수명), target(대상), hint(처리힌트), branches(분기), next(다음노드ID)")
                // The final line uses append rather than appendLine, so the system prompt has no
                // trailing newline.
                append("IMPORTANT: \"이름\" = id field (the node identifier like \"start\", \"act-1\"). \"내용\" = description field. When user says \"이름을 바꿔줘\", change the id field via update_node with {\"id\":\"new-name\"}.")
            }

            // The selected node ID is added only when present. The system prompt tells the model
            // that "이 노드" refers to it.
            val selectedInfo = if (req.selectedNodeId != null) "\n\n현재 선택된 노드 ID: ${req.selectedNodeId}" else ""
            val historyText = if (req.history.isNotEmpty()) {
                // Each history entry becomes one line through ChatMessageTextMapper.formatLine,
                // and the lines are joined with newlines under their own heading.
                val lines = req.history.joinToString("\n") { ChatMessageTextMapper.formatLine(it) }
                "\n\n이전 대화:\n$lines"
            } else ""

            // The workflow is cut to its first 6000 characters, so a longer workflow reaches the
            // model as truncated JSON. trimIndent strips nothing from these column-zero lines
            // apart from dropping the blank first and last lines.
            val userMessage = """
워크플로우 JSON:
${req.workflow.take(6000)}
$selectedInfo
$historyText

사용자 메시지: ${req.message}
""".trimIndent()

            // The elapsed time is read after the provider call and the trim, so processingTimeMs
            // excludes parsing and responding.
            val startMs = System.currentTimeMillis()
            try {
                // Every request uses the provider's default model with fixed limits: at most 2000
                // tokens and a 60-second timeout.
                val llmRequest = LlmRequest(
                    action = LlmAction.COMPLETE,
                    prompt = userMessage,
                    model = provider.defaultModel,
                    maxTokens = 2000,
                    timeoutMs = 60_000L,
                    systemPrompt = systemPrompt
                )

                val response = provider.call(llmRequest)
                val rawContent = response.content.trim()

                // Parse structured JSON response
                // Strip markdown fences if present
                val jsonStr = if (rawContent.startsWith("```")) {
                    // For "```json\n{...}\n```", the first removePrefix leaves "\n{...}\n```", the
                    // second does nothing, removeSuffix drops the closing fence, and trim yields
                    // "{...}".
                    rawContent
                        .removePrefix("```json").removePrefix("```")
                        .removeSuffix("```").trim()
                } else rawContent

                val processingTimeMs = System.currentTimeMillis() - startMs

                // Any failure in this block falls back to a "message" action whose text is the
                // cleaned reply cut to 2000 characters, so unstructured model output still reaches
                // the user.
                try {
                    // If the top-level JSON is an array or a primitive, the cast throws, and that
                    // case takes the same fallback as invalid JSON.
                    val parsed = Json.parseToJsonElement(jsonStr) as JsonObject
                    // A missing or null action defaults to "message" and a missing message to an
                    // empty string, so a bare object still yields a valid response.
                    val action = stringField(parsed, "action") ?: "message"
                    val message = stringField(parsed, "message") ?: ""
                    // An explicit JSON null is turned into Kotlin null so it matches an absent
                    // key. Any other element is passed through unchanged.
                    val nodeData = parsed["nodeData"]?.let { if (it is JsonNull) null else it }
                    val targetNodeId = stringField(parsed, "targetNodeId")

                    call.respond(ApiResponse.success(HlwAssistantResponse(
                        action = action,
                        message = message,
                        nodeData = nodeData,
                        targetNodeId = targetNodeId,
                        processingTimeMs = processingTimeMs
                    )))
                } catch (_: Exception) {
                    // JSON parse failed — fallback: treat the response text as the message
                    call.respond(ApiResponse.success(HlwAssistantResponse(
                        action = "message",
                        message = jsonStr.take(2000),
                        processingTimeMs = processingTimeMs
                    )))
                }
            } catch (e: Exception) {
                // Catches failures from the provider call and from the fallback's respond. The
                // exception's message is sent to the client, with a fixed text when it is null.
                call.respond(HttpStatusCode.InternalServerError,
                    ApiResponse.error<HlwAssistantResponse>(ApiError("ASSISTANT_ERROR", e.message ?: "Assistant failed")))
            }
        }
    }

    // Returns the primitive's content, or null when the field is missing, not a primitive, or "null"
    private fun stringField(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.takeIf { !it.content.equals("null", ignoreCase = true) }?.content
}
