package io.soltemex.execution

import java.util.concurrent.ConcurrentHashMap

/**
 * 실행 1회의 컨텍스트: 식별자, 단계 출력, 단계들이 함께 쓰는 자원.
 */
class ExecutionContext(
    val executionId: String,
    val planId: String,
    val requestId: String
) {
    private val stepOutputs = ConcurrentHashMap<String, StepOutput>()
    private val resources = ConcurrentHashMap<String, Any>()

    fun addStepOutput(stepId: String, output: StepOutput) {
        stepOutputs[stepId] = output
    }

    fun getStepOutput(stepId: String): StepOutput? = stepOutputs[stepId]

    fun putResource(key: String, value: Any) {
        resources[key] = value
    }

    /** key 의 자원 (없으면 null). 타입은 호출처가 정한다 */
    @Suppress("UNCHECKED_CAST")
    fun <T> getResource(key: String): T? = resources[key] as? T

    companion object {
        fun create(executionId: String, planId: String, requestId: String) =
            ExecutionContext(executionId, planId, requestId)
    }
}
