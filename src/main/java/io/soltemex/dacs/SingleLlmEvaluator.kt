/*
 * Evaluates a DACSRequest with one LLM call. evaluate builds a Markdown prompt from the request
 * and sends it with a system prompt that is loaded once and shared. parseResponse then turns the
 * reply into a DacsResult with a single ADVERSARY opinion, using extractJson to find the JSON in
 * the reply. A failed parse, or any other exception during evaluation, becomes REVISION with an
 * ABSTAIN opinion.
 */
package io.soltemex.dacs

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.execution.impl.LlmResponse
import io.soltemex.governor.GovernorPrompt
import io.soltemex.governor.PromptLoader
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * SingleLlmEvaluator — risk evaluation with a single LLM call
 *
 * One call with a structured JSON answer instead of parallel personas.
 */
class SingleLlmEvaluator(
    private val provider: LlmProvider,
    private val model: String? = null
) : Evaluator {

    companion object {
        /**
         * Loaded once, when the companion object is first initialized, and reused for every
         * request.
         */
        private val systemPrompt = PromptLoader.getPrompt("dacs-single-persona-system")
    }

    override suspend fun evaluate(request: DACSRequest): DacsResult {
        // Any Exception from building the prompt, calling the provider or parsing ends as REVISION
        // with one ABSTAIN opinion; only cancellation is rethrown to the caller.
        return try {
            val prompt = buildPrompt(request)

            val llmRequest = LlmRequest(
                action = LlmAction.ANALYZE,
                prompt = prompt,
                model = model ?: provider.defaultModel,
                maxTokens = 500,
                systemPrompt = systemPrompt
            )

            val response = provider.call(llmRequest)
            parseResponse(request.requestId, response)
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation working; without it the generic catch below
            // would swallow the cancellation and return a REVISION result.
            throw e
        } catch (e: Exception) {
            // fall-safe: an LLM failure yields REVISION
            println("[SINGLE-DACS] LLM failed (fall-safe → REVISION): ${e.message}")
            DacsResult(
                requestId = request.requestId,
                consensus = Decision.REVISION,
                reason = "Risk analysis failed: ${e.message}",
                listOf(
                    PersonaOpinion(
                        persona = PersonaRole.ADVERSARY,
                        vote = Vote.ABSTAIN,
                        summary = "LLM evaluation failed — manual review required",
                        concerns = listOf(e.message ?: "Unknown error")
                    )
                )
            )
        }
    }

    private fun buildPrompt(request: DACSRequest): String = buildString {
        appendLine(GovernorPrompt.getSection("dacs-sections", "DACS_ACTION_HEADER"))
        appendLine()

        if (request.toolName != null) {
            appendLine("**Tool**: ${request.toolName}")
        }
        if (request.toolInput != null) {
            // Only the first five input entries are shown, each value cut to 200 characters.
            // Primitives give their raw content and other elements give their JSON text, e.g.
            // {path:"a.txt", opts:{x:1}} becomes path=a.txt, opts={"x":1}.
            val inputSummary = request.toolInput.entries.take(5).joinToString(", ") { (k, v) ->
                val value = (v as? JsonPrimitive)?.contentOrNull?.take(200) ?: v.toString().take(200)
                "$k=$value"
            }
            appendLine("**Input**: $inputSummary")
        }
        appendLine("**Spec**: ${request.spec.name}")
        if (request.spec.description.isNotBlank()) {
            appendLine("**Description**: ${request.spec.description}")
        }
        appendLine("**Risk Classification**: ${request.riskLevel} — ${RiskAssessor.describe(request.riskLevel)}")
        // Context is capped at 2000 characters and placed under its own heading.
        request.context?.let { appendLine("\n## Context\n${it.take(2000)}") }
        appendLine()
        appendLine(GovernorPrompt.getSection("dacs-sections", "DACS_TASK_HEADER"))
        appendLine("""```json""")
        // This is the JSON shape that parseResponse reads back: the vote, summary and concerns
        // keys.
        appendLine("""{"vote": "APPROVE|REJECT|ABSTAIN", "summary": "1-2 sentences", "concerns": ["concern1", ...]}""")
        appendLine("""```""")
    }

    private fun parseResponse(requestId: String, response: LlmResponse): DacsResult {
        val jsonStr = extractJson(response.content)
        return try {
            val json = Json.parseToJsonElement(jsonStr).jsonObject
            // The vote is matched case-insensitively, and a missing or unknown value becomes
            // ABSTAIN, so "approve" gives APPROVE and "maybe" gives ABSTAIN.
            val vote = when (json["vote"]?.jsonPrimitive?.content?.uppercase() ?: "ABSTAIN") {
                "APPROVE" -> Vote.APPROVE
                "REJECT" -> Vote.REJECT
                else -> Vote.ABSTAIN
            }
            val summary = json["summary"]?.jsonPrimitive?.content ?: "No summary"
            // JSON null elements are dropped by contentOrNull, while nested arrays or objects make
            // jsonPrimitive throw, which lands in the catch below.
            val concerns = json["concerns"]?.jsonArray
                ?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()

            val opinion = PersonaOpinion(
                persona = PersonaRole.ADVERSARY,
                vote = vote,
                summary = summary,
                concerns = concerns
            )

            // With only one opinion, its vote alone fixes the consensus.
            val decision = when (vote) {
                Vote.APPROVE -> Decision.YES
                Vote.REJECT -> Decision.NO
                Vote.ABSTAIN -> Decision.REVISION
            }

            DacsResult(
                requestId = requestId,
                consensus = decision,
                reason = summary,
                listOf(opinion)
            )
        } catch (e: Exception) {
            // Any parse error, such as a reply with no valid JSON, is turned into REVISION here
            // instead of reaching the catch in evaluate.
            DacsResult(
                requestId = requestId,
                consensus = Decision.REVISION,
                reason = "Failed to parse risk analysis: ${e.message}",
                listOf(
                    PersonaOpinion(
                        persona = PersonaRole.ADVERSARY,
                        vote = Vote.ABSTAIN,
                        summary = "Parse failed",
                        concerns = listOf(e.message ?: "Unknown")
                    )
                )
            )
        }
    }

    private fun extractJson(s: String): String {
        val codeBlockRegex = "```(?:json)?\\s*([\\s\\S]*?)```".toRegex()
        // A fenced block is tried first. The lazy group takes the text between the first fence,
        // with an optional json tag, and the next fence, so a reply like Sure ```json
        // {"vote":"REJECT"}``` yields {"vote":"REJECT"}.
        codeBlockRegex.find(s)?.let { return it.groupValues[1].trim() }
        val jsonRegex = "\\{[\\s\\S]*\\}".toRegex()
        // As a fallback, a greedy match runs from the first opening brace to the last closing
        // brace, cutting away surrounding prose.
        jsonRegex.find(s)?.let { return it.value }
        // If neither pattern matches, the trimmed reply is returned as is, and parsing it then
        // fails into REVISION.
        return s.trim()
    }
}
