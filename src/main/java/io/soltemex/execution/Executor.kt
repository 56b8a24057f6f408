package io.soltemex.execution

/**
 * 단계를 실행하는 Executor.
 */
interface Executor {
    /** 이 단계를 실행할 수 있는가 */
    fun canHandle(step: ExecutionStep): Boolean

    suspend fun execute(step: ExecutionStep, context: ExecutionContext): ExecutionResult

    /** executionId 의 실행 중 작업을 취소한다. 실제 취소가 있었으면 true */
    suspend fun cancel(executionId: String, reason: CancelReason): Boolean
}
