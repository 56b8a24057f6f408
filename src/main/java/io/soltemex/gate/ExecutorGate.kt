package io.soltemex.gate

/**
 * ExecutorGate — 실행기 Gate
 *
 * executorId와 action이 모두 있어야 허용한다. allowedExecutors가 비어 있지 않으면 그 목록에 있는
 * 실행기만 허용한다.
 */
class ExecutorGate(
    override val gateId: String = "gate-executor",
    private val allowedExecutors: Set<String> = emptySet()
) : Gate {

    override val displayName = "Executor Gate"

    override fun evaluate(context: GateContext): GateDecision {
        val executorId = context.executorId
        return when {
            executorId.isNullOrBlank() -> GateDecision.Deny(gateId, "NO_EXECUTOR")
            context.action.isNullOrBlank() -> GateDecision.Deny(gateId, "NO_ACTION")
            allowedExecutors.isNotEmpty() && executorId !in allowedExecutors ->
                GateDecision.Deny(gateId, "EXECUTOR_NOT_ALLOWED")
            else -> GateDecision.Allow(gateId)
        }
    }

    companion object {

        /** Any executor is allowed, as long as the context names it and its action. */
        val DEFAULT = ExecutorGate()
    }
}
