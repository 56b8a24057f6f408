/*
 * Turns a free-text schedule description into a 5-field cron expression by prompting the
 * registry's LLM provider, then pulling a JSON object out of its reply. The provider is checked
 * first, then the request's "text" field, then the model is called and its reply is matched and
 * parsed. Only a parsed "cron" value that splits into exactly five fields is returned, with its
 * description. Other outcomes answer 503, 400 or 500 with an error code.
 */
package io.soltemex.server.routes

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Routing
import io.ktor.server.routing.post
import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object CronGenerateRoute {

    fun Routing.configure() {
        post("/v1/cron/generate") {
            // The provider is looked up on every request, so a missing one is answered with 503
            // before the body is read.
            val llm = ServiceRegistry.llmProvider
            if (llm == null) {
                call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error<Unit>(ApiError("UNAVAILABLE", "LLM provider not available")))
                return@post
            }

            // This parse sits outside the try block, so a body that is not JSON, or not a JSON
            // object, throws past the catch below.
            val body = Json.parseToJsonElement(call.receiveText()).jsonObject
            // A missing "text" key becomes an empty string, which the blank check turns into
            // EMPTY_INPUT.
            val text = body["text"]?.jsonPrimitive?.content ?: ""
            if (text.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, ApiResponse.error<Unit>(ApiError("EMPTY_INPUT", "텍스트를 입력해주세요")))
                return@post
            }

            try {
                val prompt = """You are a cron expression generator. Convert the user's natural language schedule description into a standard 5-field cron expression.

Format: minute hour day-of-month month day-of-week

Rules:
- Output ONLY a JSON object with "cron" and "description" fields
- "cron" = the 5-field cron expression
- "description" = a brief Korean description of what the cron means
- day-of-week: 0=Sunday, 1=Monday, ..., 6=Saturday
- If the input is ambiguous, make a reasonable assumption

Examples:
- "매주 수요일 오전 7시" → {"cron": "0 7 * * 3", "description": "매주 수요일 오전 7시"}
- "평일 오전 9시" → {"cron": "0 9 * * 1-5", "description": "월~금 오전 9시"}
- "매일 자정" → {"cron": "0 0 * * *", "description": "매일 자정(00:00)"}
- "10분마다" → {"cron": "*/10 * * * *", "description": "10분 간격"}
- "매월 1일 오전 6시" → {"cron": "0 6 1 * *", "description": "매월 1일 오전 6시"}

User input: $text"""

                val request = LlmRequest(
                    action = LlmAction.COMPLETE,
                    prompt = prompt,
                    model = ServiceRegistry.defaultModels.primary,
                    maxTokens = 200
                )
                val response = llm.call(request)
                val result = response.content

                // Extract JSON from response
                val jsonMatch = Regex("""\{[^}]*"cron"[^}]*}""").find(result)
                if (jsonMatch != null) {
                    val parsed = Json.parseToJsonElement(jsonMatch.value).jsonObject
                    val cron = parsed["cron"]?.jsonPrimitive?.content ?: ""
                    val desc = parsed["description"]?.jsonPrimitive?.content ?: ""

                    // Basic validation: 5 fields
                    val fields = cron.trim().split("\\s+".toRegex())
                    if (fields.size == 5) {
                        // Wrapping the values in JsonPrimitive renders them as quoted, escaped
                        // JSON strings inside the hand-built body.
                        call.respondText(
                            """{"success":true,"data":{"cronExpression":${JsonPrimitive(cron)},"description":${JsonPrimitive(desc)}},"error":null}""",
                            ContentType.Application.Json
                        )
                        return@post
                    }

                    call.respond(HttpStatusCode.BadRequest, ApiResponse.error<Unit>(ApiError("PARSE_FAILED", "유효한 크론 표현식을 생성하지 못했습니다")))
                    return@post
                }

                call.respond(HttpStatusCode.BadRequest, ApiResponse.error<Unit>(ApiError("PARSE_FAILED", "LLM 응답에서 크론 표현식을 추출하지 못했습니다")))
            } catch (e: Exception) {
                // This catches failures from the LLM call and from parsing the matched text, and
                // the exception message is echoed back to the client.
                println("[CRON-PARSE] Error: ${e.message}")
                call.respond(HttpStatusCode.InternalServerError, ApiResponse.error<Unit>(ApiError("LLM_ERROR", "크론 변환 중 오류: ${e.message}")))
            }
        }
    }
}
