/*
 * Registers a POST endpoint that asks an LLM provider to pick one option from a caller-supplied
 * list and returns that pick as JSON. The handler authenticates the caller, parses and validates
 * the body, builds a prompt that demands a JSON reply, calls the provider chosen for that caller,
 * then parses the reply and checks it against the given choices. Each rejected request ends early
 * with a JSON error map and its own status code.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.server.routes.PlineRoutes.getCaller
import io.soltemex.server.routes.PlineRoutes.getProviderSelection
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * POST /llm-decide — mini LLM 판단 전용 endpoint.
 *
 * 주어진 질문과 선택지 중 하나를 LLM에게 고르게 한다.
 *
 * Request body:
 * ```json
 * { "question": "어떤 작업?", "choices": ["A", "B"], "contextData": "참고자료 (선택)" }
 * ```
 *
 * Response (성공):
 * ```json
 * { "choice": "A", "reasoning": "...", "model": "RC-1", "latencyMs": 240, "tokens": 85 }
 * ```
 *
 * Response (실패):
 * ```json
 * { "error": "invalid exec token" }                  // 401
 * { "error": "invalid JSON: ..." }                   // 400
 * { "error": "question required" }                   // 400
 * { "error": "choices required (array)" }            // 400
 * { "error": "choices must have at least 2 items" }  // 400
 * { "error": "no LLM provider available" }           // 503
 * { "error": "LLM decide failed: ..." }              // 500
 * ```
 */
internal fun Route.llmDecideRoute() {
    post("/llm-decide") {
        // A null caller ends the request with 401 before the body is read.
        val caller = call.getCaller()
            ?: return@post call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "invalid exec token"))
        val body = call.receiveText()
        val json = try {
            // Valid JSON that is not an object, such as an array, also throws here and is reported
            // as invalid JSON.
            Json.parseToJsonElement(body).jsonObject
        } catch (e: Exception) {
            return@post call.respond(HttpStatusCode.BadRequest, mapOf("error" to "invalid JSON: ${e.message}"))
        }

        val question = json["question"]?.jsonPrimitive?.contentOrNull
            ?: return@post call.respond(HttpStatusCode.BadRequest, mapOf("error" to "question required"))

        val choices = try {
            // A non-array "choices" or an object element throws and becomes null, so it gets the
            // 400 below. JSON null elements are dropped, so ["A", null] counts as one item and
            // fails the size check. Duplicates are kept.
            json["choices"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }
        } catch (_: IllegalArgumentException) {
            null
        } ?: return@post call.respond(HttpStatusCode.BadRequest, mapOf("error" to "choices required (array)"))

        if (choices.size < 2) {
            return@post call.respond(HttpStatusCode.BadRequest, mapOf("error" to "choices must have at least 2 items"))
        }

        // Only the first 8000 characters are kept. A missing value gives an empty string, which
        // skips the context section of the prompt.
        val contextData = json["contextData"]?.jsonPrimitive?.contentOrNull?.take(8000) ?: ""

        val selection = caller.getProviderSelection()
            ?: return@post call.respond(
                HttpStatusCode.ServiceUnavailable,
                mapOf("error" to "no LLM provider available"),
            )
        val (provider, model) = selection

        // 프롬프트 구성 — JSON 구조 강제, 파서 안정화
        val prompt = buildString {
            appendLine("다음 질문에 대해 주어진 선택지 중 정확히 하나를 골라 JSON으로 응답하라.")
            appendLine()
            appendLine("## 질문")
            appendLine(question)
            appendLine()
            appendLine("## 선택지")
            // Choices are numbered from 1, so ["A", "B"] becomes "1. A" and "2. B".
            choices.forEachIndexed { idx, c -> appendLine("${idx + 1}. $c") }
            if (contextData.isNotBlank()) {
                appendLine()
                appendLine("## 판단 근거 데이터")
                appendLine(contextData)
            }
            appendLine()
            appendLine("## 응답 형식 (JSON만 출력, 다른 텍스트 금지)")
            appendLine("""{"choice": "선택한 항목 그대로", "reasoning": "판단 근거 1문장"}""")
        }

        // Latency covers only the provider call, not request parsing or prompt building.
        val startLat = System.currentTimeMillis()
        try {
            // maxTokens of 256 caps the reply length.
            val resp = provider.call(LlmRequest(
                action = LlmAction.COMPLETE,
                prompt = prompt,
                model = model,
                maxTokens = 256,
            ))
            val latencyMs = System.currentTimeMillis() - startLat

            val content = resp.content.trim()
            // JSON 추출 — LLM이 ```json ... ``` 블록을 쓸 수 있으므로 방어적 파싱
            val jsonStart = content.indexOf('{')
            // Cutting from the first '{' to the last '}' strips any code fence or prose around the
            // object. For example, "```json {\"choice\":\"A\"} ```" yields {"choice":"A"}. A reply
            // with no braces, or one that fails to parse, leaves parsed as null.
            val jsonEnd = content.lastIndexOf('}')
            val parsed: JsonObject? = if (jsonStart >= 0 && jsonEnd > jsonStart) {
                try {
                    Json.parseToJsonElement(content.substring(jsonStart, jsonEnd + 1)).jsonObject
                } catch (_: Exception) { null }
            } else null

            val chosen = parsed?.get("choice")?.jsonPrimitive?.contentOrNull
            val reasoning = parsed?.get("reasoning")?.jsonPrimitive?.contentOrNull ?: ""

            // choice가 choices 중 하나인지 검증 — 아니면 응답 텍스트에 포함된 첫 choice, 그것도 없으면 first.
            val validated = when {
                // The match must be exact. Otherwise the first choice, in list order, that appears
                // anywhere in the raw reply wins. With ["A", "AB"] and a reply naming "AB", "A" is
                // picked because it comes first. first() cannot fail because at least two choices
                // passed validation.
                chosen != null && chosen in choices -> chosen
                else -> choices.firstOrNull { content.contains(it) } ?: choices.first()
            }

            val result = buildJsonObject {
                put("choice", validated)
                put("reasoning", reasoning)
                put("model", model)
                put("latencyMs", latencyMs)
                // Reports 0 when the provider returns no usage data.
                put("tokens", resp.usage?.totalTokens ?: 0)
            }
            call.respondText(result.toString(), ContentType.Application.Json)
        } catch (e: Exception) {
            // Any exception from the provider call or from building the response becomes a 500
            // that includes its message.
            call.respond(
                HttpStatusCode.InternalServerError,
                mapOf("error" to "LLM decide failed: ${e.message}"),
            )
        }
    }
}
