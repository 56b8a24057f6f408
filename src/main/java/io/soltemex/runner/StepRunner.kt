/*
 * Runs steps in order through one Executor and stops at the first step whose final result is a
 * Failure. runStep rejects steps the executor cannot handle, then retries failures while
 * RetryPolicy allows, waiting delayBefore between tries. execute passes the full step count to
 * RunnerResult, so success is false when steps were skipped.
 */
package io.soltemex.runner

import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.execution.Executor
import kotlinx.coroutines.delay

/**
 * StepRunner — 단계들을 순서대로 Executor 로 실행한다.
 *
 * - Executor 가 다룰 수 없는 단계는 계약 위반 실패
 * - 실패는 RetryPolicy 가 허락하면 대기 후 재시도
 * - 단계가 최종 실패하면 나머지 단계는 실행하지 않는다
 */
class StepRunner(
    private val executor: Executor,
    private val retryPolicy: RetryPolicy = RetryPolicy.default()
) {
    suspend fun execute(steps: List<ExecutionStep>, context: ExecutionContext): RunnerResult {
        val results = mutableListOf<ExecutionResult>()
        for (step in steps) {
            val result = runStep(step, context)
            results += result
            if (result is ExecutionResult.Failure) {
                // With 5 steps failing at the second, results holds 2 entries and 3 are reported
                // skipped.
                println("[STEP-RUNNER] ${step.stepId} failed (${result.error.code}) — stopping, ${steps.size - results.size} step(s) skipped")
                break
            }
        }
        return RunnerResult(results, steps.size)
    }

    private suspend fun runStep(step: ExecutionStep, context: ExecutionContext): ExecutionResult {
        // An unsupported step is reported as a Failure without being executed or retried.
        if (!executor.canHandle(step)) {
            return ExecutionResult.contractViolation(
                step.stepId, "UNSUPPORTED_STEP", "Executor cannot handle ${step::class.simpleName}"
            )
        }
        var attempt = 1
        while (true) {
            val result = executor.execute(step, context)
            // With the default policy, attempts 1 and 2 retry after 1000 ms and 2000 ms; attempt 3
            // is returned whatever its category.
            if (result !is ExecutionResult.Failure || !retryPolicy.shouldRetry(result.error.category, attempt)) {
                return result
            }
            val wait = retryPolicy.delayBefore(attempt)
            println("[STEP-RUNNER] ${step.stepId} attempt $attempt failed (${result.error.code}) — retry in ${wait}ms")
            delay(wait)
            attempt++
        }
    }

    companion object {
        fun create(executor: Executor, retryPolicy: RetryPolicy = RetryPolicy.default()) = StepRunner(executor, retryPolicy)
    }
}
