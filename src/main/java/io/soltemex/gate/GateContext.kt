package io.soltemex.gate

import java.util.UUID

/**
 * Unset fields stay null. Each gate treats null its own way: CostGate as zero cost, DacsGate as a
 * deny.
 */
data class GateContext(

    val requestId: String = UUID.randomUUID().toString(),

    val blueprintId: String? = null,

    val dacsConsensus: String? = null,

    val userApproved: Boolean? = null,

    val executorId: String? = null,

    val action: String? = null,

    val estimatedCost: Double? = null,

    val costLimit: Double? = null,

    val attributes: Map<String, Any> = emptyMap()
) {
    companion object {

        /**
         * These factories fill only one gate's fields. In the full chain, DacsGate denies any
         * context without a consensus.
         */
        fun forConsensus(consensus: String, blueprintId: String? = null) = GateContext(
            blueprintId = blueprintId,
            dacsConsensus = consensus
        )

        fun forUserApproval(approved: Boolean, blueprintId: String? = null) = GateContext(
            blueprintId = blueprintId,
            userApproved = approved
        )

        fun forExecutor(executorId: String, action: String) = GateContext(
            executorId = executorId,
            action = action
        )

        fun forCost(estimatedCost: Double, costLimit: Double) = GateContext(
            estimatedCost = estimatedCost,
            costLimit = costLimit
        )
    }
}
