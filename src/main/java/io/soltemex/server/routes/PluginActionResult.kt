/*
 * Holds a loaded plugin, one plugin step and its context, so the step can be run later through
 * that plugin's executor.
 */
package io.soltemex.server.routes

import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.plugin.LoadedPlugin

import kotlinx.coroutines.CoroutineScope

/**
 * 플러그인의 Executor로 PluginStep을 실행하고 그 결과를 반환한다.
 */
class PluginActionResult(

    private val plugin: LoadedPlugin,

    private val step: ExecutionStep.PluginStep,

    private val context: ExecutionContext
) {
    /**
     * Each call invokes the executor again with the same step and context.
     */
    suspend fun runStep(scope: CoroutineScope): ExecutionResult =
        plugin.executor.execute(step, context)
}
