package io.soltemex.governor

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * LLM 자가 분류 의도 해석기
 *
 * 최근 대화와 메시지를 LLM에 보내 JSON 한 개로 의도를 받는다. 응답에 JSON이 없거나 값이
 * 허용 목록 밖이면 예외를 던지고, 호출 측(ConversationalGovernor)이 규칙 기반으로 되돌린다.
 */
class LlmIntentResolver(
    private val provider: LlmProvider,
    private val maxHistory: Int = 6
) {
    suspend fun resolveIntent(
        userMessage: String,
        history: List<ConversationMessage>,
        context: DraftContext
    ): ResolvedIntent {
        val prompt = buildString {
            history.takeLast(maxHistory).forEach { appendLine("${it.role}: ${it.content.take(500)}") }
            appendLine("USER: $userMessage")
            appendLine()
            appendLine("JSON: {\"intentType\":\"${IntentType.entries.joinToString("|")}\",\"action\":\"${Action.entries.joinToString("|")}\",\"path\":string|null,\"complexity\":\"${ResolvedIntent.Complexity.entries.joinToString("|")}\",\"needsPlan\":boolean}")
        }
        val response = provider.call(
            LlmRequest(
                action = LlmAction.ANALYZE,
                prompt = prompt,
                model = provider.defaultModel,
                maxTokens = 256,
                systemPrompt = context.systemPrompt
            )
        )
        val text = response.content
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        require(start >= 0 && end > start) { "no JSON object in intent reply" }
        val obj = Json.parseToJsonElement(text.substring(start, end + 1)).jsonObject
        fun field(name: String) = obj[name]?.jsonPrimitive?.contentOrNull
        val path = field("path")?.takeIf { it.isNotBlank() && it != "null" }
        return ResolvedIntent(
            intentType = IntentType.valueOf(field("intentType")!!.uppercase()),
            action = Action.valueOf(field("action")!!.uppercase()),
            target = path ?: userMessage.take(50),
            path = path,
            complexity = ResolvedIntent.Complexity.valueOf((field("complexity") ?: "SIMPLE").uppercase()),
            needsPlan = obj["needsPlan"]?.jsonPrimitive?.booleanOrNull ?: false
        )
    }
}
