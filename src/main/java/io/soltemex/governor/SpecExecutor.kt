package io.soltemex.governor

/**
 * 실행자 인터페이스
 */
interface SpecExecutor {

    /**
     * Performs the execution and returns a GovernorResult.
     */
    suspend fun execute(request: GovernorRequest, spec: Spec): GovernorResult

    /**
     * Returns the executor type
     */
    val type: String
}
