package io.soltemex.blueprint

import io.soltemex.execution.CancelReason
import io.soltemex.execution.ErrorCategory
import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionError
import io.soltemex.execution.ExecutionMeta
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.execution.Executor
import io.soltemex.execution.LlmAction
import io.soltemex.execution.StepOutput
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.execution.impl.swissknife.SwissKnifeContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.nio.file.Files
import java.time.Instant

/**
 * Blueprint 단계 실행기 — LLM 요청(LlmStep)은 [llm] 으로, JSON Schema 검사(SchemaStep)는 여기서,
 * 나머지 단계(SwissKnifeStep 등)는 [tools] 로 실행한다.
 *
 * LlmStep 의 응답은 StepOutput.rawResponse 에 남고, 뒤따르는 SchemaStep 이 그 응답의 JSON
 * (응답 전체, 아니면 첫 "{"부터 마지막 "}"까지)을 schema 의 type / required / properties / items / enum 으로 검사한다.
 */
class BlueprintStepExecutor(
    private val tools: Executor,
    private val llm: LlmProvider?
) : Executor {

    override fun canHandle(step: ExecutionStep): Boolean =
        step is ExecutionStep.LlmStep || step is ExecutionStep.SchemaStep || tools.canHandle(step)

    override suspend fun execute(step: ExecutionStep, context: ExecutionContext): ExecutionResult {
        val startedAt = Instant.now()
        fun failure(category: ErrorCategory, code: String, message: String) =
            ExecutionResult.Failure(ExecutionError(category, code, message), ExecutionMeta.of(step.stepId, startedAt, Instant.now()))
        fun success(value: JsonObject, raw: String? = null): ExecutionResult {
            val output = StepOutput(step.stepId, value, rawResponse = raw)
            context.addStepOutput(step.stepId, output)
            return ExecutionResult.Success(output, ExecutionMeta.of(step.stepId, startedAt, Instant.now()))
        }

        return when (step) {
            is ExecutionStep.LlmStep -> {
                val provider = llm ?: return failure(ErrorCategory.CONTRACT_VIOLATION, "LLM_NOT_CONFIGURED", "No LLM for step ${step.stepId}")
                // "@file:…" 대상은 세션 샌드박스(있으면)에서 targetPath 파일을 읽는다
                val target = if (step.targetContent?.startsWith("@file:") == true && step.targetPath != null) {
                    val sandbox = context.getResource<SwissKnifeContext>("swissKnifeContext") ?: SwissKnifeContext()
                    val file = sandbox.resolvePath(step.targetPath)
                    if (!Files.isRegularFile(file)) return failure(ErrorCategory.RESOURCE_NOT_FOUND, "FILE_NOT_FOUND", "File not found: $file")
                    Files.readString(file)
                } else step.targetContent
                val prompt = listOfNotNull(step.prompt, target?.let { "[${step.targetPath ?: "target"}]\n$it" }).joinToString("\n\n")
                val response = try {
                    provider.call(LlmRequest(LlmAction.COMPLETE, prompt, provider.defaultModel, provider.defaultMaxTokens, timeoutMs = step.timeoutMs))
                } catch (e: Exception) {
                    return failure(ErrorCategory.EXTERNAL_SERVICE_ERROR, "LLM_CALL_FAILED", e.message ?: e.javaClass.simpleName)
                }
                success(buildJsonObject { put("response", response.content) }, response.content)
            }
            is ExecutionStep.SchemaStep -> {
                val source = step.sourceStepId?.let { context.getStepOutput(it) }
                val text = source?.rawResponse?.trim()
                    ?: return failure(ErrorCategory.CONTRACT_VIOLATION, "NO_RESPONSE", "No LLM response before ${step.stepId}")
                val json = runCatching { Json.parseToJsonElement(text) }.getOrNull()
                    ?: runCatching { Json.parseToJsonElement(text.substring(text.indexOf('{'), text.lastIndexOf('}') + 1)) }.getOrNull()
                    ?: return failure(ErrorCategory.RUNTIME_DATA, "NOT_JSON", "Response of ${step.sourceStepId} holds no JSON")
                val violations = violations(json, step.schema, "$")
                if (violations.isNotEmpty()) return failure(ErrorCategory.RUNTIME_DATA, "SCHEMA_MISMATCH", violations.joinToString("; "))
                success(buildJsonObject { put("valid", true); put("json", json) })
            }
            else -> tools.execute(step, context)
        }
    }

    override suspend fun cancel(executionId: String, reason: CancelReason): Boolean = tools.cancel(executionId, reason)

    /** value 가 schema 에 어긋나는 곳 ("$.findings[0].severity: …") */
    private fun violations(value: JsonElement, schema: JsonObject, at: String): List<String> {
        val type = (schema["type"] as? JsonPrimitive)?.contentOrNull
        val primitive = value as? JsonPrimitive
        val typeOk = when (type) {
            "object" -> value is JsonObject
            "array" -> value is JsonArray
            "string" -> primitive?.isString == true
            "integer" -> primitive?.isString == false && primitive.longOrNull != null
            "number" -> primitive?.isString == false && primitive.doubleOrNull != null
            "boolean" -> primitive?.isString == false && primitive.booleanOrNull != null
            else -> true
        }
        if (!typeOk) return listOf("$at: not $type")
        val found = mutableListOf<String>()
        (schema["enum"] as? JsonArray)?.let { if (value !in it) found += "$at: not one of $it" }
        if (value is JsonObject) {
            (schema["required"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                ?.filter { it !in value }?.forEach { found += "$at.$it: missing" }
            (schema["properties"] as? JsonObject)?.forEach { (name, sub) ->
                value[name]?.let { found += violations(it, sub.jsonObject, "$at.$name") }
            }
        }
        if (value is JsonArray) (schema["items"] as? JsonObject)?.let { sub ->
            value.forEachIndexed { i, item -> found += violations(item, sub, "$at[$i]") }
        }
        return found
    }
}
