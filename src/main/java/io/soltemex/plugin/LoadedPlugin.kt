package io.soltemex.plugin

import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.execution.Executor

/**
 * 적재된 플러그인: 플러그인 + 그 Executor + 액션 목록.
 */
class LoadedPlugin(
    val plugin: Plugin,
    val executor: Executor = plugin.createExecutor(),
    /** 플러그인 jar 위치 (classpath 로 들어온 플러그인은 null) */
    val source: String? = null
) {
    val name: String get() = plugin.name

    val actions: List<PluginAction> get() = plugin.actions

    suspend fun runStep(step: ExecutionStep, context: ExecutionContext): ExecutionResult =
        executor.execute(step, context)
}
