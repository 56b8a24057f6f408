package io.soltemex.gate

class CostGate(
    override val gateId: String = "gate-cost",
    private val defaultLimit: Double = Double.MAX_VALUE
) : Gate {

    override val displayName = "Cost Gate"

    override fun evaluate(context: GateContext): GateDecision {
        // A missing estimate counts as zero cost.
        val cost = context.estimatedCost ?: 0.0
        // A limit in the context overrides defaultLimit.
        val limit = context.costLimit ?: defaultLimit

        // Equal passes: cost 5.0 with limit 5.0 is allowed.
        return if (cost <= limit) {
            GateDecision.Allow(gateId)
        } else {
            GateDecision.Deny(gateId, "COST_EXCEEDED")
        }
    }

    companion object {

        fun create(defaultLimit: Double): CostGate = CostGate(defaultLimit = defaultLimit)

        /**
         * With the MAX_VALUE limit, only a context costLimit can deny a finite cost.
         */
        val DEFAULT = CostGate()
    }
}
