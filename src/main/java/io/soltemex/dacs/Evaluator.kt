package io.soltemex.dacs

/**
 * Evaluator - 평가기 인터페이스.
 */
interface Evaluator {
    /**
     * Suspending, so it must be called from a coroutine or another suspend function.
     */
    suspend fun evaluate(request: DACSRequest): DacsResult
}
