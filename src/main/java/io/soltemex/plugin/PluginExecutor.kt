package io.soltemex.plugin

import io.soltemex.execution.CancelReason
import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.execution.Executor

/**
 * PluginExecutor — PluginStep 을 [registry] 에서 pluginId 로 찾은 플러그인의 Executor 로 실행한다
 * (POST /api/v2/pline/plugin-action 과 같은 길). HLW PLUGIN 단계가 이 Executor 를 쓴다.
 */
class PluginExecutor(private val registry: PluginRegistry) : Executor {

    /** 적재된 플러그인을 가리키는 PluginStep 만 */
    override fun canHandle(step: ExecutionStep): Boolean =
        step is ExecutionStep.PluginStep && registry.get(step.pluginId) != null

    override suspend fun execute(step: ExecutionStep, context: ExecutionContext): ExecutionResult {
        val pluginStep = step as? ExecutionStep.PluginStep ?: return ExecutionResult.contractViolation(
            step.stepId, "INVALID_STEP_TYPE", "PluginExecutor can only handle PluginStep, got: ${step::class.simpleName}"
        )
        val plugin = registry.get(pluginStep.pluginId) ?: return ExecutionResult.contractViolation(
            step.stepId, "PLUGIN_NOT_FOUND", "plugin '${pluginStep.pluginId}' not found"
        )
        return plugin.runStep(pluginStep, context)
    }

    /** 적재된 플러그인마다 취소를 전한다 */
    override suspend fun cancel(executionId: String, reason: CancelReason): Boolean =
        registry.all().values.map { it.executor.cancel(executionId, reason) }.any { it }
}
