package io.soltemex.execution

import java.time.Instant

/**
 * 단계 1건의 실행 결과.
 */
sealed class ExecutionResult {
    abstract val meta: ExecutionMeta

    /** 성공: 단계 출력 */
    data class Success(
        val output: StepOutput,
        override val meta: ExecutionMeta
    ) : ExecutionResult()

    /** 실패: 에러 + (있으면) 실패 전까지의 부분 출력 */
    data class Failure(
        val error: ExecutionError,
        override val meta: ExecutionMeta,
        val partialOutput: StepOutput? = null
    ) : ExecutionResult()

    companion object {
        /** 단계가 계약을 어겨 실행 전에 거부된 실패 */
        fun contractViolation(stepId: String, code: String, message: String): Failure {
            val now = Instant.now()
            return Failure(ExecutionError.contractViolation(code, message), ExecutionMeta.of(stepId, now, now))
        }
    }
}
