/*
 * Handles a POST that asks the configured LLM provider for advice on a workflow node and returns
 * advice text plus a fill-in context template. The handler reads the request body, checks
 * ServiceRegistry for a provider, builds a system prompt that demands strict JSON and a user
 * prompt from the node's fields, then calls the provider once. The reply is stripped of code
 * fences and parsed. Missing keys get defaults, and a reply that cannot be parsed is returned as
 * plain advice. Errors raised before parsing become a 500 response with code ADVICE_ERROR.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.hlw.HlwNodeAdviceRequest
import io.soltemex.server.dto.hlw.HlwNodeAdviceResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * LLM이 노드 설명을 분석하여
 * 필요한 정보를 식별하고 조언 + 부가 정보 템플릿을 생성.
 */
object NodeAdviceRoute {

    fun configure(route: Route) {
        route.post {
            val request = call.receive<HlwNodeAdviceRequest>()

            // With no provider registered, the handler answers 503 with LLM_UNAVAILABLE and
            // returns before building any prompt.
            val provider = ServiceRegistry.llmProvider
            if (provider == null) {
                call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error<HlwNodeAdviceResponse>(
                    ApiError("LLM_UNAVAILABLE", "LLM provider is not configured")
                ))
                return@post
            }

            val typeDescriptions = mapOf(
                "observe" to "데이터 관찰/수집 (외부에서 정보를 가져옴)",
                "transform" to "데이터 변환/가공 (필터, 집계, 매핑 등)",
                "decide" to "조건 분기 (상황에 따라 다른 경로 선택)",
                "act" to "실행/행동 (외부 시스템에 영향을 줌)",
                "repeat" to "반복 (여러 항목에 동일 작업 수행)",
                "subworkflow" to "서브 워크플로우 호출"
            )
            // The lookup ignores case, so "Observe" matches "observe"; an unknown type such as
            // "custom" falls back to the raw string, and the prompt reads "custom (custom)".
            val typeDesc = typeDescriptions[request.type.lowercase()] ?: request.type

            val systemPrompt = """
You are a helpful assistant for the soltemex workflow platform.
The user is building a workflow node and needs your advice.

Your job:
1. Analyze the node's description and identify what additional information is needed to execute it.
2. Provide friendly, concise advice in Korean.
3. Generate a suggested "부가 정보" (context) template that the user can fill in.

IMPORTANT:
- Be specific to the node type and description.
- The suggested context should be a ready-to-fill template with placeholder values.
- Use line breaks for readability.
- If the description already seems complete, say so and suggest optional improvements.
- Keep advice under 3 sentences.

Output format (strict JSON, no markdown fences):
{
  "advice": "한국어로 된 조언 (2-3문장)",
  "suggestedContext": "URL: https://...\n계정: your-email@...\n비밀번호: ..."
}
            """.trimIndent()

            // A null input, output or target leaves an empty line instead of a label, while
            // context is included only when non-blank, preceded by two extra line breaks.
            val userPrompt = """
노드 타입: ${request.type} (${typeDesc})
할 일: ${request.description}
${if (request.input != null) "입력 변수: ${request.input}" else ""}
${if (request.output != null) "출력 변수: ${request.output}" else ""}
${if (request.target != null) "Target: ${request.target}" else ""}
${if (!request.context.isNullOrBlank()) "\n\n현재 부가 정보:\n${request.context}" else ""}

이 노드를 실행하기 위해 부족한 정보가 무엇인지 분석하고, 부가 정보 템플릿을 제안해주세요.
            """.trimIndent()

            val startTime = System.currentTimeMillis()

            try {
                val llmRequest = LlmRequest(
                    action = LlmAction.COMPLETE,
                    prompt = userPrompt,
                    model = provider.defaultModel,
                    maxTokens = 1000,
                    systemPrompt = systemPrompt,
                    timeoutMs = 60000L
                )
                // This is one blocking call bounded by a 60000 ms timeout and 1000 max tokens; any
                // exception thrown here reaches the outer catch.
                val llmResponse = provider.call(llmRequest)

                var adviceRaw = llmResponse.content.trim()
                // This strips fences the model may add despite the prompt: "```json\n{...}\n```"
                // loses "```json" and then the trailing "```", and trim leaves "{...}". The second
                // removePrefix only matters for a bare "```" opening.
                if (adviceRaw.startsWith("```")) {
                    adviceRaw = adviceRaw.removePrefix("```json").removePrefix("```")
                        .removeSuffix("```").trim()
                }

                // Elapsed time covers the provider call and fence stripping but not JSON parsing.
                val elapsed = System.currentTimeMillis() - startTime

                // A parse failure does not fail the request: the inner catch still answers
                // success, with the first 500 characters of the raw reply as advice and an empty
                // template.
                try {
                    // A reply that parses but is not an object, such as an array, gives null here
                    // without throwing, so both fields take their defaults.
                    val adviceJson = Json.parseToJsonElement(adviceRaw) as? JsonObject
                    // The header only picks the language of the fallback message: "ko-KR" gives
                    // Korean, and a missing header gives English.
                    val isKo = call.request.headers["Accept-Language"]?.startsWith("ko") == true
                    val advice = (adviceJson?.get("advice") as? JsonPrimitive)?.content
                        ?: (if (isKo) "조언을 생성할 수 없습니다." else "Unable to generate advice.")
                    val suggestedContext = (adviceJson?.get("suggestedContext") as? JsonPrimitive)?.content
                        ?: ""

                    call.respond(ApiResponse.success(HlwNodeAdviceResponse(
                        advice = advice,
                        suggestedContext = suggestedContext,
                        durationMs = elapsed
                    )))
                } catch (e: Exception) {
                    // 파싱 실패 시 원문을 조언으로 사용
                    call.respond(ApiResponse.success(HlwNodeAdviceResponse(
                        advice = adviceRaw.take(500),
                        suggestedContext = "",
                        durationMs = System.currentTimeMillis() - startTime
                    )))
                }

            } catch (e: Exception) {
                // If the exception has no message, the generic text is used instead.
                call.respond(HttpStatusCode.InternalServerError, ApiResponse.error<HlwNodeAdviceResponse>(
                    ApiError("ADVICE_ERROR", e.message ?: "Advice generation failed")
                ))
            }
        }
    }
}
