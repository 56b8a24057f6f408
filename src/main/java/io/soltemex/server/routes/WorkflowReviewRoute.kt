/*
 * Handles a POST that sends a workflow JSON and a user question to the configured LLM provider and
 * returns its text answer. The body is decoded into HlwWorkflowReviewRequest. When no provider is
 * registered the route answers 503 at once. Otherwise it pairs a fixed system prompt with a user
 * message built from the truncated workflow and the question, and makes one provider call. The
 * trimmed reply goes back with the elapsed milliseconds. Failures inside that call become a 500
 * REVIEW_ERROR.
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
import io.soltemex.server.dto.hlw.HlwWorkflowReviewRequest
import io.soltemex.server.dto.hlw.HlwWorkflowReviewResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlin.reflect.typeOf

/**
 * AI 워크플로우 리뷰 엔드포인트
 *
 * POST → LLM에게 워크플로우 분석 요청
 * AI는 JSON을 생성하지 않고 리뷰/설명만 수행
 */
object WorkflowReviewRoute {

    operator fun invoke(route: Route) {
        route.post {
            // A null body is raised as the same exception Ktor uses for undecodable content;
            // because this happens outside the try below, it is never reported as REVIEW_ERROR.
            val request = call.receiveNullable<HlwWorkflowReviewRequest>()
                ?: throw CannotTransformContentToTypeException(typeOf<HlwWorkflowReviewRequest>())

            val provider = ServiceRegistry.llmProvider
            // This is checked before any prompt is built, so a missing provider costs no work and
            // yields LLM_UNAVAILABLE.
            if (provider == null) {
                call.respond(
                    HttpStatusCode.ServiceUnavailable,
                    ApiResponse.error<HlwWorkflowReviewResponse>(ApiError("LLM_UNAVAILABLE", "LLM provider is not configured"))
                )
                // Without this return the handler would go on to use the null provider after
                // already responding.
                return@post
            }

            // trimIndent drops the blank first and last lines; since the content lines start at
            // column zero, the rest of the text is unchanged.
            val systemPrompt = """
You are a workflow review assistant for the soltemex platform.
You analyze HLW (High-Level Workflow) JSON and answer user questions in natural language.

IMPORTANT RULES:
- NEVER output raw JSON. Always explain in natural, readable Korean.
- If the user asks to "create" or "add" a node, DO NOT generate JSON. Instead, guide them to use the "자동 노드 생성" feature in the left panel.
- Answer in Korean, concise and helpful.
- Use bullet points for multiple issues.
- Reference node IDs when discussing specific nodes.
- If the workflow looks good, say so honestly — don't invent problems.
- When reviewing nodes, check: does the description match the type? are inputs/outputs connected properly? is context sufficient for execution?
- Be specific about what each node actually does based on its description, type, and context fields.

HLW node types and their roles:
- observe: 외부 시스템에서 데이터를 가져옴 (API 호출, DB 조회, 파일 읽기, 메일 확인 등). target 필드에 대상 지정.
- transform: 데이터를 가공/필터링/변환함. hint 필드에 처리 방식 (extract/filter/aggregate/map/sort/merge/parse/format).
- decide: 조건에 따라 분기함. branches 필드에 분기 경로 정의. 입력 데이터 기반으로 판단.
- act: 외부 시스템에 영향을 주는 동작 수행 (메일 전송, 파일 쓰기, API 호출, 알림 등). target 필드에 대상 지정.
- repeat: 목록을 순회하며 반복 실행. body에 반복할 노드 포함.
- subworkflow: 다른 워크플로우를 호출.

Node field meanings:
- description: 이 노드가 할 일 (자연어)
- context: 부가 정보 (URL, 인증, 설정 등)
- input: 이전 노드에서 받을 변수 (쉼표 구분)
- output: 다음 노드에 전달할 변수명
- target: observe/act의 대상 시스템
- next: 다음 노드 ID
- branches: decide의 분기 대상 노드 ID
            """.trimIndent()

            // The leading and trailing newlines create blank edge lines, which the trimIndent call
            // below removes.
            val userMessage = buildString {
                append("\n워크플로우 JSON:\n")
                // Only the first 4000 characters are sent, so a 10,000-character workflow is cut
                // off, possibly mid-JSON; the question is never truncated.
                append(request.workflow.take(4000))
                append("\n\n")
                append("질문: ")
                append(request.question)
                append("\n")
            }.trimIndent()

            // Timing starts here, so durationMs also includes building the request, not only the
            // provider call.
            val startTime = System.currentTimeMillis()

            try {
                // The instructions travel separately as systemPrompt while the prompt carries only
                // the workflow and question, using the provider's default model.
                val llmRequest = LlmRequest(
                    action = LlmAction.COMPLETE,
                    prompt = userMessage,
                    model = provider.defaultModel,
                    maxTokens = 2000,
                    systemPrompt = systemPrompt,
                    timeoutMs = 60000
                )

                val response = provider.call(llmRequest)
                // Duration is measured only on success; failed calls report no timing.
                val durationMs = System.currentTimeMillis() - startTime

                call.respond(
                    ApiResponse.success(HlwWorkflowReviewResponse(
                        review = response.content.trim(),
                        durationMs = durationMs
                    ))
                )
            } catch (e: Exception) {
                // Any Exception raised inside the try, including one from the provider, ends here;
                // a null message falls back to "Review failed".
                call.respond(
                    HttpStatusCode.InternalServerError,
                    ApiResponse.error<HlwWorkflowReviewResponse>(ApiError("REVIEW_ERROR", e.message ?: "Review failed"))
                )
            }
        }
    }
}
