/*
 * Steps an Executor runs, each carrying an id and a timeout in milliseconds; one variant runs a
 * local tool operation and the other runs a named plugin action.
 */
package io.soltemex.execution

import io.soltemex.execution.impl.swissknife.SwissKnifeOp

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

    companion object {
        /**
         * 120,000 ms is two minutes; it applies to both step kinds when no timeout is given.
         */
        const val DEFAULT_TIMEOUT_MS = 120_000L
    }
}
