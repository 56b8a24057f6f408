package io.soltemex.execution

import io.soltemex.execution.impl.swissknife.SwissKnifeOp
import kotlinx.serialization.json.JsonObject

/**
 * Executor 가 실행하는 단계 1건.
 */
sealed class ExecutionStep {
    abstract val stepId: String
    abstract val timeoutMs: Long

    /** 로컬 시스템 도구 단계 (SwissKnifeExecutor) */
    data class SwissKnifeStep(
        override val stepId: String,
        val op: SwissKnifeOp,
        val params: Map<String, Any?> = emptyMap(),
        override val timeoutMs: Long = DEFAULT_TIMEOUT_MS
    ) : ExecutionStep()

    /** 플러그인 액션 단계 (플러그인의 Executor) */
    data class PluginStep(
        override val stepId: String,
        val pluginId: String,
        val action: String,
        val params: Map<String, String> = emptyMap(),
        override val timeoutMs: Long = DEFAULT_TIMEOUT_MS
    ) : ExecutionStep()

    /** LLM 요청 단계 (Blueprint llm_request): prompt 와 대상 내용을 LLM 에 보낸다 */
    data class LlmStep(
        override val stepId: String,
        val prompt: String,
        val targetPath: String? = null,
        /** 대상 내용 — "@file:"로 시작하면 targetPath 파일의 내용 */
        val targetContent: String? = null,
        override val timeoutMs: Long = DEFAULT_TIMEOUT_MS
    ) : ExecutionStep()

    /** JSON Schema 검사 단계 (Blueprint json_schema): sourceStepId 단계 응답의 JSON 을 schema 로 검사 */
    data class SchemaStep(
        override val stepId: String,
        val schema: JsonObject,
        val sourceStepId: String?,
        override val timeoutMs: Long = DEFAULT_TIMEOUT_MS
    ) : ExecutionStep()

    companion object {
        const val DEFAULT_TIMEOUT_MS = 120_000L
    }
}
