package io.soltemex.dacs

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.governor.Spec
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * # AbstractLlmPerspective — LLM 기반 Persona 공통 구현
 *
 * 하위 클래스는 역할과 두 프롬프트(system, perspective)만 정한다. 명세와 컨텍스트를 한 번의 LLM
 * 호출로 검토하고, JSON 응답 {"vote", "summary", "concerns"}를 PersonaOpinion으로 바꾼다.
 * 호출이나 파싱이 실패하면 ABSTAIN 의견을 돌려준다 (취소 외에는 예외를 던지지 않는다).
 */
abstract class AbstractLlmPerspective(
    private val provider: LlmProvider,
    private val model: String? = null,
    private val maxTokens: Int = 1000
) : Reviewer {

    /** LLM system prompt of this persona */
    abstract val systemPrompt: String

    /** Viewpoint text put at the head of the review prompt */
    abstract val perspective: String

    override suspend fun review(spec: Spec, context: String?): PersonaOpinion {
        return try {
            val response = provider.call(LlmRequest(
                action = LlmAction.ANALYZE,
                prompt = buildPrompt(spec, context),
                model = model ?: provider.defaultModel,
                maxTokens = maxTokens,
                systemPrompt = systemPrompt
            ))
            parseOpinion(response.content)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("[DACS-$role] LLM review failed: ${e.message}")
            PersonaOpinion(role, Vote.ABSTAIN, "LLM review failed — manual review required", listOf(e.message ?: "Unknown error"))
        }
    }

    private fun buildPrompt(spec: Spec, context: String?): String = buildString {
        appendLine(perspective)
        appendLine()
        appendLine("**Spec**: ${spec.name} (${spec.id})")
        if (spec.description.isNotBlank()) appendLine("**Description**: ${spec.description}")
        // Context is cut to 2000 characters, as in SingleLlmEvaluator.
        context?.let { appendLine("\n## Context\n${it.take(2000)}") }
        appendLine()
        appendLine("""{"vote": "APPROVE|REJECT|ABSTAIN", "summary": "1-2 sentences", "concerns": ["concern1", ...]}""")
    }

    /**
     * Reads the first JSON object in the reply (inside a code fence or not). An unknown or missing
     * vote counts as ABSTAIN.
     */
    private fun parseOpinion(content: String): PersonaOpinion {
        val jsonText = Regex("\\{[\\s\\S]*\\}").find(content)?.value ?: content.trim()
        val json = Json.parseToJsonElement(jsonText).jsonObject
        val vote = when (json["vote"]?.jsonPrimitive?.contentOrNull?.uppercase()) {
            "APPROVE" -> Vote.APPROVE
            "REJECT" -> Vote.REJECT
            else -> Vote.ABSTAIN
        }
        val summary = json["summary"]?.jsonPrimitive?.contentOrNull ?: "No summary"
        val concerns = json["concerns"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        return PersonaOpinion(role, vote, summary, concerns)
    }
}
